import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Asks, for a word of the opposite direction, whether to switch to it (yes) or to look the word
 * up in the current direction (no).
 */
public final class DirectionWarning extends Form implements CommandListener {
    private final ScreenController controller;
    private Command yesCommand;
    private Command noCommand;

    public DirectionWarning(ScreenController controller) {
        super(Messages.get("shdd.warning"));
        this.controller = controller;
    }

    public final void show() {
        append(Messages.get("shdd.question.switch_direction"));
        yesCommand = new Command(Messages.get("shdd.yes"), Command.OK, 1);
        noCommand = new Command(Messages.get("shdd.no"), Command.CANCEL, 1);
        addCommand(yesCommand);
        addCommand(noCommand);
        setCommandListener(this);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == yesCommand) {
            controller.lookupWithDirection(controller.word, controller.wordMode, 1, true, true);
        } else if (c == noCommand) {
            controller.retryLookup();
        }
    }
}

/*
 * Lists the given words in an implicit list titled by name; selecting one asks the controller to
 * look it up, and the back command returns.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * The words of a names answer (words close to the one asked for); choosing one looks it up.
 */
public final class DetailScreen extends List implements CommandListener {
    private final ScreenController controller;
    private Command backCommand;

    public DetailScreen(ScreenController controller) {
        super("", List.IMPLICIT);
        this.controller = controller;
    }

    public final void show(String[] keys, String name, Command backCommand) {
        setTitle(name);
        // Rows are appended after any that are already in the list.
        for (int i = 0; i < keys.length; i++) {
            append(keys[i], null);
        }
        this.backCommand = backCommand;
        addCommand(backCommand);
        setCommandListener(this);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == backCommand) {
            controller.goBack();
        } else if (c == List.SELECT_COMMAND && size() > 0) {
            controller.lookupWithDirection(getString(getSelectedIndex()), (byte) 0, 0, true, true);
        }
    }
}

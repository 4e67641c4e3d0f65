/*
 * Shows rich text as string items and maps its two commands to a CommandDispatcher. Items that
 * carry a URL get a "go" command that opens that URL through the controller. setup must run before
 * any command fires, because it sets the controller, the dispatcher and the listeners.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;

public final class ItemListForm extends Form implements CommandListener, ItemCommandListener {
    private ScreenController controller = null;
    private Command leftCommand;
    private Command rightCommand;
    private CommandDispatcher dispatcher;

    public ItemListForm() {
        super("");
    }

    public final void setup(ScreenController controller, CommandDispatcher dispatcher, String title, String text, String leftLabel, String rightLabel) {
        setTitle(title);
        this.controller = controller;
        this.dispatcher = dispatcher;
        Command goCommand = new Command(Messages.get("shdd.go"), Command.ITEM, 1);
        StringItem[] links = RichTextParser.parse(text);
        // Items are appended after whatever the form already holds. Only those with a URL get the
        // command and this listener, so the item handler always receives a URL-bearing item.
        for (int i = 0; i < links.length; i++) {
            append(links[i]);
            if (RichTextParser.urlOf(links[i]) != null) {
                links[i].setDefaultCommand(goCommand);
                links[i].setItemCommandListener(this);
            }
        }
        // The previous commands are removed before new ones are made. A null label leaves that
        // side without a command.
        if (leftCommand != null) removeCommand(leftCommand);
        if (rightCommand != null) removeCommand(rightCommand);
        if (leftLabel != null) {
            leftCommand = new Command(leftLabel, Command.OK, 1);
            addCommand(leftCommand);
        }
        if (rightLabel != null) {
            rightCommand = new Command(rightLabel, Command.CANCEL, 1);
            addCommand(rightCommand);
        }
        setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable source) {
        if (command == leftCommand) {
            dispatcher.onShow();
        } else if (command == rightCommand) {
            dispatcher.onBack();
        }
    }

    public final void commandAction(Command command, Item item) {
        controller.openUrl(RichTextParser.urlOf(item));
    }
}

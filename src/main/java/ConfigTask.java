/*
 * Shows a form with one serial-number field. setup fills the field, adds an OK command and the
 * caller's cancel command, and listens for them. commandAction then either hands the typed text to
 * the controller or goes back.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * The registration screen: a serial number field whose text goes to the server.
 */
public final class ConfigTask extends Form implements CommandListener {
    private final ScreenController controller;
    private final TextField serialField;
    private Command sendCommand;
    private Command cancelCommand;

    public ConfigTask(ScreenController controller) {
        super(Messages.get("shdd.registration"));
        this.controller = controller;
        // Up to 64 characters, with any input allowed.
        serialField = new TextField(Messages.get("shdd.serial"), "", 64, TextField.ANY);
        append(serialField);
    }

    /**
     * The commands work only after this call, because the listener and the OK command are added
     * here.
     */
    public final void setup(Command cancelCommand, String serial) {
        // A null serial shows an empty field.
        serialField.setString(serial == null ? "" : serial);
        this.cancelCommand = cancelCommand;
        sendCommand = new Command(Messages.get("shdd.ok"), Command.OK, 1);
        addCommand(sendCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == sendCommand) {
            // The text is sent as typed, with no check here; an empty serial is left for the
            // controller to refuse.
            controller.requestSerial(serialField.getString());
        } else if (c == cancelCommand) {
            controller.goBack();
        }
    }
}

/*
 * A wait form with a message and a three-step gauge. setMessage resets it for each request and
 * swaps in the controller's current cancel command. updateProgress advances the gauge, and
 * cancelled is a flag set by cancel and cleared by setMessage. Pressing cancel shows the
 * controller's wait screen and asks MainApp to cancel the task.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;

/**
 * The wait screen of a running request, and the task that ServerClient asks at each step whether
 * to go on. setMessage starts it afresh for each request.
 */
public final class RequestListener extends Form implements CommandListener {
    private final ScreenController controller;
    private final StringItem message = new StringItem(null, "");
    /**
     * Non-interactive with a maximum of 3, so three updateProgress calls fill it.
     */
    private final Gauge progress = new Gauge(null, false, 3, 0);
    private Command cancelCommand;
    public boolean cancelled = false;

    public RequestListener(ScreenController controller) {
        super("");
        this.controller = controller;
        append(message);
        append(progress);
        setCommandListener(this);
    }

    public final void setMessage(String text) {
        cancelled = false;
        progress.setValue(0);
        message.setText(text);
        // The old command is removed first, so the form never carries two cancel commands.
        if (cancelCommand != null) removeCommand(cancelCommand);
        // The command is read again on each call and matched in commandAction.
        cancelCommand = controller.cancelCommand;
        addCommand(cancelCommand);
    }

    public final void updateProgress() {
        // The gauge goes from 2 to 3 and then stays at 3, because min caps it at the maximum.
        progress.setValue(Math.min(progress.getValue() + 1, progress.getMaxValue()));
    }

    public final void cancel() {
        cancelled = true;
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == cancelCommand) {
            controller.showWaitScreen();
            try {
                // A failure is only printed, because the wait screen is already showing.
                MainApp.cancelTask();
            } catch (AppException e) {
                e.printStackTrace();
            }
        }
    }
}

/*
 * Implicit list that offers registration, buy and demo; the selected index routes to the
 * controller, and the exit command quits.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class ActionMenu extends List implements CommandListener {

    public ScreenController controller    = null;
    private Command exitCommand;
    
    public ActionMenu(ScreenController controller) {
        // An implicit list reports a selection as List.SELECT_COMMAND, which commandAction checks.
        super(Messages.get("shdd.choose_action"), List.IMPLICIT);
        this.controller = controller;
    }
    
    /**
     * Each call appends the three entries and another exit command again, so it runs once per
     * menu.
     */
    public final void initialize() throws AppException {
        buildMenu();
    }
    
    public final void buildMenu() {
        append(Messages.get("shdd.registration"), null);
        append(Messages.get("shdd.buy"), null);
        append(Messages.get("shdd.demo"), null);
        
        exitCommand = new Command(Messages.get("shdd.exit"), Command.SCREEN, 9);
        addCommand(exitCommand);
        setCommandListener(this);
    }
    
    public final void commandAction(Command cmd, Displayable s) {
        if (cmd == List.SELECT_COMMAND) {
            // Index 0 opens the registration form; index 1 requests details with an empty argument.
            if (getSelectedIndex() == 0) {
                controller.showRegistration(true);
                return;
            } else if (getSelectedIndex() == 1){                
                controller.requestDetails("");
                return;
            } else if (getSelectedIndex() == 2) { // DEMO               
                try{ 
                    // The demo flag is set on the preferences object; if they cannot be read,
                    // services are still requested.
                    StoreManager.getPreferences().demoAccepted = true;
                }catch(AppException e) { e.printStackTrace(); }
                
                // The services request has empty input.
                controller.requestServices("");
                return;
            }
        } else if (cmd == exitCommand) {
            controller.quit();
        }
    }
}

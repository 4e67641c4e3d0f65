/*
 * Main entry screen: the user types a word and chooses a search mode or another screen through
 * commands. setState rebuilds every command, then applyState sets the title from the current
 * direction. applyState shows the morphological and fuzzy search commands only when preferences
 * enable them. Each command first copies the cleaned input into controller.word and then
 * dispatches. Searches and history also remember state.current in lastDirection, which later
 * applyState calls put back into the state.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class SearchBox extends TextBox implements CommandListener {
    public ScreenController controller=null;
    public PreferencesData state=null;
    /**
     * Kept across setState calls. Once set, it overrides state.current in applyState.
     */
    public BaseLink lastDirection=null;
    
    public Command findCommand=null,
        morphFindCommand=null,
        fuzzyFindCommand=null,
        historyCommand=null,
        directionsCommand=null,
        settingsCommand=null,
        buyCommand=null,
        servicesCommand=null,
        registrationCommand=null,
        exitCommand=null,
        aboutCommand=null;

    public SearchBox(ScreenController controller) {
        // Up to 255 characters.
        super("", "", 255, TextField.ANY);
        this.controller = controller;
    }

    /**
     * state must be set before any command fires, and its current direction must be non-null,
     * because textOf and commandAction dereference it.
     */
    public final void setState(PreferencesData state) {
        this.state = state;

        rebuildCommands();
        applyState(state);
    }

    public final void rebuildCommands() {
        // The old commands are removed before new ones are built. Otherwise the new Command
        // objects would appear beside the old ones.
        if (findCommand != null) removeCommand(findCommand);if (morphFindCommand != null) removeCommand(morphFindCommand);if (fuzzyFindCommand != null) removeCommand(fuzzyFindCommand);
        if (historyCommand != null) removeCommand(historyCommand);
        if (directionsCommand != null) removeCommand(directionsCommand);
        if (settingsCommand != null) removeCommand(settingsCommand);
        if (buyCommand != null) removeCommand(buyCommand);
        if (servicesCommand != null) removeCommand(servicesCommand);
        if (registrationCommand != null) removeCommand(registrationCommand);
        if (exitCommand != null) removeCommand(exitCommand);
        if (aboutCommand != null) removeCommand(aboutCommand);
        
        findCommand = new Command(Messages.get("shdd.search.find"), Command.OK, 1);
        morphFindCommand = new Command(
                Messages.get("shdd.search.morf_find"), Command.SCREEN, 2);
        fuzzyFindCommand = new Command(Messages.get("shdd.search.fuzzy_find"), Command.SCREEN, 3);
        historyCommand = new Command(Messages.get("shdd.search.history"), Command.SCREEN, 4);
        directionsCommand = new Command(Messages.get("shdd.directions"), Command.SCREEN, 5);
        settingsCommand = new Command(Messages.get("shdd.settings"), Command.SCREEN, 6);
        // When buying is disabled, buyCommand keeps its old object. That object was already
        // removed above, so it can't fire.
        if (state.buyEnabled)
            buyCommand = new Command(Messages.get("shdd.buy"), Command.SCREEN, 7);
        servicesCommand = new Command(Messages.get("shdd.services"), Command.SCREEN, 8);
        registrationCommand = new Command(Messages.get("shdd.registration"), Command.SCREEN, 9);
        exitCommand = new Command(Messages.get("shdd.exit"), Command.SCREEN, 10);
        aboutCommand = new Command(Messages.get("shdd.about"), Command.SCREEN, 11);
        
        addCommand(findCommand);
        addCommand(morphFindCommand);
        addCommand(fuzzyFindCommand);
        addCommand(historyCommand);
        addCommand(directionsCommand);
        addCommand(settingsCommand);
        if (state.buyEnabled)
            addCommand(buyCommand);
        addCommand(servicesCommand);
        addCommand(registrationCommand);
        addCommand(aboutCommand);
        addCommand(exitCommand);
        
        setCommandListener(this);
    }

    public final void applyState(PreferencesData state) {
        this.state = state;

        // The direction remembered at the last search or history request overrides the one in
        // state.
        if (lastDirection!=null)
            state.current=lastDirection;

        setTitle(textOf(state.current));

        // Commands added in rebuildCommands are removed here when their option is off. In MIDP,
        // adding a command that is already present has no effect.
        if (state.initialFormSearch) addCommand(morphFindCommand);
        else removeCommand(morphFindCommand);
        if (state.variantsSearch) addCommand(fuzzyFindCommand);
        else removeCommand(fuzzyFindCommand);
    }

    public final void commandAction(Command c,Displayable d) {
        // Set before any branch, so every target screen sees the typed word.
        controller.word=getString();
        if (c==historyCommand) {
            lastDirection=state.current;
            controller.showHistory();
        } else if (c==directionsCommand) {
            controller.showDirections(false);
        } else if (c==settingsCommand) {
            controller.showOptions();
        } else if (c==buyCommand) {
            Article article=null;
            // If the services lookup fails, showDetails receives null.
            try {article=StoreManager.getServicesInfo();} catch (AppException e) {e.printStackTrace();}
            controller.showDetails(article);
        } else if (c==servicesCommand) {
            controller.requestServices("");
        } else if (c==registrationCommand) {
            controller.showRegistration(false);
        } else if (c==aboutCommand) {
            controller.showAbout();
        } else if (c==exitCommand) {
            controller.quit();
        } else if (c==findCommand) {
            lastDirection=state.current;
            // Mode 0 is a plain find. Modes 1 and 2 go with the morphological and fuzzy commands
            // below.
            controller.lookup(getString(),
                           (byte) 0,false,false);
        } else if (c==morphFindCommand) {
            lastDirection=state.current;
            controller.lookup(getString(),
                           (byte) 1,false,false);
        } else if (c==fuzzyFindCommand) {
            lastDirection=state.current;
            controller.lookup(getString(),
                           (byte) 2,false,false);
        }
    }

    private static String textOf(BaseLink base) {return base.label();}

    public final String getString() {
        // The input is trimmed, then CR and LF are removed: "  ca\r\nt " gives "cat".
        String str=super.getString().trim();
        
        StringBuffer sb=new StringBuffer(str.length());
        char ch;
        for(int i=0;i<str.length();i++) {
            ch=str.charAt(i);
            if (ch=='\r' || ch=='\n') continue;
            else sb.append(ch);
        }
        return sb.toString();
    }
}

/*
 * Central navigation and request hub. It owns the shared commands, the word and article screens,
 * and a background worker thread, which it wakes through a shared lock after storing an action
 * code and argument. Screen changes go through setScreen, which records the outgoing screen on a
 * static back stack that goBack pops; transient forms are left off that stack. Lookups store the
 * word and mode, check the word against the active direction, and map the mode to a worker code;
 * queued response messages are shown one form at a time before the target screen. initialize must
 * run first, because it creates the commands, screens and worker that later calls use.
 */
import java.util.Stack;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

public final class ScreenController {

    /**
     * Cast from the MIDlet given to the constructor, so a MIDlet of any other class fails there
     * with ClassCastException.
     */
    private SlovoEd     midlet = null;
    
    public Display                    display = null;
    
    public MainApp session = null;
    public Command okCommand;
    public Command cancelCommand;
    public Command backCommand;
    public Command translateCommand;
    
    public RequestListener     loadingScreen;
    public SearchBox      wordScreen;
    public BookCanvas                   articleScreen;
    
    /**
     * Static, so every controller instance shares this back stack. setScreen pushes, goBack pops,
     * clearHistory empties it, and openDictionary pushes the word screen by hand.
     */
    public static Stack screenStack = new Stack();
    /**
     * The last word and mode passed to a lookup; retryLookup repeats them and checkWord tests this
     * word.
     */
    public String word = "";
    public byte wordMode;
    /**
     * Argument text stored by requestServices, requestDetails and requestSerial just before they
     * signal the worker.
     */
    public String     pendingInput;
    /**
     * Consumed and cleared by savePending.
     */
    public Article   pendingService;
    public int requestType;
    public ActionThread workerThread;
    /**
     * Taken from the worker in initialize; signalWorker notifies on it.
     */
    public Object lock;
    public String requestMessage;
    /**
     * Message queue for showNextMessage, filled from the response in performLookup; entries are
     * set to null as they are shown.
     */
    public byte[] messageTypes;
    public String[] messages;

    public ScreenController(MIDlet midlet, MainApp session) {
        this.midlet = (SlovoEd)midlet;        
        this.display  = Display.getDisplay(midlet);
        this.session = session;
    }

    public final void initialize() throws AppException {
        // The loading screen is registered as the session task before the settings are checked.
        loadingScreen = new RequestListener(this);
        
        session.setTask(loadingScreen);

        // A missing or empty stored version wipes the cache and every store, then records the
        // running version. This branch does not load preferences.
        if (MainApp.getSettings().version == null || MainApp.getSettings().version.equals("")){
            StoreManager.clearCache();
            StoreManager.deleteAllStores();
            MainApp.getSettings().version = session.localeInfo.version;
        }else {
            // Versions are read by position: one digit at index 0, one at index 2, and the rest
            // from index 4. So "2.1.15" gives 2, 1 and 15. A shorter or non-numeric string throws
            // a runtime exception out of initialize.
            int major = Integer.parseInt(session.localeInfo.version.substring(0, 1));
            int minor = Integer.parseInt(session.localeInfo.version.substring(2, 3));
            int build = Integer.parseInt(session.localeInfo.version.substring(4));
            
            int oldMajor = Integer.parseInt(MainApp.getSettings().version.substring(0, 1));
            int oldMinor = Integer.parseInt(MainApp.getSettings().version.substring(2, 3));
            int oldBuild = Integer.parseInt(MainApp.getSettings().version.substring(4));

            // A difference in any of the three parts wipes the cache and stores before preferences
            // are loaded, so they are then loaded from emptied stores.
            if (major != oldMajor || minor != oldMinor || build != oldBuild) {
                StoreManager.clearCache();
                StoreManager.deleteAllStores();
            }            
            MainApp.loadPreferences();
            MainApp.getSettings().version = session.localeInfo.version;
        }
        
        // Shared commands; reinitialize replaces them after a locale change.
        okCommand    = new Command(Messages.get("shdd.ok"), Command.OK, 1);
        cancelCommand = new Command(Messages.get("shdd.cancel"), Command.CANCEL, 1);
        backCommand = new Command(Messages.get("shdd.back"), Command.BACK, 1);
        translateCommand = new Command(Messages.get("shdd.translate"), Command.SCREEN, 1);
        
        //create background thread for requests handling
        wordScreen = new SearchBox(this);
        articleScreen = new BookCanvas(this);
        workerThread = new ActionThread(this);
        // The lock is fetched before the thread starts, so signalWorker has it by the time any
        // request is made.
        lock = workerThread.lock;
        workerThread.start(); 
        
        // History is loaded before checkConnection picks the first screen.
        MainApp.loadHistory();
        checkConnection();
    }  
    
    public final void showWaitScreen(){
        ItemListForm showWaitScreen = new ItemListForm();
        showWaitScreen.setup(null, null,Messages.get("shdd.please_wait"), Messages.get("shdd.cancelling"), null, null);
        setScreen(showWaitScreen);
    }

    public final void checkConnection() throws AppException {
        
        byte[] dynamicKey = {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
        // If either stored value is missing, a 16-byte key is stored and a connect question with
        // dispatcher code 15 is shown instead of the word or directions screen.
        if (StoreManager.getDynamicKey() == null || StoreManager.getServicesInfo() == null){
            StoreManager.setDynamicKey(dynamicKey);
          
            CommandDispatcher cmd = new CommandDispatcher(this, 15);  
            ItemListForm itemListForm = new ItemListForm();
            itemListForm.setup(null,cmd , Messages.get("shdd.info"), Messages.get("shdd.question.connect_to_internet"), Messages.get("shdd.ok"), null);
            setScreen(itemListForm);
        }else{
            // Without an active direction, the directions menu is shown first.
            if (StoreManager.getPreferences().current == null) {
                showDirections(false);
            } else {
                showWordScreen();
            }         
        }        
    }

    /**
     * Shows the first non-null queued message in a LinkForm that leads to screen, then nulls that
     * message, so repeated calls step through the queue. With ["a", null], the first call shows
     * "a"; the next call finds no message, shows screen and drops both arrays.
     */
    public final void showNextMessage(Displayable screen) {// показать сообщения из объекта ResponseParser
        if (messages == null){
            setScreen(screen);	
            return;
        }        

        int i;
        for (i = 0; i < messages.length && messages[i] == null; i++) {}
	
        if (i == messages.length) {
            setScreen(screen);	
            messageTypes = null;
            messages = null;
            return;            
        } 
        
        LinkForm form = new LinkForm(this);   
        String title = null;
        // Types 0, 1 and 2 pick the title; any other type leaves it null.
        switch (messageTypes[i]){
            case 0: title = Messages.get("shdd.info"); break;
            case 1: title = Messages.get("shdd.warning"); break;
            case 2: title = Messages.get("shdd.error"); break; 
        } 
        form.showText(title, messages[i],okCommand, screen);
        
        setScreen(form);
        messages[i] = null;
    }

    /**
     * Decides what the back stack records for a move to next. It reads display.getCurrent(), so it
     * must run before the display changes.
     */
    private void pushHistory(Displayable next) {
        // Moving away from these transient forms records nothing.
        if (display.getCurrent() instanceof LinkForm
                || display.getCurrent() instanceof RequestListener
                || display.getCurrent() instanceof ItemListForm
                || display.getCurrent() instanceof ConfigTask) {
            return;
        }
        // Moving to the screen on top of the stack counts as going back: the top is popped and
        // nothing is pushed.
        if (!screenStack.isEmpty() && next == screenStack.peek()) {
            screenStack.pop();
            return;
        }       
        
        // When both the top and the current screen are article or detail screens, the top is
        // dropped, so a chain of them keeps one entry.
        if(!screenStack.isEmpty() && (screenStack.peek() instanceof BookCanvas || screenStack.peek() instanceof DetailScreen) 
                && (display.getCurrent() instanceof BookCanvas || display.getCurrent() instanceof DetailScreen)) {
            screenStack.pop();
        }        
        
        // The current screen is pushed unless it is a direction warning, a SimpleList, null, or
        // next itself.
        if (!(display.getCurrent() instanceof DirectionWarning) && display.getCurrent() != next && display.getCurrent() != null && !(display.getCurrent() instanceof SimpleList)){
            screenStack.push(display.getCurrent());
        }
    }

    public final void setScreen(Displayable screen) {
        pushHistory(screen);
        display.setCurrent(screen);        
    }
    
    public final void showAlert(Alert alert, Displayable next) {
        pushHistory(next);
        // History is recorded against next, the screen shown after the alert is dismissed.
        display.setCurrent(alert, next);        
    }
    
    /**
     * Stores the code and prompt on both this controller and the worker, then wakes one thread
     * waiting on the shared lock.
     */
    public final void signalWorker(int requestType, String prompt) {
        this.requestType = requestType;
        this.requestMessage = prompt;
        workerThread.actionCode = requestType;
        workerThread.argument   = requestMessage;
        synchronized (lock) { lock.notify(); }
    }
    
    public final void goBack() {
        if (screenStack.isEmpty()) {
            // With nothing to go back to, the app exits.
            exitApp();
        } else {
            // If the current screen is on top, it is discarded so Back reaches the screen before
            // it, or exits when there is none.
            if (screenStack.peek() == display.getCurrent()) {
                screenStack.pop();
                if (screenStack.isEmpty()) {
                    exitApp();
                    return;
                }
            }
            try {
                // A screen reached by Back is refreshed first: the word screen from settings, a
                // history list from the stored history.
                if (screenStack.peek() instanceof SearchBox) {
                    wordScreen.setState(MainApp.getSettings());
                }
                if (screenStack.peek() instanceof HistoryList) {
                    ((HistoryList) screenStack.peek()).showHistory(MainApp.getHistory(),backCommand, translateCommand);
                }

            } catch (AppException e) { e.printStackTrace(); }
            // Shown through the display directly rather than through setScreen, so going back
            // pushes nothing.
            display.setCurrent((Displayable) screenStack.pop());
        }
    }
    
    public final void showHistory(){
        HistoryList historyList = new HistoryList(this);
        try {
            historyList.showHistory(MainApp.getHistory(),backCommand, translateCommand);
        } catch (AppException e) { e.printStackTrace(); }

        setScreen(historyList);
    }
    
    public final void showDirections(boolean lookupWord) {
        DirectionsMenu directionMenu = new DirectionsMenu(this);
        try {
            // The menu gets the configured base links and the current one.
            directionMenu.show(MainApp.getSettings().baseLinks, MainApp.getSettings().current, lookupWord);
        } catch (AppException e) { e.printStackTrace(); }

        // The menu's list, not the menu object, becomes the screen.
        setScreen(directionMenu.fromList);
    }
    
    public final void showOptions() {
        SettingsList settingsScreen = new SettingsList(this);
        try {
            settingsScreen.setup(StoreManager.getPreferences(), session.localeInfo, okCommand, cancelCommand, backCommand);
        } catch (AppException e) { e.printStackTrace(); }

        setScreen(settingsScreen);
        // toggle the selection so the first item ends up selected
        settingsScreen.setSelectedIndex(1, true);
        settingsScreen.setSelectedIndex(0, true);
    }
    
    public final void showAbout() {
        AboutScreen aboutScreen = new AboutScreen(this);
        aboutScreen.buildContent(session.localeInfo, backCommand);
        setScreen(aboutScreen);
    }
    
    public final void quit() {
        midlet.exit();
    }
    
    public final void exitApp() {
        midlet.exit();
    }
    
     /**
      * Type 0 is info, 1 is warning and 2 is error; any other type gives a null title and alert
      * type. The alert stays until dismissed and then shows next.
      */
     public final void showMessage(byte type, String text, Displayable next) {
        AlertType alertType = null;
        String title = null;
	switch (type){
            case 0:
                alertType = AlertType.INFO;	
                title = Messages.get("shdd.info");
                break;
            case 2:
                alertType = AlertType.ERROR;
                title = Messages.get("shdd.error");
                break;
            case 1:
                alertType = AlertType.WARNING;
                title = Messages.get("shdd.warning");
                break;
	}
        Alert alert = new Alert(title, text, null, alertType);
        alert.setTimeout(Alert.FOREVER);
        showAlert(alert, next);
    }

    /**
     * Returns true only when the lookup may proceed; each false path has already put up a screen
     * or an alert. An AppException counts as valid.
     */
    private boolean checkWord(boolean goTo, boolean force) {
        boolean isValid = false;
        try {
            if (word.length() < 1) {
                // An empty word shows an error over the current screen.
                showMessage((byte) 2, Messages.get("shdd.error.no_word_entered"), display.getCurrent());
            } else {
                // force skips the direction test but not the empty-word check.
                if (force || MainApp.getSettings().current.matches(word)) {
                    isValid = true;
                } else if (MainApp.getSettings().current.isReachable(word)) {
                    // With goTo set, the current direction is switched to the reachable one, but
                    // only if the session holds that direction.
                    if (session.containsDirection(MainApp.getSettings().current.next())) {
                        if (goTo) {
                            MainApp.getSettings().current = MainApp.getSettings().current.next();
                            isValid = true;
                        } else {
                            // Without goTo, a direction warning screen is shown and false is
                            // returned.
                            DirectionWarning dirWarn = new DirectionWarning(this);
                            dirWarn.show();
                            setScreen(dirWarn);
                        }
                    } else {
                        // The next direction is not held, so the same question asked for an
                        // unreachable word is asked, with dispatcher code 16.
                        CommandDispatcher cmd = new CommandDispatcher(this, 16);
                        ItemListForm itemListForm = new ItemListForm();                    
                        itemListForm.setup(null, cmd, Messages.get("shdd.info"), Messages.get("shdd.question.invalid_direction"), Messages.get("shdd.yes"), Messages.get("shdd.no"));
                        setScreen(itemListForm); 
                   }
                } else {
                    
                    CommandDispatcher cmd = new CommandDispatcher(this, 16);
                    ItemListForm itemListForm = new ItemListForm();                    
                    itemListForm.setup(null, cmd, Messages.get("shdd.info"), Messages.get("shdd.question.invalid_direction"), Messages.get("shdd.yes"), Messages.get("shdd.no"));                          
                    setScreen(itemListForm); 
                }
            }
        } catch (AppException e) { e.printStackTrace(); isValid = true; }
        return isValid;
    }
    
    public final void retryLookup(){
        // Both flags are true, so checkWord accepts any non-empty word at the force test, and the
        // direction is not switched.
        lookup(word, wordMode, true, true); 
    }
	
    /**
     * Worker action codes: 1 translate, 2 initial form, 3 fuzzy, 8 sync, 9 services, 10 details,
     * 11 serial.
     */
    private void requestTranslate() {
        signalWorker(1, Messages.get("shdd.please_wait"));
    }
    
    private void requestInitialForm() {
        signalWorker(2, Messages.get("shdd.please_wait"));
    }
        
    private void requestFuzzy() {
        signalWorker(3, Messages.get("shdd.please_wait"));
    }
    
    private void requestSync() {
        signalWorker(8, Messages.get("shdd.please_wait"));
    }
    
    /**
     * Sets the direction, refreshes the word screen with lastDirection cleared first, and empties
     * the back stack.
     */
    public final void openDictionary(BaseLink dict, boolean lookupWord) {
        try { 
            MainApp.setDirection(dict);
            wordScreen.lastDirection = null;
            wordScreen.setState(MainApp.getSettings());
            clearHistory();
            if (lookupWord) {
                wordScreen.lastDirection = StoreManager.getPreferences().current;
                // The word screen is pushed by hand so Back returns to it from the results; lookup
                // then runs in mode 1 (worker code 2) on the box text, without goTo or force.
                screenStack.push(wordScreen);
                lookup(wordScreen.getString(), (byte) 1, false, false);
            } else {
                setScreen(wordScreen);                
            }
        } catch (AppException e) { e.printStackTrace(); }
    }
    
    public final void returnToMain() {
        // Preferences are reloaded from the store before the word screen is shown.
        try { MainApp.loadPreferences(); } catch (AppException e) { e.printStackTrace(); }
        setScreen(wordScreen);
    }
    
    public final void reloadMain() {
        try { 
            // Saves preferences first, then applies the settings to the word screen; a failed save
            // skips both.
            StoreManager.savePreferences();
            wordScreen.applyState(MainApp.getSettings());
            setScreen(wordScreen);
        } catch (AppException e) { e.printStackTrace(); }
    }
    
    /**
     * Replaces the stored services and bases with pendingService plus the latest result records.
     * Clearing it makes this happen once per entry.
     */
    public final void savePending() {
        if (pendingService != null) {
            StoreManager.clearServicesAndBases();
            StoreManager.relinkServices(pendingService, session.response.bases);
            pendingService = null;
        } 
    }
    
    public final void showCriticalError() {
        // Error form with dispatcher code 13 and no button labels.
        CommandDispatcher cmd = new CommandDispatcher(this, 13);
        ItemListForm itemListForm = new ItemListForm();                    
        itemListForm.setup(null, cmd, Messages.get("shdd.error"), Messages.get("shdd.error.critical"), null, null);                          
        setScreen(itemListForm);
    }

    public final void requestServices(String text) {
        pendingInput = text;
        signalWorker(9, Messages.get("shdd.please_wait"));
    }
    
    public final void requestDetails(String text) {
        pendingInput = text;
        signalWorker(10, Messages.get("shdd.please_wait"));
    }
    
    public final void requestSerial(String serial) {
        // An empty serial shows an error and signals nothing.
        if (serial.length() == 0) {
            showMessage((byte) 2, Messages.get("shdd.error.no_serial"), display.getCurrent());
        } else {
            pendingInput = serial;
            signalWorker(11, Messages.get("shdd.please_wait"));
        }
    }
    
    public final void showActionMenu() {
        ActionMenu actionMenu = new ActionMenu(this);

        try {
            actionMenu.initialize();
        } catch (AppException e) { e.printStackTrace(); }
        
        setScreen(actionMenu);
    }
    
    private void clearHistory(){
        while(!screenStack.empty()){
            screenStack.pop();
        }
    }
	
    public final void reinitialize() {
        // Messages are reloaded for the configured locale, then the shared commands are rebuilt so
        // their labels follow it; the word screen rebuilds its own commands.
        try { Messages.load(MainApp.getSettings().locale); } catch (AppException e) { e.printStackTrace(); }       
        okCommand    = new Command(Messages.get("shdd.ok"), Command.OK, 1);
        cancelCommand = new Command(Messages.get("shdd.cancel"), Command.CANCEL, 1);
        backCommand = new Command(Messages.get("shdd.back"), Command.BACK, 1);
        translateCommand = new Command(Messages.get("shdd.translate"), Command.SCREEN, 1);
        wordScreen.rebuildCommands();
    }
    
    public final void lookup(String text, byte mode, boolean goTo, boolean force) {
        // Word and mode are kept before checkWord, which checks the word, so the direction question
        // repeats them.
        word = text;
        wordMode = mode;
        try {
            if (!checkWord(goTo, force)) return;
            // Uses the current direction read after checkWord, which may have switched it.
            performLookup(text, mode, MainApp.getSettings().current, goTo, force);
        } catch (AppException e) { e.printStackTrace(); }
    }
    
    /**
     * Direction 1 moves to the next direction, but only when the session holds it.
     * Otherwise an error is shown and nothing is looked up.
     */
    public final void lookupWithDirection(String text, byte mode, int direction, boolean goTo, boolean force) {
        try {
            if (direction == 1) {
                if (!session.containsDirection(MainApp.getSettings().current.next())) {
                    showMessage((byte) 2, Messages.get("shdd.error.no_bases_for_direction"), display.getCurrent());
                    return;
                }
                MainApp.getSettings().current = MainApp.getSettings().current.next();
            }
            performLookup(text, mode, MainApp.getSettings().current, goTo, force);
        } catch (AppException e){ e.printStackTrace(); }
    }
    
    public final void lookupIn(String text, byte mode, BaseLink dict, boolean goTo, boolean force) {
        try {
            // Sets the direction with no word check.
            MainApp.getSettings().current = dict;
            performLookup(text, mode, MainApp.getSettings().current, goTo, force);
        } catch (AppException e) { e.printStackTrace(); }
    }
    
    public final void performLookup(String text, byte mode, BaseLink direction, boolean goTo, boolean force) {
        // Word and mode are stored again here, because lookupWithDirection and lookupIn reach this
        // method without going through lookup.
        this.word = text;
        this.wordMode = mode;
        try {
            dispatchRequest(text, mode, MainApp.getSettings().current, goTo, force);
        } catch (AppException e) {
            // On failure, the response's messages are queued first, so they show before the
            // parse-error form, which uses dispatcher code 17.
            CommandDispatcher cmd = new CommandDispatcher(this, 17);
            ItemListForm itemListForm = new ItemListForm();
            itemListForm.setup(null, cmd, Messages.get("shdd.error"), Messages.get("shdd.error.whileparsing"), null, null);
            ResponseParser res = session.response;
            if (res.messages != null){
                messages = res.messages;
                messageTypes = res.messageTypes;
            }   
            showNextMessage(itemListForm);        
        }
    }
            
    public final void dispatchRequest(String text, byte mode, BaseLink direction, boolean goTo, boolean force) throws AppException {
        MainApp.setDirection(direction);
        // Modes 0 to 3 map to worker codes 1, 2, 3 and 8. Any other mode only sets the direction.
        switch (mode) {
            case 0: requestTranslate(); break;
            case 1: requestInitialForm(); break;
            case 2: requestFuzzy(); break;
            case 3: requestSync(); break;
        }
    }
    
    public final void showHelp() {
        LinkForm helpForm = new LinkForm(this);
        // The help text's items are joined into one plain string, so link targets are dropped; the
        // form returns to the current screen.
        StringItem[] formText = RichTextParser.parse(Messages.get("shdd.help_text"));
        
        String text = "";
        for(int i = 0; i < formText.length; i++){
            text += formText[i].getText();
        }    
        helpForm.showText(Messages.get("shdd.translate.ControlsHelpMenuItem"), text, okCommand, display.getCurrent());
        
        setScreen(helpForm);
    }
    
    public final void openUrl(String url) {
        try {
            // On success the app quits; if the platform cannot handle the URL, an error alert
            // shows over the current screen and the app keeps running.
            midlet.platformRequest(url);
            quit();
        } catch (ConnectionNotFoundException e) {
            showAlert(new Alert(Messages.get("shdd.error"),Messages.get("shdd.error.failed_to_connect"), null,AlertType.ERROR ), display.getCurrent());
        }
    }
    
    public final void showDetails(Article entry) {
        // Dispatcher code 6; the entry's body becomes the form text, with a back label.
        CommandDispatcher cmd = new CommandDispatcher(this, 6);
        ItemListForm itemListForm = new ItemListForm();                    
        itemListForm.setup(this, cmd, Messages.get("shdd.info"), entry.body, null, Messages.get("shdd.back"));
        setScreen(itemListForm); 
    }

    public final void showRegistration(boolean showBack) {
        ConfigTask registrationForm = new ConfigTask(this);
        // The form gets the cancel command and the serial from the locale info.
        registrationForm.setup(cancelCommand, session.localeInfo.serial);
        setScreen(registrationForm);       
    }
    
    public final void showWordScreen() {
        try {
            // Word screen state is read from the stored preferences.
            wordScreen.setState(StoreManager.getPreferences());
            setScreen(wordScreen);
        } catch (AppException e) { e.printStackTrace(); }
    }
}

import javax.microedition.midlet.MIDlet;

public final class SlovoEd extends MIDlet {
    private ScreenController controller;

    public final void startApp() {
        // Resumed after pauseApp, the app goes on with the controller and screens it has.
        if (controller != null) return;
        LocaleInfo info = new LocaleInfo();
        // getAppProperty yields null for any attribute absent from the descriptor. An AppException
        // anywhere in this block ends startup, and the MIDlet, before the controller is initialized.
        try {
            info.version = getAppProperty("MIDlet-Version");
            info.serverPath = getAppProperty("serverPath");
            info.demoId = getAppProperty("demoId");
            info.brandId = getAppProperty("brand_id");
            info.platformId = getAppProperty("platform_id");
            info.clientId = getAppProperty("clientId");
            info.serial = getAppProperty("serial");
            ScreenMetrics metrics = new ScreenMetrics();
            info.height = metrics.getHeight();
            info.width = metrics.getWidth();
            MainApp app = new MainApp(info);
            MainApp.loadPreferences();
            controller = new ScreenController(this, app);
            controller.initialize();
        }
        catch(AppException appexc) {appexc.printStackTrace();notifyDestroyed();}
    }

    public final void pauseApp() {
        try {StoreManager.savePreferences();}
        catch(AppException appexc) {appexc.printStackTrace();}
    }

    public final void destroyApp(boolean unconditional) {
        // Preferences are saved first. HistoryStore.release runs even if saving throws.
        try {StoreManager.savePreferences();}
        catch(AppException appexc) {appexc.printStackTrace();}
        finally {HistoryStore.release();}
    }

    /**
     * The platform does not call destroyApp after notifyDestroyed, so cleanup has to run first.
     */
    public final void exit() {destroyApp(false);notifyDestroyed();}
}

import javax.microedition.midlet.MIDlet;

public final class SlovoEd extends MIDlet {
    public final void startApp() {
        LocaleInfo info = new LocaleInfo();
        ScreenController controller;
        // getAppProperty yields null for any attribute absent from the descriptor. An AppException
        // anywhere in this block ends startup before the controller is initialized.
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
            MainApp.flush();
            controller = new ScreenController(this, app);
            controller.initialize();
        }
        catch(AppException appexc) {appexc.printStackTrace();}
    }

    public final void pauseApp() {
        try {StoreManager.savePreferences();}
        catch(AppException appexc) {appexc.printStackTrace();}
    }

    public final void destroyApp(boolean unconditional) {
        // Preferences are saved first. If saving throws, HistoryStore.release is skipped.
        try {StoreManager.savePreferences();HistoryStore.release();}
        catch(AppException appexc) {appexc.printStackTrace();}
    }

    /**
     * The platform does not call destroyApp after notifyDestroyed, so cleanup has to run first.
     */
    public final void exit() {destroyApp(false);notifyDestroyed();}
}

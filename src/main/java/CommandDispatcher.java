/**
 * Maps a screen kind to the actions of its left (onShow) and right (onBack) commands. Kinds not
 * listed do nothing.
 */
public final class CommandDispatcher {
    private final ScreenController screen;
    private final int kind;

    public CommandDispatcher(ScreenController screen, int kind) {
        this.screen = screen;
        this.kind = kind;
    }

    public final void onShow() {
        switch (kind) {
        case 3:
        case 4:
        case 5:
        case 10:
        case 11:
        case 12:
        case 17:
            // These kinds all show the generic wait message.
            screen.signalWorker(screen.requestType, Messages.get("shdd.please_wait"));
            break;
        case 1:
            // Kind 1 does the same thing for both commands, using the stored request message.
            screen.signalWorker(screen.requestType, screen.requestMessage);
            break;
        case 6:
            break;
        case 18:
            // If building the links fails, the error is printed and the menu's list is still
            // shown.
            DirectionsMenu menu = new DirectionsMenu(screen);
            try {
                menu.show(StoreManager.buildBaseLinks(screen.pendingService, screen.session.response.bases), MainApp.getSettings().current, false);
            } catch (AppException ae) {
                ae.printStackTrace();
            }
            screen.setScreen(menu.fromList);
            break;
        case 13:
            break;
        case 16:
            screen.showInfoScreen(true);
            break;
        case 15:
            screen.showRegistration();
            break;
        default: break;
        }
    }

    public final void onBack() {
        switch (kind) {
        case 1:
            screen.signalWorker(screen.requestType, screen.requestMessage);
            break;
        case 3:
        case 4:
        case 5:
        case 6:
            screen.goBack();
            break;
        case 18:
            screen.goBack();
            break;
        case 10:
            try {
                // No directions list means go back. A list without a chosen direction shows the info
                // screen, otherwise the word screen. Both calls return the same preferences
                // object.
                if (StoreManager.getPreferences().baseLinks == null) {
                    screen.goBack();
                } else if (MainApp.getSettings().current == null) {
                    screen.showInfoScreen(false);
                } else {
                    screen.showWordScreen();
                }
            } catch (AppException ae) {
                ae.printStackTrace();
            }
            break;
        case 12:
            screen.goBack();
            break;
        case 13:
            screen.goBack();
            break;
        case 11:
        case 15:
        case 17:
            screen.exitApp();
            break;
        case 16:
            try {
                // Repeats the current word with the currently selected direction.
                screen.dispatchRequest(screen.word, screen.wordMode, MainApp.getSettings().current, true, true);
            } catch (AppException ae) {
                ae.printStackTrace();
            }
            break;
        default: break;
        }
    }
}

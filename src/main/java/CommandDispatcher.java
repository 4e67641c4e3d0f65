/**
 * Turns a form's two commands into controller actions chosen by a kind fixed at construction:
 * ItemListForm calls onShow for its left command and onBack for its right. On show, kinds 3, 4, 5,
 * 10, 11, 12 and 17 signal the worker with a please-wait text. Kind 1 uses the controller's own
 * message on both commands. Kind 18 opens a directions menu for the pending service, 16 shows
 * directions and 15 the action menu. On back, 3, 4, 5, 6, 12, 13 and 18 go back, 11, 15 and 17
 * exit, 10 picks a screen from preferences and 16 repeats the current word.
 */
public final class CommandDispatcher {
    private final ScreenController controller;
    private final int kind;

    public CommandDispatcher(ScreenController controller, int kind) {
        this.controller = controller;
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
            controller.signalWorker(controller.requestType, Messages.get("shdd.please_wait"));
            break;
        case 1:
            controller.signalWorker(controller.requestType, controller.requestMessage);
            break;
        case 6:
            break;
        case 18:
            DirectionsMenu menu = new DirectionsMenu(controller);
            try {
                menu.show(StoreManager.buildBaseLinks(controller.pendingService, controller.session.response.bases), MainApp.getSettings().current, false);
            } catch (AppException ae) {
                ae.printStackTrace();
            }
            controller.setScreen(menu.fromList);
            break;
        case 13:
            break;
        case 16:
            controller.showDirections(true);
            break;
        case 15:
            controller.showActionMenu();
            break;
        default: break;
        }
    }

    public final void onBack() {
        switch (kind) {
        case 1:
            controller.signalWorker(controller.requestType, controller.requestMessage);
            break;
        case 3:
        case 4:
        case 5:
        case 6:
            controller.goBack();
            break;
        case 18:
            controller.goBack();
            break;
        case 10:
            try {
                // No directions list means go back. A list without a chosen direction shows the
                // directions menu, otherwise the word screen. Both calls return the same preferences
                // object.
                if (StoreManager.getPreferences().baseLinks == null) {
                    controller.goBack();
                } else if (MainApp.getSettings().current == null) {
                    controller.showDirections(false);
                } else {
                    controller.showWordScreen();
                }
            } catch (AppException ae) {
                ae.printStackTrace();
            }
            break;
        case 12:
            controller.goBack();
            break;
        case 13:
            controller.goBack();
            break;
        case 11:
        case 15:
        case 17:
            controller.exitApp();
            break;
        case 16:
            try {
                // Repeats the current word with the currently selected direction.
                controller.dispatchRequest(controller.word, controller.wordMode, MainApp.getSettings().current, true, true);
            } catch (AppException ae) {
                ae.printStackTrace();
            }
            break;
        default: break;
        }
    }
}

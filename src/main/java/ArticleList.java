/*
 * Lists articles and turns a selection into the next screen through the owner ScreenController.
 * setMode must run before commands arrive, since it installs the back command and this listener.
 * fill rebuilds the rows and keeps items in the same order. In mode 10 a selection opens the
 * article's details. In other modes it records the article as the pending service, stores a
 * preference and opens a directions menu for it.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Shows paid items first, marked with "$ ", then the rest. Each group keeps its order from
 * items, and items holds them in row order.
 */
public final class ArticleList extends List implements CommandListener {
    public ScreenController owner = null;
    /**
     * Articles in row order, so a getSelectedIndex result indexes straight into it. Every fill
     * replaces it.
     */
    private Article[] items;
    private Command backCommand;
    public int mode;

    public ArticleList(ScreenController owner) {
        super("", List.IMPLICIT);
        this.owner = owner;
    }

    public final void showItems(int navigationKind, String title, Article[] items, Command backCommand) {
        setMode(navigationKind, backCommand);
        fill(title, items);
    }

    public final void setMode(int navigationKind, Command backCommand) {
        // Removing the previous back command first keeps repeated calls from piling them up.
        // backCommand must be non-null, because addCommand rejects null.
        if (this.backCommand != null) removeCommand(this.backCommand);

        this.mode = navigationKind;
        this.backCommand = backCommand;

        addCommand(this.backCommand);
        setCommandListener(this);
    }

    public final void fill(String title, Article[] items) {
        setTitle(title);

        this.items = new Article[items.length];

        while (size() > 0) {
            delete(0);
        }

        Article entry = null;
        // The current service article is used only to preselect its row. If fetching it fails, the
        // error is printed and no row is preselected.
        try {
            entry = StoreManager.getServicesInfo();
        } catch (AppException ae) {
            ae.printStackTrace();
        }
        // Both passes share this index, so the second continues where the paid rows ended.
        // Example: A free, B paid, C free gives rows "$ B", "A", "C" and items [B, A, C].
        int itemIndex = 0;
        for (int i = 0; i < items.length; i++) {
            if (items[i].paid) {
                append("$ " + items[i].title, null);
                this.items[itemIndex] = items[i];
                if (entry != null && items[i].id == entry.id) {
                    setSelectedIndex(itemIndex, true);
                }
                itemIndex++;
            }
        }

        for (int i = 0; i < items.length; i++) {
            if (!items[i].paid) {
                append(items[i].title, null);
                this.items[itemIndex] = items[i];
                if (entry != null && items[i].id == entry.id) {
                    setSelectedIndex(itemIndex, true);
                }
                itemIndex++;
            }
        }
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == SELECT_COMMAND) {
            if (mode == 10) {
                Article record = items[getSelectedIndex()];
                owner.showDetails(record);
                return;
            }

            // This must be set before the links are built, because buildBaseLinks reads this
            // pending service.
            owner.pendingService = items[getSelectedIndex()];

            // Paid items store buyEnabled as false and others as true, saved right away.
            if (owner.pendingService.paid) {
                try {
                    StoreManager.getPreferences().buyEnabled = false;
                    StoreManager.savePreferences();
                } catch (AppException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    StoreManager.getPreferences().buyEnabled = true;
                    StoreManager.savePreferences();
                } catch (AppException e) {
                    e.printStackTrace();
                }
            }

            // If building the links fails, the error is printed and the menu's list is still
            // shown.
            DirectionsMenu directionsUI = new DirectionsMenu(owner);

            try {
                directionsUI.show(StoreManager.buildBaseLinks(owner.pendingService, owner.session.response.bases), MainApp.getSettings().current, false);
            } catch (AppException e) {
                e.printStackTrace();
            }

            owner.setScreen(directionsUI.fromList);
        } else if (c == backCommand) {
            owner.goBack();
        }
    }
}

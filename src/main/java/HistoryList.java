/*
 * Shows the stored lookups of the active service and reruns one when it is selected. populate
 * keeps only CatalogItem entries whose serviceId matches StoreManager's current service. For each
 * row it shows, populate records that item's index in the array. On selection, that map turns the
 * row back into an item, whose word, mode and link go to ScreenController.lookupIn.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class HistoryList extends List implements CommandListener {
    private final ScreenController controller;
    private Command backCommand;
    private CatalogItem[] entries=null;
    /**
     * Row r maps to entries[entryIndexes[r]]. The array is sized for 20 rows in the constructor.
     */
    private int[] entryIndexes=null;

    public HistoryList(ScreenController controller) {
        super("",List.IMPLICIT);
        this.controller = controller;
        this.entryIndexes=new int[20];
    }

    public final void showHistory(CatalogItem[] items,
                             Command backCommand,Command optionsCommand) throws AppException {
        setBackCommand(backCommand);
        populate(items);
    }

    public final void setBackCommand(Command backCommand) {
        setTitle(Messages.get("shdd.history"));

        // Removing the old back command first keeps a single back command when the screen is
        // reused.
        if (this.backCommand != null) removeCommand(this.backCommand);
        this.backCommand=backCommand;
        addCommand(this.backCommand);

        setCommandListener(this);
    }

    public final void populate(CatalogItem[] items) throws AppException {
        entries = items;

        while (size()>0)
            delete(0);

        if (items==null) return;

        // A null entry ends the list. Only items of the current service are shown, and a lookup
        // failure is rethrown as code 10.
        for(int i=0;i<items.length && items[i]!=null;i++) {
            try {
                if (items[i].serviceId==StoreManager.getServicesInfo().id) {
                    append(items[i].word+
                         " ("+
                         items[i].link.label()+
                         ")",null);
                    // size()-1 is the row just appended. With items of services 1, 2, 1 and
                    // current service 1, rows 0 and 1 map to indexes 0 and 2.
                    this.entryIndexes[size()-1]=i;
                }
            } catch (AppException e) {throw new AppException((byte) 10);}
        }
    }

    public final void commandAction(Command c,Displayable d) {
        if (c==backCommand) {
            controller.goBack();
        } else if (c==List.SELECT_COMMAND &&
                   size()>0) {
            CatalogItem item=entries[entryIndexes[this.getSelectedIndex()]];
            controller.lookupIn(item.word,
                                item.mode,
                                item.link,
                                true,
                                true);
        }
    }
}

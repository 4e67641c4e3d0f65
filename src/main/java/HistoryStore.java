/*
 * Keeps up to twenty recent lookups in one lazily created instance. Its constructor loads them
 * from the "History" record store, and save or release writes them back. add puts a new entry at
 * the front and shifts older ones down, skipping an entry whose word, link, type and current
 * service id are all already present. save rewrites the store wholesale in slot order, and load
 * reads by ascending id, so order survives a reload. release saves and drops the instance, so the
 * next getInstance loads again.
 */
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class HistoryStore {
    private static HistoryStore instance = null;
    /**
     * Twenty fixed slots, filled from index 0 with nulls only after the last entry. contains
     * relies on this, since it stops at the first null.
     */
    public final CatalogItem[] history = new CatalogItem[20];

    public static final void release() {
        if (instance != null) {
            instance.save();
            instance = null;
        }
    }

    public static final HistoryStore getInstance() {
        if (instance == null) {
            instance = new HistoryStore();
        }

        return instance;
    }

    private HistoryStore() {
        load();
    }

    /**
     * Reads at most history.length records in the order save added them, by record id, since an
     * enumeration's order is not defined. Extra records are ignored, and an error leaves the
     * remaining slots as they were.
     */
    private void load() {
        byte[] serializedEntry;
        RecordStore recordStore = null;

        try {
            recordStore = RecordStore.openRecordStore("History", true);
            int i = 0;

            // Record ids are not reused after deletion. Example: a first save adds ids 1 to 3, and
            // the next deletes them and adds 4 to 6. This loop then skips 1 to 3 through the
            // exception and reads 4 to 6 in order.
            for (int id = 1; id < recordStore.getNextRecordID() && i < history.length; id++) {
                try {
                    serializedEntry = recordStore.getRecord(id);
                } catch (InvalidRecordIDException deleted) {
                    continue;
                }
                history[i++] = CatalogItem.fromBytes(serializedEntry, 0);
            }
        } catch (RecordStoreException rse) {
            rse.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (RecordStoreException rse) {
                    rse.printStackTrace();
                }
            }
        }
    }

    public final void save() {
        RecordEnumeration enumeration;
        byte[] serializedEntry;
        CatalogItem entry;
        RecordStore recordStore = null;

        try {
            recordStore = RecordStore.openRecordStore("History", true);
            // A non-updating enumeration over every record, so deleting each id as it is visited
            // empties the store before the current slots are added.
            enumeration = recordStore.enumerateRecords(null, null, false);

            while (enumeration.hasNextElement()) {
                recordStore.deleteRecord(enumeration.nextRecordId());
            }

            for (int i = 0; i < history.length; i++) {
                if ((entry = history[i]) != null) {
                    serializedEntry = entry.serialize();
                    recordStore.addRecord(serializedEntry, 0, serializedEntry.length);
                }
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } catch (InvalidRecordIDException iridce) {
            iridce.printStackTrace();
        } catch (RecordStoreNotFoundException rsnfe) {
            rsnfe.printStackTrace();
        } catch (RecordStoreException rse) {
            rse.printStackTrace();
        } finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (RecordStoreException rse) {
                    rse.printStackTrace();
                }
            }
        }
    }

    public final void add(String word, BaseLink link, byte type) throws AppException {
        if (history == null) return;
        if (history.length < 1) return;

        // If this lookup throws, the AppException propagates before the array is touched.
        int serviceId = StoreManager.getServicesInfo().id;

        if (contains(word, link, type, serviceId)) {
            // Do not add duplicates
            return;
        }

        // Move older items to the next slot
        CatalogItem entry = new CatalogItem(word, link, type, serviceId);
        // Walking from the end copies each slot into the next. With twenty slots, slot 19's old
        // entry is dropped and slot 0 is freed for the new one.
        for (int i = history.length - 1; i > 0; i--) {
            history[i] = history[i - 1];
        }
        history[0] = entry;
    }

    private boolean contains(String word, BaseLink link, int type, int serviceId) {
        int i;
        for (i = 0; i < history.length; i++) {
            CatalogItem item = history[i];

            if (item == null) {
                break;
            }

            if (word.equals(item.word) && link.equals(item.link) && type == item.mode && serviceId == item.serviceId) {
                return true;
            }
        }

        return false;
    }
}

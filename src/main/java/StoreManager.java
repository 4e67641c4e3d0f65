/*
 * Keeps in-memory caches of preferences, the dynamic key, the services record, the base records
 * and history. Each getter loads its cache when it is null: history through HistoryStore, the
 * others from their RMS record stores. Preferences and the key are saved as one record updated in
 * place, while services and bases are saved by deleting and recreating their stores.
 * relinkServices and buildBaseLinks rebuild basesInfo and the preferences' base links from a
 * service and a set of bases, and selectBases maps a link's sequences back to base records.
 * clearCache drops only the memory copies; deleteAllStores and clearServicesAndBases remove stores
 * from RMS.
 */
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Static utility for all RMS store operations.
 */
public final class StoreManager {

	/**
	 * Set by loadHistory; saveEntry uses it directly, so getHistory or loadHistory must run first.
	 */
	private static HistoryStore historyStore = null;
    /**
     * relinkServices and clearServicesAndBases dereference this without loading it, so
     * getPreferences must have run before them.
     */
    private static PreferencesData preferences = null;

    private static byte[] dynamicKey = null;
    private static Article servicesInfo = null;
    /**
     * After relinkServices this holds only the bases matched to the service, in match order, not
     * every base loaded from RMS.
     */
    private static RecordData[] basesInfo = null;

	public static final void loadPreferences() throws AppException {
		RecordStore in = null;
		final String storeName = "PreferencesStorage";

		try {
			in = RecordStore.openRecordStore(storeName, true);
			preferences = new PreferencesData();

			if (in.getNumRecords() > 0) {
				// Reads the record with the highest ID issued so far. With one record in a fresh
				// store its ID is 1 and getNextRecordID() returns 2, so this reads the same record
				// savePreferences overwrites.
				byte[] buffer = in.getRecord(in.getNextRecordID() - 1);
				preferences.deserialize(buffer);
			}

			in.closeRecordStore();
			in = null;
		} catch (RecordStoreNotFoundException e) {
			preferences = new PreferencesData();
		} catch (RecordStoreException ex) {
			throw new AppException((byte) 9);
		} catch (IOException e) {
			throw new AppException((byte) 9);
		} finally {
			// Still open only when reading its record failed.
			try {
				if (in != null)
					in.closeRecordStore();
			} catch (RecordStoreException e) {
				// Fail silently
			}
		}
	}

	/**
	 * Loads existed dynamic key .
	 * 
	 * @throws AppException
	 */
	public static final void loadDynamicKey() throws AppException {
		RecordStore in = null;

		try {
			final String storeName = "DynamicKeyStorage";
			in = RecordStore.openRecordStore(storeName, true);
			// An empty store leaves dynamicKey null, so getDynamicKey tries the store again on
			// every call.
			if (in.getNumRecords() > 0) {
				byte[] key = in.getRecord(in.getNextRecordID() - 1);
				dynamicKey = key;
			}
			in.closeRecordStore();
			in = null;
		} catch (RecordStoreNotFoundException e) {
			// Fail silently
		} catch (RecordStoreException ex) {
			throw new AppException((byte) 9);
		}
	}

	public static final void loadServicesInfo() throws AppException {
		RecordEnumeration list = null;
		RecordStore in = null;

		try {
			final String storeName = "ServicesInfoStorage";
			in = RecordStore.openRecordStore(storeName, true);
			if (in.getNumRecords() > 0) {
				list = in.enumerateRecords(null, null, false);

				// Each record overwrites servicesInfo, so only the last one enumerated is kept;
				// saveServicesInfo recreates the store with a single record.
				while (list.hasNextElement()) {
					byte[] data = list.nextRecord();
					servicesInfo = new Article();
					servicesInfo.deserialize(data);
				}

				list = null;
			}
			in.closeRecordStore();
			in = null;
		} catch (RecordStoreNotFoundException e) {
			// Fail silently
		} catch (RecordStoreException ex) {
			throw new AppException((byte) 9);
		} catch (IOException e) {
			throw new AppException((byte) 9);
		}
	}

	public static final void loadBasesInfo() throws AppException {
		RecordEnumeration list = null;
		RecordStore in = null;

		try {
			final String storeName = "BasesInfoStorage";
			in = RecordStore.openRecordStore(storeName, true);

			if (in.getNumRecords() > 0) {
				list = in.enumerateRecords(null, null, false);
				int i = 0;
				// Sized from the record count and filled in enumeration order, which a null
				// comparator leaves unspecified.
				basesInfo = new RecordData[in.getNumRecords()];

				while (list.hasNextElement()) {
					byte[] data = list.nextRecord();
					basesInfo[i] = new RecordData();
					basesInfo[i].deserialize(data);
					++i;
				}

				list = null;
			}
			in.closeRecordStore();
			in = null;
		} catch (RecordStoreNotFoundException e) {
			// Fail silently
		} catch (RecordStoreException ex) {
			throw new AppException((byte) 9);
		} catch (IOException e) {
			throw new AppException((byte) 9);
		}
	}

	public static final void loadHistory() {
		historyStore = HistoryStore.getInstance();
	}

	public static final void savePreferences() throws AppException {
		RecordStore out = null;

		final String storeName = "PreferencesStorage";

		try {
			out = RecordStore.openRecordStore(storeName, true);

			// preferences must already be loaded; a null cache throws NullPointerException here.
			byte[] data = preferences.serialize();

			if (out.getNumRecords() > 0) {
				// Overwrites record 1, which is the ID of the first record added to a fresh store;
				// an empty store gets its first record added instead.
				out.setRecord(1, data, 0, data.length);
			} else {
				out.addRecord(data, 0, data.length);
			}

			out.closeRecordStore();
			out = null;
		} catch (RecordStoreNotFoundException e) {
			// Silent error
		} catch (RecordStoreException e) {
			throw new AppException((byte) 9);
		} catch (IOException e) {
			throw new AppException((byte) 9);
		}

	}

	/**
	 * Saves dynamic key.
	 */
	public static final void saveDynamicKey() throws AppException {
		String storeName = "DynamicKeyStorage";
		RecordStore out = null;

		try {
			out = RecordStore.openRecordStore(storeName, true);
			// A null key is stored as a zero-length record.
			byte[] data = (StoreManager.dynamicKey != null ? StoreManager.dynamicKey
					: new byte[0]);
			if (out.getNumRecords() > 0) {
				out.setRecord(1, data, 0, data.length);
			} else {
				out.addRecord(data, 0, data.length);
			}

			out.closeRecordStore();
			out = null;
		} catch (RecordStoreNotFoundException e) {
			// Silent error
		} catch (RecordStoreException e) {
			throw new AppException((byte) 9);
		}
	}

	public static final void saveServicesInfo() throws AppException {
		RecordStore out = null;

		// When no services record is cached, nothing is written and the existing store is left as
		// it is.
		if (servicesInfo == null)
			return;

		try {
			final String storeName = "ServicesInfoStorage";
			// Delete previous versions if they exist
			try {
				// Deleting first drops stale records, so the store holds exactly one record
				// afterwards.
				RecordStore.deleteRecordStore(storeName);
			} catch (RecordStoreNotFoundException e1) {
				// Fail silently
			}

			out = RecordStore.openRecordStore(storeName, true);
			byte[] data = servicesInfo.serialize();
			out.addRecord(data, 0, data.length);
			out.closeRecordStore();
			out = null;
		} catch (RecordStoreNotFoundException e) {
			// Silent error
		} catch (RecordStoreException e) {
			throw new AppException((byte) 9);
		} catch (IOException e) {
			throw new AppException((byte) 9);
		}

	}

	public static final void saveBasesInfo() throws AppException {
		RecordStore out = null;

		if (basesInfo == null)
			return;

		try {
			final String storeName = "BasesInfoStorage";

			// Delete previous versions if they exist
			try {
				// Recreated from scratch, so the store holds exactly basesInfo.length records,
				// added in array order.
				RecordStore.deleteRecordStore(storeName);
			} catch (RecordStoreNotFoundException e1) {
				// Fail silently
			}

			out = RecordStore.openRecordStore(storeName, true);

			for (int i = 0; i < basesInfo.length; ++i) {
				byte[] data = basesInfo[i].serialize();
				out.addRecord(data, 0, data.length);
			}

			out.closeRecordStore();
			out = null;
		} catch (RecordStoreNotFoundException e) {
			// Silent error
		} catch (RecordStoreException e) {
			throw new AppException((byte) 9);
		} catch (IOException e) {
			throw new AppException((byte) 9);
		}

	}

	public static final void deleteAllStores() {

		// A RecordStoreException other than not-found, such as one raised for a store that is
		// still open, stops the remaining deletions and is only printed.
		try {
			String storeName = "SerialKeyStorage";

			try {
				RecordStore.deleteRecordStore(storeName);
			} catch (RecordStoreNotFoundException e1) {
				// Fail silently
			}

			storeName = "DynamicKeyStorage";

			try {
				RecordStore.deleteRecordStore(storeName);
			} catch (RecordStoreNotFoundException e1) {
				// Fail silently
			}

			storeName = "ServicesInfoStorage";

			try {
				RecordStore.deleteRecordStore(storeName);
			} catch (RecordStoreNotFoundException e1) {
				// Fail silently
			}

			try {
				RecordStore.deleteRecordStore("BasesInfoStorage");
			} catch (RecordStoreNotFoundException e1) {
				// Fail silently
			}

			try {
				RecordStore.deleteRecordStore("ArticleDataStorage");
			} catch (RecordStoreNotFoundException e1) {
				// Fail silently
			}

			try {
				RecordStore.deleteRecordStore("ArticleStorage");
			} catch (RecordStoreNotFoundException e1) {
				// Fail silently
			}

			try {
				RecordStore.deleteRecordStore("History");
			} catch (RecordStoreNotFoundException e1) {
				// Fail silently
			}

			try {
				RecordStore.deleteRecordStore("PreferencesStorage");
			} catch (RecordStoreNotFoundException e1) {
				// Fail silently
			}
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}

	}

	public static final void clearCache() {
		// Reset the cache data
		historyStore = null;

		preferences = null;

		dynamicKey = null;
		servicesInfo = null;
		basesInfo = null;

	}

	public static final PreferencesData getPreferences() throws AppException {
		if (preferences == null)
			loadPreferences();

		return preferences;
	}

	/**
	 * Returns dynamic key.
	 * 
	 * @return dynamic key
	 * @throws AppException
	 */
	public static final byte[] getDynamicKey() throws AppException {
		// The store may be empty, so this can still return null.
		if (dynamicKey == null)
			loadDynamicKey();

		return dynamicKey;
	}

	/**
	 * Sets dynamic key.
	 * 
	 * @param key
	 *            dynamic key
	 */
	public static final void setDynamicKey(byte[] key) {
		// Changes only the cache; saveDynamicKey writes it to RMS.
		dynamicKey = key;
	}

	public static final Article getServicesInfo() throws AppException {
		if (servicesInfo == null) {
			loadServicesInfo();
		}

		return servicesInfo;
	}

	public static final RecordData[] getBasesInfo() throws AppException {
		if (basesInfo == null)
			loadBasesInfo();

		return basesInfo;
	}

	public static final CatalogItem[] getHistory() {
		if (historyStore == null)
			loadHistory();
		return historyStore.history;
	}

	// Services and bases operations
	public static final void relinkServices(Article info, RecordData[] bases) {
		// Changes here stay in memory; saveServicesInfo, saveBasesInfo and savePreferences write
		// them to RMS.
		servicesInfo = info;
		BaseLink[] oldBl = preferences.baseLinks;
		basesInfo = null;
		preferences.baseLinks = null;
		boolean eq = true;
		BaseLink[] newBl = null;

		// buildBaseLinks refills basesInfo with just the bases matched to the service.
		newBl = buildBaseLinks(servicesInfo, bases);

		// A missing old array, or one of a different length, counts as changed without comparing
		// elements.
		if (oldBl == null || oldBl.length != newBl.length)
			eq = false;

		// Check if the old and new links are identical
		if (eq == true) {
			for (int i = 0; i < oldBl.length; ++i) {
				if (!oldBl[i].equals(newBl[i])) {
					eq = false;
					break;
				}
			}
		}

		// Reset the current pointer
		if (!eq)
			preferences.current = null;

		// The current selection was cleared above if any link differed at its position under
		// equals; an identical list keeps it.
		preferences.baseLinks = newBl;
	}

	public static final BaseLink[] buildBaseLinks(Article service,
			RecordData[] bases) {
		// addBaseLink rebuilds basesInfo as matches are found, walking service sequences in order,
		// and each sequence takes the first base with that sequence.
		basesInfo = null;
		// Empty, not null, when no base belongs to the service.
		BaseLink[] baseLinks = new BaseLink[0];

		// Example: service sequences [5, 7, 5] with bases of sequence 5 and 7 give basesInfo [base
		// 5, base 7]; the repeated 5 is already in basesInfo and changes nothing.
		for (int i = 0; i < service.baseSequences.length; ++i) {
			for (int j = 0; j < bases.length; ++j) {
				// If search base is one of the bases requested, process it
				if (service.baseSequences[i] == bases[j].sequence) {
					baseLinks = addBaseLink(bases[j], baseLinks);
					break;
				}
			}
		}

		return baseLinks;
	}

	private static BaseLink[] addBaseLink(RecordData info,
			BaseLink[] baseLinks) {
		int j = 0;
		int k = 0;

		// Callers reset basesInfo to null before a rebuild, so the first match starts it as an
		// empty array.
		if (basesInfo == null)
			basesInfo = new RecordData[0];

		// Look for the info object in the basesInfo array
		for (; j < basesInfo.length; ++j)
			if (basesInfo[j].sequence == info.sequence)
				break;

		// Only a base not yet in basesInfo is added, so each sequence joins one link at most once.
		if (j == basesInfo.length) {
			RecordData[] tmp = new RecordData[basesInfo.length + 1];
			System.arraycopy(basesInfo, 0, tmp, 0, basesInfo.length);
			tmp[basesInfo.length] = info;

			basesInfo = tmp;

			// Search for the base link with the same direction
			for (; k < baseLinks.length; ++k)
				if (baseLinks[k].direction().equals(info.title))
					break;

			// When no link's direction() equals this base's title, a new link built from the title
			// is appended at index k, which equals the old length, so baseLinks[k] below is valid
			// in both cases.
			if (k == baseLinks.length) {
				BaseLink[] nlinks = new BaseLink[baseLinks.length + 1];
				System.arraycopy(baseLinks, 0, nlinks, 0, baseLinks.length);
				nlinks[baseLinks.length] = new BaseLink(info.title);
				baseLinks = nlinks;
			}

			// A new link gets an empty array before appendInt rather than null.
			if (baseLinks[k].sequences == null)
				baseLinks[k].sequences = new int[0];

			baseLinks[k].sequences = ByteUtils.appendInt(info.sequence,
					baseLinks[k].sequences);

		}
		return baseLinks;
	}

	public static final RecordData[] getBasesFor(BaseLink bl) throws AppException {
		// getBasesInfo loads the bases from RMS if the cache is null.
		return selectBases(bl.sequences, getBasesInfo());
	}

	public static final RecordData[] selectBases(int[] search,
			RecordData[] pool) {
		// The result has the same length and order as search; duplicates in search give duplicate
		// entries.
		RecordData[] filtered = new RecordData[search.length];
		int j = 0;

		for (int i = 0; i < search.length; ++i) {
			// Every searched sequence must exist in pool, or the scan runs past the end and throws
			// ArrayIndexOutOfBoundsException. Example: search [9, 5] over pool sequences [5, 9]
			// yields pool[1], then pool[0].
			for (j = 0; search[i] != pool[j].sequence; ++j)
				;

			filtered[i] = pool[j];
		}

		return filtered;
	}

	public static final void saveEntry(String word, BaseLink baseLink,
			byte type) throws AppException {
		// historyStore must already be loaded through getHistory or loadHistory.
		historyStore.add(word, baseLink, type);
	}

	// Removes all services and bases data from RMS
	public static final void clearServicesAndBases() {
		try {
			try {
				RecordStore.deleteRecordStore("ServicesInfoStorage");
			} catch (RecordStoreNotFoundException e1) {
				// Fail silently
			}
			try {
				RecordStore.deleteRecordStore("BasesInfoStorage");
			} catch (RecordStoreNotFoundException e1) {
				// Fail silently
			}

			// Reached only after both deletes succeed or find nothing, and preferences must
			// already be loaded. The servicesInfo and basesInfo caches are kept, and preferences
			// are not saved.
			preferences.baseLinks = null;
			preferences.current = null;
		} catch (RecordStoreException e) {
			// Fail silently
		}
	}

}

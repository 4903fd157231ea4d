/*
 * Plain stand-in of the Asup runtime: data queues kept in memory, shared by every job of the process.
 * A queue is named by library and name. FIFO/LIFO queues ignore keys; a KEYED queue gives the first entry whose
 * key equals the one asked for (keys are padded with blanks to the key length; a null key takes any entry).
 * Wait times are in milliseconds: 0 = no wait, less than 0 = wait until an entry arrives.
 * With -Dasup.dtaq.port=<port> the processes of this machine share the queues, as a host's jobs do: the first one
 * keeps them and the others forward each operation to it (DataQueueLink). Unset, the queues stay in this process.
 */
package org.telbetix.sys.os.dtaq;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class QDataQueueManager {

	private static class Entry {
		final String iKey;
		final String iValue;

		Entry(String aKey, String aValue) {
			iKey = aKey;
			iValue = aValue;
		}
	}

	private static class DataQueue {
		final DataQueueType iType;
		final int iMaxEntryLength;
		final int iKeyLength;
		final LinkedList<Entry> iEntries = new LinkedList<Entry>();

		DataQueue(DataQueueType aType, int aMaxEntryLength, int aKeyLength) {
			iType = aType;
			iMaxEntryLength = aMaxEntryLength;
			iKeyLength = aKeyLength;
		}

		String key(String aKey) {
			if (aKey == null || iType != DataQueueType.KEYED)
				return null;
			StringBuilder vKey = new StringBuilder(aKey);
			while (vKey.length() < iKeyLength)
				vKey.append(' ');
			return vKey.toString();
		}

		Entry find(String aKey) {
			String vKey = key(aKey);
			if (iType == DataQueueType.LIFO)
				return iEntries.peekLast();
			for (Entry vEntry : iEntries)
				if (vKey == null || vKey.equals(vEntry.iKey))
					return vEntry;
			return null;
		}
	}

	private final Map<String, DataQueue> iQueues = new ConcurrentHashMap<String, DataQueue>();
	/** null when the queues are in this process */
	private final DataQueueLink iLink;

	public QDataQueueManager() {
		Integer vPort = Integer.getInteger("asup.dtaq.port");
		iLink = vPort == null ? null : DataQueueLink.open(this, vPort);
	}

	private static String path(String aLibrary, String aName) {
		return (aLibrary + "/" + aName).trim().toUpperCase();
	}

	private DataQueue queue(String aLibrary, String aName) {
		DataQueue vQueue = iQueues.get(path(aLibrary, aName));
		if (vQueue == null)
			throw new IllegalStateException("Data queue " + path(aLibrary, aName) + " not found");
		return vQueue;
	}

	/** Throws if the queue already exists */
	public void createDataQueue(String aContextID, String aLibrary, String aName, DataQueueType aType, int aMaxEntryLength) {
		createDataQueue(aContextID, aLibrary, aName, aType, aMaxEntryLength, 0);
	}

	public void createDataQueue(String aContextID, String aLibrary, String aName, DataQueueType aType, int aMaxEntryLength,
			int aKeyLength) {
		if (iLink != null) {
			iLink.call("create", aContextID, aLibrary, aName, aType.name(), "" + aMaxEntryLength, "" + aKeyLength);
			return;
		}
		DataQueue vQueue = new DataQueue(aType, aMaxEntryLength, aKeyLength);
		if (iQueues.putIfAbsent(path(aLibrary, aName), vQueue) != null)
			throw new IllegalStateException("Data queue " + path(aLibrary, aName) + " already exists");
	}

	public boolean existsDataQueue(String aContextID, String aLibrary, String aName) {
		if (iLink != null)
			return Boolean.parseBoolean(iLink.call("exists", aContextID, aLibrary, aName));
		return iQueues.containsKey(path(aLibrary, aName));
	}

	public DataQueueType getDataQueueType(String aContextID, String aLibrary, String aName) {
		if (iLink != null)
			return DataQueueType.valueOf(iLink.call("type", aContextID, aLibrary, aName));
		return queue(aLibrary, aName).iType;
	}

	public void deleteDataQueue(String aContextID, String aLibrary, String aName) {
		if (iLink != null) {
			iLink.call("delete", aContextID, aLibrary, aName);
			return;
		}
		DataQueue vQueue = iQueues.remove(path(aLibrary, aName));
		if (vQueue == null)
			throw new IllegalStateException("Data queue " + path(aLibrary, aName) + " not found");
		synchronized (vQueue) {
			vQueue.notifyAll();
		}
	}

	/** aKey is used only by keyed queues */
	public void writeDataQueue(String aContextID, String aLibrary, String aName, String aKey, String aValue) {
		if (iLink != null) {
			iLink.call("write", aContextID, aLibrary, aName, aKey, aValue);
			return;
		}
		DataQueue vQueue = queue(aLibrary, aName);
		if (aValue.length() > vQueue.iMaxEntryLength)
			throw new IllegalArgumentException("Entry longer than " + vQueue.iMaxEntryLength + " for data queue "
					+ path(aLibrary, aName));
		synchronized (vQueue) {
			vQueue.iEntries.add(new Entry(vQueue.key(aKey), aValue));
			vQueue.notifyAll();
		}
	}

	/**
	 * Takes the next entry (with key aKey on a keyed queue). aSearchType: only "EQ" (or null) is served.
	 * Returns null if none arrives within aWait milliseconds.
	 */
	public String readDataQueue(String aContextID, String aLibrary, String aName, long aWait, String aKey, String aSearchType)
			throws InterruptedException {
		if (aSearchType != null && !"EQ".equalsIgnoreCase(aSearchType))
			throw new UnsupportedOperationException("Search type " + aSearchType);
		if (iLink != null)
			return iLink.call("read", aContextID, aLibrary, aName, "" + aWait, aKey, aSearchType);
		DataQueue vQueue = queue(aLibrary, aName);
		long vEnd = System.currentTimeMillis() + aWait;
		synchronized (vQueue) {
			while (true) {
				Entry vEntry = vQueue.find(aKey);
				if (vEntry != null) {
					vQueue.iEntries.remove(vEntry);
					return vEntry.iValue;
				}
				long vLeft = vEnd - System.currentTimeMillis();
				if (aWait == 0 || (aWait > 0 && vLeft <= 0) || iQueues.get(path(aLibrary, aName)) != vQueue)
					return null;
				vQueue.wait(aWait < 0 ? 0 : vLeft);
			}
		}
	}

	/** The next entry, left on the queue; null if none */
	public String peekDataQueue(String aContextID, String aLibrary, String aName, String aKey) {
		if (iLink != null)
			return iLink.call("peek", aContextID, aLibrary, aName, aKey);
		DataQueue vQueue = queue(aLibrary, aName);
		synchronized (vQueue) {
			Entry vEntry = vQueue.find(aKey);
			return vEntry == null ? null : vEntry.iValue;
		}
	}

	/** Removes every entry, or on a keyed queue those with key aKey (null = all) */
	public void clearDataQueue(String aContextID, String aLibrary, String aName, String aKey) {
		if (iLink != null) {
			iLink.call("clear", aContextID, aLibrary, aName, aKey);
			return;
		}
		DataQueue vQueue = queue(aLibrary, aName);
		synchronized (vQueue) {
			String vKey = vQueue.key(aKey);
			for (Iterator<Entry> i = vQueue.iEntries.iterator(); i.hasNext();) {
				Entry vEntry = i.next();
				if (vKey == null || vKey.equals(vEntry.iKey))
					i.remove();
			}
		}
	}
}

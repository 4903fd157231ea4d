package Telbetix.smec_s.utility.collections;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Tabella chiave -> valore (Long) condivisa tra processi: ogni chiave e' un file nella
 * cartella della tabella e il valore sta nel file. Le scritture sono sincronizzate tra i
 * processi con un file di lock.
 */
public class SyncDiskHashtable {

	private static final String LOCK_FILE = ".lock";

	private File iRoot;

	public SyncDiskHashtable(File aRoot) {
		iRoot = aRoot;
		iRoot.mkdirs();
	}

	private File getFile(Object aKey) {
		return new File(iRoot, String.valueOf(aKey));
	}

	/** Esegue l'operazione con il lock della tabella */
	private synchronized Object locked(Op aOp) throws IOException {
		iRoot.mkdirs();
		RandomAccessFile vLockFile = new RandomAccessFile(new File(iRoot, LOCK_FILE), "rw");
		FileLock vLock = null;
		try {
			vLock = vLockFile.getChannel().lock();
			return aOp.run();
		} finally {
			if (vLock != null)
				vLock.release();
			vLockFile.close();
		}
	}

	private interface Op {
		Object run() throws IOException;
	}

	public boolean containsKey(final Object aKey) throws IOException {
		return (Boolean) locked(new Op() {
			public Object run() {
				return getFile(aKey).exists();
			}
		});
	}

	/** Valore della chiave, o null */
	public Object get(final Object aKey) throws IOException {
		return locked(new Op() {
			public Object run() throws IOException {
				File vFile = getFile(aKey);
				if (!vFile.exists())
					return null;
				RandomAccessFile vIn = new RandomAccessFile(vFile, "r");
				try {
					byte[] vBytes = new byte[(int) vIn.length()];
					vIn.readFully(vBytes);
					return Long.valueOf(new String(vBytes, "UTF-8").trim());
				} catch (NumberFormatException e) {
					return null;
				} finally {
					vIn.close();
				}
			}
		});
	}

	public void put(final Object aKey, final Long aValue) throws IOException {
		locked(new Op() {
			public Object run() throws IOException {
				FileOutputStream vOut = new FileOutputStream(getFile(aKey));
				try {
					vOut.write(String.valueOf(aValue).getBytes("UTF-8"));
				} finally {
					vOut.close();
				}
				return null;
			}
		});
	}

	public void remove(final Object aKey) throws IOException {
		locked(new Op() {
			public Object run() {
				getFile(aKey).delete();
				return null;
			}
		});
	}

	private String[] listKeys() {
		String[] vNames = iRoot.list();
		if (vNames == null)
			return new String[0];
		java.util.ArrayList<String> vKeys = new java.util.ArrayList<String>();
		for (String vName : vNames)
			if (!LOCK_FILE.equals(vName))
				vKeys.add(vName);
		return vKeys.toArray(new String[vKeys.size()]);
	}

	public int size() {
		return listKeys().length;
	}

	public Enumeration<String> keys() {
		Hashtable<String, String> vKeys = new Hashtable<String, String>();
		for (String vKey : listKeys())
			vKeys.put(vKey, vKey);
		return vKeys.keys();
	}

	/**
	 * Cancella le chiavi e la cartella della tabella; restituisce il numero di chiavi che non
	 * e' stato possibile cancellare.
	 */
	public int deleteTable() {
		int vUndeleted = 0;
		for (String vKey : listKeys())
			if (!getFile(vKey).delete())
				vUndeleted++;
		new File(iRoot, LOCK_FILE).delete();
		iRoot.delete();
		return vUndeleted;
	}
}

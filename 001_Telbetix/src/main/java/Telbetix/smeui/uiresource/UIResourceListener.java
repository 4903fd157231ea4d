/*
 * Watches local copies of downloaded remote resources and uploads any copy that changes. Each file
 * is mapped to its ResourceURI and its last-seen modification time. A daemon timer calls
 * checkFiles every two seconds. When a file's time differs, checkFiles builds a JA_00_55 PUT fun
 * with OVERWRITE=YES and passes it to UIResourceServiceManager.managePut. Files that no longer
 * exist are dropped. add, remove and checkFiles all synchronize on the one instance, so the timer
 * thread and callers never change the maps at the same time.
 */
package Telbetix.smeui.uiresource;

import Telbetix.smec_s.utility.LogManager;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uiresource.connector.ResourceURI;

import java.io.File;
import java.util.Hashtable;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Tiene sotto controllo le copie locali delle risorse remote scaricate: quando una copia viene
 * modificata la ricarica sulla risorsa remota (PUT con sovrascrittura).
 */
public class UIResourceListener
{
	/**
	 * Both the first delay and the polling period, in milliseconds.
	 */
	private static final long POLL_MILLIS = 2000;

	private static UIResourceListener iInstance;

	/**
	 * iUris and iLastModified always hold the same keys, because every method here updates both
	 * together.
	 */
	private Hashtable<File, ResourceURI> iUris = new Hashtable<File, ResourceURI>();
	private Hashtable<File, Long> iLastModified = new Hashtable<File, Long>();

	private UIResourceListener()
	{
		// The timer thread is a daemon, so it does not keep the JVM alive; it is created once,
		// with the singleton.
		new Timer("UIResourceListener", true).schedule(new TimerTask()
		{
			public void run()
			{
				checkFiles();
			}
		}, POLL_MILLIS, POLL_MILLIS);
	}

	public static synchronized UIResourceListener getInstance()
	{
		if (iInstance == null)
			iInstance = new UIResourceListener();
		return iInstance;
	}

	public synchronized void add(File aFile, ResourceURI aUri)
	{
		iUris.put(aFile, aUri);
		// The baseline is the time at registration, so only later edits trigger an upload; adding
		// the same file again resets the baseline.
		iLastModified.put(aFile, aFile.lastModified());
	}

	public synchronized void remove(ResourceURI aUri)
	{
		// The loop reads a copy so entries can be removed from the live maps. Matching is by
		// toString, so any equal-text URI matches, and every file mapped to that URI is removed.
		for (Map.Entry<File, ResourceURI> vEntry : new Hashtable<File, ResourceURI>(iUris).entrySet())
		{
			if (vEntry.getValue().toString().equals(aUri.toString()))
			{
				iUris.remove(vEntry.getKey());
				iLastModified.remove(vEntry.getKey());
			}
		}
	}

	private synchronized void checkFiles()
	{
		// A copy is iterated for the same reason as in remove.
		for (File vFile : new Hashtable<File, ResourceURI>(iUris).keySet())
		{
			if (!vFile.exists())
			{
				iUris.remove(vFile);
				iLastModified.remove(vFile);
			}
			else if (vFile.lastModified() != iLastModified.get(vFile))
			{
				// The baseline is updated before the upload, so the next poll does not upload
				// again unless the file changes again.
				iLastModified.put(vFile, vFile.lastModified());
				UIFunInputStructure vFun = new UIFunInputStructure();
				vFun.setCompServFunMetodo("INT", "JA_00_55", "PUT");
				// Object 1 carries the local absolute path and object 2 the remote URI text with
				// parameter FIL.
				vFun.setOggetto(1, "J1", "PATHFILE", vFile.getAbsolutePath());
				vFun.setOggetto(2, "J9", "FIL", iUris.get(vFile).toString());
				vFun.setParamValue("OVERWRITE", "YES");
				LogManager.info(LogManager.LOGGER.ALL, "Risorsa locale modificata, ricaricata su " + iUris.get(vFile));
				UIResourceServiceManager.getInstance().managePut(vFun);
			}
		}
	}
}

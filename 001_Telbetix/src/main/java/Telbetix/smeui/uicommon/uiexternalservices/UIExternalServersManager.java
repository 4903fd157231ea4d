/*
 * Registers the external servers of a setup element from a background thread. Each Server is
 * built, stored in SERVERS under its code, given a wrapper and initialized. Only a wrapper whose
 * initialize returns true reaches WRAPPERS, and a failed one leaves its server disabled.
 * INITIALIZED turns true once the whole list is processed. destroyAllServer sets DESTROYED under
 * the WRAPPERS lock, and startServer checks it under the same lock, so a wrapper that finishes
 * initializing after teardown is destroyed instead of stored.
 */
package Telbetix.smeui.uicommon.uiexternalservices;

import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.lang.LangManager;
import Telbetix.smeui.uicommon.uiexternalservices.as400.UIAS400ExternalServerWrapper;
import Telbetix.smeui.uicommon.uiexternalservices.java.UIJavaExternalServer;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.dom4j.Element;

/**
 * Server esterni del setup (BAS/Servers): vengono creati e inizializzati in background; un server
 * che non si inizializza resta disabilitato con il suo messaggio d'errore.
 */
public class UIExternalServersManager
{
	private static final Hashtable<String, UIAbstractExternalServer> SERVERS = new Hashtable<String, UIAbstractExternalServer>();
	private static final Hashtable<String, UIAbstractExternalServerWrapper> WRAPPERS = new Hashtable<String, UIAbstractExternalServerWrapper>();
	/**
	 * volatile because the startup thread writes it while other threads read it through
	 * wasServersInitialized.
	 */
	private static volatile boolean INITIALIZED = false;
	private static boolean DESTROYED = false;

	public static void setServerList(final Element aServersElement)
	{
		INITIALIZED = false;
		synchronized (WRAPPERS)
		{
			DESTROYED = false;
		}
		new Thread("UIExternalServersManager")
		{
			public void run()
			{
				List vList = aServersElement.elements("Server");
				for (int i = 0; i < vList.size(); i++)
					startServer((Element) vList.get(i));
				INITIALIZED = true;
			}
		}.start();
	}

	private static void startServer(Element aServerElement)
	{
		UIAbstractExternalServer vServer;
		// Tipo "AS400" in any case gets the AS400 wrapper; any other value, including a missing
		// Tipo, becomes a JAVA server.
		if ("AS400".equalsIgnoreCase(aServerElement.attributeValue("Tipo")))
		{
			vServer = new UIAbstractExternalServer(aServerElement)
			{
				protected UIAbstractExternalServerWrapper createWrapper()
				{
					return new UIAS400ExternalServerWrapper(this);
				}
			};
		}
		else
		{
			vServer = new UIJavaExternalServer(aServerElement);
		}
		SERVERS.put(vServer.getCodice(), vServer);
		UIAbstractExternalServerWrapper vWrapper = vServer.createWrapper();
		boolean vOk = false;
		try
		{
			// A RuntimeException from initialize is logged and treated as a failed start, so the
			// loop still reaches the remaining servers.
			vOk = vWrapper.initialize();
		}
		catch (RuntimeException e)
		{
			LogManager.error(e);
		}
		if (vOk)
		{
			boolean vStored;
			synchronized (WRAPPERS)
			{
				vStored = !DESTROYED;
				if (vStored)
					WRAPPERS.put(vServer.getCodice(), vWrapper);
			}
			if (!vStored)
			{
				try
				{
					vWrapper.destroy();
				}
				catch (RuntimeException e)
				{
					LogManager.error(e);
				}
			}
		}
		else
			vServer.disable(LangManager.getMsgDef("XXX.0000", "Il server esterno %0 non si e' inizializzato", vServer.getCodice()));
	}

	public static void destroyAllServer()
	{
		List<UIAbstractExternalServerWrapper> vWrappers;
		synchronized (WRAPPERS)
		{
			DESTROYED = true;
			// Wrappers are copied and cleared inside the lock but destroyed outside it, so a slow
			// destroy does not hold up startServer waiting on WRAPPERS.
			vWrappers = new ArrayList<UIAbstractExternalServerWrapper>(WRAPPERS.values());
			WRAPPERS.clear();
		}
		for (UIAbstractExternalServerWrapper vWrapper : vWrappers)
		{
			try
			{
				vWrapper.destroy();
			}
			catch (RuntimeException e)
			{
				LogManager.error(e);
			}
		}
		SERVERS.clear();
	}

	public static boolean wasServersInitialized()
	{
		return INITIALIZED;
	}

	public static UIAbstractExternalServer getServer(String aCode)
	{
		return SERVERS.get(aCode);
	}

	public static UIAbstractExternalServerWrapper getWrapperForServer(String aCode)
	{
		// Null both for an unknown code and for a server whose wrapper failed or has not finished
		// initializing.
		return WRAPPERS.get(aCode);
	}
}

package Telbetix.smeui.uimainmodule.internalappserver;

import Telbetix.smeui.uimainmodule.UIFunInputStructure;

import java.lang.ref.WeakReference;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Lock delle richieste di CommandServlet in attesa della fine del proprio evento. La chiave e' il
 * testo della fun: la servlet e l'evento concluso hanno due strutture distinte della stessa fun.
 * Il client e il codice dell'oggetto 6, che LoocupServerDispatcher riscrive sul posto nella fun
 * dell'evento, restano fuori dalla chiave.
 */
public class ServletLockController
{
	private static final Hashtable<String, WeakReference<Object>> LOCK_OBJS = new Hashtable<String, WeakReference<Object>>();
	private static final Hashtable<String, Boolean> LOCKED = new Hashtable<String, Boolean>();

	private static String key(UIFunInputStructure aFun)
	{
		UIFunInputStructure vFun = new UIFunInputStructure(aFun);
		vFun.setClient(null);
		vFun.setCodiceOggetto6(null);
		return vFun.toString();
	}

	public static synchronized Object getLockObj(UIFunInputStructure aFun)
	{
		WeakReference<Object> vRef = LOCK_OBJS.get(key(aFun));
		Object vLock = vRef == null ? null : vRef.get();
		if (vLock == null)
		{
			for (Iterator<WeakReference<Object>> vIt = LOCK_OBJS.values().iterator(); vIt.hasNext();)
			{
				if (vIt.next().get() == null)
					vIt.remove();
			}
			vLock = new Object();
			LOCK_OBJS.put(key(aFun), new WeakReference<Object>(vLock));
		}
		return vLock;
	}

	public static void setLocked(UIFunInputStructure aFun, boolean aLocked)
	{
		if (aLocked)
			LOCKED.put(key(aFun), aLocked);
		else
			LOCKED.remove(key(aFun));
	}

	public static boolean isLocked(UIFunInputStructure aFun)
	{
		return Boolean.TRUE.equals(LOCKED.get(key(aFun)));
	}
}

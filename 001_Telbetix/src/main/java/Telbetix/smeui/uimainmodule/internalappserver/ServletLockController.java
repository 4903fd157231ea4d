package Telbetix.smeui.uimainmodule.internalappserver;

import Telbetix.smeui.uimainmodule.UIFunInputStructure;

import java.util.Hashtable;

/**
 * Lock delle richieste di CommandServlet in attesa della fine del proprio evento. La chiave e' il
 * testo della fun: la servlet e l'evento concluso hanno due strutture distinte della stessa fun.
 */
public class ServletLockController
{
	private static final Hashtable<String, Object> LOCK_OBJS = new Hashtable<String, Object>();
	private static final Hashtable<String, Boolean> LOCKED = new Hashtable<String, Boolean>();

	public static synchronized Object getLockObj(UIFunInputStructure aFun)
	{
		Object vLock = LOCK_OBJS.get(aFun.toString());
		if (vLock == null)
		{
			vLock = new Object();
			LOCK_OBJS.put(aFun.toString(), vLock);
		}
		return vLock;
	}

	public static void setLocked(UIFunInputStructure aFun, boolean aLocked)
	{
		LOCKED.put(aFun.toString(), aLocked);
	}

	public static boolean isLocked(UIFunInputStructure aFun)
	{
		return Boolean.TRUE.equals(LOCKED.get(aFun.toString()));
	}
}

package Telbetix.smec_s.utility;

import java.util.Hashtable;

/**
 * One lock object per key: the same key always gives the same object, so callers can synchronize
 * on it (e.g. one request at a time per session).
 */
public class MutexProvider
{
  private Hashtable<String, Object> iMutexes = new Hashtable<String, Object>();

  public synchronized Object getMutex(String aKey)
  {
    Object vMutex = iMutexes.get(aKey);
    if (vMutex == null)
    {
      vMutex = new Object();
      iMutexes.put(aKey, vMutex);
    }
    return vMutex;
  }
}

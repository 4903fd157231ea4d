package Telbetix.smec_s.utility.nativefun;

import Telbetix.smec_s.utility.LogManager;

/**
 * Window-focus functions of the native DelphiFunctions library (Windows DLL). The library is
 * loaded when present on java.library.path; otherwise DLL_LOADED stays false and every call is a
 * no-op returning the neutral value.
 */
public class DelphiFunctions
{
  public static boolean DLL_LOADED = false;

  static
  {
    try
    {
      System.loadLibrary("DelphiFunctions");
      DLL_LOADED = true;
    }
    catch (Throwable exc)
    {
      DLL_LOADED = false;
      LogManager.logSYSOUT("DelphiFunctions: libreria nativa non caricata (" + exc.getMessage() + ")");
    }
  }

  private static native String nativeSetLockFocusTimeout(String aTimeout);
  private static native void nativeForceWindowFocus(String aWindowTitle);
  private static native String nativeGetFocusedWindowTitle();

  /** Sets the foreground lock timeout and returns the previous value. */
  public static String setLockFocusTimeout(String aTimeout)
  {
    if (!DLL_LOADED) return aTimeout;
    return nativeSetLockFocusTimeout(aTimeout);
  }

  /** Brings to the foreground the window whose title is given. */
  public static void forceWindowFocus(String aWindowTitle)
  {
    if (DLL_LOADED && aWindowTitle != null) nativeForceWindowFocus(aWindowTitle);
  }

  /**
   * Title of the focused window when it belongs to this Loocup session (title starting with the
   * session id), otherwise null.
   */
  public static String getFocusedLoocupWindow(String aSessionID)
  {
    if (!DLL_LOADED) return null;
    String vTitle = nativeGetFocusedWindowTitle();
    if (vTitle != null && aSessionID != null && vTitle.startsWith(aSessionID)) return vTitle;
    return null;
  }
}

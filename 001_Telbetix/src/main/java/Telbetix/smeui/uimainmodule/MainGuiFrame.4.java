package Telbetix.smeui.uimainmodule;
import Telbetix.smec_s.net.AbstractNetServer;
import Telbetix.smec_s.utility.CursorUtility;
import Telbetix.smec_s.utility.GarbageUtility;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.StringUtility;
import Telbetix.smec_s.utility.SystemUtils;
import Telbetix.smec_s.utility.autoclosingwindow.AutoCloseInterface;
import Telbetix.smec_s.utility.nativefun.DelphiFunctions;
import Telbetix.smeui.uicart.UICart;
import Telbetix.smeui.uicommand.UILoocupMenuBar;
import Telbetix.smeui.uimainmodule.events.GenericGuiEvent;
import Telbetix.smeui.uimainmodule.events.GuiEventFinishedListener;
import Telbetix.smeui.uimainmodule.events.GuiEventListener;
import Telbetix.smeui.uimainmodule.events.UndoEvent;
import Telbetix.smeui.uimainmodule.uiexternalevents.EvtManager;
import Telbetix.smeui.uiobjectfield.UIObjectField;
import Telbetix.smeui.uiprogramcall.UIProgramCall;
import Telbetix.smeui.uiprogramcall.UIProgramCallListener;
import Telbetix.smeui.uitree.UITreeModule;
import Telbetix.smeui.uiutilities.UIXmlUtilities;
import java.awt.event.WindowFocusListener;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.EmptyStackException;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Stack;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.dom4j.Document;
import org.dom4j.Element;

public class MainGuiFrame extends JFrame implements GuiEventListener, UIProgramCallListener, GuiEventFinishedListener, WindowFocusListener, AutoCloseInterface {

  private static Hashtable<String, MainGuiFrame> OPENED_FRAMES = null;

  private static final String CONFIG_FILE_PATH = SystemUtils.USER_DIR + SystemUtils.FILE_SEPARATOR + "LOOCUP_SET" + SystemUtils.FILE_SEPARATOR + "CFG" + SystemUtils.FILE_SEPARATOR + "application.xml";

  public static Document CHRONOLOGY_DOCUMENT = null;
  public static boolean OBJECT_FIELD_HISTORY_PERSISTENT = true;
  public static int SMEUICTL_PORT = 0;
  public boolean DEBUG = MainApplication.DEBUG;

  String iFrameCode = null;
  Stack<UIStackableObject> iOpenedModules = new Stack<UIStackableObject>();
  private boolean iPopWindows = false;
  MainGuiFrame iFather = null;

  private UIProgramCall iActiveCall = null;
  UILoocupMenuBar iLoocupMenuBar = null;

  private String iUndoPreviousModuleCode;
  private UIStackableObject iModuleBeforeUndo;

  // Tells whether the given stack shows a thread waiting in EventQueue.getNextEvent
  private static boolean isWaitingForNextEvent(final StackTraceElement[] currentStack) {
    try {
      LogManager.logSYSOUT("***************** stack *****************");
      LogManager.logSYSOUT(MainGuiFrame.stackTraceToString(currentStack));
      // Matches only a thread parked in EventQueue.getNextEvent: the top frame must be the native
      // Object.wait, the next the non-native Object.wait, then getNextEvent. A stack with fewer
      // than three frames throws here and is reported as false.
      return MainGuiFrame.stackTraceElementIs(currentStack[0], "java.lang.Object", "wait", true) &&
                      MainGuiFrame.stackTraceElementIs(currentStack[1], "java.lang.Object", "wait", false) &&
                      MainGuiFrame.stackTraceElementIs(currentStack[2], "java.awt.EventQueue", "getNextEvent", false);
    } catch (Exception exc) {
      return false;
    }
  }

  private static boolean stackTraceElementIs(final StackTraceElement e, final String className, final String methodName, final boolean isNative) {
    // The native flag must match too, which is what tells the two Object.wait frames apart.
    return e.getClassName().equals(className) && e.getMethodName().equals(methodName) && e.isNativeMethod() == isNative;
  }

  private static boolean checkForDeadlock() {
    final ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
    // Returns null, not an empty array, when no thread is deadlocked on a monitor.
    final long[] threadIds = threadBean.findMonitorDeadlockedThreads();
    if (threadIds == null) {
      LogManager.logSYSOUT("No deadlock found!");
      return false;
    }
    // Integer.MAX_VALUE as depth asks for each deadlocked thread's full stack.
    final ThreadInfo[] threadInfos = threadBean.getThreadInfo(threadIds, Integer.MAX_VALUE);
    for (final ThreadInfo info : threadInfos) {
      LogManager.logSYSOUT("Thread #" +
              info.getThreadId() + " " +
              info.getThreadName() + " (" +
              info.getThreadState() + ") waiting on " +
              info.getLockName() + " held by " +
              info.getLockOwnerName() +
              MainGuiFrame.stackTraceToString(info.getStackTrace()));
    }
    return true;
  }

  private static String stackTraceToString(final StackTraceElement[] stackTrace) {
    final StringBuilder result = new StringBuilder();
    for (final StackTraceElement stackTraceElement : stackTrace) {
      final String indentation = "    ";
      result.append("\n" + indentation + stackTraceElement);
    }
    return result.toString();
  }

  private void annullGuiEventRequest(final GenericGuiEvent evt, MainGuiFrame vFrame) {
    // A popup frame was registered before the request, so cancelling drops it from the registry.
    if (evt.isPopupRequested())
      OPENED_FRAMES.remove(vFrame.getFrameCode());
    CursorUtility.setDefaultCursor(this);
    showLastPanelInStack(false);
  }

  public static void updateChronology(String aText, String aExec) {

    // CHRONOLOGY_DOCUMENT must be loaded before this call; the root is read outside the try.
    Element vRootEl = CHRONOLOGY_DOCUMENT.getRootElement();

    if (vRootEl != null) {
      try {
        long vNow = GregorianCalendar.getInstance().getTimeInMillis();

        String vNewExec = aExec;

        vRootEl.addElement("Oggetto").addAttribute("Tipo", "**").addAttribute("Testo", aText).addAttribute("Exec", vNewExec).addAttribute("Time", String.valueOf(vNow));

        // Align the description of every entry with the same exec
        if (!"Nessuna Descrizione".equalsIgnoreCase(aText)) {

          String vF = UIXmlUtilities.encodeString(vNewExec);
          // The XPath literal below is wrapped in single quotes, so an apostrophe in the exec
          // would end it early and break the query.
          vF = StringUtility.replace(vF, "'", "&apos;");

          // The entry just added also matches, so it is rewritten with the same text.
          List vLista = vRootEl.selectNodes("Oggetto[@Exec='" + vF + "']");
          for (int i = 0; i < vLista.size(); i++) {
            Element vEntry = (Element) vLista.get(i);
            vEntry.addAttribute("Testo", aText);
          }
        }
      } catch (Exception e) {
        LogManager.error(e);
      }
    }
    refreshChronology();
  }

  private static void updateChronology(String aText, String aExec, boolean aOld) {

    Element vRootEl = CHRONOLOGY_DOCUMENT.getRootElement();

    if (vRootEl != null) {
      try {
        long vNow = GregorianCalendar.getInstance().getTimeInMillis();

        String vNewExec = aExec;

        vRootEl.addElement("Oggetto").addAttribute("Tipo", "**").addAttribute("Testo", aText).addAttribute("Exec", vNewExec).addAttribute("Time", String.valueOf
              (vNow));

        if (!"Nessuna Descrizione".equalsIgnoreCase(aText)) {
          // This literal is double-quoted, so apostrophes need no escaping here.
          List vList = vRootEl.selectNodes("Oggetto[@Exec=\"" + UIXmlUtilities.encodeString(vNewExec) + "\"]");
          // One match is only the entry just added, so older entries are touched only when more
          // than one exists.
          if (vList.size() > 1) {
            for (int i = 0; i < vList.size(); i++) {
              Element vEntry = (Element) vList.get(i);
              vEntry.addAttribute("Testo", aText);
            }
          }
        }
      } catch (Exception e) {
        LogManager.error(e);
      }
    }
    refreshChronology();
  }

  public static void refreshCartsPanel () {
    // Only a tree module at the bottom of the main frame has a carts panel and a chronology to
    // reload; anything else is left alone.
    if (MainGuiFrame.getFirstModuleInFramePrincipale() instanceof AbstractModulePanel) {
      AbstractModulePanel vPanel = (AbstractModulePanel)MainGuiFrame.getFirstModuleInFramePrincipale();
      if (vPanel != null && vPanel instanceof UITreeModule) {
        ((UITreeModule)vPanel).reloadCartsPanel();
      }
    }
  }

  public static void refreshChronology() {
    if (MainGuiFrame.getFirstModuleInFramePrincipale() instanceof AbstractModulePanel) {
      AbstractModulePanel vPanel = (AbstractModulePanel)MainGuiFrame.getFirstModuleInFramePrincipale();
      if (vPanel != null && vPanel instanceof UITreeModule) {
        ((UITreeModule)vPanel).reloadChronology();
      }
    }
  }

  public static void cleanPreferred(){
    UICart.clearFunctions();
    refreshCartsPanel();
  }

  public static void cleanObjectCart() {
    UICart.clearObjects();
    refreshCartsPanel();
  }

  public static UIStackableObject getFirstModuleInFramePrincipale() {
    MainGuiFrame vMainFrame = MainGuiFrame.getFramePrincipale();
    if (null == vMainFrame) {
      return null;
    }
    Stack<UIStackableObject> vModuleStack = vMainFrame.getOpenedModulesList();
    if (vModuleStack == null) {
      return null;
    }
    if (vModuleStack.isEmpty()) {
      return null;
    }
    // The bottom of the stack is returned, not the top; null when there is no main frame or
    // nothing is open.
    if (vModuleStack.firstElement() != null) {
      return vModuleStack.firstElement();
    }
    return null;
  }

  public static boolean isAS400Connected() {
    return AbstractNetServer.getInstance().isAS400Connected();
  }

  public boolean isActiveProgramCall() {
    return iActiveCall != null;
  }

  public void setActiveProgramCall(UIProgramCall aProgramCall) {
    iActiveCall = aProgramCall;
  }

  private void undo(final UndoEvent aEvt) {
    if (DEBUG) {
      LogManager.logSYSOUT("Ricevuto richiesta di undo da finestra " + aEvt.getRequesterCode());
    }
    if (this.getFather() != null) {
      this.getFather().setModalFrameCode(null);
    }
    UIStackableObject vCurrentModule = null;
    try {
      // An empty stack means this frame holds nothing, so it is dropped from the registry and the
      // undo ends.
      vCurrentModule = iOpenedModules.peek();
    } catch (EmptyStackException vExc) {
      OPENED_FRAMES.remove(iFrameCode);
      return;
    }
    iModuleBeforeUndo = vCurrentModule;
    // The last module of the main frame is never popped; undo there only resets the cursor and
    // focus.
    if (iOpenedModules.size() == 1 && !iPopWindows) {


      if (vCurrentModule instanceof UIExternalObjRequest) {
      }

      CursorUtility.setDefaultCursor(this);
      this.requestFocus();
      return;
    }
    if (iOpenedModules.isEmpty()) {
      if (DEBUG) {
        LogManager.logSYSOUT("WARNING: Stack vuoto. Richiesta di undo ignorata");
      }
    } else {

      // recupero il modulo corrente
      AbstractModulePanel vCurrentGraphicModule = getActivePanel();

      // Operazioni comuni per tutti i tipi di moduli.
      vCurrentModule = iOpenedModules.pop();
      this.iUndoPreviousModuleCode = vCurrentModule.getStackCode();

      if (vCurrentModule instanceof AbstractModulePanel) {
        ((AbstractModulePanel) vCurrentModule).saveSettingsOnExit();
      }

      if (iOpenedModules.isEmpty()) {
        // Controllo se sono nella finestra secondaria o in quella principale prima di fare l'undo
        if (this.iPopWindows) {

          // mi chiudo
          setVisible(false);

          // cerco il padre di riferimento
          if (iFather == null || iFather.getOpenedModulesList().isEmpty()) {
            iFather = MainGuiFrame.getFramePrincipale();
          }
          if (aEvt.isShowFather()) {
            // lo attivo passandole anche la richiesta di aggiornare il panel alla pila
            this.iFather.reactivate(aEvt.isRefreshRequested(), this, vCurrentModule);
          }

          // ritolgo dai moduli aperti questa istanza della maingui
          OPENED_FRAMES.remove(iFrameCode);
        }
      } else {
        showLastPanelInStack(aEvt.isRefreshRequested(), vCurrentModule);
      }

      if (vCurrentModule instanceof AbstractModulePanel) {
        vCurrentGraphicModule.destroy();
        GarbageUtility.freeComponent(vCurrentGraphicModule);
      }

      vCurrentModule = null;
      vCurrentGraphicModule = null;
    }
  }

  public void reactivate(final boolean aRefreshRequested, MainGuiFrame aOldFrame, UIStackableObject aUndoRequesterModule) {
    showLastPanelInStack(aRefreshRequested, aUndoRequesterModule);
    // The closing frame leaves the registry before its menu item is unregistered and it is
    // disposed.
    MainGuiFrame vOldFrame = OPENED_FRAMES.remove(aOldFrame.iFrameCode);

    vOldFrame.unregisterLoocupMenuItem();
    // Dispose runs later on the event thread, after the current event handling that may still use
    // the old frame.
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        vOldFrame.dispose();
      }
    });
  }

  public static String getConfigFilePath() {
    return CONFIG_FILE_PATH;
  }

  public static MainGuiFrame getFramePrincipale() {
    if (getOpenedFramesList() != null)
      return getOpenedFramesList().get("0");
    else
      return null;
  }

  /**
   * Callers must catch EmptyStackException when nothing is open.
   */
  public UIStackableObject getLastModuleInStack() throws EmptyStackException {
    return this.iOpenedModules.peek();
  }

  public void showLastPanelInStack(boolean aRefreshRequested) {
    showLastPanelInStack(aRefreshRequested, (String) null);
  }

  public void showLastPanelInStack(boolean aRefreshRequested, UIStackableObject aUndoRequesterModule) {
    // Does nothing when no module is given; the notify text comes from that module's input
    // structure.
    if (aUndoRequesterModule != null) {
      UIFunInputStructure vUndoRequestedFunStr = aUndoRequesterModule.getFunInputStructure();
      String vNotifyText = vUndoRequestedFunStr.getNotify();
      showLastPanelInStack(aRefreshRequested, vNotifyText);
    }
  }

  public void showLastPanelInStack(boolean aRefreshRequested, String aNotifyText) {
    try {
      UIStackableObject vStackObj = getLastModuleInStack();
      String vNotifyText = aNotifyText;

      if (vStackObj.getObjectType() == "ABSTRACT_MODULE_PANEL") {
        // A frame that cannot take focus only asks for it and does not redraw the panel.
        if (getFocusableWindowState()) {
          showPanel((AbstractModulePanel) vStackObj, false);
          if (aRefreshRequested) {
            refreshActivePanel();
          }
        } else {
          this.requestFocus();
        }
        DelphiFunctions.forceWindowFocus(getTitle());
      } else if (vStackObj.getObjectType() == "EXTERNAL_REQUEST") {
        UIExternalObjRequest vExtReqObj = (UIExternalObjRequest) vStackObj;
        String vExtFrameCode = vExtReqObj.getStackCode();
        // Requests on the SMEUICTL port go to the 5250 session manager; any other port gets its
        // own external invoker.
        if (vExtReqObj.getExternalModulePort() == SMEUICTL_PORT) {
          get5250SessionManager().undoRequest(vExtFrameCode);

          try {
            // A short pause before forcing focus onto the window titled with session ID and frame
            // code.
            Thread.currentThread().sleep(200L);
          } catch (InterruptedException vExc) {
            LogManager.error(vExc);
          }
          DelphiFunctions.forceWindowFocus(getSessionID() + "-" + vExtFrameCode);
        } else {
          UIExternalInvoker vExtInvoker = new UIExternalInvoker(vExtReqObj.getExternalModulePort());
          vExtInvoker.undoRequestManager(this, vExtFrameCode, vNotifyText);

          try {
            Thread.currentThread().sleep(200L);
          } catch (InterruptedException vExc) {
            LogManager.error(vExc);
          }
          DelphiFunctions.forceWindowFocus(getSessionID() + "-" + vExtFrameCode);
        }
        registerExtMirrorPanelAsActive(vExtReqObj);
        // Once an external module is on top, this frame hides so that module's window is the one
        // in view.
        if (isVisible()) {
          setVisible(false);
        }
      } else {
        // Neither known type; only the cursor is reset and the stack stays as it is.
        LogManager.logSYSOUT("Errore logico: nello stack c'\u00e8 un oggetto di tipo sconosciuto. Controlla, controlla..");
        CursorUtility.setDefaultCursor(this);
      }
    } catch (EmptyStackException exc) {
    }
  }

  /**
   * Order matters: history and chronology load before the first menu, and the menu bar is shown
   * only after that menu is loaded.
   */
  public void initialize() {
    if (OBJECT_FIELD_HISTORY_PERSISTENT)
      UIObjectField.loadHistoryFromFile(getUser(), getDescAmbiente());
    LogManager.logStartup("TIM", "HSTLOAD", "Cariata history ObjectField", "");
    loadChronology();
    LogManager.logStartup("TIM", "CROLOAD", "Caricata cronologia", "");
    MainGuiFrame.setJavaModuleVersion(MainGuiFrame_AboutBox.getJavaModuleVersion());
    LogManager.logStartup("TIM", "JAVAVER", "Settata versione modulo Java", "");
    loadFirstMenuForEnvironment();
    LogManager.logStartup("TIM", "MNULOAD", "Caricato menu iniziale per ambiente", "");
    if (iLoocupMenuBar != null)
      iLoocupMenuBar.setVisible(true);
    /* Pending Events */
    EvtManager.loadPendingEvent();
    // The tray icon is flagged only when pending events exist.
    if (EvtManager.hasPendingEvent()) {
      try {
        MainApplication.TRAY_ICON.setLaterEventExist(true);
      } catch (InterruptedException e) {
        LogManager.error(e);
      }
    }
    LogManager.logStartup("TIM", "PENDEVT", "Caricati eventi pendenti (se definiti)", "");
  }
}

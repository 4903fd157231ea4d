/*
 * Keeps a fixed pool of up to NUM_MAX_SESSIONI_5250 secondary 5250 sessions and hands them out to
 * GUI requests. requestAction gets a slot from searchFreeSession, which reuses a free slot or
 * opens a new secondary session. It then registers a module on the main frame and binds the
 * returned stack code to that session. writeBufferAndRead and undoRequest later find the session
 * by that stack code, and requestDisplay writes display XML to the control socket under it. Error
 * text is kept in shared fields, which callers read through getErrorMessage and getErrorTitle
 * after a null result.
 */
package Telbetix.smeui.uidisplay;

import Telbetix.smec_s.utility.LogLoocup;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.StringUtility;
import Telbetix.smec_s.utility.lang.LangManager;
import Telbetix.smeui.uicommon.uixmlservice.UIXmlProvider;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.UIExternalObjRequest;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uimainmodule.UISocketClient;
import Telbetix.smeui.uimainmodule.events.GenericGuiEvent;
import Telbetix.smeui.uiprogramcall.UIProgramCall;

public class UI5250MultiSessionManager {

  public static final int NUM_MAX_SESSIONI_5250 = 25;
  /**
   * Only the first i5250SessionCounter entries are ever filled. Searches stop at that count, and
   * closeSession keeps the used entries packed at the front.
   */
  private UI5250Session[] iSessionList = new UI5250Session[NUM_MAX_SESSIONI_5250];
  private MainGuiFrame iMainFrame = null;
  private int i5250SessionCounter = 0; // numero di sessioni 5250 create
  private String iErrorMessage = null;
  private String iErrorTitle = null;
  /**
   * When true, closeSession leaves the slot and its secondary session in place, so a later search
   * can hand it out again.
   */
  private boolean reuseSess = true;

  /**
   * Cerca una sessione vuota.
   * Se non ne trova crea una nuova sessione
   * Ritorna la sessione libera o -1
   * @return libera o -1
   */
  private int searchFreeSession(){
    int vCancelSession = -1;
    if (i5250SessionCounter > 0){
      for (int i=0; i<i5250SessionCounter; i=i+1){
        if (iSessionList[i]!=null && iSessionList[i].isFree()){
          // A free slot flagged with a cancel request is not handed out. The scan stops at the
          // first such slot, so later free slots are not looked at, and that slot is replaced by a
          // new secondary session below.
          if (iSessionList[i].isCancelRequest()){
            vCancelSession = i;
            break;
          }
          iErrorMessage = null;
          iErrorTitle = null;
          return i;
        }
      }
    }

    // With all slots created and none reusable, -1 comes back with no error message, so
    // requestAction then returns null with no error to show; a cancelled slot is still replaced.
    if (i5250SessionCounter == NUM_MAX_SESSIONI_5250 && vCancelSession == -1){
      iErrorMessage = null;
      iErrorTitle = null;
      return -1;
    }

    String vCodSessione = null;

    // Fino a tre tentativi di apertura della sessione secondaria
    for (int i=0;i<3;i=i+1){
      vCodSessione = MainGuiFrame.getAS400Session().creaSessioneSecondaria();
      if (StringUtility.isNotEmpty(vCodSessione)){
        break;
      }
    }

    // On success the new session either extends the pool or overwrites the cancelled slot without
    // changing the counter. For example, a counter of 3 becomes 4 and index 3 is returned.
    if (StringUtility.isNotEmpty(vCodSessione)){
      iErrorMessage = null;
      iErrorTitle = null;
      if (vCancelSession == -1){
        i5250SessionCounter++;
        iSessionList[i5250SessionCounter-1] = new UI5250Session(vCodSessione);
        return (i5250SessionCounter-1);
      }
      else {
        iSessionList[vCancelSession] = new UI5250Session(vCodSessione);
      }
      return vCancelSession;
    }

    // All three attempts returned an empty code. The localized message is used when available,
    // with a fixed text as fallback.
    iErrorMessage = LangManager.getMessage("MSG.0325");
    if (iErrorMessage == null){
      iErrorMessage = "Impossibile aprire nuove sessioni 5250. Riavviare Loocup.";
    }
    iErrorTitle = LangManager.getMessage("MSG.0002");
    return -1;
  }

  public void closeSession(UI5250Session a5250Session){
    // With reuse on, closing does nothing and the session stays in its slot.
    if (!reuseSess) {
      MainGuiFrame.getAS400Session().chiudiSessioneSecondaria(a5250Session.get5250SessionID());
      for (int i=0; i<NUM_MAX_SESSIONI_5250; i++){
        if (a5250Session==iSessionList[i]){
          // The array is rebuilt without the matched entry. With 4 sessions and a match at index
          // 1, entries 0, 2 and 3 end up at 0, 1 and 2, and the tail slots stay null.
          UI5250Session[] vTemp = new UI5250Session[NUM_MAX_SESSIONI_5250];
          for (int j=0;j<i; j++){
            vTemp[j] = iSessionList[j];
          }
          for (int k=i+1; k>i && k<NUM_MAX_SESSIONI_5250; k++){
            vTemp[k-1] = iSessionList[k];
          }
          iSessionList = vTemp;
        }
      }
      i5250SessionCounter = i5250SessionCounter-1;
    }
  }
  
  public boolean isReuseSess() {
    return reuseSess;
  }

  public void setReuseSess(boolean reuseSess) {
    this.reuseSess = reuseSess;
  }
  
  public String getErrorMessage(){
    return iErrorMessage;
  }

  public String getErrorTitle(){
    return iErrorTitle;
  }

  private UI5250Session search5250SessionByStackCode(String aStackCode){
    if (i5250SessionCounter > 0){
      for (int i=0; i<i5250SessionCounter; i=i+1){
        if (iSessionList[i]!=null && !iSessionList[i].isFree()){
          // Only sessions in use are compared. The first with an equal stack code wins, and null
          // comes back when none matches.
          if (iSessionList[i].getStackCode().equals(aStackCode)){
            return iSessionList[i];
          }
        }
      }
    }
    return null;
  }

  public UI5250Session requestAction(MainGuiFrame aMainFrame, UIFunInputStructure aFunInpStr, GenericGuiEvent aGuiEvent){
    // Passes no owner and asks the session to show its father on undo.
    return requestAction(aMainFrame, aFunInpStr, null, aGuiEvent, true);
  }

  /**
   * Logging labels used by requestAction; requestDisplay passes its own method name instead of
   * methodName.
   */
  String DBGCODE = LogManager.LOGGER.QUE.name();
  String className = "UI5250MultiSessionManager";
  String methodName = "requestAction";
  private GenericGuiEvent iGuiEvt;

  public UI5250Session requestAction(MainGuiFrame aMainFrame, UIFunInputStructure aFunInpStr, UIProgramCall aOwner, GenericGuiEvent aGuiEvent, boolean aNotifyUndo){

    boolean vDbg = LogManager.isLogComEnabled();
    if (vDbg) LogLoocup.log(DBGCODE,"1",className,methodName,"","INIZIO");

    // The event and frame are kept in fields. getGuiEvent returns this event, and requestDisplay
    // reads XML through this frame, so requestDisplay relies on an earlier call here.
    iGuiEvt = aGuiEvent;
    iMainFrame = aMainFrame;
    int vSessionNumber = searchFreeSession();
    UI5250Session v5250Session = null;
    if (vSessionNumber != -1){
      if (vDbg) LogLoocup.log(DBGCODE,"1.1",className,methodName,"","Determinata sessione:"+String.valueOf(vSessionNumber));
      UIExternalObjRequest vObjReq = new UIExternalObjRequest(iMainFrame, aFunInpStr.toString(), MainGuiFrame.SMEUICTL_PORT, null);
      vObjReq.setGuiEvent(iGuiEvt);
      // registerNewModule yields the stack code that every later lookup by stack code uses to
      // reach this session.
      String vStackCode = iMainFrame.registerNewModule(vObjReq);
      if (vDbg) LogLoocup.log(DBGCODE,"1.2",className,methodName,"vStackCode=vStackCode",aFunInpStr.toString());
      v5250Session = iSessionList[vSessionNumber];
      v5250Session.setOwner(aOwner);
      v5250Session.setStackCode(vStackCode);
      v5250Session.setMainGuiFrame(aMainFrame);
      v5250Session.setShowFatherOnUndo(aNotifyUndo);
      v5250Session.requestAction(aFunInpStr);
    }

    // The session may flag a cancel request while handling the action. In that case no session is
    // returned, the MSG.0327 error is set, and the next search replaces that slot.
    if (v5250Session!=null && v5250Session.isCancelRequest()){
      if (vDbg) LogLoocup.log(DBGCODE,"1.3",className,methodName,"","5250 Cancel Request");
      iErrorMessage = LangManager.getMessage("MSG.0327");
      iErrorTitle = LangManager.getMessage("MSG.0002");
      return null;
    }

    // A non-null message here comes from a failed searchFreeSession. The full-pool case instead
    // reaches the end and returns null with the errors cleared.
    if (iErrorMessage!=null){
      if (vDbg) LogLoocup.log(DBGCODE,LogManager.T_ERR,"1.3",className,methodName,"","5250 Cancel Request");
      return null;
    }

    if (vDbg) LogLoocup.log(DBGCODE,"1.4",className,methodName,"","FINE");
    iErrorMessage = null;
    iErrorTitle = null;
    return v5250Session;
  }

  public void writeBufferAndRead(String aStackCode, String aBuffer){
    try {
      // An unknown stack code makes the lookup return null. The resulting NullPointerException,
      // like any failure of the write, is logged and rethrown as a RuntimeException.
      search5250SessionByStackCode(aStackCode).writeBufferAndRead(aBuffer);
    }
    catch (Exception e) {
      LogManager.error(DBGCODE, e);
      throw new RuntimeException("ERRORE: UI5250MultiSessionManager non riesce a identificare il MainGuiFrame con codice " + aStackCode);
    }
  }

  public void requestDisplay(String aStackCode, String aDisplayCode){
    // The request asks program DSP, function DDS, method LET for the display file aDisplayCode,
    // with object type OJ and parameter *FILE.
    UIFunInputStructure vStruct = new UIFunInputStructure();
    vStruct.setMessaggio("FUN");
    vStruct.setProgramma("DSP");
    vStruct.setFunzione("DDS");
    vStruct.setMetodo("LET");
    vStruct.setTipoOggetto1("OJ");
    vStruct.setParametroOggetto1("*FILE");
    vStruct.setCodiceOggetto1(aDisplayCode);
    String vXml = UIXmlProvider.readXml(iMainFrame, vStruct);
    try {
      LogLoocup.log(DBGCODE,"2.1",className,"requestDisplay","PORTA="+MainGuiFrame.SMEUICTL_PORT,"|"+aStackCode+"|"+StringUtility.stripTrailingBlanks(vXml));
      // The message is the stack code between pipes, followed by the XML with trailing blanks
      // removed. Socket errors are only logged, so the caller is not told of them.
      UISocketClient.writeOnSocket(MainGuiFrame.SMEUICTL_PORT, "|"+aStackCode+"|"+StringUtility.stripTrailingBlanks(vXml));
    }
    catch (Exception e) {
      LogManager.error(DBGCODE,"Errore non bloccante: tentativo di scrittura su socket ",e);
    }
  }

  public void undoRequest(String aStackCode){
    UI5250Session vSession = search5250SessionByStackCode(aStackCode);
    // Stack codes with no session in use are ignored.
    if (vSession!=null) vSession.undoRequest();
  }

  public boolean hasActiveSessions(){
    if (countActiveSessions()>0) return true;
    return false;
  }

  public int countActiveSessions(){
    int vCounter = 0;
    if (i5250SessionCounter > 0){
      for (int i=0; i<i5250SessionCounter; i=i+1){
        // Only created slots that are not free count. Free slots marked for cancel are left out
        // too.
        if (iSessionList[i]!=null && !iSessionList[i].isFree()){
          vCounter++;
        }
      }
    }
    return vCounter;
  }

  /** Verifica se e' aperta una sessione avente il codice aSessionID passato in input
   *
   * @param aSessionID - Codice della sessione passata in input
   * @return - True se e' stata trovata la sessione associata al codice passato in input, altirmenti False
   */
  public boolean isActiveSession(String aSessionID){

    UI5250Session vSelectedSession = null;
	//Cicla le sessioni effettuando una comparazione col i5250SessionID 
    //finche' non ne trova una che abbia la stessa identificazione
    //della sessione passata in input
    for (int i=0; i<i5250SessionCounter; i=i+1){
      // The first slot with an equal session ID decides the result, and a later slot with the same
      // ID is never checked.
      if (iSessionList[i]!=null && (iSessionList[i].i5250SessionID.equals(aSessionID))){
        vSelectedSession = iSessionList[i];
        break;
      }
    }

    boolean vResult = false;
    // A matching slot that is free still gives false.
    if (vSelectedSession!=null && !vSelectedSession.isFree()){
      vResult = true;
    }

    return vResult;
  }

  /**
   * Returns the event of the latest requestAction call, or null before any call.
   */
  public GenericGuiEvent getGuiEvent() {
  
    return iGuiEvt;

  }

}

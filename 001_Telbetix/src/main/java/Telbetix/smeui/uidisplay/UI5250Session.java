package Telbetix.smeui.uidisplay;

import Telbetix.smec_s.utility.ExtendedOptionPane;
import Telbetix.smec_s.utility.LogLoocup;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.StringUtility;
import Telbetix.smec_s.utility.lang.LangManager;
import Telbetix.smeui.uicommon.ui5250service.UI5250Service;
import Telbetix.smeui.uicommon.ui5250service.UIMasterService;
import Telbetix.smeui.uimainmodule.MainApplication;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uimainmodule.UIFunctionCompletion;
import Telbetix.smeui.uimainmodule.UISocketClient;
import Telbetix.smeui.uimainmodule.events.UndoEvent;
import Telbetix.smeui.uimainmodule.variables.UIVariableManager;
import Telbetix.smeui.uiprogramcall.UIProgramCall;
import Telbetix.smeui.uisetup.UIGraphicSetupManager;
import javax.swing.JOptionPane;

/***
Classe usata per gestire la comunicazione con un modulo 5250, a partire
dal momento della richiesta iniziale, fino al momento della chiusura.
*/
public class UI5250Session {

	public final static boolean DEBUG = false;

	/**
	Vari riferimenti agli altri moduli => che si evita di riprendere dalla GUI
	*/
	MainGuiFrame iMainGuiFrame = null;
	UI5250Service i5250Service = null;
	UIMasterService iMasterService = null;

	/**
	Valore del qname nel quale avvengono le rich  e rsp col 5250
	*/
	String i5250RcvQueueName = null;
	String i5250SndQueueName = null;
	String i5250SessionID = null;
	boolean iFree = true;
	/**
	Identificatore della richiesta. Corrisponde ad un codice
	definito nella GUI e passato al MMI che lo rimanda indietro al cambio azione
	*/
	String iStackCode = null;

	/**
	Ambiente che ha richiesto la funzione (Contiene lo stack di passaggio)
	*/
	UIProgramCall iOwner = null;
/**
 * Richiesta di cancellazione da parte dell'utente dopo il timeout
 * impostato nella variabile di ambiente *5250TIMEOUT
 */
	private boolean iCancelRequest = false;
	
	/**
	Indica se quando l'handler riceve l'undo deve smistarlo al padre
	o usarlo solo internamente. Il default è true
	*/
	private boolean iShowFatherOnUndo = true;

	/**
	 * Read once at construction, so changing the log setting later does not affect an existing
	 * session.
	 */
	boolean DBG = LogManager.isLogComEnabled();
	private LogManager.LOGGER DBGCODE = LogManager.LOGGER.QUE;
	private String CN = "UI5250Session";
	private String M = "requestAction";
	/**
	Posizione nel buffer della stringa di controllo di fine (*EOF / *ERR)
	*/
	public static final int BUFFER_END_FLAG_POSITION = 41;
	/**
	 * This offset counts from BUFFER_END_FLAG_POSITION, not from the start of the buffer.
	 */
	public static final int ANSWER_INDEX_IN_EOF_TEST_STRING = 28;
	public UI5250Session(String a5250SessionID) {
		this(a5250SessionID, null);
	}
	public UI5250Session(String a5250SessionID, UIProgramCall aOwner) {
		setOwner(aOwner);
		LogLoocup.log(DBGCODE, LogManager.T_INFO, "1", CN, "costruttore", "", "Inizializza sessione secondaria " + a5250SessionID);

		// Salvataggio dell'identificativo della sessione
		i5250SessionID = a5250SessionID;

		// Creazione delle istanze dei servizi remoti
		iMasterService = new UIMasterService();
		i5250Service = new UI5250Service(false);

		// Creazione dei nomi delle code su cui leggere/scrivere con il 5250
		i5250RcvQueueName = "ISTC" + i5250SessionID;
		i5250SndQueueName = "ICTS" + i5250SessionID;
	}
	
	/**
	* Setta chi è il padre che ha inviato la richiesta
	*/
	public void setOwner(UIProgramCall aOwner) {
		iOwner = aOwner;
	}

	/**
	* Conserva una stringa di identificazione della richiesta inviata al 5250
	*/
	public void setStackCode(String aStackCode){
		if (DBG) LogLoocup.log(DBGCODE, "1", CN, "setStackCode", "", "Sessione " + i5250SessionID + ": set del Stack code -- >" + aStackCode);
		iStackCode = aStackCode;
	}
	/**
	* Restituisce la stringa di identificazione della richiesta inviata al 5250
	*/
	public String getStackCode() {
		return iStackCode;
	}

	public void setMainGuiFrame(MainGuiFrame aMainGuiFrame) {
		iMainGuiFrame =	aMainGuiFrame;
	}

	/**
		Indica se la sessione è libera
	*/
	public boolean isFree() {
		return iFree;
	}
/**
 * @return true se dopo il timeout l'utente ha comunicato di voler uscire
 */
	public boolean isCancelRequest() {
		return iCancelRequest;
	}


	public UI5250Service get5250Service() {
		return i5250Service;
	}
	public UIMasterService getMasterService() {
		return iMasterService;
	}
	/**
		Esegue la richiesta del codice di funzione e l'attesa del risultato
		All'interno ci fa il setFree()
	*/
	public void requestAction(UIFunInputStructure aFunInputStructure) {

		// toString() is called on the input before any null check, so the input must not be null
		// here.
		LogLoocup.log(
			DBGCODE, 
			LogManager.T_INFO, 
			"1.0", 
			CN, 
			M, 
			"RichiestaFunzione:", 
			aFunInputStructure.toString());
		// Esegue la creazione del set up grafico
		UIGraphicSetupManager vGraphSetup = new UIGraphicSetupManager(iMainGuiFrame);
		// A null from doSlowF is passed on as null to complete(), which decides whether the
		// request goes ahead.
		if (aFunInputStructure.hasSetupGrafico()) {
			UIFunInputStructure vTmpFun = vGraphSetup.doSlowF(aFunInputStructure);
			if (vTmpFun == null) {
				aFunInputStructure = null; 
			}
			else {
				aFunInputStructure = vTmpFun; 
			}
		}
		
		// Validazione e completamento dei dati del form corrente
		UIFunctionCompletion vFunctionCompletion = new UIFunctionCompletion(iMainGuiFrame, iMainGuiFrame);
		aFunInputStructure = vFunctionCompletion.complete(aFunInputStructure);
		// Returning here leaves the session free, because setFree(false) has not yet run.
		if (aFunInputStructure == null ){
			if (DBG) LogLoocup.log(DBGCODE, "1.1", CN, M, "Funzione annullata in fase di completamento", "");
			return;
		}

		
		// Porta a falso il flag di indicazione di assenza di richieste al 5250
		// in corso
		setFree(false);

		// Impostazione del tipo messaggio
		iMasterService.setTipoMessaggio("JS");

		// Settaggio dei dati richiesti per l'esecuzione
		String vMessaggio = aFunInputStructure.getMessaggio();
		iMasterService.setMessaggio(vMessaggio);

		// Per i messaggi FUN e MNU si usano programma, funzione e metodo fissi,
		// negli altri casi si prendono i valori impostati nella struttura in input
		if(vMessaggio.equals("FUN") || vMessaggio.equals("MNU")) {
			iMasterService.setProgramma("EMU");
			iMasterService.setFunzione("ESE");
			iMasterService.setMetodo("AZI");
		} else {
			iMasterService.setProgramma(aFunInputStructure.getProgramma());
			iMasterService.setFunzione(aFunInputStructure.getFunzione());
			iMasterService.setMetodo(aFunInputStructure.getMetodo());
		}
		
		// Dati 
		iMasterService.setInput(aFunInputStructure.getInput());


		// Set dei singoli oggetti usati nella funzione:
		iMasterService.setTipo1(aFunInputStructure.getTipoOggetto1());
		iMasterService.setParametro1(aFunInputStructure.getParametroOggetto1());
		iMasterService.setCodice1(aFunInputStructure.getCodiceOggetto1());
		iMasterService.setTipo2(aFunInputStructure.getTipoOggetto2());
		iMasterService.setParametro2(aFunInputStructure.getParametroOggetto2());
		iMasterService.setCodice2(aFunInputStructure.getCodiceOggetto2());
		iMasterService.setTipo3(aFunInputStructure.getTipoOggetto3());
		iMasterService.setParametro3(aFunInputStructure.getParametroOggetto3());
		iMasterService.setCodice3(aFunInputStructure.getCodiceOggetto3());
		iMasterService.setTipo4(aFunInputStructure.getTipoOggetto4());
		iMasterService.setParametro4(aFunInputStructure.getParametroOggetto4());
		iMasterService.setCodice4(aFunInputStructure.getCodiceOggetto4());
		iMasterService.setTipo5(aFunInputStructure.getTipoOggetto5());
		iMasterService.setParametro5(aFunInputStructure.getParametroOggetto5());
		iMasterService.setCodice5(aFunInputStructure.getCodiceOggetto5());
		iMasterService.setTipo6(aFunInputStructure.getTipoOggetto6());
		iMasterService.setParametro6(aFunInputStructure.getParametroOggetto6());
		iMasterService.setCodice6(aFunInputStructure.getCodiceOggetto6());
		iMasterService.setParametro(aFunInputStructure.getParametro());
			
		// Settaggio del setup grafico
		iMasterService.setSetupSetup(aFunInputStructure.getSetupSetup());
		
		// Preparazione del comando JServer
		String vCommand =
			iMasterService.requestCommand(
				MainGuiFrame.getCodiceConnessione(),
				i5250SessionID,
				false);
		if (DBG) 		LogLoocup.log(DBGCODE, "1.1", CN, M, "", "attivazione della funzione 5250: command=" + vCommand);

		String vBuffer = null;
		int vCount=0;
/**
 * Per evitare deadlock il lettore utilizza il timeout (impostato da utente via SETVAR *5250TIMEOUT=seconds)
 * Ad ogni scadenza del timeout si richiede conferma per l'abbandono
 */   
    int vMax=-1;
		// The value is read in seconds. A non-numeric value leaves -1, which means no timeout.
		String v5250Timeout=UIVariableManager.getVarValue("*5250TIMEOUT");
		if(v5250Timeout!=null) {
			try {
				vMax = Integer.parseInt(v5250Timeout);  
			}catch(Exception exc){
				vMax=-1;
			}
		}
		// In server mode no dialog can be shown, so the read always waits without a timeout.
		if (MainApplication.SERVER ) vMax=-1;
		
		iCancelRequest = false;
		// With vMax at -1 (no timeout, unparsable value, or server mode), a null read ends the
		// loop and nothing further is done. With a timeout, each expiry asks the user. For
		// example, 30 seconds on the third expiry reports 90.
		while (vBuffer == null) {
			// Attesa e ricezione della risposta dal 5250
			vBuffer =
				i5250Service.readFromQueue(
					MainGuiFrame.getCodiceConnessione(),
					i5250RcvQueueName,vMax );
			if (vBuffer==null && !MainApplication.SERVER && vMax !=-1 ){
				vCount++;
				String vMsg = LangManager.getMessage("MSG.0326" , String.valueOf(vMax*vCount));
				if (vMsg==null) vMsg="Attenzione: non ricevuta risposta da " +vMax*vCount + " secondi. Abbandonare?"; 
				// A result of 0 is taken as the choice to abandon. Any other answer waits another
				// vMax seconds.
				int vRes = ExtendedOptionPane.showConfirmDialog(iMainGuiFrame, vMsg); 
				if (vRes==JOptionPane.YES_OPTION  ){
					// The synthetic 45-character reply must carry *EOF at BUFFER_END_FLAG_POSITION
					// (41 + 4 = 45), so the check below treats the user's abandon as an end of
					// session. Its test string is shorter than 28, so the owner receives "".
					vBuffer=StringUtility.toSizedString("*EOF", 45, false);
					iCancelRequest = true;
				}
			}else {
				break;
			}
		 }
		// Analisi della risposta ottenuta dal server 5250
		if (vBuffer != null) {
			// Stampa del buffer di partenza
			if (DBG) LogLoocup.log(DBGCODE, "1.2", CN, M, "", "letto=" + vBuffer);

			// Sul buffer di partenza si preleva la stringa di controllo
			// dell'EOF per eventuali notifiche di conclusione del processo
			// 5250 (sempre 4 caratteri)
			String vEOFTestString =
				vBuffer.substring(BUFFER_END_FLAG_POSITION);

			if (vEOFTestString.startsWith("*EOF") || vEOFTestString.startsWith("*ERR")) {

				if (DBG) LogLoocup.log(DBGCODE, "1.3", CN, M, "UNDO", "Richiesto");
				String vResponse = "";
					
				// Registrazione dell'evento di UNDO, comune ad ogni
				// tipologia di risposta in arrivo dal 5250
				UndoEvent vUndoEvent = new UndoEvent(this);
				if (DBG) LogLoocup.log(DBGCODE, "1.3.1", CN, M, "UNDO", "Creato Undo Event");
				
				if(!iShowFatherOnUndo){
					if (DBG) LogLoocup.log(DBGCODE, "1.3.2", CN, M, "UNDO", "");
					vUndoEvent.setShowFather(false);
					if (DBG) LogLoocup.log(DBGCODE, "1.3.3", CN, M, "UNDO", "");
				}
				if (iOwner != null) {
					if (DBG) LogLoocup.log(DBGCODE, "1.3.4", CN, M, "UNDO", "");
					// The answer starts 28 characters into the test string, so at buffer position
					// 41 + 28 = 69. Shorter test strings, such as the synthetic *EOF, give the
					// owner an empty answer.
					if (vEOFTestString.length() >= UI5250Session.ANSWER_INDEX_IN_EOF_TEST_STRING ) {
						if (DBG) LogLoocup.log(DBGCODE, "1.3.5", CN, M, "UNDO", "");
						vResponse = iOwner.process5250Response(vEOFTestString.substring(UI5250Session.ANSWER_INDEX_IN_EOF_TEST_STRING));
						if (DBG) LogLoocup.log(DBGCODE, "1.3.6", CN, M, "UNDO", "");
					}else{
						if (DBG) LogLoocup.log(DBGCODE, "1.3.7", CN, M, "UNDO", "");
						vResponse = iOwner.process5250Response("");
						if (DBG) LogLoocup.log(DBGCODE, "1.3.8", CN, M, "UNDO", "");
					}
					
					// Cleared so the owner gets at most one 5250 response from this session.
					iOwner = null;
				}
				if (DBG) LogLoocup.log(DBGCODE, "1.3.9", CN, M, "UNDO", "");
				vUndoEvent.setResponse(vResponse);


				// Libera la sessione dall'uso in corso ed esegue l'evento di UNDO
				setFree(true);
				iMainGuiFrame.guiActionRequested(vUndoEvent);
				if (DBG) LogLoocup.log(DBGCODE, "1.3.10", CN, M, "UNDO", "");
			} else {
				// Invio del buffer ricevuto al modulo 5250 esterno
				try {
					if (DBG) LogLoocup.log(DBGCODE, "1.4", CN, M, "Inviato a 5250:", StringUtility.stripTrailingBlanks(vBuffer));
					// Non-EOF buffers go to the control port as |BUFFER|<stack code>|<buffer>. A
					// failed write is only logged, and the session stays busy.
					UISocketClient.writeOnSocket(
						MainGuiFrame.SMEUICTL_PORT,
						 "|BUFFER|"+iStackCode+"|" + StringUtility.stripTrailingBlanks(vBuffer));
				} catch (Exception ex) {
					LogManager.error(DBGCODE,ex);
				}
			}
		}
	}

	/**
	Effettua l'undo della richiesta 5250 in corso inviando il messggio
	di notifica dello stesso al server.
	*/
	public void undoRequest(){
		try {
			// With stack code "A1" this sends "|UNDO|A1|". If no stack code was set, the text
			// "null" is sent in its place.
			String vReq="|UNDO|"+iStackCode+"|";
			LogLoocup.log(DBGCODE, LogManager.T_INFO, "1", CN, "undoRequest", "", vReq);
			UISocketClient.writeOnSocket(
				MainGuiFrame.SMEUICTL_PORT,
				 vReq);
			if (DBG) LogLoocup.log(DBGCODE, "1.1", CN, "undoRequest", "", "Undo notificato al modulo 5250 esterno.");
		}catch(Exception exc){
			LogManager.error(exc);
		}
	}



	/**
	Scrive un buffer video sulla coda per il 5250 e attende la sua risposta
	Al termine esegue la scrittura della risposta sulla socket per il server
	*/
	public void writeBufferAndRead(String aBufferVideo) {
		M = "writeBufferAndRead";

		// Si verifica il comando contenuto nel buffer:
		// se è CLEAR, WRITE o *LR => NO scrittura su AS/400
		String vOperationSubstring="";
		if(null==aBufferVideo){
			aBufferVideo ="";
		}
		try {
			// A null buffer is treated as "". Anything shorter than 41 characters is logged and
			// ends the call without writing to or reading from any queue.
			vOperationSubstring = aBufferVideo.substring(BUFFER_END_FLAG_POSITION);
		}	catch (java.lang.IndexOutOfBoundsException exc){
			LogLoocup.log(DBGCODE,  LogManager.T_ERR, "1", CN, M, "", "Errore di formato nel buffer video");
			return;
		}
		// CLEAR, WRITE and *LR skip the queue write, but the method still waits for a reply below.
		if (vOperationSubstring.startsWith("CLEAR") 
			|| vOperationSubstring.startsWith("WRITE") 
			|| vOperationSubstring.startsWith("*LR")){
				LogLoocup.log(DBGCODE, "1.1", CN, M, "","NON Scrivo il buffer video ricevuto su AS/400: " + vOperationSubstring);
		}else{
		
			if (DBG) LogLoocup.log(DBGCODE, "1.2", CN, M, "","Scrivo il buffer video ricevuto su AS/400: "+StringUtility.rightTrim(aBufferVideo));
		
			i5250Service.writeOnQueue(
				MainGuiFrame.getCodiceConnessione(),
				i5250SndQueueName,
				StringUtility.rightTrim(aBufferVideo));
		}
		// Lettura del buffer video ricevuta in coda dalla funzione da 5250
		String vNewBuffer = null;
		String vStringPart=null;
		// Timeout di lettura impostato da *5250TIMEOUT (vedi requestAction)
		int vCount=0;
		int vMax=-1;
		String v5250Timeout=UIVariableManager.getVarValue("*5250TIMEOUT");
		if(v5250Timeout!=null) {
			try {
				vMax = Integer.parseInt(v5250Timeout);  
			}catch(Exception exc){
				vMax=-1;
			}
		}
		if (MainApplication.SERVER ) vMax=-1;
		iCancelRequest = false;
		while (vNewBuffer == null) {
			vNewBuffer = i5250Service.readFromQueue(MainGuiFrame.getCodiceConnessione(),i5250RcvQueueName, vMax);
			if (vNewBuffer==null && !MainApplication.SERVER && vMax !=-1 ){
				vCount++;
				String vMsg = LangManager.getMessage("MSG.0326" , String.valueOf(vMax*vCount));
				if (vMsg==null) vMsg="Attenzione: non ricevuta risposta da " +vMax*vCount + " secondi. Abbandonare?"; 
				int vRes = ExtendedOptionPane.showConfirmDialog(iMainGuiFrame, vMsg); 
				if (vRes==JOptionPane.YES_OPTION  ){
					vNewBuffer=StringUtility.toSizedString("*EOF", 45, false);
					iCancelRequest = true;
				}
			}else {
				break;
			}
		 }
			
		
		if (vNewBuffer==null){
			vNewBuffer = "";
			vStringPart =	"*ERR"; 
		}else {
			// Sul buffer di partenza si preleva la stringa di controllo
			// dell'EOF per eventuali notifiche di conclusione del processo
			// 5250 (sempre 4 caratteri)
			vStringPart = vNewBuffer.substring(BUFFER_END_FLAG_POSITION);
		}
		// Copia del nuovo buffer
		String vLetturaEnnesima=vNewBuffer;
		if (DBG) LogLoocup.log(DBGCODE, "1.2", CN, M, "Lettura del nuovo buffer",vNewBuffer);
		
		if( !vStringPart.startsWith("*EOF") && !vStringPart.startsWith("*ERR") ){
			// Continuation records are read with no timeout until one starts with "FINE". The FINE
			// record itself is checked after its tail is appended, so its data past position 69 is
			// kept too. If the first buffer already starts with FINE, nothing more is read.
			while(!vLetturaEnnesima.startsWith("FINE") ){
				if (DBG) LogLoocup.log(DBGCODE, "1.7", CN, M, "Lettura", "");
				vLetturaEnnesima = i5250Service.readFromQueue(MainGuiFrame.getCodiceConnessione(),i5250RcvQueueName, -1);
				if (DBG) LogLoocup.log(DBGCODE, "1.7.1", CN, M, "Lettura", vLetturaEnnesima);
				if (vLetturaEnnesima == null) break;
				if(vLetturaEnnesima.length()>69){
					// Only the part past position 69 of each continuation record is appended.
					// Records of 69 characters or fewer add nothing.
					vNewBuffer = vNewBuffer.concat(vLetturaEnnesima.substring(69));
				}
			}
		}
		if (DBG) LogLoocup.log(DBGCODE, "1.7.2", CN, M, "Letto ",vNewBuffer);
		// Scrittura del nuovo buffer ricevuto sul socket del server
		
			try {
				if (DBG) LogLoocup.log(DBGCODE, "1.8", CN, M, "Scritto ", vNewBuffer );
				// The assembled buffer is sent to the socket even when it holds *EOF or *ERR, and
				// always before the undo event below. requestAction instead never forwards an EOF
				// buffer.
				UISocketClient.writeOnSocket(
					MainGuiFrame.SMEUICTL_PORT,
					 "|BUFFER|"+iStackCode+"|" + StringUtility.stripTrailingBlanks(vNewBuffer));
				if (DBG) LogLoocup.log(DBGCODE, "1.8.1", CN, M, "Scrittura conclusa ", "");
			} catch (Exception ex) {
				LogManager.error(DBGCODE,ex);
			}

		if (vStringPart.startsWith("*EOF") || vStringPart.startsWith("*ERR")) {
			if (DBG) LogLoocup.log(DBGCODE, "1.3", CN, M, "", "è settato il file di fine: Libera la risorsa");
			String vEOFTestString = vStringPart;
			// Si libera la risorsa per utilizzi ulteriori
			// e si notifica l'evento di UNDO
			setFree(true);
			String vResponse = "";

			UndoEvent vUndoEvent = new UndoEvent(this);
			if (DBG) LogLoocup.log(DBGCODE, "1.4", CN, M, "", "Undo Event");
			if(!iShowFatherOnUndo){
				vUndoEvent.setShowFather(false);
			}
			if (DBG) LogLoocup.log(DBGCODE, "1.5", CN, M, "", "Undo Event");
			if (iOwner != null) {
				if (DBG) LogLoocup.log(DBGCODE, "1.6", CN, M, "", "Undo Event");
				if (vEOFTestString.length() >= UI5250Session.ANSWER_INDEX_IN_EOF_TEST_STRING ) {
					vResponse = 
					iOwner.process5250Response(vEOFTestString.substring(UI5250Session.ANSWER_INDEX_IN_EOF_TEST_STRING));
				}else{
					vResponse = iOwner.process5250Response("");
				}
				iOwner = null;
			}
			vUndoEvent.setResponse(vResponse);

			// L'invio dell'evento al gestore avviene per ultimo
			iMainGuiFrame.guiActionRequested(vUndoEvent);
		}
	}
	
	public boolean isShowFatherOnUndo() {
		return iShowFatherOnUndo;
	}
	public void setShowFatherOnUndo(boolean aNotifyUndo) {
		iShowFatherOnUndo = aNotifyUndo;
	}
	public synchronized String get5250SessionID() {
		return i5250SessionID;
	}
	
	/**
	 * Only true triggers closeSession. false just marks a request in progress.
	 */
	public void setFree(boolean aFree) {
		iFree = aFree;
		if( aFree ){
			MainGuiFrame.get5250SessionManager().closeSession(this);
		}
	}

}

/*
 * Sends a program call to the 5250 session manager, turns the answer into XML and passes that XML
 * to every registered listener. The constructor stores the event, frame and input structure and
 * registers the requester. execute starts the request. process5250Response later takes the raw
 * answer, builds the XML, notifies listeners and returns the XML.
 */
package Telbetix.smeui.uiprogramcall;

import Telbetix.smec_s.net.AbstractNetServer;
import Telbetix.smec_s.net.NetCommunicationException;
import Telbetix.smec_s.utility.StringUtility;
import Telbetix.smeui.uicommon.UIXMLQueueService;
import Telbetix.smeui.uicommon.uixmlservice.UIXmlProvider;
import Telbetix.smeui.uidisplay.UI5250Session;
import Telbetix.smeui.uimainmodule.MainApplication;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uimainmodule.events.GenericGuiEvent;
import Telbetix.smeui.uimainmodule.events.ProgramCallEvent;
import Telbetix.smeui.uimainmodule.session.LoocupSession;
import Telbetix.smeui.uimainmodule.session.SessionManager;
import Telbetix.smeui.uiutilities.UIFunctionDecoder;

import java.util.ArrayList;
import java.util.Iterator;

public class UIProgramCall {
	
	private ProgramCallEvent iEvt;
	String 				  	  i5250SessionID  = null;
	UI5250Session              iManagedSession = null;
	MainGuiFrame                        iMainFrame      = null;
	UIProgramCallListener       iRequester      = null;
	UIFunInputStructure         iFunInputStructure = null;
	String                      iStackCode             = null;
	/**
	 * Holds the listeners that receive the final XML. addProgramCallListener skips duplicates, but
	 * the constructor adds the requester without that check.
	 */
	ArrayList                   iListenerList           = new ArrayList();

	public UIProgramCall(MainGuiFrame aMainFrame, UIProgramCallListener aRequester, ProgramCallEvent aEvt){
		iEvt =aEvt;
		iMainFrame = aMainFrame;
		iFunInputStructure = aEvt.getFunInputStructure();	
		// The requester becomes the first listener; the iRequester field is not set here.
		iListenerList.add(aRequester); 
			
	}

	public boolean removeListener(UIProgramCallListener aListener){
		return iListenerList.remove(aListener);
	}
	public void addProgramCallListener(UIProgramCallListener aListener){
		if(!iListenerList.contains(aListener)){
			iListenerList.add(aListener);
		}
	}
	public MainGuiFrame getMainFrame(){
		return iMainFrame;
	}
	
	
	public void execute() {
		start5250Process();
		
	}
	
	private void start5250Process() {
		// When none of the server, service or web-app flags is set, the request runs on the
		// calling thread and its result is kept as the managed session.
		if(!MainApplication.SERVER && !MainApplication.SERVICE && !MainApplication.WEBAPP){
			iManagedSession= MainGuiFrame.get5250SessionManager().requestAction(iMainFrame, iFunInputStructure, this,getGuiEvent(),iEvt.isShowFatherOnUndo());
		}else{
			LoocupSession ls = SessionManager.getInstance().getTransaction();
			// With no transaction, or one on the default connection, the request runs on a new
			// thread. A non-null connection code makes that thread open a transaction first and
			// close it after the request; with no transaction the code is null and the thread only
			// makes the request.
			if (ls == null || ls.isDefaultConnection()){
				//Prima mi connetto alla transazione e poi ci faccio partire
				//la console
				 String vFinCodConn =ls!=null?ls.getCodiceConnessione():null;
				 // The thread drops the requestAction result, so iManagedSession stays unset on
				 // this path. execute can return while the request is still running.
				 Thread vRunThread = new Thread(){
					 
					 public void run(){
						 if(vFinCodConn !=null){
							 SessionManager.getInstance().openTransaction(vFinCodConn);
						 }
						 MainGuiFrame.get5250SessionManager().requestAction(iMainFrame, iFunInputStructure, UIProgramCall.this,getGuiEvent(),iEvt.isShowFatherOnUndo());
						 if (vFinCodConn !=null){
							 SessionManager.getInstance().closeTransaction();
						 }
					 }
				 };
				 vRunThread.start();
			}else{
				//senza transazione da aprire la chiamata avviene direttamente
				iManagedSession =  MainGuiFrame.get5250SessionManager().requestAction(iMainFrame, iFunInputStructure, this,getGuiEvent(),iEvt.isShowFatherOnUndo());
			}
		}
		
	}

	public String process5250Response(String aAnswer) 
	{
		iMainFrame.setActiveProgramCall(null);
		
		String iReadedXml = "";
		if ( aAnswer.startsWith("XML")){

			String vTmpAnswer = aAnswer;
			//le risposte XMLCONT proseguono con la lettura successiva dalla coda
			while (vTmpAnswer.startsWith(UIXMLQueueService.XML_CONT)){

				// The text after the marker of each continuation chunk is appended, and the queue
				// is created before each read.
				iReadedXml += vTmpAnswer.substring(UIXMLQueueService.MARKER_LENGTH);
				AbstractNetServer.getInstance().createQueue(MainGuiFrame.getCodiceConnessione(), "SMEUPUIDQ",
						"ESTC" + MainGuiFrame.getSessionID(),"");
				try {
					vTmpAnswer = AbstractNetServer.getInstance().readFromQueue(MainGuiFrame.getCodiceConnessione(), "SMEUPUIDQ",
							"ESTC" + MainGuiFrame.getSessionID(),-1);
				} catch (NetCommunicationException ex) {
					// A failed read empties the answer, which ends the loop with nothing more
					// appended.
					vTmpAnswer = "";				}
			}
			// An answer that starts with XML but not XML_CONT comes straight here. A final chunk
			// shorter than the marker adds nothing.
			if (vTmpAnswer.length() >= UIXMLQueueService.MARKER_LENGTH) {
				iReadedXml  += vTmpAnswer.substring(UIXMLQueueService.MARKER_LENGTH);
			}
		}
		else{
			String vLeftTrimAnswer = StringUtility.leftTrim(aAnswer);
			//se inizia per F( probabilmente ho usato F( e non devo eseguire questo risultato
			//perchè mi carica tutta la struttura
			if(StringUtility.startsWith(vLeftTrimAnswer, "F(") ){
				// The untrimmed answer is decoded into a function input, and the XML for it is
				// fetched through the provider.
				UIFunctionDecoder vDecoder = new UIFunctionDecoder(aAnswer);
    			//carica la struttura da file o da stringa
    			UIFunInputStructure vFunInpStr = vDecoder.getFunInput();
    			iReadedXml = UIXmlProvider.readXml(iMainFrame, vFunInpStr);

            }else{
            	iReadedXml = aAnswer;
            }
		}
		// Each listener gets the same XML string in registration order before it is returned.
		Iterator vIter = iListenerList.iterator();
		
		while (vIter.hasNext()) {
			UIProgramCallListener vItem = (UIProgramCallListener) vIter.next();
			vItem.returnedAnswerFromProgramCall(iReadedXml);
		}
		
		
		return iReadedXml;
	}

	public GenericGuiEvent getGuiEvent() {
		return iEvt;
	}


}

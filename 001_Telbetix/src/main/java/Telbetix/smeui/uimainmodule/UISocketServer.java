/*
 * Listens on a loopback server socket for pipe-separated text requests from local companion
 * processes, reads each connection up to end of stream as one request, and passes it to
 * manageRequest. manageRequest strips an optional leading external-module port and then starts a
 * new thread. That thread opens the session transaction, sends the request to one handler chosen
 * by its leading action code, and closes the transaction. Handlers either build a GenericGuiEvent
 * for a MainGuiFrame or produce XML and send it back through UISocketClient, to the module port or
 * to one of the two fixed companion ports. Service answers go into a shared static table keyed by
 * seed, for other code to read and remove, and static flags record which companion module has sent
 * its initialization.
 */
package Telbetix.smeui.uimainmodule;

import Telbetix.smec_s.utility.ExtendedOptionPane;
import Telbetix.smec_s.utility.LogLoocup;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.StringUtility;
import Telbetix.smec_s.utility.lang.LangManager;
import Telbetix.smec_s.utility.nativefun.DelphiFunctions;
import Telbetix.smeui.uicart.UICart;
import Telbetix.smeui.uicommon.XmlDebug;
import Telbetix.smeui.uicommon.uixmlservice.UIXmlProvider;
import Telbetix.smeui.uimainmodule.events.ErrorEvent;
import Telbetix.smeui.uimainmodule.events.ExternalEvent;
import Telbetix.smeui.uimainmodule.events.FunctionToGuiEventDecoder;
import Telbetix.smeui.uimainmodule.events.GenericGuiEvent;
import Telbetix.smeui.uimainmodule.events.UndoEvent;
import Telbetix.smeui.uimainmodule.extmodules.UIExternalModule;
import Telbetix.smeui.uimainmodule.extmodules.UIExternalModulesManager;
import Telbetix.smeui.uimainmodule.session.LoocupSession;
import Telbetix.smeui.uimainmodule.session.SessionManager;
import Telbetix.smeui.uiutilities.UIFunctionDecoder;
import Telbetix.smeui.uiutilities.UIXmlUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.EmptyStackException;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class UISocketServer extends Thread
{
  /**
   * Set to true by requestInitialization when the tray-side companion sends INIT without a module
   * port.
   */
  static boolean SMETRAY_OK = false;
  /**
   * Set to true by requestInitialization when an initialization other than plain INIT arrives
   * without a module port.
   */
  static boolean SMEUICLT_OK = false;

  //Keeps focus info to last infrastructure module request.
  public static String LAST_REQUESTER_MODULE = null;

  /**
   * Answers to service requests coming from infrastructure modules,
   * keyed by the service request seed.
   */
  public static Hashtable<String,String> iHashExternalResponse = new Hashtable<String,String>();


	/**
	 * Stays null when binding fails in the constructor, and run then returns at once without
	 * serving anything.
	 */
	public ServerSocket iServerSocket;
	/**
	 * Holds the last trimmed request read by run, as returned by getRequest, and is overwritten on
	 * every accepted connection.
	 */
	String iRequest;																								
	/**
	 * Whenever it is non-null, the finally block in run closes the current transaction after each
	 * accepted connection.
	 */
	String iFinCodConn;																														
	  
	public UISocketServer()
	{
  	super();
  	iServerSocket = null;
  	iRequest = "";
  	iFinCodConn = null;
  	try
  	{
    	// Passing null to getByName yields the loopback address, so only processes on the same
    	// machine can connect. Up to 50 pending connections can queue, which also covers the
    	// startup wait in run.
    	iServerSocket = new ServerSocket(MainGuiFrame.JAVA_PORT, 50, InetAddress.getByName(null));
  	} catch(IOException exc)
    {
    	LogManager.error(LogManager.LOGGER.QUE, "UISocketServer error. " +
                       LangManager.getMessage("MSG.0066",""+MainGuiFrame.JAVA_PORT), exc);
    	ExtendedOptionPane.showErrorDialog(null, "UISocketServer error", LangManager.getMessage("MSG.0066",""+MainGuiFrame.JAVA_PORT));
    }
  }
  
  public String getRequest()
  {
  	return iRequest;
  }
  
  /**
   * Written through setLoocupSessionID and read by getSessionID on other threads, so volatile
   * makes each new value visible to them.
   */
  private volatile String lsID = null;
  public void setLoocupSessionID(String loocupSessionID)
  {
	  lsID = loocupSessionID;
  }
  
  public void run()
  {
    Socket vClientSocket = null;
    if(iServerSocket != null)
    {    	
      int vRequestPort = -1;
  		// No connection is accepted until the main frame reports initialization. It is polled
  		// every 100 ms, and clients that connect earlier wait in the backlog.
  		while (!MainGuiFrame.LOOCUP_INITIALIZED) 
  		{
  			try
  			{
  				sleep(100);
  				yield();
  			}
  			catch(InterruptedException exc)
  			{
  				LogManager.error(exc);
  			} 			
  		}
  		// Counts consecutive empty requests. Any non-empty request resets it, and the 100th in a
  		// row throws, which leads the catch block to end the application.
  		int vEmptyRequestedReceived = 0;
  		
      /**
       * Counter on errors managed during requests from socket.
       */
    	int vReadError = 0;
    	
    	// The loop has no normal exit. It ends only through manageSystemExit or when the process
    	// stops.
    	while (true)
	    {
    		try
				{
	        LogLoocup.log(LogManager.LOGGER.QUE, "1", "UISocketServer", "READ", "PORTA="+vRequestPort, "Current session ID="+lsID);
	     
	        vClientSocket = iServerSocket.accept();
	        
	        vRequestPort = vClientSocket.getPort();
	                
	        String vResult = "";
	        // The platform default charset decodes the bytes, so clients must write in that
	        // encoding.
	        BufferedReader vIn = new BufferedReader(new InputStreamReader(vClientSocket.getInputStream()));
        	char[] vBuffer = new char[1024];
        	int vReaded;

        	int vCounter = 0;
	    		StringWriter vWriter = new StringWriter();
	        // Reads until the client closes its side of the connection. A client that writes and
	        // then waits for a reply on the same connection keeps this thread blocked, because
	        // replies go out on new connections through UISocketClient.
	        while ((vReaded = vIn.read(vBuffer)) != -1)
	        {
	          // Counts read calls only, for the log lines below.
	          ++vCounter;
	        	vWriter.write(vBuffer, 0, vReaded);
	        }
	        // Trimming makes a request made only of whitespace count as empty.
	        vResult = vWriter.toString().trim();
	        
	        vIn.close();
	        // The connection is closed before the request is handled, so nothing is ever answered
	        // on it.
	        vClientSocket.close();
	        
	        if(LogManager.isLogComEnabled())
	          LogLoocup.log(LogManager.LOGGER.QUE, "1.1", "UISocketServer", "READ", "PORTA="+vRequestPort, "Totale letture: "+vCounter);
          	
          if(LogManager.isLogComEnabled())
          {
            LogLoocup.log(LogManager.LOGGER.QUE, "1.2", "UISocketServer", "READ", "PORTA="+vRequestPort, "Nr letture su Socket: "+ vCounter);
            LogLoocup.log(LogManager.LOGGER.QUE, "1.3", "UISocketServer", "READ", "PORTA="+vRequestPort, "Lunghezza stringa da scrivere: "+vResult.length());
            LogLoocup.log(LogManager.LOGGER.QUE, "1.4", "UISocketServer", "READ", "PORTA="+vRequestPort, "Stringa letta da SocketServer: "+ vResult);
          }
          
        	iRequest = vResult;        	
          // The focused window is sampled on every request, before dispatch, so handlers see the
          // window that had focus when this request arrived.
          LAST_REQUESTER_MODULE = DelphiFunctions.getFocusedLoocupWindow(MainGuiFrame.getSessionID());

	        if(LogManager.isLogComEnabled())
	          LogLoocup.log(LogManager.LOGGER.QUE, "1.5", "UISocketServer", "READ", "PORTA="+vRequestPort, "LAST_REQUESTER: "+ LAST_REQUESTER_MODULE);
        	
	        if(StringUtility.isEmptyString(iRequest))
	        {          
	        	vEmptyRequestedReceived++;
	        	LogManager.logSYSOUT("UISocketServer error: empty request received - total:"+vEmptyRequestedReceived);
	          if(LogManager.isLogComEnabled())
	        	  LogLoocup.log(LogManager.LOGGER.QUE, "1.6", "UISocketServer", "READ", "PORTA="+vRequestPort,  "ERRORE: empty request received - total: " + vEmptyRequestedReceived);

						// Example: after 99 empty requests in a row, the next one makes the
						// counter 100 and throws. The catch block then sees a counter of at least
						// 100 and calls manageSystemExit(-1).
						if (vEmptyRequestedReceived >= 100)
						{
							throw new RuntimeException("Superato il numero di letture vuote ammesse!");
						}
	        }          
	        else
	        {
	        	vEmptyRequestedReceived = 0;
	        	// A non-empty request clears both counters, so the two limits apply only to
	        	// unbroken runs of failures.
	        	vReadError = 0;
	        	
	          if(LogManager.isLogComEnabled())
	        	  LogLoocup.log(LogManager.LOGGER.QUE, "1.7", "UISocketServer", "READ", "PORTA="+vRequestPort, iRequest);                    
	          
	          // manageRequest only parses the prefix and starts a thread, so this loop goes back
	          // to accept almost at once.
	          manageRequest(iRequest);					              
	        }
	
				}
				catch (Exception e)
				{
					LogManager.error("UISocketServer ", e);
					if(LogManager.isLogComEnabled())
	        	  LogLoocup.log(LogManager.LOGGER.QUE, "1.8", "UISocketServer", "READ", "PORTA="+vRequestPort,  "ERRORE: " + e.getMessage());                    
	        LogManager.error(e);
					// This frees the client connection when an exception came from reading or from
					// handling.
					if (vClientSocket != null)
					{
						try { vClientSocket.close(); } catch (IOException exc) { }
					}
	        	    				
					if (vEmptyRequestedReceived >= 100)
	    		{
	  				LogManager.error("Ricevute 100 richieste nulle consecutive su socket. Chiudo loocup", e);
	  				SessionManager.getInstance().manageSystemExit(-1);
	    		}
					
					// Every exception raises this counter, including the one thrown for the 100th
					// empty request. Example: 100 failing accepts or reads in a row end the
					// application.
					if (++vReadError>=100)
	        {
	        	LogManager.error("Riscontrati 100 errori consecutivi di lettura su socket. Chiudo loocup", e);
						SessionManager.getInstance().manageSystemExit(-1);
	        }
					
				}
	      finally {
	  	    if (iFinCodConn!=null)
	       	  SessionManager.getInstance().closeTransaction();
				}
	    }
    }
  }
    
	/**
	 * Maps an infrastructure string to function.
   * Calls the function and transfers output to UISocketClient as needed.
	 * @param aResult String to map.
	 */
	public synchronized void manageRequest(String aResult)
	{
    if(LogManager.isLogComEnabled())
    {
      LogManager.logSYSOUT("UISocketServer. Manage request: " + aResult);
    }

		String vResult = aResult;
		// StringTokenizer skips empty tokens, so an empty field such as "a||b" would shift every
		// later field by one. Turning "||" into "| |" keeps field positions fixed, with an empty
		// field becoming a single space. The second pass covers separators left next to each other
		// by the first, as in runs like "|||".
		vResult = StringUtility.change(vResult, "||", "| |");
		vResult = StringUtility.change(vResult, "||", "| |");

		/* La richiesta può iniziare con la porta di un modulo esterno:
		 * in tal caso la porta viene estratta e rimossa dalla richiesta.
		 */
		int vExtModulePort = -1;
		// This tokenizer is used only to read the first field.
		StringTokenizer vTokenizer = new StringTokenizer(vResult, "|");
		String vFirstToken = null;
		UIExternalModule vExtModule = null;
		try
		{
			vFirstToken = vTokenizer.nextToken();
		}
		catch(NoSuchElementException exc)
		{
			// Reached when the request is made only of separators, so there is no token to read.
			LogManager.error("UISocketServer error: first token lost. Request ignored.");
			return;
		}

		try
		{
			// For a request like "|6500|XML|..." the first token is a number and is looked up as a
			// module port. For "|XML|..." the Integer constructor throws NumberFormatException,
			// the request is treated as coming from no module, and the port stays -1.
			vExtModule = UIExternalModulesManager.getExternalModule(new Integer(vFirstToken));
		}
		catch(Exception exc)
		{
			vExtModule = null;
		}

		if(vExtModule != null)
		{
			vExtModulePort = vExtModule.getPort();
			int vIndex = StringUtility.indexOf(vResult, "|", 2);
			// Keeps the request from the separator after the port onward, so it starts with "|"
			// and the action code, as the prefix tests in the worker thread expect.
			vResult = vResult.substring(vIndex);
		}

	  // La richiesta viene gestita in un thread separato
		LoocupSession ls = SessionManager.getInstance().getTransaction();
		final String vFinCodConn;
		
		vFinCodConn = getSessionID(ls);
		
		final String vFinResult = vResult; 
		final int vFinExtModulePort = vExtModulePort;

    // Each request runs on its own thread, so several requests can be handled at the same time.
    // Most handlers call the frame from this thread; requestActionXml is the only one that moves
    // its action onto the event dispatch thread.
    Thread vReadThread = new Thread()
    {
      public void run()
      {
        if(LogManager.isLogComEnabled())
          LogLoocup.log(LogManager.LOGGER.QUE, "2", "UISocketServer", "MANAGE_REQUEST", "PORTA="+vFinExtModulePort, vFinResult);
						
				if (vFinCodConn!=null)
	       	SessionManager.getInstance().openTransaction(vFinCodConn);
	       		
	      // The order of tests matters because they are prefix matches: "|ACTIONXML" must come
	      // before "|ACTION", which also matches it. "|POPUP", "|XML" and "|PRE" also catch their
	      // "5250" forms, and anything not matched, including a request without a leading "|",
	      // goes to requestGenericXml.
	      if(vFinResult.startsWith("|POPUP"))
	        requestPopupXml(vFinResult,vFinExtModulePort);
	      else if(vFinResult.startsWith("|ACTIONXML"))
	        requestActionXml(vFinResult);
	      else if(vFinResult.startsWith("|ACTION"))
	        requestAction(vFinResult);
	      else if(vFinResult.startsWith("|BUFFER"))
	        requestBuffer(vFinResult);
	      else if(vFinResult.startsWith("|DISPLAY"))
	        requestDisplay(vFinResult);
        else if (vFinResult.startsWith("|UNDO"))
        	requestExternalUndo(vFinResult);
        else if(vFinResult.startsWith("|HALT"))
          requestHalt();
        else if(vFinResult.startsWith("|XML"))
          requestXml(vFinResult,vFinExtModulePort);
        else if(vFinResult.startsWith("|PRE"))
          requestPreferredXml(vFinResult,vFinExtModulePort);
        else if(vFinResult.startsWith("|INIT"))
          requestInitialization(vFinResult,vFinExtModulePort);  
        else if(vFinResult.startsWith("|SRV"))
			    processServiceAnswer(vFinResult,vFinExtModulePort);
        else
          requestGenericXml(vFinResult,vFinExtModulePort);
            
				// Pairs with the openTransaction at the start of run, under the same non-null
				// test.
				if (vFinCodConn!=null)
	       	SessionManager.getInstance().closeTransaction();
			}
		};
		vReadThread.start();
  }

	/**
	 * Chooses the session code the worker reopens. It returns lsID when that is set, non-blank and
	 * different from the transaction's code, otherwise the transaction's code, and "_DEFAULT" when
	 * there is no transaction. Example: lsID "S2" with transaction "S1" gives "S2"; lsID null
	 * gives "S1".
	 */
	private String getSessionID(LoocupSession ls)
	{
		if (ls!=null)
		{
 			String vLoocupSessionID = lsID;
 			
			if ((vLoocupSessionID!=null) && (vLoocupSessionID.trim().length()>0) && !vLoocupSessionID.equals(ls.getCodiceConnessione()))
 			{
 				// Return sessione configurata
 				return vLoocupSessionID;
 			}

 			// Return sessione letta da SessionManager
 			return ls.getCodiceConnessione();
 		} else
		{
			return "_DEFAULT";
		}
	}
	
  /**
   * The seed is the whole first token, including its SRV action text, and the value is the second
   * token only; later fields are ignored. Example: "|SRV42|OK" stores "OK" under "SRV42". With no
   * second token, nextToken throws NoSuchElementException and nothing is stored.
   */
  private synchronized void processServiceAnswer(String aResult, int vExtModulePort)
  {
	  StringTokenizer vTokenizer = new StringTokenizer (aResult, "|");
	  String vServiceRequestSeed = vTokenizer.nextToken ();

	  String vResponse = "";
	  if (vServiceRequestSeed != null)
	  {
		  vResponse = vTokenizer.nextToken ();
		  if(vResponse == null) 
		  {
			  vResponse = "";			  
		  }
		  iHashExternalResponse.put(vServiceRequestSeed, vResponse);
	  }
  }
  
  /**
   * Returns the response stored for the given request key.
   * 
   * @param aKey The request to be searched.
   * @return The response to the request, or null.
   */
  public static synchronized String getExternalResponse(String aKey)
  {
	  if (aKey == null)
		  return null;
	  
	  Hashtable<String,String> vTable = iHashExternalResponse;

	  vTable.keys();
	    
	  String vRetVal = vTable.get(aKey);
	  
	  return vRetVal;
  }

  /**
   * Returns the removed answer, or null when nothing was stored for the key or the key is null.
   */
  public static String removeExternalResponse(String aKey)
  {
	  if (aKey == null)
		  return null;

	  
	  Hashtable<String,String> vTable = iHashExternalResponse;
	  return vTable.remove(aKey);
  }
	
  /**
   * Shuts down through the main frame's exit(false) when there is one; otherwise the JVM is ended
   * directly with status -1.
   */
  private void requestHalt()
  {
    if(MainGuiFrame.getFramePrincipale()!= null)
      MainGuiFrame.getFramePrincipale().exit(false);
    else
    {
      System.err.println("Richiesta chiusura Looc.Up, ma non identificato Frame Principale. Forzata comunque chiusura.");
      System.exit(-1);
    }
  }
  
  private void requestPopupXml(String aString, int aExternalModulePort)
  {
    if(LogManager.isLogComEnabled())
    {
      LogManager.logSYSOUT("UISocketServer. Gestisco come richiesta XML");
    	LogLoocup.log(LogManager.LOGGER.QUE, LogManager.T_ERR, "3", "UISocketServer", "requestPopupXml", "PORTA="+aExternalModulePort, "Gestisco come richiesta XML");
    }
  	
    // Expected fields are the action code, a stack code only for POPUP5250, then type, parameter
    // and code. Any missing field makes nextToken throw NoSuchElementException, which ends the
    // worker thread.
    StringTokenizer vTokenizer = new StringTokenizer(aString, "|");
    String vActionCode = vTokenizer.nextToken();
    String vStackCode = null;
    if (vActionCode.equalsIgnoreCase("POPUP5250"))
    	vStackCode = vTokenizer.nextToken();
    
    String vTipo = vTokenizer.nextToken();
    String vParametro = vTokenizer.nextToken();
    String vCodice = vTokenizer.nextToken();

    if(vTipo == null) vTipo = ""; 
    if(vParametro == null) vParametro = ""; 
    if(vCodice == null) vCodice = ""; 

    UIExternalInvoker vExtInvoker = null;
    //Se la richiesta proviene da un modulo esterno, la processiamo come tale anche se 
    //è un POPUP standard
    if (aExternalModulePort != -1)
      vExtInvoker = new UIExternalInvoker(aExternalModulePort);
    else if (vActionCode.equalsIgnoreCase("POPUP"))
      vExtInvoker = new UIExternalInvoker(MainGuiFrame.SMETRAY_PORT);
    else
      vExtInvoker = new UIExternalInvoker(MainGuiFrame.SMEUICTL_PORT);
    vExtInvoker.popupRequestManager(MainGuiFrame.getFramePrincipale(),vStackCode, vTipo,vParametro,vCodice);
  }
  
  private void requestActionXml(String aString)
  {
    /** Richiesta di tipo "ACTIONXML" */
    int vSep1 = aString.indexOf ("|");
    // Expects "|ACTIONXML|<stack>|<xml>". Example: for "|ACTIONXML|F1-3|<x/>|", vSep2 is 10 and
    // the search for vSep3 starts at 12 and finds 15. That gives stack "F1-3" and XML "<x/>|",
    // whose final separator is removed below. Without a third separator vSep3 is -1 and substring
    // throws.
    int vSep2 = aString.indexOf ("|", vSep1+1);
    int vSep3 = aString.indexOf ("|", vSep2+2);
    String vStackCode = aString.substring (vSep2+1,vSep3);
    String vXml = aString.substring (vSep3+1,aString.length ());

    if(vStackCode == null || vXml == null)
    {
      LogLoocup.log(LogManager.LOGGER.QUE, LogManager.T_ERR, "4", "UISocketServer", "requestActionXml", "", (vStackCode == null ? "STACK CODE NULLO " : "") +
          (vXml == null ? "XML NULLO" : ""));

    	ExtendedOptionPane.showMessageDialog(null, LangManager.getMessage("MSG.0062"), LangManager.getMessage("MSG.0002"), JOptionPane.ERROR_MESSAGE);

    	return;
    }

    // Rimuove il separatore finale
    if(vXml.endsWith("|"))
      vXml = vXml.substring(0,vXml.length()-1);
    
    /**
     * Codice frame contenuto nel codice stack: viene estratto e usato come codice finestra di riferimento
     */
    StringTokenizer vTokenizer = new StringTokenizer (vStackCode,"-");
    // The frame code is the part of the stack code before the first '-', for example "F1" from
    // "F1-3".
    String vCodFrame = (String)vTokenizer.nextElement ();
    
    final MainGuiFrame vMainFrame = MainGuiFrame.getGuiFrame(vCodFrame);
    if(vMainFrame == null)
    {
      LogLoocup.log(LogManager.LOGGER.QUE, LogManager.T_ERR, "4.1", "UISocketServer", "requestActionXml", "", "Errore nella richiesta esterna ACTIONXML: il codice finestra passato non esiste." );
    	ExtendedOptionPane.showMessageDialog (null, LangManager.getMessage("MSG.0063"), LangManager.getMessage("MSG.0002"), JOptionPane.ERROR_MESSAGE);
  	    return;
    }
    
    /**
     * Richiesta valida, recupero l'xml
     */
    Document vXmlDoc = UIXmlUtilities.buildDocumentFromXmlString (vXml);
    if(vXmlDoc == null)
    {
      LogLoocup.log(LogManager.LOGGER.QUE, LogManager.T_ERR, "4.2", "UISocketServer", "requestActionXml", "", "Errore nella richiesta esterna ACTIONXML: xml non valido");
    	ExtendedOptionPane.showMessageDialog (null, LangManager.getMessage("MSG.0064"), LangManager.getMessage("MSG.0002"), JOptionPane.ERROR_MESSAGE);
    	new XmlDebug().showXml(vXml);
    	
  	  return;
    }
        
    /**
     * Dall'XML ottengo l'evento grafico da sincronizzare sull'E.D.T.     
     */      
    FunctionToGuiEventDecoder vDec = new FunctionToGuiEventDecoder(vMainFrame);
    // An ErrorEvent is handled below like a null event, that is, as an unknown or wrong function.
    final GenericGuiEvent vEvt = vDec.getGuiEvent (vXmlDoc);

    if(vEvt != null && !(vEvt instanceof ErrorEvent))
    {
    	final MainGuiFrame vFinMainFrame = vMainFrame;
      final LoocupSession ls = SessionManager.getInstance().getTransaction();
      // The session code is taken on the worker thread because the action runs on the event
      // dispatch thread. There the transaction is opened and closed around it, as the worker does
      // around the whole handler.
      final String vFinCodConn = getSessionID(ls);
    	
      try 
      {
        // invokeAndWait keeps the worker thread, and so its own transaction, waiting until the
        // action has finished on the event dispatch thread.
        SwingUtilities.invokeAndWait(new Runnable()
        {
          public void run()
          { 
	      		if (vFinCodConn!=null)
		       	  SessionManager.getInstance().openTransaction(vFinCodConn);

	      		vFinMainFrame.guiActionRequested (vEvt);

		    		if (vFinCodConn!=null)
		       	  SessionManager.getInstance().closeTransaction();
	        }
        });
      } 
      catch(InterruptedException exc)
      {
      	LogLoocup.error(LogManager.LOGGER.QUE, exc);
      } 
      catch(InvocationTargetException exc)
      {
      	LogLoocup.error(LogManager.LOGGER.QUE, exc);
      }
    }
    else
    {
      LogLoocup.log(LogManager.LOGGER.QUE, LogManager.T_ERR, "4.3", "UISocketServer", "requestActionXml", "", "Errore nella esecuzione di un comando esterno di tipo ACTIONXML. La funzione contenuta nell'XML passato è sconosciuta o errata");
      ExtendedOptionPane.showMessageDialog (null, LangManager.getMessage("MSG.0065"), LangManager.getMessage("MSG.0002"), JOptionPane.ERROR_MESSAGE);
      new XmlDebug().showXml(vXml);
    	
      return;
    }
  }
  
  private void requestAction(String aString)
  {
    if(LogManager.isLogComEnabled())
      LogLoocup.log(LogManager.LOGGER.QUE, "5", "UISocketServer", "requestAction", "", "Gestisco come richiesta azione");
		
    // Expects action code, function, ten parameters, requester stack code and an optional input.
    // Example: "|ACTION|F|p1|...|p10|W1-2|a|b".
    StringTokenizer vTokenizer = new StringTokenizer(aString,"|");
    vTokenizer.nextToken();		//lascio perdere actionCode

		String vFunction = vTokenizer.nextToken();
		if(StringUtility.isEmptyString(vFunction))
		{
		  if(LogManager.isLogComEnabled())
			  LogLoocup.log(LogManager.LOGGER.QUE, LogManager.T_ERR, "5.1", "UISocketServer", "requestAction", "", "Funzione non definita");
			return;
		}
		
		// Estratti i parametri della funzione
		String[] vObjects = new String[10];
  	// Exactly ten parameters are read. A shorter request makes nextToken throw
  	// NoSuchElementException outside any catch, which ends the worker thread.
  	for (int i=0;i<10;i++)
    {
  		String vToken = vTokenizer.nextToken();

  		if (vToken==null)
  		  vToken = "";
  		
  		vObjects[i] = vToken;
    }
  	
  	String vRequesterCode = null;
  	try
    {
  		vRequesterCode = vTokenizer.nextToken();
    }
		catch(NoSuchElementException exc)
		{
		  if(LogManager.isLogComEnabled())
			  LogLoocup.log(LogManager.LOGGER.QUE, LogManager.T_ERR, "5.2", "UISocketServer", "requestAction", "", "Un modulo esterno ha richiesto una azione senza specificare il proprio codice stack");
			return;
		}
		
		String vInput = null;
		// All remaining tokens are joined again with '|', so the input may hold separators. In the
		// example "a|b" becomes the input, and an empty field that was in it now reads "| |"
		// because of the substitution in manageRequest. With nothing left, the input stays null.
		try
    {
		  StringBuffer vInputAsBuffer = new StringBuffer();
		  vInputAsBuffer.append (vTokenizer.nextToken ());
		  
		  while(vTokenizer.hasMoreTokens())
		    vInputAsBuffer.append ('|').append(vTokenizer.nextToken());
		  
		  vInput = vInputAsBuffer.toString();
		}
		catch(NoSuchElementException exc)
		{
		  vInput = null;
		}
		
    /**
     * Codice frame contenuto nel codice stack. Viene estratto e usato come codice finestra di riferimento
     */    
    vTokenizer = new StringTokenizer (vRequesterCode,"-");
    String vCodFrame = (String)vTokenizer.nextElement();
    
    final MainGuiFrame vMainFrame = MainGuiFrame.getGuiFrame(vCodFrame);
    if(vMainFrame == null)
    {
      LogLoocup.log(LogManager.LOGGER.QUE, LogManager.T_ERR, "5.3", "UISocketServer", "requestAction", "", "Richiesta Action esterna non corretta. Il codice finestra passato non è di una finestra esistente");
  	  ExtendedOptionPane.showErrorDialog (null,"UISocketServer error",LangManager.getMessage("MSG.0067"));
  	  return;
    }
		
    Object vObj = null;
    try
    {
    	// The event source is the top module of the frame's stack, or this server when the stack
    	// is empty.
    	vObj = vMainFrame.getLastModuleInStack();
    }
    catch(EmptyStackException exc)
    {
    	//Viene valorizzato vObj con l'istanza corrente di UISocketServer.
    	vObj = this;
    }
	  FunctionToGuiEventDecoder vDecoder =  new FunctionToGuiEventDecoder(vObj);
	  final GenericGuiEvent vEvt;
	  
	  // A request with an input uses the three-argument decoder, so the input travels with the
	  // function and its ten parameters.
	  if(vInput != null)
		  vEvt = vDecoder.getGuiEvent (vFunction,vObjects,vInput);
		else
		  vEvt = vDecoder.getGuiEvent (vFunction,vObjects);
		  
	  if (vEvt==null)
	    return;
	  
	  //Setto abilitata la finestra
	  if(!(vEvt instanceof ExternalEvent))
	  	vMainFrame.setEnabled(true);
	  
	  vMainFrame.guiActionRequested(vEvt);	  
  }

  private void requestXml(String aString, int aExternalModulePort)
  {
  	/**
  	 * Estraggo un XML in base alla funzione richiesta e lo scrivo su socket
  	 */
    if(LogManager.isLogComEnabled())
      LogLoocup.log(LogManager.LOGGER.QUE, "6", "UISocketServer", "requestXml", "", "Gestisco come richiesta xml");
    
    StringTokenizer vTokenizer = new StringTokenizer(aString, "|");
  
    // Twelve tokens cover the action code, the function and ten parameters. The requester stack
    // code is a thirteenth token, so "|XML|F|p1|...|p10" passes this check and then fails at the
    // requester branch below.
    if(vTokenizer.countTokens() < 12)
    {
      LogLoocup.log(LogManager.LOGGER.QUE, LogManager.T_ERR, "6.1", "UISocketServer", "requestXml", "", "Malformed action request: lost some field");
      ExtendedOptionPane.showErrorDialog (null,"UISocketServer error","Malformed action request: lost some field");
      return;
    }
  
    String vActionCode = vTokenizer.nextToken ();
    String vFunction = vTokenizer.nextToken ();					//tipo funzione
    if(vFunction == null)
    {
      LogLoocup.log(LogManager.LOGGER.QUE, LogManager.T_ERR, "6.2", "UISocketServer", "requestXml", "", "Malformed action request:  function not defined");
      ExtendedOptionPane.showErrorDialog (null,"UISocketServer error","Malformed action request: function not defined");
      return;
    }

		String[] vObjects = new String[10];

  	for (int i=0;i<10;i++)
    {
  		String vToken = vTokenizer.nextToken();

  		if (vToken==null)
  		  vToken = "";

  		vObjects[i] = vToken;
    }
  	
  	String vRequesterCode = null;
  	MainGuiFrame vMainFrame = null;
  	try
  	{
  		vRequesterCode = vTokenizer.nextToken ();
  		
  		StringTokenizer vTokenizer2 = new StringTokenizer (vRequesterCode,"-");      
      String vCodFrame = (String)vTokenizer2.nextElement ();

      // An unknown frame code leaves vMainFrame null, and it is still passed on to completion and
      // to readXml.
      vMainFrame = MainGuiFrame.getGuiFrame (vCodFrame);
  	}
  	catch(NoSuchElementException exc)
  	{
  		LogLoocup.log(LogManager.LOGGER.QUE, LogManager.T_ERR, "6.3", "UISocketServer", "requestXml", "", "Malformed action request: requester stack code not specified");
      ExtendedOptionPane.showErrorDialog (null, "UISocketServer error", "Malformed action request: requester stack code not specified");
  		return;
  	}
    
  	String vInput = null;
  	try
    {
  		StringBuffer vInputAsBuffer = new StringBuffer();
  		vInputAsBuffer.append (vTokenizer.nextToken ());
		  
  		while(vTokenizer.hasMoreTokens())
  			vInputAsBuffer.append ('|').append(vTokenizer.nextToken());
		  
  		vInput = vInputAsBuffer.toString();
  	}
  	catch(NoSuchElementException exc)
  	{
  		vInput = null;
  	}
    
    UIFunctionDecoder vFunDec = new UIFunctionDecoder (vFunction,vObjects);
    UIFunInputStructure vFunInput = vFunDec.getFunInput ();
    if(vInput != null)
    	vFunInput.setInput(vInput);

    // Completamento dei campi aperti della funzione
    UIFunInputStructure vTmp = null;
    // Open fields are filled in by UIFunctionCompletion, and its result replaces the input only
    // when it is non-null.
    if(vFunInput.hasOpenFields ())
    {
    	UIFunctionCompletion vFunComp = new UIFunctionCompletion (null,vMainFrame);
    	vTmp = vFunComp.complete (vFunInput);
    	if(vTmp != null)
    		vFunInput = vTmp;
    }

    String vXml = UIXmlProvider.readXml (vMainFrame,vFunInput);

    if(!StringUtility.isEmptyString(vXml))
    {
    	// Only requests without a module port get the requester's stack code as a CodiceFinestra
    	// attribute on the first Service element. The document is then written again compactly in
    	// the application encoding. XML for external modules is sent exactly as readXml returned
    	// it.
    	if(aExternalModulePort == -1)
    	{
    		// Aggiunge il codice finestra richiedente per l'SMETRAY
    		Document vXmlDocument = UIXmlUtilities.buildDocumentFromXmlString(vXml);
    		if(vXmlDocument != null)
    		{
    			Element vElem = (Element)vXmlDocument.selectSingleNode("//Service");
    			if(vElem != null)
    			{
    				vElem.addAttribute("CodiceFinestra", vRequesterCode);
    				OutputFormat vOutFormat = OutputFormat.createCompactFormat();
    				vOutFormat.setEncoding(MainApplication.ENCODING);
    				StringWriter vStringWriter = new StringWriter();
    				XMLWriter vWriter = new XMLWriter(vStringWriter, vOutFormat);
    				try
    				{
    					vWriter.write(vXmlDocument);
    					vWriter.flush();
    					vXml = vStringWriter.toString();
    					// The CR and LF placeholders are turned into character references after
    					// writing, so the writer cannot escape the '&' of these references.
    					if(vXml.indexOf("_$_CR_$_")>-1) vXml = StringUtility.replace(vXml,"_$_CR_$_","&#xD;");
    					if(vXml.indexOf("_$_LF_$_")>-1) vXml = StringUtility.replace(vXml,"_$_LF_$_","&#xA;");
    				}
    				catch(Exception exc)
    				{
    					LogManager.error(LogManager.LOGGER.QUE, exc);
    				}
    			}
    		}
    	}

    	final String vFinXml = vXml;
    	try 
    	{
    		// The destination is the module port when there is one, the tray port for "XML" and
    		// the 5250 port for "XML5250". Any other action code starting with XML sends nothing.
    		if (aExternalModulePort!=-1)
    		{
    			LogLoocup.log(LogManager.LOGGER.QUE, "6.4", "UISocketServer", "requestXml", "PORTA="+aExternalModulePort, "writeOnSocket:"+vFinXml);
    			
    			UISocketClient.writeOnSocket (aExternalModulePort, vFinXml);
    		} 
    		else if(vActionCode.equalsIgnoreCase("XML"))
    		{
    			LogLoocup.log(LogManager.LOGGER.QUE, "6.5", "UISocketServer", "requestXml", "PORTA="+MainGuiFrame.SMETRAY_PORT, "writeOnSocket:"+vFinXml);
    			
    			UISocketClient.writeOnSocket (MainGuiFrame.SMETRAY_PORT,vFinXml);
    		}
    		else if(vActionCode.equalsIgnoreCase("XML5250"))		
    		{
    			LogLoocup.log(LogManager.LOGGER.QUE, "6.6", "UISocketServer", "requestXml", "PORTA="+MainGuiFrame.SMEUICTL_PORT, "writeOnSocket:"+vFinXml);
    			
    			UISocketClient.writeOnSocket (MainGuiFrame.SMEUICTL_PORT, vFinXml);
    		}
    	}
    	catch(Exception exc)
    	{
    		LogManager.error (LogManager.LOGGER.QUE, "UISocketServer error: cannot write on socket.", exc);
    	}
    }
    else
    	LogManager.warn(LogManager.LOGGER.QUE, "UISocketServer warning: function without XML response.");
  }
  
  private void requestPreferredXml(String aString, int aExternalModulePort)
  {
    /**
     * Estraggo la lista di tutte le funzionalità (preferiti) presenti in MM
     */    
    if(LogManager.isLogComEnabled())
      LogLoocup.log(LogManager.LOGGER.QUE, "7", "UISocketServer", "requestPreferredXml", "PORTA="+aExternalModulePort, "Gestisco come richiesta menù preferiti");

    StringTokenizer vTokenizer = new StringTokenizer(aString, "|");
  
    // Exactly four tokens are required: action code, type, parameter and code. Example:
    // "|PRE||P|C" still passes because manageRequest turned it into "|PRE| |P|C". Only the action
    // code affects what is sent.
    if(vTokenizer.countTokens() != 4)
    {
      LogLoocup.log(LogManager.LOGGER.QUE, "7.1", "UISocketServer", "requestPreferredXml", "PORTA="+aExternalModulePort, "Malformed popup XML request");
      ExtendedOptionPane.showErrorDialog (null, "UISocketServer error", "Malformed popup XML request");
      return;
    }

    String vActionCode = vTokenizer.nextToken();
    String vTipo = vTokenizer.nextToken();
    String vParametro = vTokenizer.nextToken();
    String vCodice = vTokenizer.nextToken();
    
    if(vTipo == null) vTipo = ""; 
    if(vParametro == null) vParametro = ""; 
    if(vCodice == null) vCodice = ""; 

  	/**
  	 * Recupero l'xml dei preferiti da UICart
  	 */    
    String vXml = null;
    try
    {
      // The reply is the functions document from UICart, turned into a string. If that fails with
      // an IOException, the XML stays null and only a warning is logged.
      vXml = UIXmlUtilities.writeToStringFromDocument (UICart.getFunctionsAsXmlDoc ());
    }
    catch(IOException exc)
    {
      LogManager.error (LogManager.LOGGER.QUE, exc);
    }
    
    if(!StringUtility.isEmptyString(vXml))
    {
      try
      {
        if(aExternalModulePort != -1)
        	UISocketClient.writeOnSocket (aExternalModulePort,vXml);
        else if(vActionCode.equalsIgnoreCase("PRE"))
    			UISocketClient.writeOnSocket (MainGuiFrame.SMETRAY_PORT,vXml);
         else if(vActionCode.equalsIgnoreCase("PRE5250"))
            UISocketClient.writeOnSocket(MainGuiFrame.SMEUICTL_PORT, vXml);
      }
      catch(Exception exc)
      {
        LogManager.error ("UISocketServer. ERRORE: problema di scrittura su Socket del XML richiesto", exc);
      }
    }
    else
    	LogManager.warn(LogManager.LOGGER.ALL, "UISocketServer: la richiesta di tipo XML ha dato luogo a un xml nullo e quindi non scritto su socket");    	
  }

  private void requestBuffer(String aString)
  {
		long vTime = -1;
			
		if(LogManager.isLogComEnabled())
		{
			// The timestamp pairs the request and completion log lines and stays -1 when logging
			// is off.
			vTime = System.currentTimeMillis();
		  LogLoocup.log(LogManager.LOGGER.QUE, "8", "UISocketServer", "requestBuffer", "", "RICHIESTA BUFFER " + vTime +": " + aString);
		}
		
    String vString = aString;
    // The buffer is cut by position, not tokenized, so it may contain '|'. Example:
    // "|BUFFER|S1|abc|def|" loses its leading "|", is cut after "BUFFER" to "|S1|abc|def|" and
    // then to "S1|abc|def|". That gives stack "S1" and, with the outer separators removed, buffer
    // "abc|def".
    if(vString.startsWith("|"))
      vString = vString.substring(1);
    
    // Salto il codice azione
    int vIndex = vString.indexOf("|");
    vString = vString.substring(vIndex);

    if(vString.startsWith("|"))
      vString = vString.substring(1);
    vIndex = vString.indexOf("|");

  	// Without a separator after the stack code, vIndex is -1 and substring throws
  	// StringIndexOutOfBoundsException.
  	String vStackCode = vString.substring(0, vIndex);
    vString = vString.substring(vIndex);
    
    if(vString.startsWith("|"))
      vString = vString.substring(1);
    if(vString.endsWith("|"))
    	vString = vString.substring(0, vString.length()-1);
    
    String vBufferVideo = vString;

    MainGuiFrame.get5250SessionManager().writeBufferAndRead(vStackCode, vBufferVideo);

    if(LogManager.isLogComEnabled())
    	LogLoocup.log(LogManager.LOGGER.QUE, "8.1", "UISocketServer", "requestBuffer", "", "SCRITTO BUFFER " + vTime);
	}

  private void requestDisplay(String aString)
  {
    if(LogManager.isLogComEnabled())
    	LogLoocup.log(LogManager.LOGGER.QUE, "10", "UISocketServer", "requestBuffer", "", "RequestDisplay ricevuta");
      
  	/**
    * Apertura finestra 5250
    */
      
    StringTokenizer vTokenizer = new StringTokenizer(aString, "|");
    // Exactly three tokens are required: action code, stack code and display code, as in
    // "|DISPLAY|S1|D1".
    if(vTokenizer.countTokens() != 3)
    {
      LogLoocup.log(LogManager.LOGGER.QUE, LogManager.T_ERR, "10.1", "UISocketServer", "requestBuffer", "", "Richiesta Display non corretta");
      ExtendedOptionPane.showErrorDialog(null, "UISocketServer error", "Malformed display request");
      return;
    }
      
    vTokenizer.nextToken();
    String vStackCode = vTokenizer.nextToken();
    String vDisplayCode = vTokenizer.nextToken ();
    if(vDisplayCode == null) vDisplayCode = "";
    MainGuiFrame.get5250SessionManager().requestDisplay (vStackCode, vDisplayCode);
  }
  
  /**
   * Il metodo va ad elaborare la stringa di richiesta pervenutagli dall'esterno <br>
   * nella forma seguente &lt;codice azione&gt;|&lt;codice funzione&gt;|&lt;10 parametri&gt;|&lt;stack code&gt;[|&lt;input&gt;] <br>
   * dove &lt;codice funzione&gt; può contenere più funzioni separate da $_$ <br>
   * @param aString Stringa contenente la richiesta esterna.
   * @param aExternalModulePort Porta del modulo esterno.
   */
  private void requestGenericXml(String aString, int aExternalModulePort)
  {
    if(LogManager.isLogComEnabled())
      LogLoocup.log(LogManager.LOGGER.QUE, "11", "UISocketServer", "requestGenericXml", "PORTA="+aExternalModulePort, "Gestisco come richiesta xml generica");

    StringTokenizer vTokenizer = new StringTokenizer(aString, "|");
  
    // Unlike requestXml, a short request is only logged and shows no dialog.
    if(vTokenizer.countTokens() < 12)
    {
      LogLoocup.log(LogManager.LOGGER.QUE, LogManager.T_ERR, "11.1", "UISocketSever", "requestGenericXml", "PORTA="+aExternalModulePort,
          "ricevuta richiesta di tipo sconosciuto " + (aString!=null ? (": " + aString + ".") : ".") + " Ignora.");
      return;
    }
  
    String vActionCode = vTokenizer.nextToken();
    String vFunction = vTokenizer.nextToken();  //tipo funzione

    String xml = "";
    if(vFunction == null)
    {
      LogLoocup.log(LogManager.LOGGER.QUE, LogManager.T_ERR, "11.2", "UISocketSever", "requestGenericXml", "PORTA="+aExternalModulePort, "Malformed action request: function not defined");
      ExtendedOptionPane.showErrorDialog(null, "UISocketServer error", "Malformed action request: function not defined");
      xml = "";
    }
    else
    {
      String[] vObjects = new String[10];
  
      for (int i=0;i<10;i++)
      {
        String vToken = vTokenizer.nextToken();
        if(vToken == null)
          vToken = "";
        vObjects[i] = vToken;
      }
      String vRequesterCode = null;
      
      try
      {
        vRequesterCode = vTokenizer.nextToken();
      }
      catch(NoSuchElementException exc)
      {
        LogLoocup.log(LogManager.LOGGER.QUE, LogManager.T_ERR, "11.2", "UISocketSever", "requestGenericXml", "PORTA="+aExternalModulePort, "Malformed action request: requester stack code undefined");
        ExtendedOptionPane.showErrorDialog(null, "UISocketServer error", "Malformed action request: requester stack code undefined");
        return;
      }
   
      StringTokenizer vTokenizer2 = new StringTokenizer(vRequesterCode, "-");      
      String vCodFrame = (String)vTokenizer2.nextElement();
  
      MainGuiFrame vMainFrame = MainGuiFrame.getGuiFrame(vCodFrame);
      // An unknown frame code falls back to the main frame, so readXml always gets a frame here.
      if(vMainFrame == null) 
        vMainFrame = MainGuiFrame.getFramePrincipale();
      
      String vInput = null;
      try
      {
        StringBuffer vInputAsBuffer = new StringBuffer();
        vInputAsBuffer.append(vTokenizer.nextToken());
      
        while(vTokenizer.hasMoreTokens())
          vInputAsBuffer.append('|').append(vTokenizer.nextToken());
      
        vInput = vInputAsBuffer.toString();
      }
      catch(NoSuchElementException exc)
      {
        vInput = null;
      }
      
      /** se la funzione sarà del tipo funzione1$_$funzione2$_$..$_$funzioneN esistono N funzioni */    
      String[] vFunctions = StringUtility.words(vFunction, EncodingManager.filterForbiddenChars("$_$"));
      if(vFunctions.length > 1) xml = "<multiplo nr=\"" + vFunctions.length + "\">";
      UIFunctionDecoder vFunDec = null;
      UIFunInputStructure vFunInput = null;
      String vTempXml = null;
      for(int i = 0; i < vFunctions.length; i++)
      {
        vFunDec = new UIFunctionDecoder(vFunctions[i], vObjects);
        vFunInput = vFunDec.getFunInput();
        // The input is set only when non-empty, whereas requestXml sets any non-null input.
        if(StringUtility.isNotEmptyString(vInput)) 
          vFunInput.setInput(vInput);
        vTempXml = UIXmlProvider.readXml(vMainFrame, vFunInput);
        if(StringUtility.isEmptyString(vTempXml))
        {
          if(MainApplication.DEBUG)
            LogLoocup.log(LogManager.LOGGER.QUE, "11.2", "UISocketSever", "requestGenericXml", "PORTA="+aExternalModulePort, "UISocketServer: la richiesta di tipo genericXML ha dato luogo a un xml vuoto (scritto comunque su socket)");
        }
        else
        {
          if(vTempXml.indexOf("_$_CR_$_") > -1) 
            vTempXml = StringUtility.replace(vTempXml, "_$_CR_$_", "&#xD;");
          if(vTempXml.indexOf("_$_LF_$_") > -1)
            vTempXml = StringUtility.replace(vTempXml, "_$_LF_$_", "&#xA;");            
          xml += vTempXml;
        }    
      } 
      if (vFunctions.length>1) 
        xml += "</multiplo>";
    }
  
    //Scrivo genericXML su socket in chiaro.
    try 
    {
      // A module gets "|<action>|" followed by the XML, even when the XML is empty. Otherwise the
      // reply always goes to the tray port, and an empty result becomes a minimal UiSmeup
      // document. Example: two functions that both return empty XML still give "<multiplo
      // nr=\"2\"></multiplo>", so no fallback is used.
      if(aExternalModulePort != -1)
      {
        LogLoocup.log(LogManager.LOGGER.QUE, "11.3", "UISocketSever", "requestGenericXml", "PORTA="+aExternalModulePort, "|" + vActionCode + "|" + xml);
        UISocketClient.writeOnSocket(aExternalModulePort, "|" + vActionCode + "|" + xml);
      }
      else 
      {
        if((xml == null) || ("".equalsIgnoreCase(xml.trim())))
           xml = "<?xml version=\"1.0\" encoding=\"" + MainApplication.ENCODING + "\"?>\n<UiSmeup/>";
        
	  	LogLoocup.log(LogManager.LOGGER.QUE, "11.4", "UISocketSever", "requestGenericXml", "PORTA="+MainGuiFrame.SMETRAY_PORT, "|" + vActionCode + "|" + xml);
 				UISocketClient.writeOnSocket(MainGuiFrame.SMETRAY_PORT, "|" + vActionCode + "|" + xml);
       }
    }
    catch(Exception exc)
    {
      LogManager.error(LogManager.LOGGER.QUE, "UISocketServer. ERRORE: problema di scrittura su Socket del XML richiesto", exc);
    }
  }

	public void destroy()
	{
		try
		{
			// Closing the server socket makes a pending accept in run fail; run counts such
			// failures as read errors.
			iServerSocket.close();
			LogLoocup.log(LogManager.LOGGER.QUE, "12", "UISocketSever", "destroy", "", "Server socket chiuso");
		}
		catch(IOException exc)
		{
		}

		super.destroy();
	}

	public void requestExternalUndo(String aString)
	{
		if (LogManager.isLogComEnabled())
			LogLoocup.log(LogManager.LOGGER.QUE, "13", "UISocketSever", "requestExternalUndo", "", "Richiesta di undo ricevuta su porta 6162");
	  StringTokenizer vTokenizer = new StringTokenizer(aString, "|");
	  
	  // Expects "|UNDO|<stack>" with optional response fields after it; the action code and stack
	  // code are the two required tokens.
	  if(vTokenizer.countTokens() < 2)
	  {
	    LogLoocup.log(LogManager.LOGGER.QUE, LogManager.T_ERR, "13.1", "UISocketSever", "requestExternalUndo", "", "Malformed UNDO request");
	    ExtendedOptionPane.showErrorDialog (null, "UISocketServer error", "Malformed UNDO request");
	    return;
	  }
	  
	  //undoCode
	  vTokenizer.nextToken();
	  
	  String vCodiceFinetraRichiedente = vTokenizer.nextToken();
	  
	  if(StringUtility.isEmptyString(vCodiceFinetraRichiedente))
	  {
	    LogLoocup.log(LogManager.LOGGER.QUE, LogManager.T_ERR, "13.2", "UISocketSever", "requestExternalUndo", "", "Malformed UNDO request: window stack code undefined");
	    ExtendedOptionPane.showErrorDialog (null, "UISocketServer error", "Malformed UNDO request: window stack code undefined");
	    return;
	  }
	  
	  StringTokenizer vTokenizerCodFin = new StringTokenizer (vCodiceFinetraRichiedente,"-");      
    String vCodFrame = (String)vTokenizerCodFin.nextElement();
    MainGuiFrame vMainFrame = MainGuiFrame.getGuiFrame(vCodFrame);
    
    StringBuffer vResponse = new StringBuffer();
    // Every field after the stack code is joined again with '|' into the response, which stays
    // empty when there are none.
    if (vTokenizer.hasMoreTokens())
    	vResponse.append((String)vTokenizer.nextElement());
    while (vTokenizer.hasMoreTokens())
    	vResponse.append('|').append((String)vTokenizer.nextElement());
    
    // An unknown frame drops the undo silently, apart from a log line and a dialog in debug mode.
    if(vMainFrame == null)
    {
    	if (MainApplication.DEBUG)
    	{
		    LogLoocup.log(LogManager.LOGGER.QUE, LogManager.T_ERR, "13.3", "UISocketSever", "requestExternalUndo", "", "Malformed UNDO request: window code "+vCodFrame+" do not exist in actual stack");
		    ExtendedOptionPane.showErrorDialog (null, "UISocketServer error (debug mode)", "Malformed UNDO request: window code "+vCodFrame+" do not exist in actual stack");
    	}
  	    
		return;
    }
    
    UndoEvent vUndoEvt = new UndoEvent(this);
    // The response is attached only when it is non-empty, so an undo without extra fields carries
    // none.
    if (StringUtility.isNotEmptyString(vResponse.toString()))
    	vUndoEvt.setResponse(vResponse.toString());
	  vMainFrame.guiActionRequested(vUndoEvt);
	  vMainFrame.setEnabled(true);
	}

	private void requestInitialization(String aString, int aExternalModulePort)
	{
	  if (LogManager.isLogComEnabled())
	    LogLoocup.log(LogManager.LOGGER.QUE, "14", "UISocketSever", "requestInitialization", "PORTA="+aExternalModulePort, "RequestInitialization ricevuta");
	    
		StringTokenizer vTokenizer = new StringTokenizer(aString, "|");
		// A module port takes priority and sets no flags, versions or PIDs. Plain "INIT" is the
		// tray companion and any other INIT form is the 5250 companion. Example: "|INIT|v|1234"
		// records tray version "v" and PID 1234.
		String vActionCode = vTokenizer.nextToken();
		
		UIExternalInvoker vExtInvoker = null;
		if (aExternalModulePort!=-1)
		{
			vExtInvoker = new UIExternalInvoker(aExternalModulePort);
		}
		else if (vActionCode.equalsIgnoreCase("INIT"))
		{
			vExtInvoker = new UIExternalInvoker(MainGuiFrame.SMETRAY_PORT);
			UISocketServer.SMETRAY_OK = true;
			
			// The version is read before the PID, so a request with a single field after the
			// action code treats it as the version.
			if(vTokenizer.hasMoreElements()) 
			{
				String vSmetrayVersion = vTokenizer.nextToken();
				
				MainGuiFrame.setSmetrayVersion(vSmetrayVersion);

				//Ricavo la versione del modulo base Java
				MainGuiFrame.setJavaModuleVersion(MainGuiFrame_AboutBox.getJavaModuleVersion());
				
				LogLoocup.log(LogManager.LOGGER.QUE, "14.1", "UISocketSever", "requestInitialization", "PORTA="+aExternalModulePort, "SMETRAY_VERSION " + MainGuiFrame.getSmetrayVersion() );
			}
			
			LogManager.info(LogManager.LOGGER.INFO, "BASE MODULE VERSION:" + MainGuiFrame_AboutBox.getJavaModuleVersion());
			
			//PID del modulo smetray
			if(vTokenizer.hasMoreElements()) 
			{
				try 
				{
					// A PID that does not parse is logged and stored as -1.
					MainApplication.SMETRAY_PID = Integer.parseInt (vTokenizer.nextToken());
				} 
				catch (Exception e) 
				{
					LogManager.error(e);
					MainApplication.SMETRAY_PID = -1;
				}
			}
			
			LogLoocup.log(LogManager.LOGGER.QUE, "14.2", "UISocketSever", "requestInitialization", "PORTA="+aExternalModulePort, "SMETRAY module initialized");
			
			LogManager.saveConnectionInfo(LogManager.CONN_INFO.VERSION_SMETRAY);
			
			LogManager.info(LogManager.LOGGER.INFO, "SMETRAY VERSION:" + LogManager.CONN_INFO.VERSION_SMETRAY);
		}	  
		else
		{
			vExtInvoker = new UIExternalInvoker(MainGuiFrame.SMEUICTL_PORT);
			UISocketServer.SMEUICLT_OK = true;
			String vSmeUiCltVersion = null;
			if (vTokenizer.hasMoreElements())
			{
				vSmeUiCltVersion = vTokenizer.nextToken();
				
				MainGuiFrame.setSmeuiCltVersion(vSmeUiCltVersion);
				
				LogLoocup.log(LogManager.LOGGER.QUE, "14.3", "UISocketSever", "requestInitialization", "PORTA="+aExternalModulePort, "SMEUICLT_VERSION " + MainGuiFrame.getSmeuiCltVersion());					
			}
			
			//PID del modulo smeuiclt
			if(vTokenizer.hasMoreElements()) 
			{
				try 
				{
					// A PID that does not parse is logged and stored as -1.
					MainApplication.SMEUICLT_PID = Integer.parseInt (vTokenizer.nextToken());
				} 
				catch (Exception e) 
				{
					LogManager.error(e);
					MainApplication.SMEUICLT_PID = -1;
				}
			}

			LogLoocup.log(LogManager.LOGGER.QUE, "14.4", "UISocketSever", "requestInitialization", "PORTA="+aExternalModulePort, "SMEUICLT module initialized");
			
			LogManager.saveConnectionInfo(LogManager.CONN_INFO.VERSION_SMEUICLT);
			
			LogManager.info(LogManager.LOGGER.INFO, "SMEUICLT VERSION:" + LogManager.CONN_INFO.VERSION_SMEUICLT);													
		}
		
		// Every branch ends by starting the notification manager for the chosen port on the main
		// frame.
		vExtInvoker.initNotificationManager(MainGuiFrame.getFramePrincipale());
	}

	private void showErrorMessage(String aErrorMsg)
	{
	  ExtendedOptionPane.showErrorDialog(MainGuiFrame.getFramePrincipale(), "Error", aErrorMsg);
	}
	
}

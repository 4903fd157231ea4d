/*
 * Runs a server thread that takes UI function requests from one queue, carries them out, and
 * writes the replies to a second queue. The constructor names both queues from the server name,
 * creates or clears them, configures logging and starts a NodeServer. It sets iInitialized only
 * when the NodeServer starts, so run does nothing unless construction succeeded. run joins
 * CONT-chained request blocks and hands each request to its own thread. On that thread,
 * manageRequest fills UIFunInputStructure, routes the request to the local XML service, the GUI or
 * a node, and writes the result back in CONT/FINE blocks, keyed by object code 6 when the reply
 * queue is keyed. close stops the loop and deletes both queues.
 */
package Telbetix.smeui.uiserverside;

import Telbetix.smec_s.net.AbstractConnectionObject;
import Telbetix.smec_s.net.AbstractNetServer;
import Telbetix.smec_s.net.NetCommunicationException;
import Telbetix.smec_s.utility.FileUtility;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.StringUtility;
import Telbetix.smec_s.utility.SystemUtils;
import Telbetix.smeui.uicommon.uixmlservice.UIXmlService;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uimainmodule.variables.UIVariableManager;
import Telbetix.smeui.uiserverside.businesscontinuity.BCServerManager;
import Telbetix.smeui.uiserverside.nodes.NodeServer;
import Telbetix.smeui.uiutilities.UIXmlUtilities;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;



public class UILoocupServer extends Thread
{
  private boolean iAS400Connected = true;


  /**
   * This is false only when the keyedqueue property is exactly "0". It decides both how the CTS
   * queue is created and how replies are written.
   */
  private boolean iKeyedResponseQueue = true;
  /**
   * Used only when a keyed CTS queue is created; replies always size their key to 15 characters.
   */
  private int iKeyedQueueKeyLength = 15;

  /**
   * Static, and assigned by the constructor, so it stays null until the first instance is built.
   */
  public static Logger SERVER_LOG = null;

  private String DEFAULT_SRV_NAME = "SERVER";
  private String DEFAULT_STC_QUEUE_NAME = "ESTC" + DEFAULT_SRV_NAME;

  /**
   * Requests are read from the STC queue, and replies are written to the CTS queue. Both start
   * with the defaults built from SERVER and are renamed by the constructor.
   */
  private String STC_QUEUE_NAME = DEFAULT_STC_QUEUE_NAME;
  private String STC_QUEUE_DESC = "SERVER - Coda AS to Loocup server";

  private String DEFAULT_CTS_QUEUE_NAME = "ECTS" + DEFAULT_SRV_NAME;

  private String CTS_QUEUE_NAME = DEFAULT_CTS_QUEUE_NAME;
  private String CTS_QUEUE_DESC = "SERVER - Coda Loocup Server to AS";

  private boolean iInitialized = false;
  /**
   * Cleared by close, and by run after too many failed reads in a row.
   */
  private boolean iActive = true;

  /**
   * With 5 attempts and 5000 ms between them, a block that never gets written costs four sleeps,
   * about 20 s, before the write is given up.
   */
  private static final int MAX_ATTEMPT = 5;
  private static final long WAIT = 5000;

  /**
   * run reads while the count is at most 10, so it stops after the 11th failed read in a row. A
   * successful request resets the count to 0.
   */
  private static final int MAX_ERROR_READING_COUNT = 10;


  private NodeServer iNodeServer;

  private BCServerManager iBCServerManager;


  private Hashtable iXmlResponseBuffer = new Hashtable();

  private int iServerPort;

  private String iServerName = DEFAULT_SRV_NAME;

  public UILoocupServer()
  {
    // Queue names use at most the first 6 characters of the name, so "PRODUCTION1" gives
    // ESTCPRODUC and ECTSPRODUC. The descriptions and the log file name use the full name.
    iServerName = System.getProperty("Telbetix.smeui.uiserverside.name", DEFAULT_SRV_NAME);

    if (StringUtility.isNotEmptyString(iServerName))
    {
      if (iServerName.length() > 6)
      {
        STC_QUEUE_NAME = "ESTC" + iServerName.substring(0, 6);
        CTS_QUEUE_NAME = "ECTS" + iServerName.substring(0, 6);
      }
      else
      {
        STC_QUEUE_NAME = "ESTC" + iServerName;
        CTS_QUEUE_NAME = "ECTS" + iServerName;
      }

      STC_QUEUE_DESC = "Server " + iServerName + " - AS to Loocup Server";
      CTS_QUEUE_DESC = "Server " + iServerName + " - Loocup Server to AS";
    }

    // The default port 9999 is kept when the property is missing, and restored when its value does
    // not parse.
    iServerPort = 9999;
    String vPassedServerPort = System.getProperty("Telbetix.smeui.uiserverside.port");

    if (StringUtility.isNotEmptyString(vPassedServerPort))
    {
      try
      {
        iServerPort = Integer.parseInt(vPassedServerPort);
      }
      catch (NumberFormatException exc)
      {
        iServerPort = 9999;
      }
    }

    // The log file path is set as a system property before configure is called, so it is already
    // in place when log_config.ini is read.
    String vServerLogName = "server_" + iServerName + "_" + MainGuiFrame.getSystem() + ".log";
    System.setProperty("server_log_file_name", FileUtility.getLoocupAPPDATAPath() + File.separator + "LOG" + File.separator + vServerLogName);

    PropertyConfigurator.configure("log_config.ini");
    SERVER_LOG = Logger.getLogger(UILoocupServer.class);
    LogManager.addAppender(SERVER_LOG);

    SERVER_LOG.info("*****************************************************************");
    SERVER_LOG.info("Server initialization");

    String vKeyedQueueProp = System.getProperty("Telbetix.smeui.uiserverside.keyedqueue");
    if (StringUtility.isNotEmptyString(vKeyedQueueProp) && vKeyedQueueProp.equals("0"))
    {
      iKeyedResponseQueue = false;
    }
    else
      iKeyedResponseQueue = true;

    String vKeyLengthProp = System.getProperty("Telbetix.smeui.uiserverside.keylength");

    if (StringUtility.isNotEmptyString(vKeyLengthProp))
    {
      try
      {
        iKeyedQueueKeyLength = Integer.parseInt(vKeyLengthProp);
      }
      catch (NumberFormatException vExc)
      {
        iKeyedQueueKeyLength = 15;
      }
    }
    else
      iKeyedQueueKeyLength = 15;

    AbstractNetServer vMultiSrv = AbstractNetServer.getInstance();
    AbstractConnectionObject vConnObj = vMultiSrv.getConnectionObject(MainGuiFrame.getCodiceConnessione());

    // If the request queue already exists, it is cleared instead of created, so requests left on
    // it are not served by this run.
    if (!vConnObj.isQueueRegistered(STC_QUEUE_NAME))
    {
      SERVER_LOG.debug("Queue don't exist. Create it.");
      vMultiSrv.createQueue(MainGuiFrame.getCodiceConnessione(), "SMEUPUIDQ", STC_QUEUE_NAME, STC_QUEUE_DESC);

      SERVER_LOG.info("Queue " + STC_QUEUE_NAME + " created and connected.");
    }
    else
    {
      vMultiSrv.clearQueue(MainGuiFrame.getCodiceConnessione(), "SMEUPUIDQ", STC_QUEUE_NAME, null);
    }

    SERVER_LOG.info("Connecting to queue SMEUPUIDQ/" + CTS_QUEUE_NAME);

    // An existing CTS queue is only cleared. Its keyed or unkeyed form stays as it was, whatever
    // iKeyedResponseQueue says.
    if (!vConnObj.isQueueRegistered(CTS_QUEUE_NAME))
    {
      if (!iKeyedResponseQueue)
      {
        SERVER_LOG.debug("Queue don't exist. Create it.");
        vMultiSrv.createQueue(MainGuiFrame.getCodiceConnessione(), "SMEUPUIDQ", CTS_QUEUE_NAME, CTS_QUEUE_DESC);

        SERVER_LOG.info("Queue " + CTS_QUEUE_NAME + " created and connected.");
      }
      else
      {
        vMultiSrv.createKeyedQueue(MainGuiFrame.getCodiceConnessione(), "SMEUPUIDQ", CTS_QUEUE_NAME, iKeyedQueueKeyLength, CTS_QUEUE_DESC);

        SERVER_LOG.debug("Queue don't exist. Create it.");
        SERVER_LOG.info("Queue " + CTS_QUEUE_NAME + " created and connected.");
      }
    }
    else
    {
      SERVER_LOG.debug("Queue connected. Clear contents..");

      vMultiSrv.clearQueue(MainGuiFrame.getCodiceConnessione(), "SMEUPUIDQ", CTS_QUEUE_NAME, null);
    }

    // If the NodeServer throws IOException, iInitialized stays false and no BCServerManager is
    // created. iNodeServer is then left null, so the node delegating methods below would fail.
    try
    { 

      iNodeServer = new NodeServer(this, iServerPort);
      iNodeServer.start();

      iInitialized = true;


      iBCServerManager = new BCServerManager(this);

    }
    catch (IOException exc)
    {
      LogManager.error(exc);
      iInitialized = false;
    }
  }

  public synchronized int getServerPort()
  {
    return iServerPort;
  }

  public synchronized String getServerAddress()
  {
    return SystemUtils.getIP();
  }

  public void run()
  {
    if (!iInitialized) { return; }

    AbstractNetServer vMultiSrv = AbstractNetServer.getInstance();

    try
    {
      // Reading starts only after a 60-second pause. An interrupt just ends the pause early.
      sleep(60 * 1000);
    }
    catch (InterruptedException e)
    {
      LogManager.error(e);
    }

    SERVER_LOG.info("Starting server thread after 60 sec delay");

    int vReadingErrorCount = 0;

    while (iActive)
    {
      String vInput = "";

      String vData = "";
      UIServerRequest vReq = null;

      if (vReadingErrorCount <= MAX_ERROR_READING_COUNT)
      {
        try
        {

          // A request may span several blocks. Each CONT block's input is appended untrimmed, and
          // the first block without CONT is appended trimmed and ends the request. For example,
          // "ab " (CONT) then " cd" (FINE) gives "ab cd". A null read throws away any input
          // already gathered.
          while (true)
          {
            vData = vMultiSrv.readFromQueue(MainGuiFrame.getCodiceConnessione(), "SMEUPUIDQ", STC_QUEUE_NAME, -1);

            if (vData == null)
            {
              vReq = null;
              break;
            }

            vReq = new UIServerRequest(vData);

            if (!vReq.getMsgCont().equalsIgnoreCase("CONT"))
            {
              vInput = vInput + vReq.getInput().trim();

              break;
            }
            vInput = vInput + vReq.getInput();
          }

          if (vReq != null)
          {
            vReadingErrorCount = 0;

            // Each request gets its own thread so reading can go on, which means several
            // manageRequest calls can run at once.
            final UIServerRequest vFinalReq = vReq;
            final String vFinalInput = vInput;


            Thread vReadThread = new Thread()
            {
              public void run()
              {
                manageRequest(vFinalReq, vFinalInput);
              }
            };
            vReadThread.start();
          }

        }
        catch (Exception exc)
        {
          SERVER_LOG.error("Error in queue data receive.", exc);
          vReadingErrorCount++;
        }
      }
      else
      {
        iActive = false;
        SERVER_LOG.error("I try to read " + MAX_ERROR_READING_COUNT + " times from queue. Loocup Server will become inactive.");


        break;
      }
    }
  }

  /**
   * The header fields are copied from aReq, the last block read, while aInput holds the joined
   * input of all blocks.
   */
  private void manageRequest(UIServerRequest aReq, String aInput)
  {
    UIFunInputStructure vFunInpStr = new UIFunInputStructure();

    vFunInpStr = new UIFunInputStructure();

    vFunInpStr.setMessaggio(aReq.getMessaggio());

    vFunInpStr.setProgramma(aReq.getProgramma());
    vFunInpStr.setFunzione(aReq.getFunzione());

    vFunInpStr.setMetodo(aReq.getMetodo());

    vFunInpStr.setTipoOggetto1(aReq.getTipo1());
    vFunInpStr.setParametroOggetto1(aReq.getParametro1());
    vFunInpStr.setCodiceOggetto1(aReq.getCodice1());

    vFunInpStr.setTipoOggetto2(aReq.getTipo2());
    vFunInpStr.setParametroOggetto2(aReq.getParametro2());
    vFunInpStr.setCodiceOggetto2(aReq.getCodice2());

    vFunInpStr.setTipoOggetto3(aReq.getTipo3());
    vFunInpStr.setParametroOggetto3(aReq.getParametro3());
    vFunInpStr.setCodiceOggetto3(aReq.getCodice3());

    vFunInpStr.setTipoOggetto4(aReq.getTipo4());
    vFunInpStr.setParametroOggetto4(aReq.getParametro4());
    vFunInpStr.setCodiceOggetto4(aReq.getCodice4());

    vFunInpStr.setTipoOggetto5(aReq.getTipo5());
    vFunInpStr.setParametroOggetto5(aReq.getParametro5());
    vFunInpStr.setCodiceOggetto5(aReq.getCodice5());

    vFunInpStr.setTipoOggetto6(aReq.getTipo6());
    vFunInpStr.setParametroOggetto6(aReq.getParametro6());
    vFunInpStr.setCodiceOggetto6(aReq.getCodice6());

    vFunInpStr.setParametro(aReq.getParametro());

    vFunInpStr.setServer(aReq.getServer());
    vFunInpStr.setClient(aReq.getClient());

    vFunInpStr.setSetupFunzione(aReq.getSetupRichiesto());

    vFunInpStr.setModoGrafico(aReq.getModoGrafico());

    vFunInpStr.setInput(aInput);

    // The IXP entry of the parameter string decides, further down, whether the result is split in
    // an XML-aware way.
    String vIXP = "";
    String vPar = aReq.getParametro();
    if (vPar != null)
    {
      Hashtable vParamTable = UIFunInputStructure.buildParamVarsList(vPar);
      String vIXPDraft = (String)vParamTable.get("IXP");
      if (vIXPDraft != null) vIXP = vIXPDraft;
    }


    // Placeholders are filled from the last block's input, aReq.getInput(), and not from the
    // joined aInput.
    String vInput = aReq.getInput();

    if (vInput != null)
    {
      Hashtable<String, String> vInputTable = UIFunInputStructure.buildParamVarsList(vInput);
      String vParVal;

      // For objects 1 to 6, a type, parameter or code equal to [Tn], [Pn] or [Kn] (any case) is
      // replaced by the Tn, Pn or Kn entry of the input, with variables resolved. A missing entry
      // gives an empty string. For example, a type 2 of "[t2]" takes the T2 value.
      for (int vI = 1; vI < 7; vI++)
      {
        String vIndexString = "" + vI;

        if (("[T" + vIndexString + "]").equalsIgnoreCase(vFunInpStr.getTipoOggetto(vI)))
        {
          vParVal = vInputTable.containsKey("T" + vIndexString) ? vInputTable.get("T" + vIndexString) : "";

          if (UIVariableManager.hasVariablesInside(vParVal))
          {
            vParVal = UIVariableManager.resolveVariables(vParVal);
          }

          vFunInpStr.setTipoOggetto(vI, vParVal);
        }

        if (("[P" + vIndexString + "]").equalsIgnoreCase(vFunInpStr.getParametroOggetto(vI)))
        {
          vParVal = vInputTable.containsKey("P" + vIndexString) ? vInputTable.get("P" + vIndexString) : "";

          if (UIVariableManager.hasVariablesInside(vParVal))
          {
            vParVal = UIVariableManager.resolveVariables(vParVal);
          }

          vFunInpStr.setParametroOggetto(vI, vParVal);
        }

        if (("[K" + vIndexString + "]").equalsIgnoreCase(vFunInpStr.getCodiceOggetto(vI)))
        {
          vParVal = vInputTable.containsKey("K" + vIndexString) ? vInputTable.get("K" + vIndexString) : "";

          if (UIVariableManager.hasVariablesInside(vParVal))
          {
            vParVal = UIVariableManager.resolveVariables(vParVal);
          }

          vFunInpStr.setCodiceOggetto(vI, vParVal);
        }

      }

    }

    SERVER_LOG.info("RECEIVED ON SERVER QUEUE: " + vFunInpStr.toString());

    String vResult = "";

    String vClientCode = vFunInpStr.getClient();


    // A client code of SERVER or an empty one is handled here. Any other code is treated as a node
    // code and forwarded to the NodeServer.
    if ("SERVER".equalsIgnoreCase(vClientCode) || StringUtility.isEmptyString(vClientCode))
    {
      if (vFunInpStr.getProgramma().equalsIgnoreCase("XML"))
      {
        UIXmlService vService = new UIXmlService(vFunInpStr);

        vResult = vService.requestXML(MainGuiFrame.getCodiceConnessione(), MainGuiFrame.getSessionID());

      }
      else
      {
        // GUI commands run with the client cleared. They produce no data, so the caller gets a
        // null response built from the request.
        vFunInpStr.setClient("");

        MainGuiFrame.getFramePrincipale().guiActionRequested(vFunInpStr.toString());

        vResult = UIXmlUtilities.buildNullResponse("", "", vFunInpStr);
      }
    }
    else
    {

      if (vFunInpStr.getProgramma().equalsIgnoreCase("XML"))
      {
        // When a node returns null or an empty string for an XML request, a null response is sent
        // instead, so the caller still gets a reply.
        vResult = iNodeServer.requestXmlToNode(vClientCode, vFunInpStr);

        if (vResult == null || StringUtility.isEmptyString(vResult))
          vResult = UIXmlUtilities.buildNullResponse("", "", vFunInpStr);
      }
      else
      {
        iNodeServer.requestCommandToNode(vClientCode, vFunInpStr);

        vResult = UIXmlUtilities.buildNullResponse("", "", vFunInpStr);
      }
    }


    UIServerResponse vResponse = null;

    String[] vParts = new String[0];

    // The result is cut with a limit of 25000, XML-aware only when IXP is "1".
    if ("1".equalsIgnoreCase(vIXP.trim()))
    {
      vParts = StringUtility.cutXML(vResult, 25000);
    }
    else
    {
      vParts = StringUtility.cut(vResult, 25000);
    }



    if (vParts.length > 1)
    {
      SERVER_LOG.debug("Split response in " + vParts.length + " blocks");
    }

    // i moves to the next block only after a successful write. Every block except the last is
    // marked CONT, and the last is marked FINE, so three parts go out as CONT, CONT, FINE, and a
    // single part goes out straight as FINE.
    for (int i = 0; i < vParts.length;)
    {
      vResponse = new UIServerResponse();
      if (i == vParts.length - 1)
      {
        vResponse.setMesCont("FINE");
      }
      else
      {
        vResponse.setMesCont("CONT");
      }
      vResponse.setData(vParts[i]);


      int vAttempt = 0;
      String vSizedQueueKey = null;

      AbstractNetServer vMultiSrv = AbstractNetServer.getInstance();
      boolean vWriteResult = false;

      while (true)
      {
        String vResponseAsString = vResponse.toString();
        if (!iKeyedResponseQueue)
        {

          try
          {
            vWriteResult = vMultiSrv.writeToQueue(MainGuiFrame.getCodiceConnessione(), "SMEUPUIDQ", CTS_QUEUE_NAME, vResponseAsString);
          }
          catch (NetCommunicationException e)
          {
            vWriteResult = false;
          }
        }
        else
        {

          // The reply key is object code 6 sized to 15 characters, matching the key
          // LoocupServerDispatcher stamped. If that code is empty, nothing is written, the result
          // stays false, and the block falls through to the retries and then the abort.
          String vQueueKey = vFunInpStr.getCodiceOggetto6();

          if (StringUtility.isNotEmptyString(vQueueKey))
          {
            vSizedQueueKey = StringUtility.toSizedString(vQueueKey, 15, false);

            try
            {
              vWriteResult = vMultiSrv.writeToKeyedQueue(MainGuiFrame.getCodiceConnessione(), vSizedQueueKey, "SMEUPUIDQ", CTS_QUEUE_NAME,
                  vResponseAsString);

            }
            catch (NetCommunicationException e)
            {
              vWriteResult = false;
            }
          }
        }

        // This line is logged on every attempt, including failed ones.
        SERVER_LOG.info("WRITTEN ON SERVER QUEUE: " + vResponseAsString);

        if (vWriteResult)
        {
          break;
        }
        vAttempt++;

        // After failures 1 to 4 the request thread sleeps 5 s. On the 5th failure, the queue is
        // cleared and the method returns, so the remaining blocks are never sent. An unkeyed queue
        // is cleared whole, and a keyed one is cleared with this reply's key.
        if (vAttempt != MAX_ATTEMPT)
        {
          try
          {
            sleep(WAIT);

            yield();
          }
          catch (InterruptedException vExc)
          {
            LogManager.error(vExc);
          }
        }
        else
        {
          SERVER_LOG.error("Problem writing response on " + CTS_QUEUE_NAME + " queue. Write process aborted");

          try
          {
            if (!iKeyedResponseQueue)
            {
              vMultiSrv.clearQueue(MainGuiFrame.getCodiceConnessione(), "SMEUPUIDQ", CTS_QUEUE_NAME, null);
            }
            else if (vSizedQueueKey != null)
            {
              vMultiSrv.clearQueue(MainGuiFrame.getCodiceConnessione(), "SMEUPUIDQ", CTS_QUEUE_NAME, vSizedQueueKey);
            }
          }
          catch (Exception vExc)
          {
            LogManager.error(vExc);
          }

          return;
        }
      }

      i++;
    }
  }

  /**
   * Marks the loop inactive, stops this thread, and then deletes both queues.
   */
  public void close()
  {
    SERVER_LOG.info("Server thread close requested");

    iActive = false;

    stop();


    AbstractNetServer vMultiSrv = AbstractNetServer.getInstance();

    vMultiSrv.deleteQueue(MainGuiFrame.getCodiceConnessione(), "SMEUPUIDQ", STC_QUEUE_NAME);

    vMultiSrv.deleteQueue(MainGuiFrame.getCodiceConnessione(), "SMEUPUIDQ", CTS_QUEUE_NAME);
  }

  public synchronized BCServerManager getBCServerManager()
  {
    return iBCServerManager;
  }

  /**
   * These calls pass straight to iNodeServer, which manageRequest also uses for node routing.
   */
  public void sendMessageToNode(String aClientCode, String aMessage)
  {
    iNodeServer.sendMessageToNode(aClientCode, aMessage);
  }

  public String requestXmlToNode(String aClientCode, UIFunInputStructure aFunInpStr)
  {
    return iNodeServer.requestXmlToNode(aClientCode, aFunInpStr);
  }

  public void requestCommandToNode(String aClientCode, UIFunInputStructure aFunInpStr)
  {
    iNodeServer.requestCommandToNode(aClientCode, aFunInpStr);
  }

  public NodeServer getNodeServer()
  {
    return iNodeServer;
  }

  /**
   * Replacing the NodeServer changes where later requests are routed, because manageRequest reads
   * the field each time it runs.
   */
  public void setNodeServer(NodeServer aNodeServer)
  {
    iNodeServer = aNodeServer;
  }

  public synchronized boolean isAS400Connected()
  {
    return iAS400Connected;
  }

  public synchronized void setAS400Connected(boolean aConnected)
  {
    iAS400Connected = aConnected;
  }

  public synchronized String getServerName()
  {
    return iServerName;
  }
}

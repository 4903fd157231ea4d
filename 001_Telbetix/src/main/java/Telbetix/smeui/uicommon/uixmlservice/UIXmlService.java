/*
 * Builds a host request from a function input structure and routes it to one backend, returning
 * the XML reply as text. The constructors copy the structure's fields into the inherited
 * queue-message setters and add the session device to the setup. requestXML then chooses a path: a
 * node client or server relay when a client code is set, the host send/receive queues when no
 * server code is set and the request is not an internal service, the internal service manager, or
 * an external server wrapper. Replies that pass the connection check go through a response cache
 * and a global XML history. A static mutex provider serializes concurrent requests per session or
 * per session and target, and a per-thread counter pairs each request log line with its response
 * line.
 */
package Telbetix.smeui.uicommon.uixmlservice;

import java.util.Arrays;

import Telbetix.smec_s.net.AbstractNetServer;
import Telbetix.smec_s.utility.ExtendedOptionPane;
import Telbetix.smec_s.utility.LogLoocup;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.MutexProvider;
import Telbetix.smec_s.utility.StringUtility;
import Telbetix.smec_s.utility.lang.LangManager;
import Telbetix.smeui.uicommon.UIXMLQueueService;
import Telbetix.smeui.uicommon.uiexternalservices.UIAbstractExternalServerWrapper;
import Telbetix.smeui.uicommon.uiexternalservices.UIExternalServersManager;
import Telbetix.smeui.uimainmodule.MainApplication;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uimainmodule.internalservices.UIInternalServiceManager;
import Telbetix.smeui.uimainmodule.session.LoocupSession;
import Telbetix.smeui.uimainmodule.session.SessionManager;
import Telbetix.smeui.uiutilities.UICacheEngine;

/**
 * This class builds the structure of the XML Input
 * 
 *
 */
public class UIXmlService extends UIXMLQueueService {
	/**
	 * Supplies the lock objects requestXML synchronizes on, keyed by the session id alone for
	 * queue traffic, or by the session id joined with a client or server code.
	 */
	private static MutexProvider lockObjProvider = new MutexProvider();
	/**
	 * Each prefix is joined to the session id to name one queue: session "ABC" writes to "ECTSABC"
	 * and reads the reply from "ESTCABC".
	 */
	public static final String SND_QUEUE_PREFIX = "ECTS";
	public static final String RCV_QUEUE_PREFIX = "ESTC";
	/**
	 * Set by the two-argument constructor; the no-argument constructor leaves it null, and
	 * requestXML then builds it from the inherited fields on the connected path.
	 */
	private UIFunInputStructure iFunInpStr = null;
	/**
	 * Null or empty routes requests to the host queue or an internal service; any other value
	 * names an external server.
	 */
	private String  iServerCode = null;

	/**
	 * Passed to internal services; when null, the internal-service branch is skipped and the reply
	 * stays "".
	 */
	private MainGuiFrame iMainGuiFrame = null;

	/**
	 * Text of the last request written on the queue
	 */
	public static String LAST_WRITTEN_XML = null;

	/** Creates a new instance of UIXmlService */
	public UIXmlService() {
		// The caller must fill the request through the inherited setters before calling
		// requestXML, since no input structure is copied here.
		super();
		iMainGuiFrame = MainGuiFrame.getFramePrincipale();
	}


	/** Creates a new instance of UIXmlService */
	public UIXmlService(UIFunInputStructure aFunInpStr) {
		this(MainGuiFrame.getFramePrincipale(), aFunInpStr);
	}

	/** Creates a new instance of UIXmlService */
	public UIXmlService(MainGuiFrame aMainGuiFrame, UIFunInputStructure aFunInpStr) {
		super();
		iMainGuiFrame = aMainGuiFrame;
		iFunInpStr = aFunInpStr;
		// Every request built from a structure gets the fixed message type "JS".
		setTipoMessaggio("JS");
		setInput(aFunInpStr.getInput());
		setMessaggio(aFunInpStr.getMessaggio());
		setProgramma(aFunInpStr.getProgramma());
		setFunzione(aFunInpStr.getFunzione());
		setMetodo(aFunInpStr.getMetodo());

		// The six object slots are copied as type, parameter and code triples in the same order
		// for each.
		setTipo1(aFunInpStr.getTipoOggetto1());
		setParametro1(aFunInpStr.getParametroOggetto1());
		setCodice1(aFunInpStr.getCodiceOggetto1());
		setTipo2(aFunInpStr.getTipoOggetto2());
		setParametro2(aFunInpStr.getParametroOggetto2());
		setCodice2(aFunInpStr.getCodiceOggetto2());

		setTipo3(aFunInpStr.getTipoOggetto3());
		setParametro3(aFunInpStr.getParametroOggetto3());
		setCodice3(aFunInpStr.getCodiceOggetto3());
		setTipo4(aFunInpStr.getTipoOggetto4());
		setParametro4(aFunInpStr.getParametroOggetto4());
		setCodice4(aFunInpStr.getCodiceOggetto4());

		setTipo5(aFunInpStr.getTipoOggetto5());
		setParametro5(aFunInpStr.getParametroOggetto5());
		setCodice5(aFunInpStr.getCodiceOggetto5());
		setTipo6(aFunInpStr.getTipoOggetto6());
		setParametro6(aFunInpStr.getParametroOggetto6());
		setCodice6(aFunInpStr.getCodiceOggetto6());
		setParametro(aFunInpStr.getParametro());
		setModoGrafico(aFunInpStr.getModoGrafico());
		setSetupSetup(aFunInpStr.getSetupSetup());
		// se manca, aggiungo al setup il "DV" con il device della sessione
		if (StringUtility.isEmpty(aFunInpStr.getSetupSetup()) || aFunInpStr.getSetupSetup().indexOf("DV(") < 0)
		{
			// Runs only when the setup has no "DV(" token anywhere; a non-default session with a
			// non-empty device gets it appended. Example: setup "X(1)" and device "D1" give "X(1)
			// DV(D1)", and an empty setup gives just "DV(D1)".
			LoocupSession ls = SessionManager.getInstance().getTransaction();
			if (ls != null && !ls.isDefaultConnection()) {
				if (StringUtility.isNotEmpty(ls.getDevice()))
				{
					if (StringUtility.isEmpty(aFunInpStr.getSetupSetup())) {
						setSetupSetup("DV("+ls.getDevice()+")");
					} else {
						setSetupSetup(aFunInpStr.getSetupSetup() + " DV("+ls.getDevice()+")");
					}
				}
			}
		}
		// Kept only in this field, not passed to an inherited setter; requestXML uses it to choose
		// the route.
		iServerCode = aFunInpStr.getServer();
	}


	/**
	 * Writes without reading a reply and without taking the session lock; when the channel is
	 * closed nothing is written and LAST_WRITTEN_XML keeps its previous value. Unlike requestXML,
	 * it records the raw input with no header comment.
	 */
	public void writeOnXMLQueue(String aKey, String aSessionID)
	{
		// se il canale è aperto
		if (AbstractNetServer.getInstance().isConnected(aKey))
		{
			// scrivo sul canale
			writeOnQueueWithBlocks(aKey, SND_QUEUE_PREFIX + aSessionID);
			// memorizzo in una variabile appositamente gestita il testo che ho scritto
			LAST_WRITTEN_XML = StringUtility.isEmptyString(getInput()) ? "" : getInput();
		}

	}


	/**
	 * The message, program and function triple is what the cache engine checks to decide whether
	 * this request may be cached.
	 */
	public String[] getRequestData() {
		String[] vRetArr = new String[3];
		vRetArr[0] = getMessaggio();
		vRetArr[1] = getProgramma();
		vRetArr[2] = getFunzione();
		return vRetArr;
	}

	/**
	 * Defaults: cache read allowed, cache time -1 so the engine's default time applies, cache
	 * level -1, no XML cut.
	 */
	public String requestXML(String aKey, String aSessionID) {
		return requestXML(aKey, aSessionID, false, -1, -1);
	}

	public String requestXML(String aKey,
			String aSessionID,
			boolean aForceNoCache) {
		return requestXML(aKey, aSessionID, aForceNoCache, -1, -1);
	}

	public String requestXML(String aKey,
			String aSessionID,
			boolean aForceNoCache,
			long aCacheTime,
			int aCacheLevel)
	{
		return requestXML(aKey, aSessionID, aForceNoCache, aCacheTime, aCacheLevel, false);
	}


	/** Sends the request to the right service (remote node, AS400, internal or external server)
	 * and manages the cache of the responses. */
	public String requestXML(String aKey,
			String aSessionID,
			boolean aForceNoCache,
			long aCacheTime,
			int aCacheLevel,
			boolean aUseXMLCut)
	{		
		// An empty session id returns null before any route is tried, so no history or cache entry
		// is made.
		if (StringUtility.isEmptyString(aSessionID)) {
			return null; 			
		}
		// The relay path needs a structure with a non-empty client code. It skips the connection
		// check and the cache but still records history. When both CLIENT and SERVER are set,
		// CLIENT wins.
		if (iFunInpStr != null) {
			String vResult ="";
			String vClient = iFunInpStr.getClient();
			if ( (MainApplication.CLIENT || MainApplication.SERVER) && StringUtility.isNotEmptyString(vClient)) {
				synchronized (lockObjProvider.getMutex(aSessionID + "_SRV_" + vClient))
				{
					if (MainApplication.CLIENT) {
						vResult = MainApplication.getLoocupClient().requestXML(iFunInpStr);
					} else if (MainApplication.SERVER) {
						vResult = MainApplication.getLoocupServer().requestXmlToNode(vClient,iFunInpStr);
					}
				}
				// History is recorded after the lock is released, so the lock covers only the
				// remote call.
				UIGlobalHistoryManager.getInstance().getHistoryManager().addXML(iFunInpStr, vResult); 
				return vResult;
			} 
		}

		// se il canale AS/400 è aperto
		if (AbstractNetServer.getInstance().isConnected(aKey))
		{
			// Parametri della richiesta
			String[] vRequestData = getRequestData();

			// The cache key is taken from the inherited fields before any structure is built, so
			// reads and writes below use the same key.
			String[] vCacheKey = getCacheKey();

			// se uso la cache
			if (!aForceNoCache && UICacheEngine.isCachingEnabled(vRequestData)) {

				String vResult = UICacheEngine.getElement(vCacheKey, vRequestData);

				if (vResult != null && !"".equalsIgnoreCase(vResult)) {
					if (LogManager.isLogComEnabled()) { 
						LogLoocup.log(LogManager.LOGGER.BAS, "1", "XML_Read_from_CACHE",
								UIXmlService.getRequestCount(), "KEY=\"" + Arrays.toString(vCacheKey) + "\" XMLSIZE=\"" + ((vResult!=null) ? vResult.length() : 0) + "\"", vResult);
					}
					return vResult;
				}
			}

			// Rebuilds the structure from the inherited fields when none was given. Once built it
			// is kept, so later calls on this instance reuse it rather than copying the fields
			// again.
			if (iFunInpStr == null){
				iFunInpStr = new UIFunInputStructure();
				iFunInpStr.setServer(iServerCode);
				iFunInpStr.setMessaggio(getMessaggio());
				iFunInpStr.setProgramma(getProgramma());
				iFunInpStr.setFunzione(getFunzione());
				iFunInpStr.setMetodo(getMetodo());

				iFunInpStr.setTipoOggetto1(getTipo1());
				iFunInpStr.setParametroOggetto1(getParametro1());
				iFunInpStr.setCodiceOggetto1(getCodice1());

				iFunInpStr.setTipoOggetto2(getTipo2());
				iFunInpStr.setParametroOggetto2(getParametro2());
				iFunInpStr.setCodiceOggetto2(getCodice2());

				iFunInpStr.setTipoOggetto3(getTipo3());
				iFunInpStr.setParametroOggetto3(getParametro3());
				iFunInpStr.setCodiceOggetto3(getCodice3());

				iFunInpStr.setTipoOggetto4(getTipo4());
				iFunInpStr.setParametroOggetto4(getParametro4());
				iFunInpStr.setCodiceOggetto4(getCodice4());

				iFunInpStr.setTipoOggetto5(getTipo5());
				iFunInpStr.setParametroOggetto5(getParametro5());
				iFunInpStr.setCodiceOggetto5(getCodice5());

				iFunInpStr.setTipoOggetto6(getTipo6());
				iFunInpStr.setParametroOggetto6(getParametro6());
				iFunInpStr.setCodiceOggetto6(getCodice6());

				iFunInpStr.setParametro(getParametro());
				iFunInpStr.setSetupFunzione(this.getSetupRichiesto());

				iFunInpStr.setModoGrafico(this.getModoGrafico());
				iFunInpStr.setSetupSetup(this.getSetupSetup());
				// se manca, aggiungo al setup il "DV" con il device della sessione
				if (StringUtility.isEmpty(getSetupSetup()) || getSetupSetup().indexOf("DV(") < 0)
				{
					LoocupSession ls = SessionManager.getInstance().getTransaction();
					if (ls != null && !ls.isDefaultConnection()) {
						if (StringUtility.isNotEmpty(ls.getDevice())) {
							if (StringUtility.isEmpty(getSetupSetup())) {
								iFunInpStr.setSetupSetup("DV("+ls.getDevice()+")");
							} else {
								iFunInpStr.setSetupSetup(getSetupSetup() + " DV("+ls.getDevice()+")");
							}
						}
					}
				}

				iFunInpStr.setInput(this.getInput());

			}

			// Stays "" when the internal-service branch is skipped for lack of a frame; that "" is
			// then cached and recorded.
			String vXml = "";
			long vStartTime = -1;
			if (StringUtility.isEmptyString(iServerCode))
			{
				if (UIInternalServiceManager.isLoocupInternalService(iFunInpStr) == false)
				{
					// Holding the session lock across the write and the read keeps two requests of
					// one session from mixing blocks or taking each other's reply on the shared
					// queue pair.
					synchronized (lockObjProvider.getMutex(aSessionID))
					{

						// preparo i nomi dei due canali da leggere
						String vSndQueueName = SND_QUEUE_PREFIX + aSessionID;
						String vRcvQueueName = RCV_QUEUE_PREFIX + aSessionID;

						// LOG LOOCUP - START
						StringBuffer vLastWritten = new StringBuffer("<!-- Funzione richiesta:").append(
								getHeader()).append("-->").append(
										StringUtility.isEmptyString(this.getInput()) ? ""
												: this.getInput());
						// Here the stored text is prefixed by a comment with the request header,
						// unlike writeOnXMLQueue.
						LAST_WRITTEN_XML = vLastWritten.toString();

						if (LogManager.isLogComEnabled()) {
							vStartTime = System.currentTimeMillis();
							LogLoocup.log(LogManager.LOGGER.BAS, "1", "AS400 XML_REQ", getRequestCount(), "SERVER=\"" + MainGuiFrame.getSystem() + "\" REQ_SIZE=\"" + (vLastWritten!=null ? vLastWritten.length() : 0) + "\"", LAST_WRITTEN_XML);
						}
						// LOG LOOCUP - START

						// invio la stringa XML sul canale d'uscita, a blocchi
						writeOnQueueWithBlocks(aKey, vSndQueueName, aUseXMLCut);

						// leggo la risposta
						vXml = ciclicXmlReadFromQueue(aKey, vRcvQueueName, -1);

						// LOG LOOCUP - END
						if (LogManager.isLogComEnabled()) {
							long vEndTime = System.currentTimeMillis();
							LogLoocup.log(LogManager.LOGGER.BAS, "1.1", "AS400 XML_RES", getLastRequestCount(), "TIME=\"" + (vEndTime - vStartTime) + "\" RESP_SIZE=\"" + ((vXml!=null) ? vXml.length() : 0) + "\"", vXml);
						}
						// LOG LOOCUP - END
					}
				} else if (iMainGuiFrame != null) {
					// invio la richiesta a internal service 
					// LOG LOOCUP - START
					if (LogManager.isLogComEnabled()) {
						vStartTime = System.currentTimeMillis();
						String vFunInputStr = iFunInpStr.toString();
						LogLoocup.log(LogManager.LOGGER.BAS, "1", "INT XML_REQ", getRequestCount(), "SERVER=\"LO\" REQ_SIZE=\"" + vFunInputStr.length() + "\"", "REQUEST=" + vFunInputStr);
					}
					// LOG LOOCUP - START

					vXml = UIInternalServiceManager.manageInternalservice(iMainGuiFrame, iFunInpStr);

					// LOG LOOCUP - END
					if (LogManager.isLogComEnabled()) {
						long vEndTime = System.currentTimeMillis();
						LogLoocup.log(LogManager.LOGGER.BAS, "1.1", "INT XML_RES", getLastRequestCount(), "TIME=\"" + (vEndTime - vStartTime) + "\" RESP_SIZE=\"" + ((vXml!=null) ? vXml.length() : 0) + "\"", vXml);
					}
					// LOG LOOCUP - END
				}							

			} else {

				// Waits for external server setup at most four times, two seconds each, about
				// eight seconds in all; an interrupt is ignored and the loop goes on.
				for (int vI = 0; vI < 4; vI++)
				{
					if (!UIExternalServersManager.wasServersInitialized())
					{
						try
						{
							Thread.sleep(2000);	// 2 secondi
						} catch (InterruptedException vExc) {}
					} else {
						break;
					}
				}

				// se i server non sono ancora inizializzati ...
				if (!UIExternalServersManager.wasServersInitialized())
				{
					if (MainApplication.DEBUG || LogManager.isLogComEnabled()) {
						String vFunInputStr = iFunInpStr.toString();
						LogLoocup.log(LogManager.LOGGER.BAS, LogManager.T_ERR, "1", "EXT XML_REQ", getRequestCount(), "SERVER=\"EXT\" REQ_SIZE=\"" + vFunInputStr.length() + "\"", "Servers Not Initialized. REQUEST: " + vFunInputStr);
					}

					return null;
				}

				// ESTABLISHMENT: controllo che il server esista
				if (UIExternalServersManager.getServer(iServerCode) == null)
				{
					// An unknown server code shows an error dialog and returns null before any
					// cache or history step.
					ExtendedOptionPane.showErrorDialog(null,  LangManager.getMessage("MSG.0002"), LangManager.getMessage("MSG.0076", iServerCode));
					if (MainApplication.DEBUG || LogManager.isLogComEnabled()) {
						vStartTime = System.currentTimeMillis();
						String vFunInputStr = iFunInpStr.toString();
						LogLoocup.log(LogManager.LOGGER.BAS, LogManager.T_ERR, "1", "EXT XML_REQ", getRequestCount(), "SERVER=\"" + iServerCode + "\" REQ_SIZE=\"" + vFunInputStr.length() + "\"", "ERROR: " + LangManager.getMessage("MSG.0076",iServerCode) + " REQUEST=" + vFunInputStr);
					}

					return null;
				}

				// ESTABLISHMENT: controllo che il server sia abilitato
				if (UIExternalServersManager.getServer(iServerCode).isServerEnabled() == false)
				{
					// A configured but disabled server also shows a dialog with the server's own
					// message and returns null.
					ExtendedOptionPane.showErrorDialog(null, LangManager.getMessage("MSG.0002"), UIExternalServersManager.getServer(iServerCode).getErrorMessage());
					if (MainApplication.DEBUG || LogManager.isLogComEnabled()) {
						vStartTime = System.currentTimeMillis();
						String vFunInputStr = iFunInpStr.toString();
						LogLoocup.log(LogManager.LOGGER.BAS, LogManager.T_ERR, "1", "EXT XML_REQ", getRequestCount(), "SERVER=\"" + iServerCode + "\" REQ_SIZE=\"" + vFunInputStr.length() + "\"", "ERROR: " + UIExternalServersManager.getServer(iServerCode).getErrorMessage() + " REQUEST=" + vFunInputStr);
					}

					return null;
				}

				// SERVICE_CALL: ottengo il wrapper opportuno
				UIAbstractExternalServerWrapper vExtWrapper = UIExternalServersManager.getWrapperForServer(iServerCode);

				if (vExtWrapper != null)
				{ 
					// LOG LOOCUP - START
					if (LogManager.isLogComEnabled()) {
						vStartTime = System.currentTimeMillis();
						String vFunInputStr = iFunInpStr.toString();
						LogLoocup.log(LogManager.LOGGER.BAS, "1", "EXT XML_REQ", getRequestCount(), "SERVER=\"" + iServerCode + "\" REQ_SIZE=\"" + vFunInputStr.length() + "\"", "REQUEST=" + vFunInputStr);
					}
					// LOG LOOCUP - START

					// SERVICE_CALL: richiedo al wrapper la stringa XML
					synchronized (lockObjProvider.getMutex(aSessionID + "_PLU_" + iServerCode))
					{
						vXml = vExtWrapper.readExtServiceXml(iFunInpStr);
					}

					// SERVICE_CALL: aggiorno il tempo dell'ultimo evento del server
					if (vXml != null) {
						// The last-event time is updated only when the wrapper returned a reply.
						vExtWrapper.getServer().setLastEventTime(System.currentTimeMillis());
					}

					// LOG LOOCUP - END
					if (LogManager.isLogComEnabled()) {
						long vEndTime = System.currentTimeMillis();
						LogLoocup.log(LogManager.LOGGER.BAS, "1.1", "EXT XML_RES", getLastRequestCount(), "TIME=\"" + (vEndTime - vStartTime) + "\" RESP_SIZE=\"" + ((vXml!=null) ? vXml.length() : 0) + "\"", vXml);
					}
					// LOG LOOCUP - END

				} else {
					// SERVICE_CALL: errore in caso di wrapper vuoto

					if (MainApplication.DEBUG || LogManager.isLogComEnabled()) {
						vStartTime = System.currentTimeMillis();
						String vFunInputStr = iFunInpStr.toString();
						LogLoocup.log(LogManager.LOGGER.BAS, LogManager.T_ERR, "1", "EXT XML_REQ", getRequestCount(), "SERVER=\"" + iServerCode + "\" REQ_SIZE=\"" + vFunInputStr.length() + "\"", "ERROR: " + UIExternalServersManager.getServer(iServerCode).getErrorMessage() + " REQUEST=" + vFunInputStr);
					}

					// Unlike the earlier failures, a missing wrapper does not return here: the
					// null reply goes on to the cache and history steps below.
					ExtendedOptionPane.showErrorDialog(null, LangManager.getMessage("MSG.0002"), UIExternalServersManager.getServer(iServerCode).getErrorMessage());
					vXml = null;
				}

			}

			// CACHE ENGINE --BEGIN-- 
			if (UICacheEngine.isCachingEnabled(vRequestData))
			{
				// A cache time of -1, the default from the shorter overloads, stores the reply
				// under the engine's own default time and level.
				if (aCacheTime != -1)
				{
					UICacheEngine.addElement(vCacheKey, aCacheTime, aCacheLevel, vXml, vRequestData);
				}
				else
				{
					// tempo di cache non specificato
					UICacheEngine.addElement(vCacheKey, vXml, vRequestData);
				}
			}
			// CACHE ENGINE --END-- 

			// GESTIONE HISTORY XML
			if (iFunInpStr != null &&  !"LOSER_05".equalsIgnoreCase(iFunInpStr.getFunzione()) && !"LIS.ALS".equalsIgnoreCase(iFunInpStr.getMetodo())) {
				String vLastXml = StringUtility.isEmptyString(vXml) ? "" : vXml;
				UIGlobalHistoryManager.getInstance().getHistoryManager().addXML(iFunInpStr, vLastXml); 
			}
			boolean wait = true;
			return vXml;

		} else {
			// Se non ho un canale valido
			LogManager.logSYSOUT("Error in method requestXML in class UIXmlservice: there isn't a valid connection");

			// No request reaches any backend on this path; the failure goes to standard output and
			// the error log, and null is returned.
			long vStartTime = System.currentTimeMillis();
			String vFunInputStr = (iFunInpStr != null) ? iFunInpStr.toString() : "";
			LogLoocup.log(LogManager.LOGGER.BAS, LogManager.T_ERR, "1", "XML_REQ", getRequestCount(), "SERVER=\"UNDEFINED\" REQ_SIZE=\"" + vFunInputStr.length() + "\"", "ERROR: requestXML in class UIXmlservice. There isn't a valid connection. REQUEST=" + vFunInputStr);

			return null;
		}
	}

	/**
	 * Shared by all instances and threads; only the synchronized static methods below change or
	 * read it.
	 */
	private static long iRequestCount = 0;

	/**
	 * Number of the last request logged by the current thread.
	 */
	private static final ThreadLocal<String> iLastRequestCount = new ThreadLocal<String>();

	/**
	 * Increments the shared counter, formats it as a sized string of width 10, and saves it for
	 * the calling thread so its response log line can repeat the same number.
	 */
	private static synchronized String getRequestCount(){
		iRequestCount++;
		String vCount = StringUtility.toSizedString(iRequestCount, 10);
		iLastRequestCount.set(vCount);
		return vCount;
	}

	/**
	 * Does not increment, so a response log repeats the number of the last request logged by the same thread.
	 */
	private static synchronized String getLastRequestCount(){
		String vCount = iLastRequestCount.get();
		// A thread that has never logged a request falls back to the current global count, which
		// may belong to another thread's request.
		return (vCount != null) ? vCount : StringUtility.toSizedString(iRequestCount, 10);
	}

	/**
	 * Null when the no-argument constructor was used and requestXML has not yet built the
	 * structure.
	 */
	public UIFunInputStructure getFunInpStructure() {
		return iFunInpStr;
	}

	@Override
	public String toString(){
		// Prints the input structure when there is one, so logs show the request fields rather
		// than the default object text.
		if (getFunInpStructure() != null) {
			return getFunInpStructure().toString();
		} else {
			return super.toString();
		}
	}
}

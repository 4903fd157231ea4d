/*
 * Serves HTTP requests that run a UI function on the main GUI frame and return the function's XML
 * result. doPost checks the timestamp, then a checksum over codcon, fun and timestamp, then the
 * session, and only then turns the fun into a GUI event and dispatches it. For most modes the
 * request thread blocks on a monitor that ServletLockController keeps for that function input.
 * onFinishedGuiEvent, called when the event ends, clears the flag and notifies that monitor.
 */
package Telbetix.smeui.uimainmodule.internalappserver.servlet;

import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.StringUtility;
import Telbetix.smec_s.utility.lang.LangManager;
import Telbetix.smeui.uidatastructure.uigridxml.UIGridXmlObject;
import Telbetix.smeui.uimainmodule.MainApplication;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.events.FunctionToGuiEventDecoder;
import Telbetix.smeui.uimainmodule.events.GenericGuiEvent;
import Telbetix.smeui.uimainmodule.events.GuiEventFinishedListener;
import Telbetix.smeui.uimainmodule.internalappserver.InternalAppServerManager;
import Telbetix.smeui.uimainmodule.internalappserver.ServletDefinition;
import Telbetix.smeui.uimainmodule.internalappserver.ServletLockController;
import Telbetix.smeui.uimainmodule.session.SessionManager;
import Telbetix.smeui.uimainmodule.variables.UIVariableManager;
import Telbetix.smeui.uiutilities.UIFunctionDecoder;
import Telbetix.smeui.uiutilities.UIXmlUtilities;

import java.io.IOException;
import java.nio.charset.Charset;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CommandServlet extends UIAbstractServlet implements GuiEventFinishedListener {

	/**
	 * Each check is handed the response, and a false result ends the request here, so a bad
	 * timestamp or hash never reaches the session lookup or the GUI.
	 */
	protected void doPost(HttpServletRequest aRequest, HttpServletResponse aResponse)
			throws ServletException, IOException {

		numrequest++;

		// log the raw HttpServletRequest
		logRequest(aRequest, getLogParam(LOG_PARAM.attributes, LOG_PARAM.remote, LOG_PARAM.headers, LOG_PARAM.parameters));

		// verify timestamp; return false in the case it is not valid
		if (!verifyTimeStamp(getTimestamp(aRequest), aResponse)) {
			return;
		}

		// verify checksum; return false in the case it is not valid
		if (!verifyChecksum(getHash(aRequest), getParametersValue(aRequest), aResponse)) {
			return;
		}

		String codConn = getCodCon(aRequest);

		if (!isValidSession(aResponse, codConn, getHash(aRequest))) {
			return;
		}

		String vFun = getFun(aRequest);

		// A missing fun is rejected with 403 and the MSG.0909 text before any transaction is
		// opened, so there is nothing to close on this path.
		if (vFun == null) {
			logWarn("Manca la fun da eseguire");
		    String m = LangManager.getMsgDef("MSG.0909", "Manca la fun da eseguire!");
			aResponse.setContentType("text/html;charset=" + Charset.defaultCharset().name());
			aResponse.sendError(HttpServletResponse.SC_FORBIDDEN, m);
			return;
		}

		// A null connection code opens no transaction, and the finally block matches this by
		// closing one only when codConn is non-null.
		if (codConn != null) {
			SessionManager.getInstance().openTransaction(codConn);
		}

		vFun = UIVariableManager.resolveRemoteVariables(vFun);

		ServletOutputStream vOut = null;
		try {
			String vXml = "";
			// An empty or badly formed function is not dispatched and gets a one-element reply
			// whose tag name is the MSG.0002 text.
			if (StringUtility.isNotEmptyString(vFun) && UIFunctionDecoder.isValidSyntaxFormat(vFun)) {

				MainApplication.vSocketServer.setLoocupSessionID(codConn);

				FunctionToGuiEventDecoder vDecoder = new FunctionToGuiEventDecoder(MainGuiFrame.getFramePrincipale());

				// decode the function
				UIFunctionDecoder vFunDec = new UIFunctionDecoder(vFun);

				String vWaitResponse = null;
				// decode function and build guievent
				GenericGuiEvent vEvt = vDecoder.getGuiEvent(vFun);

				log(LogManager.LEVEL.INFO, "request num.: " + numrequest + " Fun executed: " + vFun);

				// In BCH mode the event is fired and the request returns at once; vXml stays the
				// empty string, so the reply is an empty line, not <OK/>.
				if("BCH".equalsIgnoreCase(vFunDec.getFunInput().getModoGrafico())) {
					// lancio l'evento senza aspettare il ritorno
					MainGuiFrame.getFramePrincipale().guiActionRequested(vEvt);

				} else {
					// registro il listener di fine evento
					vEvt.addGuiEventFinishedListener(this);

					// The listener and the lock flag must be in place before the event is fired,
					// because the event may finish and call onFinishedGuiEvent before this thread
					// reaches the wait.
					LOCKED = true;
					// lock
					ServletLockController.setLocked(vFunDec.getFunInput(), true);
					// lancio l'evento
					MainGuiFrame.getFramePrincipale().guiActionRequested(vEvt);
	
					try {
						// The flag is rechecked under the monitor so that, if the event has
						// already cleared it, the thread goes on instead of waiting for a notify
						// that already happened; an interrupt also ends the wait.
						synchronized (ServletLockController.getLockObj(vFunDec.getFunInput())) {
							if (ServletLockController.isLocked(vFunDec.getFunInput())) {
								log(LogManager.LEVEL.INFO, "********* Locked in CommandServlet  ******** ");
								// rimango in attesa della fine dell'evento
								ServletLockController.getLockObj(vFunDec.getFunInput()).wait();
							}
						}
					} catch (InterruptedException vExc) {}
					
					log(LogManager.LEVEL.INFO, "CommandServlet - SUPERATO LOCK");
					
					// risposta
					vXml = vEvt.getOriginatedResult();

				}

			} else {
				vXml = "<" + LangManager.getMessage("MSG.0002") + "/>";
			}

			aResponse.setContentType("application/xml;charset=" + Charset.defaultCharset().name());
			vOut = aResponse.getOutputStream();

			// A null result from the event is answered with <OK/>.
			vOut.println(vXml != null ? vXml : "<OK/>");
			
			log(LogManager.LEVEL.INFO, "CommandServlet - XML restituito: " + vXml);

			vOut.flush();

		} finally {
			if (vOut != null) {
				vOut.close();
			}
			if (codConn != null) {
				SessionManager.getInstance().closeTransaction();
			}
		}
	}

	@Override
	protected void doGet(HttpServletRequest aRequest, HttpServletResponse aResponse)
			throws ServletException, IOException {
		doPost(aRequest, aResponse);
	}

	private volatile boolean LOCKED = false;
	private String iLock = new String("Questo è il lock su CommandServlet");

	/**
	 * Clears the flag for the finished event's function input and wakes one thread waiting on its
	 * monitor; when that input is not locked the call does nothing.
	 */
	@Override
	public void onFinishedGuiEvent(GenericGuiEvent finishedEvent, String aResponse) {

		LogManager.log(LogManager.LOGGER.SERVICEPROVIDER, LogManager.T_INFO,
				"CommandServlet - onFinishedGuiEvent. finischedEvent:"+finishedEvent.getFunInputStructure().toString());
		LogManager.log(LogManager.LOGGER.SERVICEPROVIDER, LogManager.T_INFO,
				"CommandServlet - onFinishedGuiEvent. restituito:"+aResponse);

		if (ServletLockController.isLocked(finishedEvent.getFunInputStructure())) {
			ServletLockController.setLocked(finishedEvent.getFunInputStructure(), false);
            synchronized (ServletLockController.getLockObj(finishedEvent.getFunInputStructure())) {
            	ServletLockController.getLockObj(finishedEvent.getFunInputStructure()).notify();
            	LogManager.log(LogManager.LOGGER.SERVICEPROVIDER, LogManager.T_INFO,
            			"---------- UNLOCKED  CommandServlet ---------");
            }
        }		
	}

	@Override
	protected UIGridXmlObject getInnerOAVTable() {

		ServletDefinition d = InternalAppServerManager.getInstance().getServletDefinition(this);

		String vIp = UIVariableManager.getVarValue("*IP"); //$NON-NLS-1$
		String vPort = String.valueOf(InternalAppServerManager.getInstance().getHttpPort());

		UIGridXmlObject vRetGrid = UIXmlUtilities.createOAVTable();

		vRetGrid.addRow(UIXmlUtilities.getOAVGridRow(
				LangManager.getMsgDef("LAB.0046", "Nome"),
				"", 
				d.getName(), 
				d.getServicePath(), "", "J/01", "", "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		
		vRetGrid.addRow(UIXmlUtilities.getOAVGridRow(
				LangManager.getMsgDef("XXX.0000", "URL"),
				"J1URL",
				InternalAppServerManager.getInstance().getProtocol() + vIp + (StringUtility.isNotEmptyString(vPort) ? ":" + vPort : "") + d.getServicePath(), 
				d.getName(), "", "J/02", "", "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		
		return vRetGrid;
	}

	/**
	 * verifyChecksum compares the request hash with this string, so the order codcon, fun,
	 * timestamp must match the caller's; e.g. S1, F(X) and 123 give S1F(X)123, and an absent value
	 * is appended as the text null.
	 */
	@Override
	String getParametersValue(HttpServletRequest aRequest) {
		StringBuilder b = new StringBuilder();
		b.append(getCodCon(aRequest)).append(getFun(aRequest)).append(getTimestamp(aRequest));
		return b.toString();
	}

	@Override
	String[] getParametersList() {
		return new String[] {"codcon", "fun", "timestamp"};
	}

}

/*
 * Links the GUI to an external web page through two JMS queues named after the GUI session ID.
 * initialize connects to the message broker on the given or default host, opens a send queue and a
 * receive queue, starts delivery, and then opens the login page in the system browser, passing
 * user, password and session ID as query parameters. After that, requestAction sends function
 * requests on the send queue. Messages that arrive on the receive queue go through the inner
 * listener to manageRequest, which hands them to the main frame.
 */
package Telbetix.smeui.uiinternalweb;

import Telbetix.smec_s.utility.BrowserLauncher;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.StringUtility;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uiresource.utility.UIResourceUtility;

import com.sun.messaging.ConnectionFactory;

import java.io.IOException;
import java.net.MalformedURLException;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;

public class ExternalBrowserManager {

	/**
	 * Read once at construction; it is the suffix of both queue names and the value of the qbn
	 * page parameter.
	 */
	String iSessionID = null;
	private String iServerAddress = "localhost";
	private String iServerPagePath = "/Agenda/faces/external/loocupLogin.xhtml";
	private Connection iJMSConnection;
	private Session iJMSSession;
	private MessageProducer iMessageProducer;
	private String iJMSServerURL;
	private Session iJMSSession2;
	
	public ExternalBrowserManager() {
		iSessionID = MainGuiFrame.getSessionID();
	}
	
	public boolean initialize(UIFunInputStructure aFunInpStr)
	{
		boolean vResult = false;
		
		// A non-empty function input replaces the host, and that host is used for both the broker
		// and the web page.
		if(!StringUtility.isEmptyString(aFunInpStr.getInput())) {
			iServerAddress = aFunInpStr.getInput();
		}
		
		try {
			ConnectionFactory vConnectionFactory = new ConnectionFactory();
			vConnectionFactory.setProperty("imqAddressList", iServerAddress + ":7676");
			iJMSConnection = vConnectionFactory.createConnection();
			iJMSSession = iJMSConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			// Outgoing requests use the ECTS-prefixed queue and incoming ones the ESTC-prefixed
			// queue, so both sides meet on names derived from the same session ID.
			Destination vTransmitQueue = iJMSSession.createQueue("ECTS" + iSessionID);
			iMessageProducer = iJMSSession.createProducer(vTransmitQueue);	
			
			// The consumer gets its own session because a JMS session is single-threaded and
			// listener callbacks run on it, which keeps sends on iJMSSession apart from
			// deliveries.
			iJMSSession2 = iJMSConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			Destination vReceiveQueue = iJMSSession2.createQueue("ESTC" + iSessionID);
			MessageConsumer vReceiveConsumer = iJMSSession2.createConsumer(vReceiveQueue);
			vReceiveConsumer.setMessageListener(new MessageReceiveListener());
			// Messages reach the listener only after the connection is started.
			iJMSConnection.start();
			
			String vURL = "http://" + iServerAddress + ":8080" + iServerPagePath + "?username=" + UIResourceUtility.encodeURL(MainGuiFrame.getUser()) + "&password=" + UIResourceUtility.encodeURL(MainGuiFrame.getPassword()) + "&qbn=" + iSessionID;
			BrowserLauncher.openURL(vURL);
			
			// Success means the browser was opened; when the function carries an object code, the
			// result becomes the outcome of sending that first request.
			vResult = true;
			if(!StringUtility.isEmptyString(aFunInpStr.getCodiceOggetto1())) {
				vResult = requestAction(aFunInpStr);
			}
		}
		catch (MalformedURLException vExc) {
			LogManager.error("External URL not valid. "+vExc.getMessage());
		}
		catch (IOException vExc) {
			LogManager.error("External browser opening error. "+vExc.getMessage());
		}
		catch (JMSException vExc) {
			LogManager.error("JMS queue creation error. "+vExc.getMessage());
		}
		
		// On any failure the connection is closed, which in JMS also closes its sessions, producer
		// and consumer.
		if(!vResult && iJMSConnection != null) {
			try {
				iJMSConnection.close();
			}
			catch (JMSException vExc) {
				LogManager.error("JMS connection closing error. "+vExc.getMessage());
			}
		}
		
		return vResult;
	}
	
	public boolean requestAction(UIFunInputStructure aFunInpStr)
	{
		boolean vResult = false;
		
		try {
			// Uses the session and producer created by initialize, so initialize must have
			// succeeded first.
			ObjectMessage vMessage = iJMSSession.createObjectMessage();
			vMessage.setObject(aFunInpStr.toString(false));
			iMessageProducer.send(vMessage);
			vResult = true;
		}
		catch (JMSException vExc) {
			LogManager.error("JMS message sending error. "+vExc.getMessage());
		}
		
		return vResult;
	}
	
	public void manageRequest(String aReq)
	{
		MainGuiFrame.getFramePrincipale().guiActionRequested(aReq);
	}
	
	public void close()
	{
		try {
			iJMSConnection.close();
			iJMSSession.close();
		}
		catch (JMSException vExc) {
			
		}
	}
	
	private class MessageReceiveListener implements MessageListener
	{
		public void onMessage(Message aMsg)
		{
			try {
				// Each incoming message is treated as an object message, and its payload's string
				// form is forwarded as a GUI action request.
				manageRequest(((ObjectMessage) aMsg).getObject().toString());
			}
			catch (JMSException vExc) {
				LogManager.error(vExc);
			}
		}
	}
}

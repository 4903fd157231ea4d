/*
 * Keeps a TCP connection open as a daemon thread to a NodeServer and runs what the server sends
 * over it. The constructor connects and introduces itself with a HELLO carrying the client code.
 * run() then reads messages until the socket fails. RES replies are stored in a shared table. CMD
 * functions become GUI events for the frame. XML requests are answered with an RES under the same
 * id. MSG texts are logged and may be shown. sendCommand and requestXML write on the same output
 * stream from other threads, and requestXML blocks on the shared table until run() stores the
 * matching reply.
 */
package Telbetix.smeui.uiserverside.nodes;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Hashtable;

import Telbetix.smec_s.utility.ExtendedOptionPane;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smeui.uicommon.uixmlservice.UIXmlService;
import Telbetix.smeui.uimainmodule.MainApplication;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uimainmodule.events.FunctionToGuiEventDecoder;
import Telbetix.smeui.uimainmodule.events.GenericGuiEvent;
import Telbetix.smeui.uiutilities.UIFunctionDecoder;

/**
 * Nodo client collegato al NodeServer di un server Loocup: si presenta con il proprio codice,
 * esegue i comandi e le richieste XML che il server gli passa e gli inoltra i propri (stesso
 * formato dei messaggi di NodeServer).
 */
public class UILoocupClient extends Thread {

	/**
	 * Milliseconds passed to Socket.connect; if the server does not accept within 5000 ms the
	 * constructor throws.
	 */
	private static final int CONNECT_TIMEOUT = 5000;

	private final String iClientCode;
	private final MainGuiFrame iFrame;
	private final Socket iSocket;
	private final DataInputStream iIn;
	private final DataOutputStream iOut;
	/**
	 * Replies to this client's XML requests, keyed by request id: the run thread puts them, and
	 * the thread inside requestXML waits on them.
	 */
	private final Hashtable<String, String> iResponses = new Hashtable<String, String>();
	/**
	 * Volatile so that stopNode, called from another thread, is seen by the read loop and by
	 * isConnected.
	 */
	private volatile boolean iActive = true;
	private int iRequestCounter = 0;

	public UILoocupClient(String aClientCode, MainGuiFrame aFrame, String aServerIP, int aServerPort) throws IOException {
		super("UILoocupClient-" + aClientCode);
		iClientCode = aClientCode;
		iFrame = aFrame;
		iSocket = new Socket();
		try {
			// The HELLO with id "0" must be the first message written, so the server knows which
			// client code this socket belongs to.
			iSocket.connect(new InetSocketAddress(aServerIP, aServerPort), CONNECT_TIMEOUT);
			iIn = new DataInputStream(iSocket.getInputStream());
			iOut = new DataOutputStream(iSocket.getOutputStream());
			NodeServer.writeMessage(iOut, NodeServer.HELLO, "0", aClientCode);
		} catch (IOException vExc) {
			// On a failed connect or handshake the socket is closed before the original exception
			// is rethrown.
			try {
				iSocket.close();
			} catch (IOException vCloseExc) {
			}
			throw vExc;
		}
		setDaemon(true);
	}

	public boolean isConnected() {
		return iActive && iSocket.isConnected() && !iSocket.isClosed();
	}

	@Override
	public void run() {
		try {
			// readMessage blocks, so clearing iActive alone does not end the loop; stopNode also
			// closes the socket, which makes the read throw.
			while (iActive) {
				String[] vMsg = NodeServer.readMessage(iIn);
				if (NodeServer.RES.equals(vMsg[0])) {
					// vMsg[1] is the request id the reply answers and vMsg[2] is its payload.
					NodeServer.putResponse(iResponses, vMsg[1], vMsg[2]);
				} else if (NodeServer.CMD.equals(vMsg[0])) {
					UIFunInputStructure vFun = decodeLocal(vMsg[2]);
					// An undecodable function yields no event and the command is dropped.
					GenericGuiEvent vEvt = vFun == null ? null : new FunctionToGuiEventDecoder(this).getGuiEvent(vFun);
					if (vEvt != null) {
						// The sender field of the message is recorded on the event as its
						// requester node.
						vEvt.setRequesterNode(vMsg[1]);
						iFrame.guiActionRequested(vEvt);
					}
				} else if (NodeServer.XML.equals(vMsg[0])) {
					UIFunInputStructure vFun = decodeLocal(vMsg[2]);
					// If the function cannot be decoded the reply is an empty string, so the
					// requester still gets an answer for its id.
					String vXml = vFun == null ? "" : new UIXmlService(vFun).requestXML(MainGuiFrame.getCodiceConnessione(), MainGuiFrame.getSessionID());
					NodeServer.writeMessage(iOut, NodeServer.RES, vMsg[1], vXml);
				} else if (NodeServer.MSG.equals(vMsg[0])) {
					LogManager.logSYSOUT("UILoocupClient " + iClientCode + ": messaggio dal server: " + vMsg[2]);
					if (!MainApplication.isMessagesDisabled()) {
						ExtendedOptionPane.showInfoDialog(iFrame, "Server", vMsg[2]);
					}
				}
			}
		} catch (IOException vExc) {
			// Only an unexpected drop is logged; after stopNode iActive is false and the exception
			// is silent.
			if (iActive) {
				LogManager.logSYSOUT("UILoocupClient " + iClientCode + ": connessione chiusa (" + vExc.getMessage() + ")");
			}
		} finally {
			// Whatever ends the loop, the client ends up closed and isConnected returns false.
			stopNode();
		}
	}

	/** Funzione arrivata dal server: va eseguita qui, quindi senza CLIENT. */
	private UIFunInputStructure decodeLocal(String aFun) {
		UIFunInputStructure vFun = new UIFunctionDecoder(aFun).getFunInput();
		if (vFun != null) {
			vFun.setClient("");
		}
		return vFun;
	}

	/** Inoltra al server il comando dell'evento (il CLIENT della funzione dice a chi va). */
	public void sendCommand(GenericGuiEvent aEvt) {
		try {
			// Write failures are only logged; the caller is not told the command was lost.
			NodeServer.writeMessage(iOut, NodeServer.CMD, iClientCode, aEvt.getFunInputStructure().toString());
		} catch (IOException vExc) {
			LogManager.error(vExc);
		}
	}

	/** Chiede al server l'XML della funzione; null se non risponde entro il tempo previsto. */
	public String requestXML(UIFunInputStructure aFunInpStr) {
		String vId;
		synchronized (this) {
			// The increment is done under the lock so concurrent callers get distinct ids; the
			// first request gets id "1".
			vId = String.valueOf(++iRequestCounter);
		}
		try {
			NodeServer.writeMessage(iOut, NodeServer.XML, vId, aFunInpStr.toString());
		} catch (IOException vExc) {
			LogManager.error(vExc);
			return null;
		}
		// The callback lets the wait see whether this client is still connected.
		return NodeServer.waitResponse(iResponses, vId, new NodeServer.Connection() {
			public boolean isConnected() {
				return UILoocupClient.this.isConnected();
			}
		});
	}

	public void stopNode() {
		// Cleared before closing, so the exception the close causes in run() is not logged.
		iActive = false;
		try {
			iSocket.close();
		} catch (IOException vExc) {
		}
	}
}

/*
 * Accepts TCP connections from nodes and runs one NodeConnection thread per socket. A node
 * registers under its HELLO code, trimmed and upper-cased, in iNodes. The server then looks nodes
 * up by code to send CMD or MSG without waiting, or to send an XML request and block until a RES
 * with the same ID comes back. Replies are matched through the connection's iResponses table,
 * using putResponse and waitResponse. In the other direction, a node's CMD is run by the main
 * frame and its XML is answered with a RES. All frames use the shared static writeMessage and
 * readMessage helpers, and the server begins accepting only after start() is called.
 */
package Telbetix.smeui.uiserverside.nodes;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.StringUtility;
import Telbetix.smeui.uicommon.uixmlservice.UIXmlService;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uiserverside.UILoocupServer;
import Telbetix.smeui.uiutilities.UIFunctionDecoder;

/**
 * Server TCP dei nodi (client Loocup avviati con --client:ip:porta:codice). Ogni nodo si presenta
 * con il proprio codice; il server gli inoltra comandi (CMD), richieste XML (XML, risposta RES) e
 * messaggi (MSG), e ne riceve a sua volta. Messaggio = lunghezza (int) + testo UTF-8
 * "TIPO|ID|dati".
 */
public class NodeServer extends Thread {

	/**
	 * Message type tags, sent as the first field of every frame.
	 */
	static final String HELLO = "HELLO", CMD = "CMD", XML = "XML", RES = "RES", MSG = "MSG";
	/**
	 * Maximum time, in milliseconds, that waitResponse waits for a RES.
	 */
	static final long RESPONSE_TIMEOUT = 60000;

	private final UILoocupServer iServer;
	private final ServerSocket iServerSocket;
	/**
	 * Keyed by the trimmed, upper-cased node code; a later HELLO with the same code replaces the
	 * earlier entry.
	 */
	private final Hashtable<String, NodeConnection> iNodes = new Hashtable<String, NodeConnection>();
	/**
	 * Incremented only inside the synchronized nextRequestId, so IDs start at 1 and are unique
	 * across all connections of this server.
	 */
	private int iRequestCounter = 0;

	public NodeServer(UILoocupServer aServer, int aPort) throws IOException {
		super("NodeServer-" + aPort);
		iServer = aServer;
		// The port is bound here, so a port already in use fails at construction rather than in
		// run.
		iServerSocket = new ServerSocket(aPort);
		setDaemon(true);
	}

	@Override
	public void run() {
		// The loop ends only when the server socket is closed; accept errors while it is still
		// open are logged and the loop goes on.
		while (!iServerSocket.isClosed()) {
			try {
				Socket vSocket = iServerSocket.accept();
				// Failure to open the streams of a new socket lands in the same catch and is
				// logged.
				new NodeConnection(vSocket).start();
			} catch (IOException vExc) {
				if (!iServerSocket.isClosed()) {
					LogManager.error(vExc);
				}
			}
		}
	}

	/** Chiede l'XML della funzione al nodo; null se il nodo non c'e' o non risponde. */
	public String requestXmlToNode(String aClientCode, UIFunInputStructure aFunInpStr) {
		NodeConnection vNode = getNode(aClientCode);
		if (vNode == null) {
			return null;
		}
		// Blocks the caller until the reply arrives, the node disconnects, or RESPONSE_TIMEOUT
		// passes.
		return vNode.request(aFunInpStr.toString());
	}

	public void requestCommandToNode(String aClientCode, UIFunInputStructure aFunInpStr) {
		NodeConnection vNode = getNode(aClientCode);
		if (vNode != null) {
			// CMD and MSG use the ID "SERVER" because no reply is awaited; a failed send is only
			// logged.
			vNode.send(CMD, "SERVER", aFunInpStr.toString());
		}
	}

	public void sendMessageToNode(String aClientCode, String aMessage) {
		NodeConnection vNode = getNode(aClientCode);
		if (vNode != null) {
			vNode.send(MSG, "SERVER", aMessage);
		}
	}

	private NodeConnection getNode(String aClientCode) {
		NodeConnection vNode = aClientCode == null ? null : iNodes.get(aClientCode.trim().toUpperCase());
		if (vNode == null) {
			LogManager.logSYSOUT("NodeServer " + iServer.getServerName() + ": nodo " + aClientCode + " non connesso");
		}
		return vNode;
	}

	private synchronized String nextRequestId() {
		return String.valueOf(++iRequestCounter);
	}

	// ------------------------------------------------------------------ framing comune

	static void writeMessage(DataOutputStream aOut, String aType, String aId, String aData) throws IOException {
		// Frame = 4-byte length + UTF-8 "TYPE|ID|data", with null data sent as empty; for example,
		// type XML, ID 7 and data "abc" send "XML|7|abc" after its length 9.
		byte[] vBytes = (aType + "|" + aId + "|" + (aData == null ? "" : aData)).getBytes(StandardCharsets.UTF_8);
		// Locking the stream keeps the length and body of one frame together when the reader
		// thread's RES and a caller's XML are written at the same time.
		synchronized (aOut) {
			aOut.writeInt(vBytes.length);
			aOut.write(vBytes);
			aOut.flush();
		}
	}

	/** {tipo, id, dati} */
	static String[] readMessage(DataInputStream aIn) throws IOException {
		// readFully blocks until all bytes arrive; end of stream throws an IOException, which ends
		// the connection loop.
		byte[] vBytes = new byte[aIn.readInt()];
		aIn.readFully(vBytes);
		String vMsg = new String(vBytes, StandardCharsets.UTF_8);
		int vFirst = vMsg.indexOf('|');
		// Only the first two '|' split the frame, so the data may contain '|': "RES|3|a|b" gives
		// {"RES","3","a|b"}.
		int vSecond = vFirst < 0 ? -1 : vMsg.indexOf('|', vFirst + 1);
		// A frame without two separators throws, which closes the connection.
		if (vSecond < 0) {
			throw new IOException("Messaggio non valido: " + vMsg);
		}
		return new String[] { vMsg.substring(0, vFirst), vMsg.substring(vFirst + 1, vSecond), vMsg.substring(vSecond + 1) };
	}

	/** Risposta RES arrivata: la passa a chi la attende. */
	static void putResponse(Hashtable<String, String> aResponses, String aId, String aData) {
		synchronized (aResponses) {
			aResponses.put(aId, aData);
			// notifyAll wakes every waiter, and each one checks for its own ID.
			aResponses.notifyAll();
		}
	}

	/** Chi attende una risposta: la attende finche' e' collegato. */
	interface Connection {
		boolean isConnected();
	}

	/** Attende la risposta aId finche' aConnected e' collegato, al massimo RESPONSE_TIMEOUT; null se vuota o non arrivata. */
	static String waitResponse(Hashtable<String, String> aResponses, String aId, Connection aConnected) {
		long vEnd = System.currentTimeMillis() + RESPONSE_TIMEOUT;
		synchronized (aResponses) {
			// wait(1000) rechecks the connection and the deadline every second, even if no
			// response arrives.
			while (!aResponses.containsKey(aId) && aConnected.isConnected() && System.currentTimeMillis() < vEnd) {
				try {
					aResponses.wait(1000);
				} catch (InterruptedException vExc) {
					break;
				}
			}
			// The response is removed so the table does not keep it; an empty reply is returned as
			// null, the same as none.
			String vResult = aResponses.remove(aId);
			return StringUtility.isEmptyString(vResult) ? null : vResult;
		}
	}

	/** Funzione ricevuta da un nodo per il server: CLIENT "SERVER" la rende locale. */
	static UIFunInputStructure decodeForServer(String aFun) {
		UIFunInputStructure vFun = new UIFunctionDecoder(aFun).getFunInput();
		// Clearing CLIENT "SERVER" makes the function run on this server itself.
		if (vFun != null && "SERVER".equalsIgnoreCase(vFun.getClient())) {
			vFun.setClient("");
		}
		return vFun;
	}

	/** Connessione con un nodo. */
	private class NodeConnection extends Thread {
		private final Socket iSocket;
		private final DataInputStream iIn;
		private final DataOutputStream iOut;
		/**
		 * Replies to XML requests sent on this connection, keyed by request ID.
		 */
		private final Hashtable<String, String> iResponses = new Hashtable<String, String>();
		/**
		 * Null until HELLO; until then the node cannot be found by code.
		 */
		private String iCode = null;

		NodeConnection(Socket aSocket) throws IOException {
			iSocket = aSocket;
			iIn = new DataInputStream(aSocket.getInputStream());
			iOut = new DataOutputStream(aSocket.getOutputStream());
			setDaemon(true);
		}

		@Override
		public void run() {
			try {
				while (true) {
					String[] vMsg = readMessage(iIn);
					// Dispatch is by type; unknown types are ignored.
					if (HELLO.equals(vMsg[0])) {
						iCode = vMsg[2].trim().toUpperCase();
						iNodes.put(iCode, this);
						LogManager.logSYSOUT("NodeServer: connesso il nodo " + iCode);
					} else if (RES.equals(vMsg[0])) {
						putResponse(iResponses, vMsg[1], vMsg[2]);
					} else if (CMD.equals(vMsg[0])) {
						UIFunInputStructure vFun = decodeForServer(vMsg[2]);
						if (vFun != null) {
							MainGuiFrame.getFramePrincipale().guiActionRequested(vFun.toString());
						}
					} else if (XML.equals(vMsg[0])) {
						UIFunInputStructure vFun = decodeForServer(vMsg[2]);
						// An undecodable function gets a RES with empty data; the reply reuses the
						// request ID.
						String vXml = vFun == null ? "" : new UIXmlService(vFun).requestXML(MainGuiFrame.getCodiceConnessione(), MainGuiFrame.getSessionID());
						send(RES, vMsg[1], vXml);
					} else if (MSG.equals(vMsg[0])) {
						LogManager.logSYSOUT("NodeServer: messaggio dal nodo " + iCode + ": " + vMsg[2]);
					}
				}
			} catch (IOException vExc) {
				LogManager.logSYSOUT("NodeServer: nodo " + iCode + " disconnesso (" + vExc.getMessage() + ")");
			} finally {
				// The entry is removed only if it still points to this connection, so a newer
				// connection that registered the same code stays.
				if (iCode != null && iNodes.get(iCode) == this) {
					iNodes.remove(iCode);
				}
				try {
					// Once the socket is closed, isClosed is true, so pending waitResponse calls
					// stop at their next one-second check.
					iSocket.close();
				} catch (IOException vExc) {
				}
			}
		}

		boolean send(String aType, String aId, String aData) {
			try {
				writeMessage(iOut, aType, aId, aData);
				return true;
			} catch (IOException vExc) {
				LogManager.error(vExc);
				return false;
			}
		}

		String request(String aFun) {
			String vId = nextRequestId();
			// If the send fails, null is returned at once, without waiting.
			if (!send(XML, vId, aFun)) {
				return null;
			}
			return waitResponse(iResponses, vId, new Connection() {
				public boolean isConnected() {
					return !iSocket.isClosed();
				}
			});
		}
	}
}

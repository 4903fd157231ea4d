/*
 * Plain stand-in: replaces the "Agenda" web app on port 8080 that ExternalBrowserManager opens in the
 * browser. The login page (.../loocupLogin.xhtml?username=&password=&qbn=) binds the page to the client
 * session qbn: it listens on the OpenMQ queue ECTS<qbn> (client to web) and lists the functions received;
 * its form (.../send?qbn=&fun=) puts the typed function on ESTC<qbn> (web to client).
 * Run: java -cp imq.jar:javax.jms-api.jar Agenda.java [broker host:port, default 127.0.0.1:7676]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.ObjectMessage;
import javax.jms.Session;

public class Agenda {

	static Connection sConnection;
	static final Map<String, List<String>> sReceived = new ConcurrentHashMap<>();

	public static void main(String[] aArgs) throws Exception {
		com.sun.messaging.ConnectionFactory vFactory = new com.sun.messaging.ConnectionFactory();
		vFactory.setProperty("imqAddressList", aArgs.length > 0 ? aArgs[0] : "127.0.0.1:7676");
		sConnection = vFactory.createConnection();
		sConnection.start();
		HttpServer vServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
		vServer.createContext("/Agenda/faces/external/loocupLogin.xhtml", Agenda::login);
		vServer.createContext("/Agenda/faces/external/send", Agenda::send);
		vServer.start();
		System.out.println("AGENDA READY");
	}

	static void login(HttpExchange aExc) throws IOException {
		Map<String, String> vPar = params(aExc);
		String vQbn = vPar.get("qbn"), vUser = vPar.get("username");
		if (isEmpty(vQbn) || isEmpty(vUser)) {
			answer(aExc, 400, "<p>Login non valido: username e qbn sono richiesti</p>");
			return;
		}
		try {
			listen(vQbn);
		} catch (JMSException vExc) {
			answer(aExc, 500, "<p>Coda ECTS" + html(vQbn) + " non disponibile: " + html(vExc.toString()) + "</p>");
			return;
		}
		StringBuilder vPage = new StringBuilder("<h1>Agenda</h1><p>Utente " + html(vUser) + ", sessione " + html(vQbn) + "</p>");
		vPage.append("<h2>Funzioni ricevute dal client</h2><ul>");
		for (String vFun : sReceived.get(vQbn))
			vPage.append("<li>").append(html(vFun)).append("</li>");
		vPage.append("</ul><form action=\"send\"><input type=\"hidden\" name=\"qbn\" value=\"").append(html(vQbn))
				.append("\"><input name=\"fun\" size=\"80\"><input type=\"submit\" value=\"Invia al client\"></form>");
		answer(aExc, 200, vPage.toString());
	}

	/** One consumer per session, on the first login */
	static synchronized void listen(final String aQbn) throws JMSException {
		if (sReceived.containsKey(aQbn))
			return;
		final List<String> vList = new CopyOnWriteArrayList<>();
		Session vSession = sConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		vSession.createConsumer(vSession.createQueue("ECTS" + aQbn)).setMessageListener(aMsg -> {
			try {
				String vFun = String.valueOf(((ObjectMessage) aMsg).getObject());
				vList.add(vFun);
				System.out.println("RECEIVED ECTS" + aQbn + " " + vFun);
			} catch (JMSException vExc) {
				System.out.println("ERROR ECTS" + aQbn + " " + vExc);
			}
		});
		sReceived.put(aQbn, vList);
	}

	static void send(HttpExchange aExc) throws IOException {
		Map<String, String> vPar = params(aExc);
		String vQbn = vPar.get("qbn"), vFun = vPar.get("fun");
		if (isEmpty(vQbn) || isEmpty(vFun)) {
			answer(aExc, 400, "<p>qbn e fun sono richiesti</p>");
			return;
		}
		try {
			Session vSession = sConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			try {
				vSession.createProducer(vSession.createQueue("ESTC" + vQbn)).send(vSession.createObjectMessage(vFun));
			} finally {
				vSession.close();
			}
		} catch (JMSException vExc) {
			answer(aExc, 500, "<p>Invio non riuscito: " + html(vExc.toString()) + "</p>");
			return;
		}
		System.out.println("SENT ESTC" + vQbn + " " + vFun);
		answer(aExc, 200, "<p>Funzione inviata al client: " + html(vFun) + "</p>");
	}

	static Map<String, String> params(HttpExchange aExc) throws IOException {
		Map<String, String> vPar = new HashMap<>();
		String vQuery = aExc.getRequestURI().getRawQuery();
		if (vQuery != null)
			for (String vPair : vQuery.split("&")) {
				int vEq = vPair.indexOf('=');
				if (vEq > 0)
					vPar.put(vPair.substring(0, vEq), URLDecoder.decode(vPair.substring(vEq + 1), "UTF-8"));
			}
		return vPar;
	}

	static void answer(HttpExchange aExc, int aStatus, String aBody) throws IOException {
		byte[] vBytes = ("<html><body>" + aBody + "</body></html>").getBytes(StandardCharsets.UTF_8);
		aExc.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		aExc.sendResponseHeaders(aStatus, vBytes.length);
		try (OutputStream vOut = aExc.getResponseBody()) {
			vOut.write(vBytes);
		}
	}

	static boolean isEmpty(String aValue) {
		return aValue == null || aValue.isEmpty();
	}

	static String html(String aText) {
		return aText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}

/*
 * Host example of 002_ws, a plain stand-in of the Asup application server (which can't be had): the Asup stand-in
 * application of this process (ErpHost: the users of its users file) with the function programs of the answers
 * folder; FunRestService and WSServlet get their @Inject fields from it and FunRestService its @PostConstruct
 * init(); Jetty 9.4 serves WSServlet at /ws on 127.0.0.1.
 * Usage: WSHost <port> [answers folder, default ../asup/fun]
 */
package org.telbetix.sys.rt.host;

import java.io.File;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.telbetix.sys.os.dtaq.QDataQueueManager;
import org.telbetix.sys.os.pgm.QProgramManager;
import org.telbetix.sys.rt.core.QApplication;
import org.telbetix.sys.stub.erp.ErpHost;

import com.telbetix.erp.module.XX.pgm.FunctionProgram;
import com.telbetix.erp.mu.looc.ws.service.FunRestService;
import com.telbetix.erp.mu.looc.ws.servlet.WSServlet;

public class WSHost {

	public static final String PATH = "/ws";

	private final QApplication iApplication = ErpHost.getApplication();
	private final Server iServer = new Server();

	public WSHost(int aPort, File aAnswersFolder) throws Exception {
		FunctionProgram.registerAll(iApplication.getService(QProgramManager.class),
				iApplication.getService(QDataQueueManager.class), aAnswersFolder);
		iApplication.putService(FunRestService.class, iApplication.inject(new FunRestService()));
		ServletContextHandler vContext = new ServletContextHandler();
		vContext.setContextPath("/");
		vContext.addServlet(new ServletHolder(iApplication.inject(new WSServlet())), PATH);
		ServerConnector vConnector = new ServerConnector(iServer);
		vConnector.setHost("127.0.0.1");
		vConnector.setPort(aPort);
		iServer.addConnector(vConnector);
		iServer.setHandler(vContext);
	}

	public void start() throws Exception {
		iServer.start();
	}

	/** The bound port (useful with port 0) */
	public int getPort() {
		return ((ServerConnector) iServer.getConnectors()[0]).getLocalPort();
	}

	public static void main(String[] args) throws Exception {
		WSHost vHost = new WSHost(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "../asup/fun"));
		vHost.start();
		System.out.println("002_ws on http://127.0.0.1:" + vHost.getPort() + PATH);
		vHost.iServer.join();
	}
}

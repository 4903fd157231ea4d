/*
 * Runs an embedded Jetty web server inside the client application and reports on it as grids. A
 * single lazily created instance builds the server on the first call to addServlets. It chooses a
 * plain HTTP or an SSL connector, mounts a web application folder, and registers a fixed set of
 * built-in servlets plus any declared in a configuration XML element. Each servlet's
 * ServletDefinition is kept in a table keyed by code and is also published as a context attribute
 * keyed by its class name, so a running servlet can find its own definition. The server starts and
 * blocks on its own thread, while the other methods turn the server, the servlet table and session
 * data into attribute-value or list grids.
 */
package Telbetix.smeui.uimainmodule.internalappserver;

import Telbetix.smec_s.utility.DateTimeUtility;
import Telbetix.smec_s.utility.FileUtility;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.TelbetixFormatUtility;
import Telbetix.smec_s.utility.TelbetixUtility;
import Telbetix.smec_s.utility.StringUtility;
import Telbetix.smec_s.utility.lang.LangManager;
import Telbetix.smeui.uicommon.uixmlservice.UIXmlProvider;
import Telbetix.smeui.uidatastructure.uigridxml.UIGridColumn;
import Telbetix.smeui.uidatastructure.uigridxml.UIGridRow;
import Telbetix.smeui.uidatastructure.uigridxml.UIGridXmlObject;
import Telbetix.smeui.uimainmodule.MainApplication;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uimainmodule.internalappserver.servlet.AuthenticateServlet;
import Telbetix.smeui.uimainmodule.internalappserver.servlet.CommandServlet;
import Telbetix.smeui.uimainmodule.internalappserver.servlet.DebugServlet;
import Telbetix.smeui.uimainmodule.internalappserver.servlet.DisconnectServlet;
import Telbetix.smeui.uimainmodule.internalappserver.servlet.InfoServlet;
import Telbetix.smeui.uimainmodule.internalappserver.servlet.InternalXMLProviderServlet;
import Telbetix.smeui.uimainmodule.internalappserver.servlet.ResourceServlet;
import Telbetix.smeui.uimainmodule.internalappserver.servlet.UpdaterServlet;
import Telbetix.smeui.uimainmodule.internalappserver.servlet.UploadServlet;
import Telbetix.smeui.uimainmodule.internalappserver.servlet.XMLServlet;
import Telbetix.smeui.uimainmodule.session.LoocupSession;
import Telbetix.smeui.uimainmodule.session.SessionManager;
import Telbetix.smeui.uimainmodule.variables.UIVariable;
import Telbetix.smeui.uimainmodule.variables.UIVariableManager;
import Telbetix.smeui.uiutilities.UIFunctionDecoder;
import Telbetix.smeui.uiutilities.UIXmlUtilities;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.MultipartConfigElement;
import javax.servlet.http.HttpServlet;

import org.dom4j.Document;
import org.dom4j.Element;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.MultiException;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Only one instance exists, obtained through getInstance. setHttpPort, and setHttpProtocol for
 * displayed URLs, should be called before addServlets, because the port is read once when the
 * server is built and never again.
 */
public class InternalAppServerManager
{

	/**
	 * Compared ignoring case with MainGuiFrame.PROVIDER_PROTOCOL to choose between a plain and an
	 * SSL connector; any other value, including null or empty, selects SSL.
	 */
	private static final String HTTP_PROTOCOL = "HTTP";

	
	/**
	 * Codes of the built-in servlets; they are the keys under which initialize stores their
	 * definitions, and getServletOAVTable expects one of these or a CodSlt from the configuration.
	 */
	public static String COMMAND_SERVLET="COMMAND_SERVLET";
	public static String XML_PROVIDER_SERVLET="XML_PROVIDER_SERVLET";
	public static String RESOURCE_SERVLET="RESOURCE_SERVLET";
	public static String XML_SERVICE_SERVLET="XML_SERVICE_SERVLET";
	public static String INFO_SERVLET="INFO_SERVLET";
	public static String DEBUG_SERVLET="DEBUG_SERVLET";
	public static String UPLOAD_SERVLET="UPLOAD_SERVLET";
	public static String AUTHENTICATE_SERVLET="AUTHENTICATE_SERVLET";
	public static String DISCONNECT_SERVLET="DISCONNECT_SERVLET";
	public static String UPDATER_SERVLET="UPDATER_SERVLET";
	

	/**
	 * Listening port; stays -1 until setHttpPort is called, and is fixed into the server or
	 * connector when initialize runs.
	 */
	private int iHttpPort = -1;
	/**
	 * Set true by addServlets before the server thread starts and reset to false only if starting
	 * fails, so it can read true while Jetty is still starting.
	 */
	private boolean iIsActive = false;

	/**
	 * Created once by initialize; a non-null value is what makes later initialize calls return at
	 * once.
	 */
	private Server iServer;
	/**
	 * Web application context that every servlet is added to; null until initialize runs, which
	 * setServletParameters checks for.
	 */
	WebAppContext iContext;

	private String iWorkDir;

	private static InternalAppServerManager iInstance;

	/**
	 * Servlet definitions keyed by servlet code; a later put with the same code replaces the
	 * earlier definition, and Hashtable rejects a null code with a NullPointerException.
	 */
	private Hashtable<String, ServletDefinition> iServiceHashtable = new Hashtable<String, ServletDefinition>();

	/**
	 * Formats the start time on a 24-hour clock as hours, minutes and seconds, for example
	 * 14:05:09.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
	
	private InternalAppServerManager()
	{
	}

	/**
	 * Creates the instance on the first call and returns that same instance on every later call.
	 */
	public static InternalAppServerManager getInstance()
	{
		if (iInstance == null)
		{
			iInstance = new InternalAppServerManager();

		}

		return iInstance;
	}

	public void setHttpPort(int aHttpPort)
	{
		iHttpPort = aHttpPort;
	}

	public int getHttpPort()
	{
		return iHttpPort;
	}

	/**
	 * Builds the server if needed, registers each Servlet child of aServlets, then starts Jetty on
	 * a new thread; a null aServlets registers only the built-in servlets.
	 */
	public void addServlets(Element aServlets)
	{
		initialize();

		iIsActive = true;

		if (aServlets != null)
		{
			// Each Servlet element supplies its code (CodSlt), its URL mapping (PathSlt) and its
			// class name (ClasseSlt).
			List vServletList = aServlets.elements("Servlet");
			for (int i = 0; i < vServletList.size(); i++)
			{
				Element vSerElement = (Element) vServletList.get(i);
				LogManager.logSYSOUT(vSerElement.asXML());

				String vCodSlt = vSerElement.attributeValue("CodSlt");
				String vPathSlt = vSerElement.attributeValue("PathSlt");
				String vClasseSlt = vSerElement.attributeValue("ClasseSlt");
				
				ServletDefinition d = new ServletDefinition();
				d.init(vSerElement);
				
				// The definition is stored and published before the class is loaded, so it stays
				// in the table even when loading fails below; a code equal to a built-in one
				// replaces that built-in's definition.
				iServiceHashtable.put(vCodSlt, d);
				setServletParameters(d);

				Class c;
				try
				{
					// The class is loaded by name and Jetty instantiates it through the holder; if
					// it cannot be found the error is logged and the loop goes on with the next
					// element.
					c = Class.forName(vClasseSlt);
					iContext.addServlet(new ServletHolder(c), vPathSlt);
				}
				catch (ClassNotFoundException e)
				{
					LogManager.error(e);
				}
			}
		}

		if (iServer != null)
		{
			LogManager.logSYSOUT("INIT_SERVLET");
			// Calling start and then join keeps this new thread blocked until the server stops, so
			// addServlets itself returns at once instead of waiting on Jetty.
			Thread t = new Thread()
			{
				public void run()
				{
					try
					{
						iServer.start();
						iServer.join();
					}
					catch (MultiException e)
					{
						// Either kind of failure, from start or from join, clears iIsActive, so
						// isActive and getOAVTable then report the server as down.
						LogManager.error(e);

						iIsActive = false;
					}
					catch (Exception e)
					{
						e.printStackTrace();

						iIsActive = false;
					}
				}
			};
			t.start();

		}
		else
		{
			LogManager.warn(LogManager.LOGGER.ALL, "Can't start Loocup web service!");

			iIsActive = false;
		}

	}

	/**
	 * Builds the Jetty server, its connector and the web application context, and registers the
	 * built-in servlets; returns at once when the server already exists. Throws RuntimeException
	 * when the SSL keystore file or the WEB_APP folder is missing.
	 */
	private void initialize()
	{
		if (iServer != null)
		{
			return;
		}

		iWorkDir = FileUtility.getLoocupTempFolderPath(MainGuiFrame.getSessionID(), "WEB");

		// The connector type follows MainGuiFrame.PROVIDER_PROTOCOL, not iProtocol; iProtocol only
		// affects the URLs built with getProtocol.
		if (HTTP_PROTOCOL.equalsIgnoreCase(MainGuiFrame.PROVIDER_PROTOCOL))
		{
			iServer = new Server(iHttpPort);
		}
		else
		{
			// SSL branch: SecureRequestCustomizer adds TLS details to each request, and the
			// connector chains an SSL factory negotiating http/1.1 in front of a plain HTTP
			// factory that uses this configuration.
			HttpConfiguration https = new HttpConfiguration();
			https.addCustomizer(new SecureRequestCustomizer());

			SslContextFactory sslContextFactory = new SslContextFactory();

			// The keystore file name and both passwords come from UI variables, so those must be
			// set before the first addServlets call.
			String vCertFileName = UIVariableManager.getVarValue("PROVIDER_CERT_NAME");
			String vKeyStorePwd = UIVariableManager.getVarValue("PROVIDER_KEYSTORE_PWD");
			String vKeyManagerPwd = UIVariableManager.getVarValue("PROVIDER_KEYMANAGER_PWD");
			
			
			// no certificate configured: use the bundled test keystore
			if (StringUtility.isEmpty(vCertFileName)){
				vCertFileName="providertest.jks";
				vKeyStorePwd="providertest";
				vKeyManagerPwd="providertest";
			}

			// The keystore is looked up under LOOCUP_SET\SPR\SSL in the installation; a missing
			// file stops startup with a blocking error that carries the file name.
			File vCertFile = FileUtility.getFile("LOOCUP_SET\\SPR\\SSL\\" + vCertFileName);
			if (vCertFile == null || !vCertFile.exists())
			{
				throw new RuntimeException(LangManager.getMsgDef("XXX.0000", "ERRORE BLOCCANTE: E' stato richiesto di utilizzare il certificato %0 ma non è stato trovato nella cartella di installazione di Loocup, sottocartella LOOCUP_SET\\SPR\\SSL", vCertFileName));		
			} 
			
			// Created without a port because the SSL connector below carries iHttpPort instead.
			iServer = new Server();
			
			String vSSLCertPath = vCertFile.getAbsolutePath();
			
			sslContextFactory.setKeyStorePath(vSSLCertPath);
			sslContextFactory.setKeyStorePassword(vKeyStorePwd);
			sslContextFactory.setKeyManagerPassword(vKeyManagerPwd);
			
			ServerConnector sslConnector = new ServerConnector(iServer, new ConnectionFactory[]
			{ new SslConnectionFactory(sslContextFactory, "http/1.1"), new HttpConnectionFactory(https) });
			sslConnector.setPort(iHttpPort);
			iServer.setConnectors(new Connector[]
			{ sslConnector });
		}

		// The web application folder is required for both protocols, and web.xml is read from its
		// WEB-INF subfolder.
		File vWarDir = FileUtility.getFile("LOOCUP_SET\\SPR\\WEB_APP");
		
		
		if (!vWarDir.exists())
		{
			
			throw new RuntimeException(LangManager.getMsgDef("XXX.0000", "ERRORE BLOCCANTE: nella cartella di installazione di loocup manca la struttura WEB_APP, cartella LOOCUP_SET\\SPR\\WEB_APP"));
		}

		String wardir = vWarDir.getAbsolutePath();
		iContext = new WebAppContext();

		iContext.setResourceBase(wardir);
		iContext.setDescriptor(wardir + "\\WEB-INF\\web.xml");
		// These configuration classes enable web.xml and fragment processing, JNDI environment
		// entries and annotation scanning for the web application.
		iContext.setConfigurationClasses(new String[]
		{ "org.eclipse.jetty.webapp.WebInfConfiguration", "org.eclipse.jetty.webapp.WebXmlConfiguration",
				"org.eclipse.jetty.webapp.MetaInfConfiguration", "org.eclipse.jetty.webapp.FragmentConfiguration",
				"org.eclipse.jetty.plus.webapp.EnvConfiguration", "org.eclipse.jetty.plus.webapp.PlusConfiguration",
				"org.eclipse.jetty.annotations.AnnotationConfiguration",
				"org.eclipse.jetty.webapp.JettyWebXmlConfiguration" });

		iContext.setContextPath("/");
		// With parent loader priority, classes are looked up in the application's own class loader
		// before WEB-INF, so the servlets share classes with the rest of the program.
		iContext.setParentLoaderPriority(true);

		// The folder is named from the current time in milliseconds; it serves both as the servlet
		// context temp dir and as the spool location for uploads.
		File vTmpFolder = FileUtility.getLoocupTempFolder("WEB", "" + System.currentTimeMillis());

		iContext.setAttribute("javax.servlet.context.tempdir", vTmpFolder);

		iServer.setHandler(iContext);

		// DefaultServlet on / serves static files from the resource base for any path not claimed
		// by a more specific mapping below.
		iContext.addServlet(DefaultServlet.class, "/");

		// Built-in servlets are registered as ready-made instances, unlike configured ones, which
		// Jetty creates from their class.
		iContext.addServlet(new ServletHolder(new CommandServlet()), "/CommandService");
		iContext.addServlet(new ServletHolder(new InternalXMLProviderServlet()), "/XMLProviderService");
		iContext.addServlet(new ServletHolder(new ResourceServlet()), "/ResourceService");
		iContext.addServlet(new ServletHolder(new InfoServlet()), "/InfoService");
		iContext.addServlet(new ServletHolder(new XMLServlet()), "/XMLService");
		iContext.addServlet(new ServletHolder(new DebugServlet()), "/debug");

		// Upload limits: 5*1024*1024*16 = 83,886,080 bytes (80 MiB) for a single file and for a
		// whole request; parts above 256*1024 = 262,144 bytes are written to the temp folder
		// instead of being held in memory.
		ServletHolder sh = new ServletHolder(new UploadServlet());
		sh.getRegistration()
				.setMultipartConfig(
						new MultipartConfigElement(vTmpFolder.getAbsolutePath(), 5 * 1024 * 1024 * 16, 5 * 1024
								* 1024 * 16, 256 * 1024));
		iContext.addServlet(sh, "/UploadService");

		iContext.addServlet(new ServletHolder(new AuthenticateServlet()), "/AuthenticateService");
		iContext.addServlet(new ServletHolder(new DisconnectServlet()), "/DisconnectService");
		iContext.addServlet(new ServletHolder(new UpdaterServlet()), "/UpdaterService");
		// Each built-in definition's class path equals its class's canonical name, which is what
		// getServletDefinition compares against a running servlet.
		ServletDefinition d = new ServletDefinition();
		d.setName(COMMAND_SERVLET);
		d.setClassPath("Telbetix.smeui.uimainmodule.internalappserver.servlet.CommandServlet");
		d.setServicePath("/CommandService");
		iServiceHashtable.put(COMMAND_SERVLET, d);
		setServletParameters(d);

		d = new ServletDefinition();
		d.setName(XML_PROVIDER_SERVLET);
		d.setClassPath("Telbetix.smeui.uimainmodule.internalappserver.servlet.InternalXMLProviderServlet");
		d.setServicePath("/XMLProviderService");
		iServiceHashtable.put(XML_PROVIDER_SERVLET, d);

		setServletParameters(d);

		d = new ServletDefinition();
		d.setName(RESOURCE_SERVLET);
		d.setClassPath("Telbetix.smeui.uimainmodule.internalappserver.servlet.ResourceServlet");
		d.setServicePath("/ResourceService");
		iServiceHashtable.put(RESOURCE_SERVLET, d);

		setServletParameters(d);

		d = new ServletDefinition();
		d.setName(XML_SERVICE_SERVLET);
		d.setClassPath("Telbetix.smeui.uimainmodule.internalappserver.servlet.XMLServlet");
		d.setServicePath("/XMLService");
		iServiceHashtable.put(XML_SERVICE_SERVLET, d);

		setServletParameters(d);

		d = new ServletDefinition();
		d.setName(INFO_SERVLET);
		d.setClassPath("Telbetix.smeui.uimainmodule.internalappserver.servlet.InfoServlet");
		d.setServicePath("/InfoService");
		iServiceHashtable.put(INFO_SERVLET, d);

		setServletParameters(d);

		d = new ServletDefinition();
		d.setName(DEBUG_SERVLET);
		d.setClassPath("Telbetix.smeui.uimainmodule.internalappserver.servlet.DebugServlet");
		d.setServicePath("/debug");
		iServiceHashtable.put(DEBUG_SERVLET, d);

		setServletParameters(d);

		d = new ServletDefinition();
		d.setName(UPLOAD_SERVLET);
		d.setClassPath("Telbetix.smeui.uimainmodule.internalappserver.servlet.UploadServlet");
		d.setServicePath("/UploadService");
		iServiceHashtable.put(UPLOAD_SERVLET, d);
		

		setServletParameters(d);

		d = new ServletDefinition();
		d.setName(AUTHENTICATE_SERVLET);
		d.setClassPath("Telbetix.smeui.uimainmodule.internalappserver.servlet.AuthenticateServlet");
		d.setServicePath("/AuthenticateService");
		iServiceHashtable.put(AUTHENTICATE_SERVLET, d);


		setServletParameters(d);

		d = new ServletDefinition();
		d.setName(DISCONNECT_SERVLET);
		d.setClassPath("Telbetix.smeui.uimainmodule.internalappserver.servlet.DisconnectServlet");
		d.setServicePath("/DisconnectService");
		iServiceHashtable.put(DISCONNECT_SERVLET, d);
		

		setServletParameters(d);

		d = new ServletDefinition();
		d.setName(UPDATER_SERVLET);
		d.setClassPath("Telbetix.smeui.uimainmodule.internalappserver.servlet.UpdaterServlet");
		d.setServicePath("/UpdaterService");
		iServiceHashtable.put(UPDATER_SERVLET, d);
		

		setServletParameters(d);

	}

	/**
	 * Publishes the definition as a context attribute keyed by its class name; two definitions
	 * with the same class share one key, so the later one wins. Does nothing before initialize has
	 * created the context.
	 */
	private void setServletParameters(ServletDefinition d)
	{
		if (iContext == null || d == null)
		{
			return;
		}

		iContext.setAttribute(d.getClassPath(), d);
	}

	
	public boolean isActive()
	{

		return iIsActive;

	}

	/**
	 * Returns an attribute-value grid describing the server and the default session; when the
	 * server is inactive the grid has no rows.
	 */
	public UIGridXmlObject getOAVTable()
	{
		String vIp = UIVariableManager.getVarValue("*IP");
		String vPort = Integer.toString(iHttpPort);
		// vStatus is 1 when active and empty otherwise, matching the yes/no type V2SI/NO of its
		// row; since rows are only added when active, it shows 1.
		String vStatus = isActive() ? "1" : "";

		UIGridXmlObject vGrid = UIXmlUtilities.createOAVTable();
		if (isActive())
		{
			vGrid.addRow(UIXmlUtilities.getOAVGridRow(LangManager.getMsgDef("LAB.0218", "Indirizzo"), "J1STR", vIp, vIp, "", "J/01", "", ""));
			vGrid.addRow(UIXmlUtilities.getOAVGridRow(LangManager.getMsgDef("MSG.0604", "Porta"), "NR", vPort, vPort, "", "J/02", "", ""));
			vGrid.addRow(UIXmlUtilities.getOAVGridRow(LangManager.getMsgDef("MSG.0605", "Status"), "V2SI/NO", vStatus, vStatus, "", "J/03", "", ""));
			// The _DEFAULT session must exist while the server is active, because its fields are
			// read below without a null check.
			LoocupSession ls = SessionManager.getInstance().getSession("_DEFAULT");
			vGrid.addRow(UIXmlUtilities.getOAVGridRow(LangManager.getMsgDef("XXX.0000", "Istante avvio"), "NR", "" + ls.getCreationTime(), ""+ls.getCreationTime(), "", "J/04", "", ""));
			// The session's creation time in milliseconds is turned into a calendar once and
			// formatted twice: as a D8 date code in *YYMD form and as HH:mm:ss text.
			Calendar vCalendar = GregorianCalendar.getInstance();
			vCalendar.setTimeInMillis(ls.getCreationTime());
			String vDate = TelbetixFormatUtility.dateToCode(vCalendar, "D8", "*YYMD");
			vGrid.addRow(UIXmlUtilities.getOAVGridRow(LangManager.getMsgDef("MSG.0606", "Giorno avvio"), "D8*YYMD", vDate, vDate, "", "J/05", "", ""));
			String vTime = sdf.format(vCalendar.getTime());
			
			vGrid.addRow(UIXmlUtilities.getOAVGridRow(LangManager.getMsgDef("XXX.0000", "Ora avvio"), "I12", vTime, vTime, "", "J/06", "", ""));
			
			int vNumSession = SessionManager.getInstance().getSessionList().size();
			vGrid.addRow(UIXmlUtilities.getOAVGridRow(LangManager.getMsgDef("XXX.0000", "Numero sessioni"), "NR", "" + vNumSession, ""+vNumSession, "", "J/07", "", ""));
			
			vGrid.addRow(UIXmlUtilities.getOAVGridRow(LangManager.getMsgDef("XXX.0000", "AS400"), "", ls.getServer(), ls.getServer(), "", "J/08", "", ""));
			vGrid.addRow(UIXmlUtilities.getOAVGridRow(LangManager.getMsgDef("XXX.0000", "Utente"), "OJ*USRPRF", ls.getUser(), ls.getUser(), "", "J/09", "", ""));
			vGrid.addRow(UIXmlUtilities.getOAVGridRow(LangManager.getMsgDef("XXX.0000", "Ambiente"), "IU"+ls.getUser(), ls.getEnvironmentCode(), ls.getEnvironmentCode(), "", "J/10", "", ""));
			vGrid.addRow(UIXmlUtilities.getOAVGridRow(LangManager.getMsgDef("XXX.0000", "Dispositivo"), "", ls.getDevice(), ls.getDevice(), "", "J/11", "", ""));

			
			vGrid.addRow(UIXmlUtilities.getOAVGridRow(LangManager.getMsgDef("XXX.0000", "Protocollo"), "", ""+getProtocol(), getProtocol(), "", "J/12", "", ""));
			
			// The remote resource paths come from the session variable PROVIDER_PATHS and show as
			// empty when that variable is absent.
			UIVariable vPathsVar=ls.getVarList().get("PROVIDER_PATHS");
			String vPaths=vPathsVar!=null?vPathsVar.getValore():"";

			vGrid.addRow(UIXmlUtilities.getOAVGridRow(LangManager.getMsgDef("XXX.0000", "Percorsi risorse remote"), "", vPaths, "", "", "J/13", "", ""));
			
			vGrid.addRow(UIXmlUtilities.getOAVGridRow(LangManager.getMsgDef("XXX.0000", "Nome Server (coda)"), "", MainApplication.LOOCUP_SERVER_OBJ.getServerName(), MainApplication.LOOCUP_SERVER_OBJ.getServerName(), "", "J/50", "", ""));
			vGrid.addRow(UIXmlUtilities.getOAVGridRow(LangManager.getMsgDef("XXX.0000", "Porta Server"), "", ""+MainApplication.LOOCUP_SERVER_OBJ.getServerPort(), ""+MainApplication.LOOCUP_SERVER_OBJ.getServerPort(), "", "J/51", "", ""));
		}
		return vGrid;
	}

	/**
	 * Returns a grid with the name and full URL of one servlet, or an empty grid when the code is
	 * not in the table.
	 */
	public UIGridXmlObject getServletOAVTable(String aServletCode)
	{
		UIGridXmlObject vRetGrid = UIXmlUtilities.createOAVTable();

		ServletDefinition def = iServiceHashtable.get(aServletCode);
		if (def == null)
		{
			return vRetGrid;
		}

		String vServletCode = def.getName();
		String vServletName = def.getServicePath();
		String vIp = UIVariableManager.getVarValue("*IP");
		String vPort = String.valueOf(InternalAppServerManager.getInstance().getHttpPort());
		vRetGrid.addRow(UIXmlUtilities.getOAVGridRow(LangManager.getMsgDef("LAB.0046", "Nome"), "", vServletCode, vServletName, "", "J/01",
				"", ""));
		vRetGrid.addRow(UIXmlUtilities.getOAVGridRow(LangManager.getMsgDef("XXX.0000", "URL"), "J1URL", InternalAppServerManager.getInstance().getProtocol()
				+ vIp + (StringUtility.isNotEmptyString(vPort) ? ":" + vPort : "")
				+ vServletName, vServletCode, "", "J/02", "", ""));

		return vRetGrid;
	}

	public void setActive(boolean aIsActive)
	{
	}

	/**
	 * Scans every stored definition for one whose class path equals the servlet's canonical class
	 * name, returning null if none matches; when several share a class, the one returned depends
	 * on Hashtable iteration order.
	 */
	public ServletDefinition getServletDefinition(HttpServlet servlet)
	{
		Collection c = iServiceHashtable.values();
		Iterator i = c.iterator();
		while (i.hasNext())
		{
			ServletDefinition d = (ServletDefinition) i.next();
			if (d.getClassPath().equals(servlet.getClass().getCanonicalName()))
			{
				return d;
			}
		}
		return null;
	}

	/**
	 * Builds the servlet list as XML, with one row per stored definition holding its code, service
	 * path and class name; the row array is sized from the table before iterating.
	 */
	public String getServletDefintion(UIFunInputStructure aFunInputStructure)
	{
		UIGridColumn[] vColumns = new UIGridColumn[3];

		vColumns[0] = new UIGridColumn("COD", LangManager.getMsgDef("MSG.0607", "Codice servlet"), "", "35", "", "", "", "");
		// The NAM column, though labelled as a name, is filled with each definition's service
		// path.
		vColumns[1] = new UIGridColumn("NAM", LangManager.getMsgDef("MSG.0608", "Nome servlet"), "", "35", "", "", "", "");
		vColumns[2] = new UIGridColumn("CLS", LangManager.getMsgDef("MSG.0609", "Classe servlet"), "", "256", "", "", "", "");

		UIGridRow[] rows = new UIGridRow[iServiceHashtable.values().size()];

		Collection c = iServiceHashtable.values();
		Iterator i = c.iterator();
		int ii = 0;
		while (i.hasNext())
		{
			ServletDefinition d = (ServletDefinition) i.next();
			rows[ii++] = new UIGridRow("", "", "", new String[]
			{ d.getName(), d.getServicePath(), d.getClassPath() });
		}

		UIGridXmlObject vGrid = new UIGridXmlObject(vColumns, rows);

		return vGrid.getXml("Lista servlet", aFunInputStructure.toString(), "Service Provider", "Lista servlet");
	}

	/**
	 * Lists every session known to SessionManager as one grid row, with the thirteen values in
	 * each row following the column order SES01 to SES0D.
	 */
	public UIGridXmlObject getListSessionInfo(UIFunInputStructure aFunInputStructure)
	{
		// The environment column's type IU[SES04] refers to the user column, so each environment
		// code is decoded against the user in the same row.
		UIGridColumn[] vColumns = new UIGridColumn[]
		{ new UIGridColumn("SES01", LangManager.getMsgDef("XXX.0000", "Cod.Conn."), "", "25", "", "", "", ""),
				new UIGridColumn("SES02", LangManager.getMsgDef("XXX.0000", "Prog.Conn"), "", "5", "", "NR", "", ""),
				new UIGridColumn("SES03", LangManager.getMsgDef("XXX.0000", "Server"), "", "30", "", "", "", ""),
				new UIGridColumn("SES04", LangManager.getMsgDef("XXX.0000", "Utente"), "", "10", "", "OJ*USRPRF", "", ""),
				new UIGridColumn("SES05", LangManager.getMsgDef("XXX.0000", "Cod.Amb."), "", "10", "", "IU[SES04]", "", ""),
				new UIGridColumn("SES06", LangManager.getMsgDef("XXX.0000", "Des.Amb "), "", "10", "", "S0", "", ""),
				new UIGridColumn("SES07", LangManager.getMsgDef("XXX.0000", "Connessa"), "", "1", "", "V2SI/NO", "",
						""),
				new UIGridColumn("SES08", LangManager.getMsgDef("XXX.0000", "Sessione"), "", "15", "", "", "", ""),
				new UIGridColumn("SES09", LangManager.getMsgDef("XXX.0000", "Ist.conn."), "", "10", "", "NR", "", ""),
				new UIGridColumn("SES0A", LangManager.getMsgDef("XXX.0000", "Data conn."), "", "20", "", "", "", ""),
				new UIGridColumn("SES0B", LangManager.getMsgDef("XXX.0000", "Ist.ult.att."), "", "10", "", "NR", "", ""),
				new UIGridColumn("SES0C", LangManager.getMsgDef("XXX.0000", "Data ultima att."), "", "20", "", "", "",
						""),
				new UIGridColumn("SES0D", LangManager.getMsgDef("XXX.0000", "Dispositivo"), "", "20", "", "", "", "") };

		Collection<LoocupSession> vSessionList = SessionManager.getInstance().getSessionList();

		UIGridRow[] rows = new UIGridRow[vSessionList.size()];

		int i = 0;
		for (LoocupSession ls : vSessionList)
		{
			// Creation and last-activity times appear twice, once as raw millisecond values and
			// once as text formatted by DateTimeUtility.
			rows[i++] = new UIGridRow("", "", "", new String[]
			{ ls.getCodiceConnessione(), "" + ls.getSessionID(), ls.getServer(), ls.getUser(), ls.getEnvironmentCode(),
					ls.getEnvironmentDesc(), ls.isConnected() ? "1" : "", ls.getAs400Session().getCodConnAS400Master(),
					"" + ls.getCreationTime(), DateTimeUtility.toString(ls.getCreationTime(), true),
					"" + ls.getLastActivityTime(), DateTimeUtility.toString(ls.getLastActivityTime(), true),
					ls.getDevice() });
		}

		return new UIGridXmlObject(vColumns, rows);
	}

	/**
	 * Returns the properties of one session as grouped rows: fixed LOSES properties first, then
	 * rows read from a fixed function, then the session's variables as VAR rows.
	 */
	public UIGridXmlObject getSessionInfo(UIFunInputStructure aFunInputStructure)
	{
		// The value column's type [CONTIP] and the description type [CONTIP]|[CONVAL] take each
		// row's own type and value, so every row carries its decoding type in CONTIP.
		UIGridColumn[] vColumns = new UIGridColumn[]
		{ new UIGridColumn("CON000", LangManager.getMsgDef("XXX.0000", "Gruppo"), "", "99", "", "", "", ""),
				new UIGridColumn("CON001", LangManager.getMsgDef("XXX.0000", "Proprieta'"), "", "99", "", "", "", ""),
				new UIGridColumn("CONTIP", LangManager.getMsgDef("XXX.0000", "Tipo"), "", "20", "", "OG", "", ""),
				new UIGridColumn("CONVAL", LangManager.getMsgDef("XXX.0000", "Valore"), "", "99", "", "[CONTIP]", "",
						""),
				new UIGridColumn("CONDES", LangManager.getMsgDef("XXX.0000", "Descrizione"), "", "99", "",
						"[CONTIP]|[CONVAL]", "", "") };

		// The session is looked up by the SESID parameter; an unknown session yields an empty grid.
		String vSessionId = aFunInputStructure.getParamValue("SESID");

		LoocupSession ls = SessionManager.getInstance().getSession(vSessionId);
		if (ls == null)
		{
			return new UIGridXmlObject(vColumns, new UIGridRow[] {});
		}
		LinkedList<UIGridRow> rows = new LinkedList<UIGridRow>();

		rows.add(new UIGridRow("", "", "", new String[] { "LOSES", LangManager.getMsgDef("XXX.0000", "Cod.Conn."), "",
				ls.getCodiceConnessione(), "" }));
		rows.add(new UIGridRow("", "", "", new String[] { "LOSES", LangManager.getMsgDef("XXX.0000", "Prog.Conn"), "NR",
				"" + ls.getSessionID(), "" }));
		rows.add(new UIGridRow("", "", "", new String[] { "LOSES", LangManager.getMsgDef("XXX.0000", "Server"), "", ls.getServer(), "" }));
		// The user's description is decoded within this session's connection, using type OJ with
		// parameter *USRPRF.
		rows.add(new UIGridRow("", "", "", new String[] { "LOSES", LangManager.getMsgDef("XXX.0000", "Utente"), "OJ*USRPRF", ls.getUser(),
				TelbetixUtility.decodeObject(ls.getCodiceConnessione(), "OJ", "*USRPRF", ls.getUser()) }));
		// The environment type is IU followed by the user, so the same environment code is decoded
		// per user.
		rows.add(new UIGridRow("", "", "", new String[] { "LOSES", LangManager.getMsgDef("XXX.0000", "Cod.Amb."), "IU" + ls.getUser(),
				ls.getEnvironmentCode(),
				TelbetixUtility.decodeObject(ls.getCodiceConnessione(), "IU" + ls.getUser(), ls.getEnvironmentCode()) }));
		rows.add(new UIGridRow("", "", "", new String[] { "LOSES", LangManager.getMsgDef("XXX.0000", "Des.Amb "), "S0",
				ls.getEnvironmentDesc(), "" }));
		rows.add(new UIGridRow("", "", "", new String[] { "LOSES", LangManager.getMsgDef("XXX.0000", "Connessa"), "",
				ls.isConnected() ? "1" : "", "" }));
		rows.add(new UIGridRow("", "", "", new String[] { "LOSES", LangManager.getMsgDef("XXX.0000", "Sessione"), "",
				ls.getAs400Session().getCodConnAS400Master(), "" }));
		rows.add(new UIGridRow("", "", "", new String[] { "LOSES", LangManager.getMsgDef("XXX.0000", "Ist.conn."), "",
				"" + ls.getCreationTime(), "" }));
		rows.add(new UIGridRow("", "", "", new String[] { "LOSES", LangManager.getMsgDef("XXX.0000", "Data conn."), "",
				DateTimeUtility.toString(ls.getCreationTime(), true), "" }));
		rows.add(new UIGridRow("", "", "", new String[] { "LOSES", LangManager.getMsgDef("XXX.0000", "Ist.ult.att."), "",
				"" + ls.getLastActivityTime(), "" }));
		rows.add(new UIGridRow("", "", "", new String[] { "LOSES", LangManager.getMsgDef("XXX.0000", "Data ultima att."), "",
				DateTimeUtility.toString(ls.getLastActivityTime(), true), "" }));
		rows.add(new UIGridRow("", "", "", new String[] { "LOSES", LangManager.getMsgDef("XXX.0000", "Path Default Icone"), "J1PATHDIR", ls.getDefaultIconPath(), "" }));
		rows.add(new UIGridRow("", "", "", new String[] { "LOSES", LangManager.getMsgDef("XXX.0000", "Path Default Immagini"), "J1PATHDIR", ls.getDefaultImagePath(), "" }));
		rows.add(new UIGridRow("", "", "", new String[] { "LOSES", LangManager.getMsgDef("XXX.0000", "Path icona ambiente"), "J1PATHFILE", ls.getEnvironmentIconPath(), "" }));
		rows.add(new UIGridRow("", "", "", new String[] { "LOSES", LangManager.getMsgDef("XXX.0000", "Fun iniziale"), "J1FUN", ls.getFunInputFirstMenu().toString(), "" }));

		
		// Rows from the fixed function string are read under a transaction opened on this
		// session's connection, and the finally block closes it even when reading fails; any
		// failure here is only logged, so the grid still gets its LOSES and VAR rows.
		try {
			String vFunCollegamentoAttivo="F(EXB;B£SER_01;CON.PRO) 1(TA;B£AMO;B£WSME)";
			
			SessionManager.getInstance().openTransaction(ls.getCodiceConnessione());
			String vXml;
			try {
				vXml=UIXmlProvider.readXml(UIFunctionDecoder.getFunInputStructure(vFunCollegamentoAttivo),true);
			} finally {
				SessionManager.getInstance().closeTransaction();
			}
			
			Document d= UIXmlUtilities.buildDocumentFromXmlString(vXml);
			
			// The returned XML is parsed as a grid, and its rows are appended unchanged after the
			// LOSES rows.
			UIGridXmlObject g=new UIGridXmlObject(d);
			UIGridRow[] rr = g.getRows();
			for (int i=0;i<rr.length;i++)
			{
				rows.add(rr[i]);
				
			}
		} catch (Exception e) {
			LogManager.error(e);
		}
		
		// Each remaining session variable becomes a VAR row, with its origin in the property
		// column followed by its value type, value and description.
		Iterator<UIVariable> i = ls.getVarList().values().iterator();
		while (i.hasNext())
		{
			UIVariable v = i.next();
			// clipboard variables are excluded
			if (!"*CLIPBOARD".equalsIgnoreCase(v.getCodVariabile())
					&& !"*CLIPTYPE".equalsIgnoreCase(v.getCodVariabile()))
			{
				rows.add(new UIGridRow("", "", "", new String[]
				{ "VAR", v.getOrigine(), v.getTipoValore(), v.getValore(), v.getDescrizione() }));
			}
		}

		UIGridXmlObject vGrid = new UIGridXmlObject(vColumns, rows.toArray(new UIGridRow[]
		{}));
		return vGrid;
	}

	/**
	 * Normalises the protocol to lower-case http or https; null or empty defaults to https and any
	 * other value throws. For example, HTTPS stores https, while ftp throws.
	 */
	public void setHttpProtocol(String aProtocol) 
	{
		if ("https".equalsIgnoreCase(aProtocol))
		{
			this.iProtocol="https";
		}
		else if ("http".equalsIgnoreCase(aProtocol))
		{
			this.iProtocol="http";
		}
		else
		{
			if (!StringUtility.isEmpty(aProtocol))
			{
				throw new RuntimeException(LangManager.getMsgDef("XXX.0000", "ERRORE BLOCCANTE: Telbetix Provider non supporta il protocollo %0",aProtocol==null?"":aProtocol));
			}
			this.iProtocol="https";
		}
		
	}

	/**
	 * Null until setHttpProtocol is called, and used only for displayed URLs.
	 */
	private String iProtocol;
	public String getHttpProtocol()
	{
		return iProtocol;
	}
	public String getProtocol()
	{
		return iProtocol+"://";
	}

	
}

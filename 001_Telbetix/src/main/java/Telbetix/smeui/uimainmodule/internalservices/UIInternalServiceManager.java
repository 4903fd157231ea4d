package Telbetix.smeui.uimainmodule.internalservices;

import Telbetix.smec_s.utility.FileUtility;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smeui.uiannotation.InternalService;
import Telbetix.smeui.uifileservice.UIFileEditService;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uimainmodule.internalappserver.InternalAppServerManager;
import Telbetix.smeui.uimainmodule.variables.UIVariableManager;
import Telbetix.smeui.uiobjectselection.UIObjectServiceManager;
import Telbetix.smeui.uiresource.UIResourceServiceManager;
import Telbetix.smeui.uiutilities.UIXmlUtilities;

/**
 * Servizi interni di Looc.Up: le funzioni del componente INT, e quelle il cui servizio e' una
 * classe @InternalService, sono eseguite nel client invece che sul server.
 */
public class UIInternalServiceManager {

	public static final String INTERNAL_COMPONENT = "INT";

	/** Servizio dei file (lettura/scrittura file, export verso tabelle) */
	public static final String FILE_SERVICE = "JA_00_39";

	/** Informazioni del service provider (app server interno): INF.SPR, INF.DET, NAM.SVL */
	public static final String PROVIDER_INFO_SERVICE = "JA_00_46";

	/** Funzione iniziale di --data: XML.RUN 1(J1;PATHFILE;file) mostra l'XML del file */
	public static final String START_SERVICE = "JA_00_00";

	/** Informazioni di sistema (bottone Looc.Up dell'About box): SER.VAR mostra le variabili della sessione */
	public static final String SYSTEM_INFO_SERVICE = "JA_00_10";

	/** Classi dei servizi interni, registrati con il nome della loro annotazione */
	private static final Class<?>[] SERVICES = { UIResourceServiceManager.class, UIFileSystemService.class };

	/** Servizi eseguiti nel client: componente INT, o servizio di una classe registrata (qualunque componente) */
	public static boolean isLoocupInternalService(UIFunInputStructure aFun) {
		return aFun != null && (INTERNAL_COMPONENT.equalsIgnoreCase(aFun.getProgramma()) || getServiceClass(aFun.getFunzione()) != null);
	}

	private static Class<?> getServiceClass(String aServizio) {
		for (Class<?> vClass : SERVICES)
			if (vClass.getAnnotation(InternalService.class).name().equalsIgnoreCase(aServizio))
				return vClass;
		return null;
	}

	/**
	 * XML di risposta del servizio interno della funzione; un servizio sconosciuto risponde con un
	 * messaggio d'errore.
	 */
	public static String manageInternalservice(MainGuiFrame aFrame, UIFunInputStructure aFun) {
		String vServizio = aFun.getFunzione();
		try {
			if (getServiceClass(vServizio) == UIResourceServiceManager.class)
				return UIResourceServiceManager.getInstance().manageRequest(aFun);
			if (getServiceClass(vServizio) == UIFileSystemService.class) {
				String vXml = UIFileSystemService.requestService(aFun);
				if (vXml != null)
					return vXml;
			}
			if (START_SERVICE.equalsIgnoreCase(vServizio) && "XML.RUN".equalsIgnoreCase(aFun.getMetodo())) {
				aFrame.loadModuleFromXML(FileUtility.readFile(aFun.getCodiceOggetto1()));
				return UIXmlUtilities.buildNullResponse("", "", aFun);
			}
			if (SYSTEM_INFO_SERVICE.equalsIgnoreCase(vServizio) && "SER.VAR".equalsIgnoreCase(aFun.getMetodo())) {
				aFrame.loadModuleFromXMLDocument(UIVariableManager.getVarListAsTableXML());
				return UIXmlUtilities.buildNullResponse("", "", aFun);
			}
			if (FILE_SERVICE.equalsIgnoreCase(vServizio))
				return new UIFileEditService(aFrame, aFun).getResult();
			if (PROVIDER_INFO_SERVICE.equalsIgnoreCase(vServizio)) {
				InternalAppServerManager vServer = InternalAppServerManager.getInstance();
				if ("INF.SPR".equalsIgnoreCase(aFun.getMetodo()))
					return vServer.getOAVTable().getXml("Service Provider", aFun.toString(), "Service Provider", "");
				if ("INF.DET".equalsIgnoreCase(aFun.getMetodo()))
					return vServer.getSessionInfo(aFun).getXml("Sessione", aFun.toString(), "Service Provider", "Sessione");
				if ("NAM.SVL".equalsIgnoreCase(aFun.getMetodo()))
					return vServer.getServletDefintion(aFun);
			}
			String vXml = UIObjectServiceManager.requestService(aFrame, aFun);
			if (vXml != null)
				return vXml;
		} catch (Exception exc) {
			LogManager.error(LogManager.LOGGER.ERR, "Errore nel servizio interno " + aFun, exc);
			return UIXmlUtilities.buildErrorXml(aFun, "Errore nel servizio interno " + vServizio, exc);
		}
		LogManager.error("Servizio interno non disponibile: " + aFun);
		return UIXmlUtilities.buildErrorXml(aFun, "Servizio interno non disponibile: " + vServizio, null);
	}
}

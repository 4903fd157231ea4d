package Telbetix.smeui.uimainmodule;
import Telbetix.smec_s.utility.CursorUtility;
import Telbetix.smec_s.utility.ExtendedOptionPane;
import Telbetix.smec_s.utility.FileOpener;
import Telbetix.smec_s.utility.FileUtility;
import Telbetix.smec_s.utility.FilteredFileChooser;
import Telbetix.smec_s.utility.GarbageUtility;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.StringUtility;
import Telbetix.smec_s.utility.SystemUtils;
import Telbetix.smec_s.utility.autoclosingwindow.AutoCloseInterface;
import Telbetix.smec_s.utility.lang.LangManager;
import Telbetix.smec_s.utility.nativefun.DelphiFunctions;
import Telbetix.smeui.uicommand.UIButtonPanel;
import Telbetix.smeui.uicommand.UIHeaderPanel;
import Telbetix.smeui.uicommon.uiexternalservices.UIExternalServersManager;
import Telbetix.smeui.uicommon.uixmlservice.UIXmlProvider;
import Telbetix.smeui.uimainmodule.events.ErrorEvent;
import Telbetix.smeui.uimainmodule.events.FunctionToGuiEventDecoder;
import Telbetix.smeui.uimainmodule.events.GenericGuiEvent;
import Telbetix.smeui.uimainmodule.events.GuiEventFinishedListener;
import Telbetix.smeui.uimainmodule.events.GuiEventListener;
import Telbetix.smeui.uimainmodule.events.XMLErrorEvent;
import Telbetix.smeui.uimainmodule.externallistener.UIExternalListenersManager;
import Telbetix.smeui.uimainmodule.internalappserver.InternalAppServerManager;
import Telbetix.smeui.uimainmodule.variables.UIVariableManager;
import Telbetix.smeui.uiprogramcall.UIProgramCallListener;
import Telbetix.smeui.uitree.chrontree.UIChronologyPanel;
import Telbetix.smeui.uiutilities.UIFunctionDecoder;
import Telbetix.smeui.uiutilities.UIXmlUtilities;
import java.awt.BorderLayout;
import java.awt.event.WindowFocusListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.StringTokenizer;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class MainGuiFrame extends JFrame implements GuiEventListener, UIProgramCallListener, GuiEventFinishedListener, WindowFocusListener, AutoCloseInterface
{
	public static final String CHRONOLOGY_PATH = SystemUtils.USER_DIR + SystemUtils.FILE_SEPARATOR + "LOOCUP_DAT" + SystemUtils.FILE_SEPARATOR + "CHR" + SystemUtils.FILE_SEPARATOR;
    public static Document CHRONOLOGY_DOCUMENT = null;
    public static int HTTP_PORT = 9090;
    public static String PROVIDER_PROTOCOL = "HTTPS";
    public static boolean EXT_SERVERS_INITIALIZED = false;
    public static boolean EXT_LISTENERS_INITIALIZED = false;
    public boolean DEBUG = MainApplication.DEBUG;
    String iFrameCode = null;
    AbstractModulePanel iActivePanel = null;
    Stack<UIStackableObject> iOpenedModules = new Stack<>();
    JPanel iInternalPane = new JPanel(true);
    protected UIHeaderPanel iHeaderPanel;

    protected UIButtonPanel iButtonPanel;
    String iLastSelectedDir = "LOOCUP_XML/";

    private void startExternalServers(Element aProgSetupEl)
    {
        // A null setup element returns before the initialized flags are set.
        if (aProgSetupEl == null)
        {
            return;
        }
        Element vProgSetupCfgElem =
            (Element) aProgSetupEl.selectSingleNode("BAS/Servers");
        if (vProgSetupCfgElem != null)
        {
            UIExternalServersManager.setServerList(vProgSetupCfgElem);
        }
        // The flag is set even when no BAS/Servers node exists; it records that startup ran, not
        // that servers were found. The same holds for the listeners flag.
        EXT_SERVERS_INITIALIZED = true;
        LogManager.logStartup("TIM", "STRPLU", "Avviati plugin esterni", "");

        Element vProgSetupCfgElemListeners =
            (Element) aProgSetupEl.selectSingleNode("BAS/Listeners");
        if (vProgSetupCfgElemListeners != null)
        {
            UIExternalListenersManager.setListenerList(vProgSetupCfgElemListeners);
        }
        EXT_LISTENERS_INITIALIZED = true;
        LogManager.logStartup("TIM", "STRLIS", "Avviati listeners esterni", "");
        if (MainApplication.START_APP_SERVER)
        {
            LogManager.logSYSOUT("MainGuiFrame: Start internal HTTP server on port " + HTTP_PORT);
            InternalAppServerManager.getInstance();
            InternalAppServerManager.getInstance().setHttpPort(HTTP_PORT);
            InternalAppServerManager.getInstance().setHttpProtocol(PROVIDER_PROTOCOL);
            // addServlets receives null when BAS/Servlets is absent.
            Element vProgSetupCfgElemServlets =
                (Element) aProgSetupEl.selectSingleNode("BAS/Servlets");
            InternalAppServerManager.getInstance().addServlets(vProgSetupCfgElemServlets);
            LogManager.logStartup("TIM", "STRLST", "Aggiunte Servlet", "");
        }
    }

    private void setComponentLocale()
    {
        String vLangVar = UIVariableManager.getVarValue("*LANGUAGE");
        if (StringUtility.isNotEmptyString(vLangVar))
        {
            try
            {
                // Only a language code is used, with no country part. A failure is just logged,
                // and the previous default locale stays in place.
                Locale.setDefault(new Locale(vLangVar.toLowerCase()));
                UIManager.getDefaults().setDefaultLocale(Locale.getDefault());
                JOptionPane.setDefaultLocale(Locale.getDefault());
            }
            catch (Exception exc)
            {
                LogManager.logSYSOUT("Language not supported: " + vLangVar);
                if( MainApplication.DEBUG )LogManager.error(exc);
            }
        }
    }

    /**
     * Reads exactly the first 100 characters as single digits in row-major order: the cell [i][j]
     * comes from character i*10+j, so [2][5] is character 25. A shorter string throws
     * StringIndexOutOfBoundsException, a non-digit throws NumberFormatException, and characters
     * past the 100th are ignored.
     */
    public static int[][] getAuthMatrixFromString(String aValueString)
    {
        int[][] vValues = new int[10][10];

        for (int i = 0; i < vValues.length; i++)
        {
            for (int j = 0; j < 10; j++)
            {
                int vPlace = i * 10 + j;
                int vValue = 0;
                vValue =
                        Integer.parseInt(aValueString.substring(vPlace,
                                                                vPlace + 1));
                vValues[i][j] = vValue;
            }
        }

        return vValues;
    }

    private void loadChronology()
    {
        File vChronDir = FileUtility.getFile(CHRONOLOGY_PATH + getUser() + SystemUtils.FILE_SEPARATOR);
        if (!FileUtility.fileExists(vChronDir))
        {
            vChronDir.mkdirs();
        }
        File vChronMenu = FileUtility.getFile(vChronDir, "chronology_" + getDescAmbiente() + ".xml");
        // If there is no per-user, per-environment file yet, the shared chronology.xml is read
        // instead. The next save writes the per-user file.
        if (!FileUtility.fileExists(vChronMenu))
        {
            // recupera dal chronology.xml
            vChronMenu = FileUtility.getFile(CHRONOLOGY_PATH + "chronology.xml");
        }
        try
        {
            CHRONOLOGY_DOCUMENT = UIXmlUtilities.buildDocumentFromXmlFile(vChronMenu);
        }
        catch (Exception ex)
        {
            LogManager.error(ex);
            LogManager.logSYSOUT("XML nel file " + vChronMenu.getAbsolutePath() + " non valido o file inesistente,vado col default");
        }
        // This covers a missing or unparsable file: a minimal chronology document is built so that
        // CHRONOLOGY_DOCUMENT is not left null.
        if (CHRONOLOGY_DOCUMENT == null)
        {
            CHRONOLOGY_DOCUMENT = UIXmlUtilities.buildDocumentFromXmlString("<Base Testo=\"Cronologia\"><Service Titolo1=\"Cronologia\" Titolo2=\"\" Funzione=\"F(TRE;*MNU;) 1(;;) 2(;;) 3(;;) P()\"/><Header><Livello Caratteristiche=\"A01\"/></Header></Base>");
        }
        else
        {
            // limita a 150 le voci presenti, togliendo le prime
            ArrayList vList = new ArrayList(CHRONOLOGY_DOCUMENT.getRootElement().elements("Oggetto"));
            int vSize = vList.size();
            int vStart = -1;
            int vListDelta = 150;
            if (vSize > 150)
            {
                vStart = vSize - 150;
            }
            if (vStart > -1)
            {
                for (int i = 0; i < vStart; i++)
                {
                    Element vSingleKey = (Element) vList.get(i);
                    if (vSingleKey != null)
                    {
                        vSingleKey.detach();
                    }
                }
            }
        }
    }

    private void saveChronology()
    {
        File vChronMenu = FileUtility.getFile(CHRONOLOGY_PATH + getUser() + File.separator + "chronology_" + getDescAmbiente() + ".xml");
        // The user directory and an empty file are created before writing. Any failure only logs
        // and returns, so a chronology that cannot be saved never stops the caller.
        if (!FileUtility.fileExists(vChronMenu))
        {
            try
            {
                File vUserDir = FileUtility.getFile(CHRONOLOGY_PATH + getUser());
                if (!FileUtility.fileExists(vUserDir) || !vUserDir.isDirectory())
                {
                    if (!vUserDir.mkdirs())
                    {
                        LogManager.logSYSOUT("Warning. Cannot save chronology data: cannot create user dir");
                        return;
                    }
                }
                if (!vChronMenu.createNewFile())
                {
                    LogManager.logSYSOUT("Warning. Cannot save Chronology data: cannot create file " + vChronMenu.getAbsolutePath());
                    return;
                }
            }
            catch (IOException exc)
            {
                LogManager.logSYSOUT("Warning. Cannot save Chronology data: cannot create file " + vChronMenu.getAbsolutePath());
                return;
            }
        }
        else
        {
            if (!vChronMenu.canWrite())
            {
                LogManager.logSYSOUT("Warning. Cannot save chronology data: file " + vChronMenu.getAbsolutePath() + " is write protected or not accessible");
                return;
            }
        }
        if (CHRONOLOGY_DOCUMENT != null)
        {
        	//remove objects older than two weeks
            long vNow = System.currentTimeMillis();
            // The cutoff is now minus two weeks. Every Oggetto whose Time is before it is dropped
            // before the file is written.
            long vTwoWeeksAgo = vNow - 2L * UIChronologyPanel.WEEK_IN_MILLIS;
 			Element vRootEl = CHRONOLOGY_DOCUMENT.getRootElement();
        	String vTimeString = Long.toString(vTwoWeeksAgo);
        	// In XPath a "<" comparison converts the string literal to a number, so Time is
        	// compared numerically against the cutoff. Entries with no Time attribute never match,
        	// so they are kept.
        	String vXPath = "//Oggetto[@Time<\"" + vTimeString + "\"]";
			List vOldEls = vRootEl.selectNodes(vXPath );
			for (Iterator iter = vOldEls.iterator(); iter.hasNext();)
			{
				Element element = (Element) iter.next();
				element.detach();
			}
        	//Save it
            UIXmlUtilities.buildXmlFileFromDocument(CHRONOLOGY_DOCUMENT, vChronMenu);
        }
    }

    public void showObjectsMenuManager()
    {
    }

    public void rebuildButtonPanel()
    {
        // The old panel must be removed before the new one is added at SOUTH. revalidate is needed
        // so the layout picks up the swapped component.
        iInternalPane.remove(iButtonPanel);
        iButtonPanel = new UIButtonPanel(iActivePanel);
        iActivePanel.setButtonPanel(iButtonPanel);
        this.iInternalPane.add(iButtonPanel, BorderLayout.SOUTH);
        iInternalPane.revalidate();
        this.repaint();
    }

    public void rebuildHeaderPanel()
    {
        iHeaderPanel.setTitle1(iActivePanel.getTitolo1());
        iHeaderPanel.setTitle2(iActivePanel.getTitolo2());
    }

    public void refreshActivePanel()
    {
        // An empty stack throws EmptyStackException here. Only a module panel on top is popped and
        // replayed; any other stacked object leaves the stack unchanged.
        UIStackableObject vStackObj = iOpenedModules.peek();

        GarbageUtility.freeComponent(getActivePanel());
        if (vStackObj.getObjectType().equals("ABSTRACT_MODULE_PANEL"))
        {
            vStackObj = iOpenedModules.pop();
            GenericGuiEvent vEvt = ((AbstractModulePanel) vStackObj).getGuiEvent();
            // The replay clears the popup request and the static XML carried by the event, so it
            // is not opened as a popup and does not reuse the document attached earlier.
            vEvt.setPopupRequested(false);
            vEvt.setStaticXML(null);
            guiActionRequested(vEvt, true);
        }
    }

    public String registerNewModule(UIStackableObject aObject)
    {
        // The code is the frame code plus the stack depth after the push. For example, frame "3"
        // with two modules open gives "3-3". After a pop the same code can be handed out again.
        String vStackCode = iFrameCode + "-" + (iOpenedModules.size() + 1);

        aObject.setStackCode(vStackCode);
        iOpenedModules.push(aObject);
        if (DEBUG) LogManager.logSYSOUT("New module registered with code: " + vStackCode);
        // External requests also become the active panel, through a mirror panel built around
        // them.
        if (aObject instanceof UIExternalObjRequest)
        {
            registerExtMirrorPanelAsActive(aObject);
        }
        return vStackCode;
    }

    private void registerExtMirrorPanelAsActive(UIStackableObject aObject)
    {
        ExtRequestMirrorPanel vExternalMirrorPanel = new ExtRequestMirrorPanel( this, (UIExternalObjRequest) aObject );
        vExternalMirrorPanel.setGuiEvent(aObject.getGuiEvent());
        vExternalMirrorPanel.setXMLDocument(aObject.getXMLDocument());
        vExternalMirrorPanel.doAfterShowInitialization();
        iActivePanel = vExternalMirrorPanel;
    }

    public static MainGuiFrame getGuiFrame(String aCodice)
    {
        // An unknown or null-mapped code yields the main frame, never null from this lookup.
        if (getOpenedFramesList().get(aCodice) != null)
            return getOpenedFramesList().get(aCodice);
        else
            return getFramePrincipale();
    }

    public static MainGuiFrame getFocusedGuiFrame()
    {
        MainGuiFrame vResult = getFramePrincipale();

        // In server mode the main frame is always returned.
        if (!MainApplication.SERVER)
        {
            String vFrameHeader = null;
            vFrameHeader = DelphiFunctions.getFocusedLoocupWindow(getSessionID());
            if (vFrameHeader != null && vFrameHeader.length() > 0)
            {
                try
                {
                    // The window header is split on "-" and its second token is the frame code, so
                    // "LOOCUP-2-..." gives "2". A malformed header falls back to the main frame,
                    // and so does an unknown code, through getGuiFrame.
                    StringTokenizer vTokenizer = new StringTokenizer(vFrameHeader, "-");
                    vTokenizer.nextElement(); // prendo e getto perche' e' "LOOCUP"
                    String vFrameCode = (String) vTokenizer.nextElement();

                    vResult = getGuiFrame(vFrameCode);
                }
                catch (Exception exc)
                {
                    vResult = getFramePrincipale();
                }
            }
        }
        return vResult;
    }

    public void preview(String anAction)
    {
        preview(this, this, "", "", "", "", "", anAction);
    }

    public void preview(MainGuiFrame aFrame, String aTipo, String aParametro, String aCodice, String aTesto, String aIcona, String anAction)
    {
        preview(aFrame, aFrame, aTipo, aParametro, aCodice, aTesto, aIcona, anAction);
    }

    public void preview(MainGuiFrame aFrame, GuiEventListener aGuiEventListener, String aTipo, String aParametro, String aCodice, String aTesto, String aIcona, String anAction)
    {
        UIFunctionDecoder vFunDecoder = new UIFunctionDecoder(anAction);
        if (DEBUG) LogManager.debug(LogManager.LOGGER.ALL, "Action requested: " + anAction);
        UIFunctionPreview vMod = new UIFunctionPreview(aFrame, aGuiEventListener, aTipo, aParametro, aCodice, aTesto, aIcona, vFunDecoder.getFunInput());
        CursorUtility.setDefaultCursor(this);
        vMod.show();
        UIFunInputStructure vResult = vMod.getFunInputStructure();

        // A null result means the preview was closed without confirming. The dialog is then only
        // hidden, not disposed.
        if (vResult != null)
        {
            FunctionToGuiEventDecoder vDec = new FunctionToGuiEventDecoder(this);
            aGuiEventListener.guiActionRequested(vDec.getGuiEvent(vResult));
        }
        else
        {
            vMod.setVisible(false); // Not disposed
        }
    }

    public void loadModuleFromXML(String aXml)
    {
        Document vXmlDoc = UIXmlUtilities.buildDocumentFromXmlString(aXml);
        if (vXmlDoc != null)
        {
            loadModuleFromXMLDocument(vXmlDoc);
        }
        else
        {
            // Unparsable XML is reported through an XML error event instead of being loaded.
            guiActionRequested(new XMLErrorEvent(
                    this, aXml));
        }
    }

    public void loadModuleFromXMLFile()
    {
    	String[] vExt = new String[] { "xml", "s01", "s02" };

        FilteredFileChooser vFileChooser = new FilteredFileChooser(iLastSelectedDir, vExt);
        vFileChooser.setSize(300, 200);
        File vSelFile = null;

        // Browse
        int vReturnVal = -1;

        if (this.getActivePanel() instanceof ExtRequestMirrorPanel)
        {
            // With a mirror panel active, the chooser has no owner frame.
            vReturnVal = vFileChooser.showOpenDialog(null);
        }
        else
        {
            vReturnVal = vFileChooser.showOpenDialog(this);
        }
        if (vReturnVal == JFileChooser.APPROVE_OPTION)
        {
            vSelFile = vFileChooser.getSelectedFile();
            // The chosen file's folder becomes the starting folder of the next chooser.
            iLastSelectedDir = vSelFile.getParentFile().getAbsolutePath();
            Document vXmlDoc = null;

            try
            {
                // External general and parameter entities and external DTD loading are turned off
                // before the user-chosen file is parsed.
                SAXReader vReader = new SAXReader();
                // no external entities or DTDs
                vReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                vReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                vReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                vXmlDoc = vReader.read(vSelFile);

            }
            catch (Exception e)
            {
                ExtendedOptionPane.showErrorDialog(this, LangManager.getMessage("MSG.0002"), "XML Error:" + e.getMessage());
                // On a parse error the file is also opened with the system's default application,
                // so its content can be inspected. vXmlDoc stays null, so nothing is loaded.
                FileOpener.openFile(vSelFile);
            }
            if (vXmlDoc != null)
            {
                Document vDoc = vXmlDoc;
                if (vDoc != null)
                {
                    loadModuleFromXMLDocument(vDoc);
                }
            }
        }
    }

    public void loadModuleFromXMLDocument(org.dom4j.Document aXmlDoc)
    {
        MainGuiFrame.loadModuleFromXMLDocument(this,aXmlDoc);
    }

    public static void loadModuleFromXMLDocument(MainGuiFrame aMainGuiFrame, org.dom4j.Document aXmlDoc)
    {
    	// The document passes through the XML provider and is parsed again. If that gives no
    	// document, nothing happens and no error event is raised.
    	String vXmlContent = UIXmlProvider.readXml(aMainGuiFrame, null, false, aXmlDoc);
        Document vDoc = UIXmlUtilities.buildDocumentFromXmlString(vXmlContent, false);

        if (vDoc != null)
        {
            FunctionToGuiEventDecoder vDec = new FunctionToGuiEventDecoder(aMainGuiFrame);
            GenericGuiEvent vEvt = vDec.getGuiEvent(vDoc);
            // If the XML cannot be decoded into an event, an error event is shown instead.
            if (vEvt == null)
            {
                vEvt = new ErrorEvent(aMainGuiFrame, LangManager.getMessage("MSG.0020"));
            }
            // The parsed document is attached to the event as its static XML.
            vEvt.setStaticXML(vDoc);
            aMainGuiFrame.guiActionRequested(vEvt);
        }
    }

}

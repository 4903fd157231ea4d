/*
 * Finds the on-disk folder of saved connections, saves the current connection there and lists
 * saved connections, groups and profiles. initialize must run first: it chooses ../LOOCUP_CON if
 * that directory exists, otherwise LOOCUP_CON, and sets the per-user directory read by getConDir,
 * getConDirPredefinito, saveCurrentConnection and the list methods. saveCurrentConnection builds a
 * Setup XML element from the static state in MainGuiFrame and MainApplication. It writes that
 * element as GRA_COM.S10 into a new folder named after the connection and copies the chosen image
 * beside it. getLoocupConnectionList later finds these folders by their .S10 file.
 */
package Telbetix.smeui.uimainmodule;

import Telbetix.smec_s.net.AbstractNetServer;
import Telbetix.smec_s.utility.FileUtility;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.StringUtility;
import Telbetix.smec_s.utility.SystemUtils;
import Telbetix.smec_s.utility.lang.LangManager;
import Telbetix.smeui.uimainmodule.variables.UIVariableManager;
import Telbetix.smeui.uiutilities.UIXmlUtilities;

import java.io.File;
import java.io.IOException;

import org.dom4j.Document;
import org.dom4j.Element;

public class LoocupConnectionManager {
  
  private static final String PREDEFINITO="Predefinito";
  private File iLoocupConDir = null;
  private String iLoocupConBasePath;
  
  public File initialize()
  {
    // Verifica giusta path per le connessioni salvate.
    iLoocupConBasePath = ".." + File.separator + "LOOCUP_CON";
    File vLoocupConDir = new File(iLoocupConBasePath);
    if(!vLoocupConDir.exists() || !vLoocupConDir.isDirectory())
    {
      // The fallback path is not checked for existence and is used as is.
      iLoocupConBasePath = "LOOCUP_CON";
      vLoocupConDir = new File(iLoocupConBasePath);
    }
    // The per-user directory sits under whichever base won and is not created here.
    iLoocupConDir = new File(iLoocupConBasePath + File.separator + SystemUtils.USER_NAME);
    
    try {
      // The variable holds the base directory, not the per-user one. The canonical path is
      // preferred, and the absolute path is used if resolving the canonical path throws.
      UIVariableManager.setVarValue("*LOOCUP_CON", vLoocupConDir.getCanonicalPath());
    } catch (IOException vExc) {
      UIVariableManager.setVarValue("*LOOCUP_CON", vLoocupConDir.getAbsolutePath());
    }
    
    return iLoocupConDir;
  }
  
  /**
   * Returns null until initialize has run.
   */
  public File getConDir()
  {
    return iLoocupConDir;
  }
  
  public String getConDirBasePath()
  {
    return iLoocupConBasePath;
  }
  
  /**
   * Resolves the Predefinito folder inside the per-user directory. Returns null if the canonical
   * path cannot be resolved, and getConDir must already be set.
   */
  public File getConDirPredefinito()
  {
    try
    {
      return FileUtility.getFile(getConDir().getCanonicalPath() + File.separator + PREDEFINITO);
    }
    catch(IOException e)
    {
      LogManager.error(e);         
    }
    return null;
  }
  
  /**
   * Returns the connection name, either the CNAME parameter or one built from system, user and
   * environment. Throws RuntimeException with a localized message when the folder is null, already
   * exists or cannot be written.
   */
  public String saveCurrentConnection(UIFunInputStructure aFunInput) {
    String vUser;
    // creo la stringuccia top di un oggetto call
    StringBuffer vXMLRisposte = new StringBuffer();
    vXMLRisposte.append("<?xml version=\"1.0\" encoding=\"" + MainApplication.ENCODING + "\"?>");
    vXMLRisposte.append("<Base><SecList><Setup/></SecList></Base>");
    Document vArgsVector = UIXmlUtilities.buildDocumentFromXmlString(vXMLRisposte.toString());
    Element vSetup = (Element)vArgsVector.selectSingleNode("/Base/SecList/Setup");
    vSetup.addAttribute("SYS", MainGuiFrame.getSystem());
    // salvo i dati della connessione corrente:
    if (AbstractNetServer.getInstance().isSSOConnectionType(MainGuiFrame.getCodiceConnessione())) {
      vSetup.addAttribute("SSO", "Yes");
      vUser = "SSO";
    } else {
      // se si tratta o del link user o dello user in genere lo riaggiungo
      String vLinkUser = AbstractNetServer.getInstance().getLinkUser(MainGuiFrame.getCodiceConnessione());
      vUser = null;
      // A link user takes precedence over the logged-in user.
      if (StringUtility.isNotEmpty(vLinkUser)) {
        vUser = vLinkUser;
      } else if(StringUtility.isNotEmpty(MainGuiFrame.getUser())) {
        vUser = MainGuiFrame.getUser();
      }
      if(StringUtility.isNotEmpty(vUser)) {
        vSetup.addAttribute("USR", vUser);
      }
      if(StringUtility.isNotEmpty(MainGuiFrame.getPassword())) {
        vSetup.addAttribute("PWD", MainGuiFrame.getPassword());
      }
    }
    vSetup.addAttribute("ENV", MainGuiFrame.getCodiceAmbienteStatic());
    // E' in modalita' debug ?
    if (MainApplication.DEBUG) {
      vSetup.addAttribute("DBG", "Yes");
    }
    // GESTIONE ENCODING
    if (MainApplication.ENC_PASSED) {
      vSetup.addAttribute("ENC", MainApplication.ENCODING);
    }
    // cerco il nome della connessione dalla request
    String vConnName = aFunInput.getParamValue("CNAME");
    // se manca lo costruisco con il nome del sistema e il tipo di utente
    if(StringUtility.isEmpty(vConnName))
    {
      // Example: system SYS1, user U1 and environment E1 give SYS1_U1_E1. An empty user or
      // environment just drops that suffix.
      vConnName = MainGuiFrame.getSystem();
      if(StringUtility.isNotEmpty(vUser)) {
        vConnName += "_" + vUser;
      }
      if(StringUtility.isNotEmpty(MainGuiFrame.getCodiceAmbienteStatic())) {
        vConnName += "_" + MainGuiFrame.getCodiceAmbienteStatic();
      }
    }
    // recupero il gruppo e l' immagine della connessione
    String vConnGroup = aFunInput.getParamValue("CGRP");
    String vConnImage = aFunInput.getParamValue("CIMG");
    File vFileImgConn = FileUtility.getFile(vConnImage);
    // This check only logs a warning, and saving continues whatever the image lookup returned.
    if (StringUtility.isNotEmpty(vConnGroup) && (vFileImgConn!=null))
    {
      // tutto ok
    }
    else
    {
    	LogManager.warn(LogManager.LOGGER.ALL, "Immagine non valida");
    }
    // salvo nella dir specificata o in predefinito
    File vConnFolder = null;
    // With a group, the folder is the group path plus the validated name. Without one, it goes
    // under Predefinito.
    if (StringUtility.isNotEmpty(vConnGroup)) {
      vConnFolder = FileUtility.getFile(FileUtility.validateStringAsCompletePath(vConnGroup) + File.separator + FileUtility.validateStringAsPath(vConnName));
    } else {
      try {
        vConnFolder = FileUtility.getDirectoryWithMkDirs(getConDirPredefinito().getCanonicalPath()+File.separator+FileUtility.validateStringAsPath(vConnName));
      } catch (IOException e) {
        // After an IOException vConnFolder stays null, so the check below throws the MSG.0467
        // error.
        LogManager.error(e);
      }
    }
    if (vConnFolder == null) {
    	LogManager.warn(LogManager.LOGGER.ALL, "Attenzione: impossibile creare la cartella delle connessioni!");
      throw new RuntimeException(LangManager.getMessage("MSG.0467"));
    } else {
      // An existing folder is never overwritten, so the caller must choose a different name.
      if (vConnFolder.exists()) {
    	  LogManager.warn(LogManager.LOGGER.ALL, "Attenzione: la connessione esiste gi\u00e0! Inidicare un nome differente.");
        throw new RuntimeException(LangManager.getMessage("MSG.0468"));
      } else {
        // scriviamo il file di registro dentro al path specificato
        File f = FileUtility.getFileWithMkDirs(vConnFolder.getAbsolutePath() + File.separator + "GRA_COM" + ".S10");
        try {
          FileUtility.write(UIXmlUtilities.writeToStringFromDocument(vArgsVector), f);
          // copio l' immagine nella cartella
          File vDestImg = FileUtility.getFile(vConnFolder.getAbsolutePath() + File.separator + "J1PATHDIR" + FileUtility.getFileExtension(vFileImgConn, true));
          FileUtility.copy(vFileImgConn, vDestImg);
          return vConnName;
        } catch (IOException e) {
          LogManager.error(e);
          throw new RuntimeException(LangManager.getMessage("MSG.0469"));
        }
      }
    }
  }
  
  public LoocupConnection[] getLoocupConnectionList()
  {
    // Searches the whole per-user tree, so each .S10 file at any depth yields one connection, in
    // the order the files are returned.
    File[] vConnFile = FileUtility.recursiveFileList(getConDir(), FileUtility.getFileFilterSuffix(".S10", false), false);
    LoocupConnection[] vResult = new LoocupConnection[vConnFile.length];
    for(int i=0;i<vConnFile.length;i++)
    {
      vResult[i] = new LoocupConnection(vConnFile[i]);
    }
    return vResult;
  }
  
  public LoocupConnGroup[] getLoocupConnGroupList()
  {
    // Each immediate subdirectory of the per-user directory becomes one group.
    File[] vConnFile = FileUtility.listDirs(getConDir());
    LoocupConnGroup[] vResult = new LoocupConnGroup[vConnFile.length];
    for(int i=0;i<vConnFile.length;i++)
    {
      vResult[i] = new LoocupConnGroup(vConnFile[i]);
    }
    return vResult;
  }

  public LoocupConnProfile[] getLoocupConnProfileList()
  {
    // Scans the base path one level above getConDir, so the per-user folders set up by initialize
    // appear here as profiles, along with any other directories there.
    File[] vConnFile = FileUtility.listDirs(FileUtility.getFile(getConDirBasePath()));
    LoocupConnProfile[] vResult = new LoocupConnProfile[vConnFile.length];
    for(int i=0;i<vConnFile.length;i++)
    {
      vResult[i] = new LoocupConnProfile(vConnFile[i]);
    }
    return vResult;
  }
}

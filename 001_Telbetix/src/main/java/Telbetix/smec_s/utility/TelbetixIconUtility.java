/*
 * Resolves image files for UI objects named by a type, parameter, code and optional index, and
 * caches the resulting icons. Every path, default name and cache is read and written through
 * SessionManager's current transaction, so the class keeps no icon state of its own beyond
 * constants. getIcon first checks the icon cache. If that misses, getIconUrl sets the icon path
 * when it is unset and calls getIconFileURL. getIconFileURL rewrites the object key, asks
 * getIconFolder for a root directory (remembered per type and parameter), and lets searchImage try
 * each extension on candidate paths from the most specific down to the bare default name.
 * initIconPath changes the root and clears both caches, since cached folders and icons may point
 * under the old root.
 */
package Telbetix.smec_s.utility;

import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.session.SessionManager;
import Telbetix.smeui.uimainmodule.variables.UIVariableManager;

import java.io.File;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;

/**
 * Classe utility x la gestione delle risorse x la creazione dell'interfaccia
 */

public class TelbetixIconUtility {
	private static boolean DEBUG = false;
	
	/**
	 * The current environment's description, used by initIconPath as a folder name under the
	 * environment icon path.
	 */
	public static String getAmbienteAttuale() {
	    return MainGuiFrame.getDescAmbiente();
	}

	public static boolean isDefaultIcons() {
		return SessionManager.getInstance().getTransaction().isDefaultIcons();
	}

	public static String getDefaultIconPath() {
		return SessionManager.getInstance().getTransaction().getDefaultIconPath();
	}


	public static void setDefaultIconPath(String defaultIconPath) {
		SessionManager.getInstance().getTransaction().setDefaultIconPath(defaultIconPath);
	}


	public static String getEnvironmentIconPath() {
		return SessionManager.getInstance().getTransaction().getEnvironmentIconPath();
	}


	public static void setEnvironmentIconPath(String defaultIconPath) {
		SessionManager.getInstance().getTransaction().setEnvironmentIconPath(defaultIconPath);
	}

	public static String getIconPath() {
		return SessionManager.getInstance().getTransaction().getIconPath();
	}

	public static void setIconPath(String iconPath) {
		SessionManager.getInstance().getTransaction().setIconPath(iconPath);
	}
	
	/** Nome icona di default */
	public static String getIconDefaultName() {
		return SessionManager.getInstance().getTransaction().getIconDefaultName();
	}

	public static void setIconDefaultName(String iconDefaultName) {
		SessionManager.getInstance().getTransaction().setIconDefaultName(iconDefaultName);
	}

//------------------------------

	public static Hashtable<String,String> getIconFolderHastable() {
		return SessionManager.getInstance().getTransaction().getIconFolderHastable();
	}


	public static void setIconFolderHastable(Hashtable<String,String> iconFolderHastable) {
		SessionManager.getInstance().getTransaction().setIconFolderHastable(iconFolderHastable);
	}
//hashtable
	public static Hashtable<String,ImageIcon> getIconHashtable() {
		return SessionManager.getInstance().getTransaction().getIconHastable();
	}

	public static void setIconHashtable(Hashtable<String,ImageIcon> iconHastable) {
		SessionManager.getInstance().getTransaction().setIconHastable(iconHastable);
	}



	/** Estensioni valide delle immagini */
		//	Ingresso x formati con trasparenza
		public  static final String[] IMAGE_EXT = new String[] {".png", ".gif"};

		private static JFileChooser FILE_CHOOSER = null;
		
		/**
		 * Reimposta il path delle icone e svuota le cache
		 */
		public static void initIconPath(String aPathDir){
			/*Ingresso - modifica path icone in base alla preferenza:*/
			String vOldIconPath = getIconPath();
			// Order of choice: an existing directory passed in, else <environment icon
			// path>/<environment name> if that is a directory, else the default icon path.
			if(aPathDir !=null &&FileUtility.fileExists(aPathDir) && FileUtility.getFile(aPathDir).isDirectory()){
				//1) la directory sul filesystem esiste e allora recuper quel percorso
				setIconPath(aPathDir);
				
				
			}else{
				//2) la directory non esiste, compongo il percorso dalle preferenze: utilizzo path icona ambiente
				File vTestDir = FileUtility.getFile(getEnvironmentIconPath() +SystemUtils.FILE_SEPARATOR+ getAmbienteAttuale());
				if(FileUtility.fileExists(vTestDir)&& vTestDir.isDirectory()){
					//l'ambiente esiste, recupero il percorso dell'ambiente
					setIconPath(getEnvironmentIconPath() +SystemUtils.FILE_SEPARATOR+ getAmbienteAttuale());
				}else{
					//3) l'ambiente non esiste, utilizzo il path standard
					setIconPath(getDefaultIconPath());
				}
				// The change is logged only on the fallback branches; a directory that is passed
				// in is set without a log line.
				if(!getIconPath().equalsIgnoreCase(vOldIconPath)){
					LogManager.logSYSOUT("Set di ICON_PATH a " + getIconPath());
				}
			}
			//Resettamento di iconFolderHasthable e iconhashtable
			getIconFolderHastable().clear();
			getIconHashtable().clear();			
		}
		public static void initIconPath() {
			LogManager.log(LogManager.LOGGER.ALL, "Attenzione! Metodo vuoto! TelbetixIconUtility.initIconPath()");
			return;

		}

//-----------------------------------
	

	public static String getIconUrl(String aTipo, String aParametro, String aCodice, String aIndex){
		return getIconUrl(aTipo,  aParametro,  aCodice,  aIndex,null);
	}
	public static String getIconUrl(String aTipo, String aParametro, String aCodice, String aIndex,LinkedList<ImageSearchPathInfo> aInfo){
		if(DEBUG) LogManager.logSYSOUT("Ricerca icona per oggetto: " + aTipo + "-" + aParametro + "-" + aCodice);
		// With no path yet, the root is chosen from preferences by passing no explicit directory,
		// so the first lookup fixes it.
		if (getIconPath() == null) {
	        //	imposto il path delle icone
	        initIconPath(null);
		}
		// Only the current icon path is offered as a candidate root.
		return getIconFileURL(new String[] {getIconPath()}, aTipo, aParametro, aCodice, aIndex,false,aInfo);
	}
	
	
	/**
	 * Creo un'icona a partire dal tipo, parametro,e codice   
	 */
	public static ImageIcon getIcon(String aTipo, String aParametro, String aCodice, String aIndex) {
		// The key joins all four arguments with '-', so a null argument becomes the text null.
		// Only icons that are found get cached, so a missing icon repeats the disk search on every
		// call.
		String vHashCode = aTipo + "-"+ aParametro +"-" + aCodice + "-" + aIndex;
		if (getIconHashtable().containsKey(vHashCode)) {
			return getIconHashtable().get(vHashCode);
		}
		String vIconUrl=getIconUrl(aTipo,aParametro,aCodice,aIndex);
		if (vIconUrl!= null) {
			ImageIcon vImageIcon =new ImageIcon(vIconUrl);
			getIconHashtable().put(vHashCode, vImageIcon);
			return vImageIcon;
		}	
		return null;

	}
	
	/**
	 * Creo il nome directory delle icone in base al codice oggetto  
	 */
	private static String getIconFileURL(String[] aDirsPathList,String aTipo, String aParametro, String aCodice, String aIndex,boolean aConRisalita,LinkedList<ImageSearchPathInfo> aInfo) {
		String vUrlImage=null;
		String vIndex = "";
		// The index becomes a '_' suffix on the code's file name only, so it is ignored when no
		// code is left after the rewrite below.
		if (!StringUtility.isEmptyString(aIndex)) { // Inserire "_" solo se aIndex è significativo
			vIndex = "_" + aIndex;
		}
		String vTipo =FileUtility.validateStringAsPath(aTipo);
		String vParametro =FileUtility.validateStringAsPath(aParametro);
		String vCodice =FileUtility.validateStringAsPath(aCodice);
		String vRootPath = null;

		String vDirSep =SystemUtils.FILE_SEPARATOR;
 		/* Ripartizionamento dell'oggetto TA|*CNTT|DTXT in tipo=DTXT|parametro=|codice=
		 */
		if (aTipo.equals("TA")&&aParametro.equals("*CNTT")){
			//	 Redirect su DTXT
			vTipo =vCodice;
			vParametro ="";
			vCodice ="";
		}
		/* Ripartizionamento del codice "OG00007" o del parametro "OG0007" */
	    else if (vTipo.equals("OG")) {        	
			// Example: an empty parameter with code OG00007 gives type OG and parameter 00007; a
			// code of two characters or fewer becomes the type on its own.
			if (vParametro.equals("OG")||  StringUtility.isEmptyString(vParametro)){
		        	//	Redirect di "OG007" in "OG" "07" Siccome il parametro è vuoto
				if (vCodice.length() <=2) {
					vTipo =vCodice;
					vParametro ="";
				}else{
					vTipo =vCodice.substring(0,2);
					vParametro =vCodice.substring(2);
				}
				vCodice ="";
			}else{ // Parametro pieno: il tipo viene ricavato dal parametro
				// Example: parameter OG0007 with no code gives type OG and parameter 0007.
				// Otherwise parameter and code shift up, so parameter XY with code 12 gives type
				// XY and parameter 12. Either way the code ends up empty.
				if (vParametro.length() > 2 && vCodice.length() == 0){
					vTipo =vParametro.substring(0, 2);
					vParametro =vParametro.substring(2);
					vCodice ="";
				}else{
					vTipo= vParametro;
			        vParametro = vCodice;
					vCodice= "";
				}
			}
	    }
	    /* Variabile d'ambiente V2 senza codice: il codice diventa "-" */
	    else
 		if (vTipo.equalsIgnoreCase("V2") &&StringUtility.isEmpty(vCodice)){
			// Gives a V2 object a code, so that V2/- (plus any index suffix) is looked up.
			vCodice ="-" ;
	    }
		// effettua una ricerca su tutti i percorsi possibili trovando il primo disponibile altrimenti il path delle icone

		vRootPath =getIconFolder(aDirsPathList , vTipo,  vParametro,aInfo);

		/* Completa il percorso alle icone:
		 * [percorso ICONE]/[TIPO]/[PARAMETRO]/[NOME]
		 *       */
		//Caso generale
 		if (StringUtility.isNotEmptyString(vTipo)&& StringUtility.isNotEmptyString(vParametro)){
			if (StringUtility.isNotEmptyString(vCodice)){
				vUrlImage =searchImage(vRootPath,vTipo +vDirSep +vParametro +vDirSep +vCodice.trim() + vIndex,aInfo);
				if (!StringUtility.isEmptyString(vUrlImage)) return vUrlImage;
			}
				vUrlImage =searchImage(vRootPath,vTipo +vDirSep +vParametro +vDirSep +getIconDefaultName(),aInfo);  
				if (!StringUtility.isEmptyString(vUrlImage)) return vUrlImage;
			
  		}
 		if (StringUtility.isNotEmptyString(vTipo)){
			if (StringUtility.isNotEmptyString(vCodice)){
    			vUrlImage =searchImage(vRootPath,vTipo + vDirSep +vCodice.trim() + vIndex,aInfo);
			}
			// If no code was tried, vUrlImage is still null here from the failed searches above,
			// so this check falls through.
			if (!StringUtility.isEmptyString(vUrlImage)) return vUrlImage;
    		vUrlImage =searchImage(vRootPath,vTipo + vDirSep +getIconDefaultName(),aInfo);  
			if (!StringUtility.isEmptyString(vUrlImage)) return vUrlImage;
 		}
		//	 default value
		vUrlImage =searchImage(vRootPath,getIconDefaultName(),aInfo);    
		if (!StringUtility.isEmptyString(vUrlImage)) return vUrlImage;
		
		// Null is returned only when even the root's default image is missing.
		LogManager.logSYSOUT("ERRORE LOGICO: non trovata l'icona di default: " + vRootPath + SystemUtils.FILE_SEPARATOR+ getIconDefaultName() + "(.gif, .jpg o .png)");

		return null;
	}
	
	public static String getIconFolder(String[] aDirsPathList , String aTipo, String aParametro){
		return getIconFolder(aDirsPathList , aTipo,  aParametro,null);
	}	

	
	private static String getIconFolder(String[] aDirsPathList , String aTipo, String aParametro,LinkedList<ImageSearchPathInfo> aInfo){
		String vRet  =getIconPath();
		// The cache key is the type and parameter joined with no separator.
		String vLoadedDir =getIconFolderHastable().get(aTipo +aParametro);
		if ((vLoadedDir !=null) && !"".equalsIgnoreCase(vLoadedDir)){
			vRet =vLoadedDir;
			if (aInfo!=null){
				File vTipoDir =FileUtility.getFile(vRet, aTipo);
				File vParDir =FileUtility.getFile(vTipoDir, aParametro);
				aInfo.add(new ImageSearchPathInfo("J1PATHDIR","RIS",FileUtility.getFile(vRet).getAbsolutePath(),vParDir.getAbsolutePath(),"",true));
			}
		}else{
			boolean vFound = false;
			if (aDirsPathList != null) {
				for (int i = 0; i < aDirsPathList.length; i++)
				{
					// Each candidate is resolved for UI variables. The first one whose
					// type/parameter directory exists and is readable wins, and its root is cached
					// as an absolute path.
					String vRoot = UIVariableManager.resolveVariables(aDirsPathList[i]);
					if (vRoot != null) {
						File vTipoDir = FileUtility.getFile(vRoot,aTipo);
						File vParDir = FileUtility.getFile(vTipoDir,aParametro);
						if (FileUtility.fileExists(vParDir) && vParDir.canRead()) {
							vRet = FileUtility.getFile(vRoot).getAbsolutePath();
							getIconFolderHastable().put(aTipo+aParametro, FileUtility.getFile(vRoot).getAbsolutePath());
							vFound=true;
							if (aInfo!=null){
								aInfo.add(new ImageSearchPathInfo("J1PATHDIR","RIS",vRet,vParDir.getAbsolutePath(),"",true));
							}
							break;
						}else{
							// Misses are recorded in aInfo but not cached, so later calls check
							// the disk again.
							if (aInfo!=null)
								aInfo.add(new ImageSearchPathInfo("J1PATHDIR","RIS",vRoot,vParDir.getAbsolutePath(),"",false));
						}
					} else {
						if (aInfo!=null)
							aInfo.add(new ImageSearchPathInfo("J1PATHDIR","RIS",aDirsPathList[i],UIVariableManager.resolveVariables(aDirsPathList[i]),"",false));
					}
				}
				// With no match, or with a null list, the current icon path is returned.
				if (!vFound){
					vRet= getIconPath();
				}	
				return vRet;
			}
		}
		return vRet;
	}


	
	private static String searchImage(String aRootPath,String aRelativeImagePath,LinkedList<ImageSearchPathInfo> aInfo){
		// Extensions are tried in IMAGE_EXT order, so a .png hides a .gif of the same name. When
		// aInfo is given, every attempt, hit or miss, is appended to it.
		for (int i = 0; i < IMAGE_EXT.length; i++)
		{
			 // Vado a cercare l'oggetto
			String vPath = aRootPath +SystemUtils.FILE_SEPARATOR +aRelativeImagePath + IMAGE_EXT[i];
			if (existImage(vPath)){
				if (aInfo!=null)
					aInfo.add(new ImageSearchPathInfo("J1PATHFILE","RIS",aRootPath,vPath,IMAGE_EXT[i],true));
				return vPath;
			}else{
				if (aInfo!=null)
					aInfo.add(new ImageSearchPathInfo("J1PATHFILE", "RIS",aRootPath,vPath,IMAGE_EXT[i],false));
			}
		}
		return null;
	}

	private static boolean existImage(String aURL) {
		return FileUtility.fileExists(aURL);
	}
	
}

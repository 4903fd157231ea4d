/*
 * Answers object-selection requests for objects of type J1, routing on the request's method to
 * either a list or an OAV (attribute) result. Lists come back as XML text built from a grid of
 * columns and rows. Class lists are read either from the unit-test descriptors or by scanning
 * every classpath entry, jar or directory, for class files. OAV requests go to the file, string or
 * color services, or are answered here for graphical modules and test classes. Every path reads
 * the request held in iFunInput, and the OAV services also get iMainFrame.
 */
package Telbetix.smeui.uiobjectselection;

import Telbetix.smec_s.businnesObj.oggetti.Oggetto;
import Telbetix.smec_s.utility.FileFilterSimple;
import Telbetix.smec_s.utility.FileUtility;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.TelbetixUtility;
import Telbetix.smec_s.utility.StringUtility;
import Telbetix.smec_s.utility.lang.LangManager;
import Telbetix.smeui.uidatastructure.uigridxml.UIGridColumn;
import Telbetix.smeui.uidatastructure.uigridxml.UIGridRow;
import Telbetix.smeui.uidatastructure.uigridxml.UIGridXmlObject;
import Telbetix.smeui.uimainmodule.AbstractModulePanel;
import Telbetix.smeui.uimainmodule.MainApplication;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.variables.UIVariableManager;
import Telbetix.smeui.uiunittest.UnitTestClassDescriptor;
import Telbetix.smeui.uiunittest.UnitTestManager;
import Telbetix.smeui.uiutilities.UIXmlUtilities;
import Telbetix.smeui.uiutilities.color.UIColorServiceManager;
import Telbetix.smeui.uiutilities.file.UIFileServicesManager;
import Telbetix.smeui.uiutilities.string.UIStringServiceManager;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

public class UIObjectJ1ServiceManager extends UIObjectServiceManager {
	
	@Override
	public String requestService() {
		String vResult = "";
		if(iFunInput!= null && "J1".equalsIgnoreCase(iFunInput.getTipoOggetto1())){
			if("OAV".equalsIgnoreCase(iFunInput.getMetodo()) || "OAV.ROT".equalsIgnoreCase(iFunInput.getMetodo())){
				vResult = manageOAV(iFunInput.getCodiceOggetto2());
			}else if(iFunInput.getMetodo().equalsIgnoreCase("LST.DET")){
				vResult = manageList(true);
			}else if(iFunInput.getMetodo().toUpperCase().startsWith("LST")){
				vResult = manageList();
			}
		}
		return vResult;
	}

	protected String manageList() {
		return manageList(false);
	}
	
	
	/**
	 * Returns the chosen document serialized to an XML string. Class objects and lookup-variable
	 * objects each get their own document. Any other object, or a failed class listing, falls back
	 * to a grid built here.
	 */
	protected String manageList(boolean withDetails) {
		Document vResult = null;
		TreeMap<String, UIGridRow> vSortedMap = new TreeMap<String, UIGridRow>();
		String vAsXml = null;
		String aTesto = "";
		String aFunction = "";
		String aTitolo1 = "";
		String aTitolo2 = "";
		
		// The four title strings start as empty strings, so none of these defaults is applied and
		// the grid is titled with empty text.
		if( aTesto == null )
			aTesto = LangManager.getMessage("LAB.0306");

		if( aFunction == null )
			aFunction = "F(EXB;;)";

		if( aTitolo1 == null )
			aTitolo1 = LangManager.getMessage("LAB.0306");

		if( aTitolo2 == null )
			aTitolo2 = "";
		
		if(TelbetixUtility.isClassObject(iFunInput.getTipoOggetto1(), iFunInput.getParametroOggetto1()))
			vResult = listClasses(withDetails);
		else if(TelbetixUtility.isLoocupVarObject(iFunInput.getTipoOggetto1(), iFunInput.getParametroOggetto1()))
			vResult = UIVariableManager.getVarListAsMatrixSearch(aTesto, aFunction, aTitolo1, aTitolo2);
		
		// vSortedMap gets no entries in this method, so this fallback yields a four-column grid
		// with zero rows.
		if( vResult == null){	

			UIGridRow[] vRows = new UIGridRow[vSortedMap.keySet().size()];
			int i = 0;
			for (Iterator iterator = vSortedMap.keySet().iterator(); iterator
			.hasNext();) {
				vRows[i] = vSortedMap.get(iterator.next());
				i++;
			}
			
			UIGridColumn[] vColumns = new UIGridColumn[4];  
			vColumns[0] = new UIGridColumn("K01", LangManager.getMessage("LAB.0024"), "", "15" , "", "", "", "");
			// The D01 column carries the pattern "[TIPO][PARAMETRO]", which names the two hidden
			// columns below as its object type and parameter.
			vColumns[1] = new UIGridColumn("D01", LangManager.getMessage("LAB.0023"), "", "100" , "" , "[TIPO][PARAMETRO]", "", "");
			
			vColumns[2] = new UIGridColumn("TIPO", LangManager.getMessage("LAB.0025"), "", "2" , "H" , "OGOG", "", "");
			vColumns[3] = new UIGridColumn("PARAMETRO", LangManager.getMessage("LAB.0027"), "", "10" , "H" , "OG[TIPO]", "", "");

			UIGridXmlObject vTableObj= new UIGridXmlObject(vColumns, vRows, false);
			
			try {
				vResult = DocumentHelper.parseText(vTableObj.getXml(aTesto, aFunction, aTitolo1, aTitolo2));
			} catch (DocumentException exc) {
				vResult = null;
			}
		}
		
		try {
			// A null document reaches the writer if the parse above failed. An IOException is
			// logged and the method returns null.
			vAsXml = UIXmlUtilities.writeToStringFromDocument(vResult);
		} catch (IOException e) {
			LogManager.error(e);
			vAsXml = null;
		}
		
		return vAsXml;
	}

	protected Document listClasses() {
		return listClasses(false);
	}
	
	/**
	 * Builds a two-column grid (code, description) of classes. Rows are held in a TreeMap keyed by
	 * class name or object code, so the output is sorted and a repeated key keeps only the last
	 * row. Returns null if the generated XML cannot be parsed.
	 */
	protected Document listClasses(boolean withDetails) {
		Document vResult = null;
		UIGridColumn[] vColumns = new UIGridColumn[2];
		vColumns[1] = new UIGridColumn("D01", LangManager.getMessage("VAL.0031"), "", "100" , "", "", "", "");
		
		
		
		TreeMap<String, UIGridRow> vSortedMap = new TreeMap<String, UIGridRow>();
		// Test-class objects are listed from the unit-test manager's descriptors instead of from
		// the classpath.
		if(TelbetixUtility.isClassTestObject(iFunInput.getTipoOggetto1(), iFunInput.getParametroOggetto1())){
			vColumns[0] = new UIGridColumn("K01", LangManager.getMessage("VAL.0003"), "", "256" , "", "J1CLS_TST", "", "");
			List<UnitTestClassDescriptor> list = UnitTestManager.getUnitTestManager().getClassPropertiesList();
			UnitTestClassDescriptor cp;
			
			for (Iterator<UnitTestClassDescriptor> i = list.iterator(); i.hasNext(); ) {
				cp = i.next();
				String[] values = null;
				if(withDetails){
					
					values = new String[5];
					values[0] = cp.getObjectCode();
					values[1] = cp.getDescription();
					values[2] = cp.getClassName();
					values[3] = cp.getModule(); 
					values[4] = cp.getSp();
					
					// On each descriptor the column array is rebuilt at length five, copying K01
					// and D01 and adding class, module and SP. With an empty descriptor list the
					// grid keeps two columns, while each row has five values.
					UIGridColumn[] tmp = new UIGridColumn[5];
					System.arraycopy(vColumns, 0, tmp, 0, 2);
					vColumns = tmp;
		
				
					vColumns[2] = new UIGridColumn("CNM", LangManager.getMsgDef("MSG.0633", "Classe"), "", "50" , "", "", "", "");
					vColumns[3] = new UIGridColumn("MDL", LangManager.getMsgDef("LAB.0357", "Modulo"), "", "30" , "H", "", "", "");
					vColumns[4] = new UIGridColumn("SP", LangManager.getMsgDef("NON.TRAD", "SP"), "", "100" , "", "", "", "");
				}else{
					values = new String[2];
					values[0] = cp.getObjectCode();
					values[1] = cp.getDescription();
				}
				
				// The row is keyed by object code. A second descriptor with the same code replaces
				// the first.
				UIGridRow vRow = new UIGridRow("**", "", "", values);
				vSortedMap.put(cp.getObjectCode(), vRow);
			}
		} else {
			vColumns[0] = new UIGridColumn("K01", LangManager.getMessage("VAL.0003"), "", "256" , "", "J1CLS", "", "");
			String vClass;
			String vClassPath = System.getProperty("java.class.path");
			// The class path is split on ';', the Windows path separator, so on a system that uses
			// ':' the whole path becomes a single entry.
			String vJars[] = vClassPath.split(";");
			UIGridRow vRow;
			
			boolean vSearchTestClass = TelbetixUtility.isClassTestObject(iFunInput.getTipoOggetto1(), iFunInput.getParametroOggetto1()); 
		
			for (int i = 0; i < vJars.length; i++) {
				vClass = vJars[i];
				
				JarFile jar = null;
				try{
					// Each entry is first opened as a jar. If opening fails, jar stays null and
					// the entry is treated as a class directory below. The failure is logged only
					// in debug mode.
					jar = new JarFile(vClass);
				}catch(IOException e){
					if(MainApplication.DEBUG){
						LogManager.error("Eccezione controllata!");
						LogManager.error(e);
					}
				}
				if(jar != null){
					try{
					// Jars whose name contains "\jre" or "\jdk" are skipped, which keeps the
					// runtime's own classes out of the list.
					if(StringUtility.indexOf(jar.getName(), "\\jre", true) < 0 && StringUtility.indexOf(jar.getName(), "\\jdk", true) < 0){
						Enumeration<JarEntry> jarEntries = jar.entries();
						while (jarEntries.hasMoreElements()) {
							JarEntry entry = jarEntries.nextElement();
							if(!entry.isDirectory()){
								String vClassName = entry.getName();
								// Entries with '$' after the first character (nested or anonymous
								// classes) are skipped, and so is every entry without ".class".
								if(vClassName.indexOf('$') > 0)
									continue;
								int vPosClass = vClassName.indexOf(".class");
								if(vPosClass < 0)
									continue;
								String vDesc = vClassName;
								vClassName = StringUtility.replace(vClassName, "/", ".");
								// Example: "com/acme/Foo.class" keeps "com/acme/Foo.class" as the
								// description and becomes the class name "com.acme.Foo".
								vClassName = vClassName.substring(0, vPosClass);
								// When vSearchTestClass is set, a class is kept only if
								// existObject confirms it for the current connection and the
								// request's type and parameter.
								if(!vSearchTestClass || (vSearchTestClass && TelbetixUtility.existObject(MainGuiFrame.getCodiceConnessione(), iFunInput.getTipoOggetto1(), iFunInput.getParametroOggetto1(), vClassName))){
									vRow = new UIGridRow("**", "", "", new String[] {vClassName, vDesc, iFunInput.getTipoOggetto1(), iFunInput.getParametroOggetto1()});
									vSortedMap.put(vClassName, vRow);
								}
							}
						}
					}
					}finally{
						try{
							// Closing in finally releases the jar handle even if reading its
							// entries throws.
							jar.close();
						}catch(IOException e){
							LogManager.error(e);
						}
					}
				}else{
					try{
						File f = FileUtility.getFile(vJars[i]);
					    FileFilterSimple ffs = new FileFilterSimple();
					    ffs.setSuffix(".class");
					    // Collects every ".class" file under the directory. Any exception during
					    // the scan is logged and only this entry is skipped.
					    File[] classes = FileUtility.recursiveFileList(f,ffs, false);
					    for(int j = 0; j < classes.length; j++){
					    	vClass = classes[j].getAbsolutePath();
							// Strips the root path and its separator, giving the path relative to
							// the root. Example: root "C:\app\classes" and file
							// "C:\app\classes\a\B.class" give "a\B.class", then "a/B.class" as the
							// description and "a.B" as the class name.
							vClass = vClass.substring(f.getAbsolutePath().length() + 1);
							if(vClass.indexOf('$') <= 0){
								vClass = StringUtility.replace(vClass, "\\", "/");
								String vDesc = vClass;
								vClass = StringUtility.replace(vClass, "/", ".");
								int vPosClass = vClass.indexOf(".class");
								vClass = vClass.substring(0, vPosClass);
								if(!vSearchTestClass || (vSearchTestClass && TelbetixUtility.existObject(MainGuiFrame.getCodiceConnessione(), iFunInput.getTipoOggetto1(), iFunInput.getParametroOggetto1(), vClass))){
									vRow = new UIGridRow("**", "", "", new String[] {vClass, vDesc, iFunInput.getTipoOggetto1(), iFunInput.getParametroOggetto1()});
									vSortedMap.put(vClass, vRow);
								}
							}
					    }
					    
						
					}catch(Exception exc){
						LogManager.error(exc);
					}
				}
			
			}
			
		}
		
		UIGridRow[] vRows = new UIGridRow[vSortedMap.keySet().size()];
		int i = 0;
		for (Iterator iterator = vSortedMap.keySet().iterator(); iterator.hasNext();) {
			vRows[i] = vSortedMap.get(iterator.next());
			i++;
		}
		
		
		
		UIGridXmlObject vTableObj= new UIGridXmlObject(vColumns, vRows, false);
		String aTesto = "";
		// The request's own string form is passed as the grid's function, so the null defaults
		// below do not apply to it.
		String aFunction = iFunInput.toString();
		String aTitolo1 = "";
		String aTitolo2 = "";
		try {
			if( aTesto == null )
				aTesto = LangManager.getMessage("LAB.0306");

			if( aFunction == null )
				aFunction = "F(EXB;;)";

			if( aTitolo1 == null )
				aTitolo1 = LangManager.getMessage("LAB.0306");

			if( aTitolo2 == null )
				aTitolo2 = "";
			
			vResult = DocumentHelper.parseText(vTableObj.getXml(aTesto, aFunction, aTitolo1, aTitolo2));
		} catch (DocumentException exc) {
			vResult = null;
		}
		
		
		return vResult;
	}
	
	/**
	 * Returns null when none of the branches matches the first object's parameter or type. File
	 * parameters (PATHFILE, PATHDIR, FIL_ prefix), STR and color objects are handed whole to their
	 * own service managers.
	 */
	protected String manageOAV(String aOAVCod) {
		String vResult = null;
		
		if("PATHFILE".equalsIgnoreCase(iFunInput.getParametroOggetto1()) || "PATHDIR".equalsIgnoreCase(iFunInput.getParametroOggetto1()) || iFunInput.getParametroOggetto1().toUpperCase().startsWith("FIL_")){
			vResult = new UIFileServicesManager(iMainFrame).requestService(iFunInput);
		}else if("STR".equalsIgnoreCase(iFunInput.getParametroOggetto1())){
			vResult = new UIStringServiceManager(iMainFrame).requestService(iFunInput);
		}else if(TelbetixUtility.isColorGraphicObject(iFunInput.getTipoOggetto1(), iFunInput.getParametroOggetto1())){
			vResult = (new UIColorServiceManager(iMainFrame)).requestService(iFunInput);
		}else if(TelbetixUtility.isGraphicalModule(iFunInput.getTipoOggetto1(), iFunInput.getParametroOggetto1())){
			String vModuleName = iFunInput.getCodiceOggetto1();
			String vGraphObj = null;
			Oggetto vModObj = null;
			AbstractModulePanel vActivePanel = null;
			String vVer = "";
			
			// A non-blank module code in the first object names the module. Otherwise the module
			// comes from the active panel of the focused main frame.
			if(vModuleName != null && !("".equalsIgnoreCase(vModuleName.trim()))){
				vModObj = new Oggetto("J1", "GRA", vModuleName, "");
				vGraphObj = TelbetixUtility.decodeObject(MainGuiFrame.getCodiceConnessione(), iFunInput.getTipoOggetto1(), iFunInput.getParametroOggetto1(), vModuleName);
			}else{
				vActivePanel = MainGuiFrame.getFocusedGuiFrame().getActivePanel();
				vGraphObj = TelbetixUtility.decodeObject(MainGuiFrame.getCodiceConnessione(), vActivePanel.getOggettoGrafico());
				vModObj = vActivePanel.getOggettoGrafico();
			}
			
			UIGridXmlObject vOAVTable = UIXmlUtilities.createOAVTable();
			
			UIXmlUtilities.addOAVTPKDRows(vOAVTable, this.iFunInput.getOggetto(1), aOAVCod);
			
			
			// The J/05 row is added only when all attributes are asked for (empty code) or J/05
			// itself. Its value is vVer, which is the empty string here.
			if(StringUtility.isEmptyString(aOAVCod) || "J/05".equalsIgnoreCase(aOAVCod)){
				vOAVTable.addRow(UIXmlUtilities.getOAVGridRow(LangManager.getMessage("TIT.0056"), "", vVer, TelbetixUtility.decodeObject(MainGuiFrame.getCodiceConnessione(), "", vVer), "", "J/05", "", ""));
			}
			
			String vDecObj = TelbetixUtility.decodeObject(MainGuiFrame.getCodiceConnessione(), "OG" + iFunInput.getTipoOggetto1(), iFunInput.getParametroOggetto1());
			vResult = vOAVTable.getXml("OAV " + vDecObj, iFunInput.toString(), "Risultato richiesta OAV", "OAV oggetto " + iFunInput.getTipoOggetto1() + iFunInput.getParametroOggetto1());

		}else if(TelbetixUtility.isClassTestObject(iFunInput.getTipoOggetto1(), iFunInput.getParametroOggetto1())){
			
			UIGridXmlObject vOAVTable = UIXmlUtilities.createOAVTable();
			UIXmlUtilities.addOAVTPKDRows(vOAVTable, this.iFunInput.getOggetto(1), iFunInput.getCodiceOggetto2());
			
			
			if(StringUtility.isEmptyString(aOAVCod) || "J/05".equalsIgnoreCase(aOAVCod)){
				try{
					// The module comes from the unit-test descriptor for the first object's code.
					// A missing descriptor throws NullPointerException, which is swallowed, so the
					// J/05 row is simply left out.
					String vModulo = UnitTestManager.getUnitTestManager().getTestClassDescriptor(iFunInput.getCodiceOggetto1()).getModule(); 
					vOAVTable.addRow(UIXmlUtilities.getOAVGridRow(LangManager.getMessage("LAB.0357"), "", vModulo, vModulo, "", "J/05", "", ""));
				}catch(NullPointerException exc){}
			}
			
			String vDecObj = TelbetixUtility.decodeObject(MainGuiFrame.getCodiceConnessione(), "OG" + iFunInput.getTipoOggetto1(), iFunInput.getParametroOggetto1());
			vResult = vOAVTable.getXml("OAV " + vDecObj, iFunInput.toString(), "Risultato richiesta OAV", "OAV oggetto " + iFunInput.getTipoOggetto1() + iFunInput.getParametroOggetto1());
		}
		
		return vResult;
	}

}

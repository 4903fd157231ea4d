package Telbetix.smeui.uimainmodule.internalservices;

import Telbetix.smec_s.utility.FileOpener;
import Telbetix.smec_s.utility.FileUtility;
import Telbetix.smec_s.utility.lang.LangManager;
import Telbetix.smeui.uiannotation.InternalService;
import Telbetix.smeui.uidatastructure.uigridxml.UIGridColumn;
import Telbetix.smeui.uidatastructure.uigridxml.UIGridRow;
import Telbetix.smeui.uidatastructure.uigridxml.UIGridXmlObject;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uimainmodule.variables.UIVariableManager;
import Telbetix.smeui.uiresource.utility.UIResourceUtility;
import Telbetix.smeui.uiutilities.UIXmlUtilities;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.dom4j.Document;

/**
 * Servizio JA_00_05: file e cartelle della macchina su cui gira Looc.Up, qualunque sia il componente
 * della funzione (sul provider li chiede il servizio risorse JA_00_55 tramite ResourceServlet e
 * XMLServlet). Oggetto 1 = percorso (J1 PATHFILE/PATHDIR). Metodi:
 * LIS.ALL lista della cartella (C01 tipo, J8 = cartella, C04 nome; con DET(SI) anche C05 dimensione,
 * ricorsiva per le cartelle con ShwDi diverso da 1, C06DT/C06HR data e ora di modifica; una cartella
 * che non esiste da' la lista vuota), CHK esistenza, NEW.DIR crea la cartella, DEL.ALL elimina il file o
 * la cartella vuota, REN rinomina nel nome dell'oggetto 2 (con OVERW(YES) sostituisce il file
 * esistente), OPN apre il file con il programma associato.
 * Con SECCHK(YES) il percorso deve stare nelle cartelle PROVIDER_PATHS. Esito OK, o messaggio di
 * livello 90 con esito ERRORE. Gli altri metodi non sono gestiti (null).
 */
@InternalService(name = "JA_00_05")
public class UIFileSystemService {

	public static String requestService(UIFunInputStructure aFun) {
		String vMetodo = aFun.getMetodo().toUpperCase();
		String vPath = UIVariableManager.resolveVariables(aFun.getCodiceOggetto1());
		File vFile = FileUtility.getFile(FileUtility.validateStringAsCompletePath(vPath));
		File vTarget = "REN".equals(vMetodo) ? FileUtility.getFile(vFile.getParentFile(), aFun.getCodiceOggetto2()) : vFile;
		if ("YES".equalsIgnoreCase(aFun.getParamValue("SECCHK"))
				&& !(UIResourceUtility.isPathAuthorized(vPath) && UIResourceUtility.isPathAuthorized(vTarget.getPath())))
			return UIXmlUtilities.buildErrorXml(aFun, LangManager.getMsgDef("MSG.0808", "Non sei autorizzato ad accedere alla risorsa %0", vPath), null);
		boolean vOk;
		String vError;
		if ("LIS.ALL".equals(vMetodo)) {
			return list(aFun, vFile);
		} else if ("CHK".equals(vMetodo)) {
			vOk = vFile.exists();
			vError = LangManager.getMsgDef("MSG.0809", "La risorsa non esite") + ": " + vPath;
		} else if ("NEW.DIR".equals(vMetodo)) {
			vOk = vFile.isDirectory() || vFile.mkdirs();
			vError = "Impossibile creare la cartella " + vPath;
		} else if ("DEL.ALL".equals(vMetodo)) {
			vFile.delete();
			vOk = !vFile.exists();
			vError = "Impossibile eliminare " + vPath;
		} else if ("REN".equals(vMetodo)) {
			if (vFile.exists() && vTarget.isFile() && "YES".equalsIgnoreCase(aFun.getParamValue("OVERW")))
				vTarget.delete();
			vOk = vFile.exists() && !vTarget.exists() && vFile.renameTo(vTarget);
			vError = "Impossibile rinominare " + vPath + " in " + aFun.getCodiceOggetto2();
		} else if ("OPN".equals(vMetodo)) {
			vOk = vFile.exists();
			if (vOk)
				FileOpener.openFile(vFile);
			vError = LangManager.getMsgDef("MSG.0809", "La risorsa non esite") + ": " + vPath;
		} else {
			return null;
		}
		if (!vOk)
			return UIXmlUtilities.buildErrorXml(aFun, vError, null);
		Document vDoc = UIXmlUtilities.buildLoocupDocument(aFun);
		UIXmlUtilities.setEsito(vDoc, true);
		return vDoc.asXML();
	}

	private static String list(UIFunInputStructure aFun, File aDir) {
		boolean vDet = "SI".equalsIgnoreCase(aFun.getParamValue("DET", "SI"));
		boolean vDirSize = !"1".equals(aFun.getParamValue("ShwDi", "1"));
		UIGridColumn[] vColumns = { new UIGridColumn("C01", "Tipo", "", "15", "", "", "", ""), new UIGridColumn("C04", "Nome", "", "256", "", "", "", ""),
				new UIGridColumn("C05", "Dimensione", "", "20", "", "NR", "", ""), new UIGridColumn("C06DT", "Data modifica", "", "8", "", "D8*YYMD", "", ""),
				new UIGridColumn("C06HR", "Ora modifica", "", "6", "", "I12", "", "") };
		UIGridXmlObject vGrid = new UIGridXmlObject(vDet ? vColumns : Arrays.copyOf(vColumns, 2));
		File[] vFiles = aDir.listFiles();
		if (vFiles != null) {
			Arrays.sort(vFiles);
			for (File vFile : vFiles) {
				Date vDate = new Date(vFile.lastModified());
				String[] vValues = { vFile.isDirectory() ? "J8DIR" : "J1PATHFILE", vFile.getName(),
						vFile.isFile() ? String.valueOf(vFile.length()) : vDirSize ? String.valueOf(size(vFile)) : "",
						new SimpleDateFormat("yyyyMMdd").format(vDate), new SimpleDateFormat("HHmmss").format(vDate) };
				vGrid.addRow(new UIGridRow("", "", "", vDet ? vValues : Arrays.copyOf(vValues, 2)));
			}
		}
		return vGrid.getXml(aDir.getPath(), aFun.toString(), aDir.getPath(), "");
	}

	private static long size(File aFile) {
		long vSize = aFile.isFile() ? aFile.length() : 0;
		File[] vChildren = aFile.listFiles();
		for (int i = 0; vChildren != null && i < vChildren.length; i++)
			vSize += size(vChildren[i]);
		return vSize;
	}
}

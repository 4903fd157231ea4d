/*
 * Writes a grid into a table on the system returned by MainGuiFrame.getSystem(), using the
 * session's user and password, and reports the outcome as a Messaggi element. The update code is
 * turned into a mode string. Key columns are read from DESTKEYS, and the real work is done by
 * UIDBMigrationModule.write. No exception leaves the method: any failure becomes a level-90
 * message.
 */
package Telbetix.smeui.uidbmigration;

import Telbetix.smec_s.utility.LogManager;
import Telbetix.smeui.uidatastructure.uigridxml.UIGridXmlObject;
import Telbetix.smeui.uimainmodule.MainGuiFrame;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Properties;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Caricamento di griglie nelle tabelle del sistema AS400 (driver JDBC di jt400, utente della sessione).
 */
public class UIDBMigrationManager {

    /**
     * Scrive la griglia in aLib/aTable: aUpd 0 ricrea la tabella, 1 aggiorna (chiavi in DESTKEYS) e
     * inserisce, 2 inserisce soltanto. Restituisce l'elemento Messaggi come XML.
     */
    public static String migrateS01FileNoThreadToAS400(UIGridXmlObject aGrid, String aLib, int aUpd, String aTable, Properties aParams) {
        Element vMessages = DocumentHelper.createElement("Messaggi");
        // aUpd 0 gives "DCI": drop the table if it exists, create it, then insert. 1 gives "CU":
        // create the table if missing, then update or insert. Any other value, 2 included, gives
        // "I".
        String vMode = aUpd == 0 ? "DCI" : aUpd == 1 ? "CU" : "I";
        try {
            Class.forName("com.ibm.as400.access.AS400JDBCDriver");
            Connection vConn = DriverManager.getConnection("jdbc:as400://" + MainGuiFrame.getSystem() + "/" + aLib + ";naming=system;date format=iso",
                    MainGuiFrame.getUser(), MainGuiFrame.getPassword());
            try {
                ArrayList<String> vKeys = new ArrayList<String>();
                // Without aParams or DESTKEYS the key list stays empty, so write finds no key
                // columns and mode "CU" inserts every row. Example: "cod, num" gives [COD, NUM].
                String vKeyList = aParams != null ? aParams.getProperty("DESTKEYS") : null;
                if (vKeyList != null)
                    for (String vKey : vKeyList.trim().split("[,;\\s]+"))
                        vKeys.add(vKey.toUpperCase());
                // The exclusion list is empty, so every grid column is written. NOT NULL columns
                // are requested here by the NONULL property.
                int vRows = UIDBMigrationModule.write(vConn, aGrid, aTable, vMode, vKeys, new ArrayList<String>(),
                        aParams != null && "Yes".equalsIgnoreCase(aParams.getProperty("NONULL")));
                UIDBMigrationModule.addMessage(vMessages, 30, "Scritte " + vRows + " righe in " + aLib + "/" + aTable);
            } finally {
                // Closing in finally releases the connection even when write throws; the exception
                // then reaches the catch below.
                vConn.close();
            }
        } catch (Exception ex) {
            LogManager.error(ex);
            UIDBMigrationModule.addMessage(vMessages, 90, "Errore di scrittura in " + aLib + "/" + aTable + ": " + ex.getMessage());
        }
        // The message element is returned on its own, without a root wrapper.
        return vMessages.asXML();
    }
}

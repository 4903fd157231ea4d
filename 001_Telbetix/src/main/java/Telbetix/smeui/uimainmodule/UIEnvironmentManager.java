package Telbetix.smeui.uimainmodule;

import Telbetix.smec_s.businnesObj.ambienti.GestoreAmbienti;
import Telbetix.smec_s.businnesObj.datogg.DecodeBO;
import Telbetix.smec_s.businnesObj.oggetti.GestoreOggetti;
import Telbetix.smec_s.businnesObj.oggetti.Oggetto;
import Telbetix.smec_s.businnesObj.smever.SmeverBO;
import Telbetix.smec_s.datiBase.OggettoGenerico;
import Telbetix.smec_s.net.NetDataFieldException;
import Telbetix.smec_s.objectSelection.ObjSelectionDialog;
import Telbetix.smec_s.utility.ExtendedOptionPane;
import Telbetix.smec_s.utility.FrameUtilites;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.TelbetixUtility;
import Telbetix.smec_s.utility.StringUtility;
import Telbetix.smec_s.utility.lang.LangManager;
import Telbetix.smeui.uimainmodule.session.LoocupSession;
import Telbetix.smeui.uimainmodule.session.SessionManager;
import Telbetix.smeui.uiobjectselection.UITelbetixObjectSearch;

import java.awt.Frame;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Gestisce le operazioni relative alla gestione dell'ambiente utente
 *
 *
 */
public class UIEnvironmentManager extends JPanel {

    private static final long serialVersionUID = 1L;
    public final static boolean DEBUG = MainApplication.DEBUG;
    public static final String NONE = "NONE";
	
    
    // indica quanti ambienti sono disponibili (valori negativi di iEnvCount indicano che i valori non sono stati
    // ancora calcolati
    private int iEnvCount;
    
    // lista degli ambienti disponibili per l'utente
    private Vector iEnvList;
    
    // indica se esiste un ambiente di tipo V3R1 o successivo (PostV3R1 = true) o se invece l'ambiente č
    // precedente alla release V3R1 (PostV3R1 = false)
    private boolean iPostV3R1;
    
    // loocup-session from which we get connection code
    private LoocupSession ls;

    // versione di telbetix
	private String iTelbetixVersion;
	
    public UIEnvironmentManager(LoocupSession ls) {

        iEnvList = null;
        iPostV3R1 = false;
        iTelbetixVersion = null;
        iEnvCount = -1;
        this.ls = ls;

        // Must run before any other method, since every BO call branches on iPostV3R1, which this
        // sets.
        readTelbetixVersion();

    }
    
    /**
     * Legge versione di telbetix
     */
    private void readTelbetixVersion() {

        SmeverBO vSmeverBO = new SmeverBO();
        vSmeverBO.setTipoMessaggio("JA");
        vSmeverBO.setMessaggio("SMEVER");
        vSmeverBO.setFunzione("JAC");

        vSmeverBO.execute(ls.getCodiceConnessione());

        // An empty D2 reply to SMEVER is the only sign of a pre V3R1 system. Otherwise the trimmed
        // reply is the version.
        if(StringUtility.isEmptyString(vSmeverBO.getResponseD2())) {
            iPostV3R1 = false;
            iTelbetixVersion = "Pre V3R1";
            LogManager.logSYSOUT("PRE V3R1");
        }
        else {
            iPostV3R1 = true;
            iTelbetixVersion = vSmeverBO.getResponseD2().trim();
            LogManager.logSYSOUT("POST V3R1");
        }

    }

    /**
     * Controlla che l'ambiente aCodAmbiente sia valido
     *
     * @param aCodAmbiente -> codice ambiente da verificare
     *
     * @return "SI" se l'ambiente č valido,
     *         "NO" altrimenti (eventualmente seguito dal messaggio di errore)
     */
    public String esisteAmbiente(String aCodAmbiente) {

        String vReturn = "";

        // se il codice ambiente è vuoto, restituisce "NO"
        if(StringUtility.isEmptyString(aCodAmbiente)) {
        	vReturn = "NO";
        }
        else {
            // inserisce l'ambiente nell'oggetto DecodeBo per verificarne la validità
            DecodeBO vDecodeBO = new DecodeBO();
            vDecodeBO.setTipoMessaggio("JA");
            // Post V3R1 environments are checked with DATAMB, older ones with DATOGG.
            if(iPostV3R1) {
                vDecodeBO.setMessaggio("DATAMB");
            }
            else {
                vDecodeBO.setMessaggio("DATOGG");
            }
            vDecodeBO.setFunzione("VER");
            vDecodeBO.setTipo1("IU");
            vDecodeBO.setParametro1(ls.getUser());
            vDecodeBO.setCodice1(aCodAmbiente);

            // esegue decode
            vDecodeBO.execute(ls.getCodiceConnessione());

            // se la ricevuta è "ERROR", l'ambiente specificato non è valido
            if(vDecodeBO.getRicevutaRitorno().trim().equalsIgnoreCase("ERROR")) {
            	vReturn = "NO";

            	if(StringUtility.isNotEmptyString(vDecodeBO.getResponseD2())){
            		// The error text follows "NO" with no separator. Callers take it with
            		// substring(2).
            		vReturn += vDecodeBO.getResponseD2().trim();
            	}
            }
            else {                
            	vReturn = "SI";               
            }
        }

        return vReturn;

    }

    /**
     * permette di ottenere il codice dell'ambiente dal suo alias
     *
     * @param aAliasAmbiente -> alias (parte iniziale della descrizione) dell'ambiente
     * @return codiceAmbiente oppure null nel caso in cui non fosse stato trovato
     *                             nessun codice corrispondente al parametro passato come input
     */
    public String leggiCodiceAmbiente(String aAliasAmbiente) {

        if(aAliasAmbiente == null) {
        	return null;
        }

        String vCodiceAmbiente      = null;
        String vDesc                 = null;
        String vCode                 = null;

        // se iAliasAmb č numerico ritorno aAliasAmb perchč senza dubbio esso rappresenta un codice
        // ambiente
        if(aAliasAmbiente.matches("[0-9]+")) {
        	String vEsistenza = esisteAmbiente(aAliasAmbiente);
        	if ("SI".equalsIgnoreCase(vEsistenza)){
        		return aAliasAmbiente;
        	}
        	else {
        		return null;
        	}
        }

        // se iEnvCount non č ancora stato calcolato, contaAmbienti() memorizza in iEnvCount il
        // numero di ambienti presenti
        if(iEnvCount == -1 ) {
        	this.contaAmbienti();
        }

        // se sono presenti piū ambienti verifica quale sia il codice relativo ad aAliasAmbiente
        if(iEnvCount > 1) {
            if(this.iPostV3R1) {
                GestoreAmbienti vGestoreAmbienti = new GestoreAmbienti(this.ls.getCodiceConnessione(), "IU", this.ls.getUser());
                // Post V3R1 the list is read again on every call, because contaAmbienti only fills
                // iEnvList in the pre V3R1 branch.
                iEnvList = vGestoreAmbienti.readAll("", "", 0, 0);
            }
            if(iEnvList != null) {
                for(int i=0; i < iEnvList.size();i++) {
                    iEnvList.get(i);
                    vDesc = ((OggettoGenerico)iEnvList.elementAt(i)).getDescrizione();
                    vCode = null;

                    // Derives the alias from the description. Longer than 10 chars: the first 10,
                    // trimmed, so "PROD 01 MAIN" gives "PROD 01 MA". Otherwise the text up to the
                    // first space, so "TEST A" gives "TEST".
                    if(vDesc.length() > 0) {
                        if(vDesc.length() > 10) {
                        	vCode = vDesc.substring(0,10);
                        }
                        else {
                        	int vSpace = vDesc.indexOf(' ');
                        	vCode = vSpace >= 0 ? vDesc.substring(0,vSpace) : vDesc;
                        }

                        vCode = vCode.trim();
                    }
                    else {
                    	vCode = vDesc;
                    }

                    if(aAliasAmbiente.equals(vCode)) {
                        vCodiceAmbiente = ((OggettoGenerico)iEnvList.elementAt(i)).getCodice();
                        break;
                    }
                }
            }
        }

        return vCodiceAmbiente;

    }

    /**
     * Restituisce il numero di ambienti disponibili
     *
     * @return Numero di ambienti disponibili all'utente
     */
    public int contaAmbienti() {

        // se il parametro č stato giŕ settato non č necessario chiamare nessun BO
        if(iEnvCount != -1 ) {
        	return iEnvCount;
        }

        // determina il numero di ambienti a seconda del tipo di messaggio
        if(iPostV3R1) {
            DecodeBO vDecodeBO = new DecodeBO();

            vDecodeBO.setTipoMessaggio("JA");
            vDecodeBO.setMessaggio("DATAMB");
            vDecodeBO.setFunzione("NUM");
            vDecodeBO.setTipo1("IU");
            vDecodeBO.setParametro1(this.ls.getUser());

            vDecodeBO.execute(this.ls.getCodiceConnessione());

            // se si č verificato un errore
            if(vDecodeBO.getRicevutaRitorno().trim().equalsIgnoreCase("ERROR")) {
            	// se c'č un messaggio di errore restituisce errore e chiude l'applicazione
                if(StringUtility.isNotEmptyString(vDecodeBO.getResponseD2())) {
                    JOptionPane.showMessageDialog(MainGuiFrame.getFramePrincipale(), vDecodeBO.getResponseD2().trim(), "Error in environment selection" , JOptionPane.ERROR_MESSAGE);
                    // manageSystemExit is given -1 when the server sends an error message.
                    SessionManager.getInstance().manageSystemExit(-1);
                }
            }
            else {
            	// se la ricevuta č positiva
            	try { iEnvCount = Integer.parseInt(vDecodeBO.getResponseD2().trim()); }
            	catch(NumberFormatException exc) {
            		JOptionPane.showMessageDialog(MainGuiFrame.getFramePrincipale(), "Invalid response from function DATAMB-NUM.", "Error in environment selection" , JOptionPane.ERROR_MESSAGE);
            		SessionManager.getInstance().manageSystemExit(-1);
            	}            	
            }
        }
        else {

            GestoreOggetti vGestoreOggetti = new GestoreOggetti(this.ls.getCodiceConnessione(), "IU", this.ls.getUser());
            iEnvList = vGestoreOggetti.readAll("", "", 0, 0);
            // Pre V3R1 the count is the size of the full object list. The list is kept so
            // leggiCodiceAmbiente can scan it without another read.
            iEnvCount = iEnvList.size();
        }

        return iEnvCount;

    }

    /**
     * Restituisce true se esiste piū di un ambiente per l'utente
     */
    public boolean multiEnvironmentAvailable() {
    	// An uncomputed count (-1) and zero both give false.
    	return this.contaAmbienti() > 1;
    }

    /**
     * Permette all'utente di scegliere l'ambiente.
     *
     * @return il codice dell'ambiente selezionato, la stringa "NONE" se l'utente ha abbandonato
     *              la selezione, oppure "DEFAULT" se non ci sono ambienti disponibili.
     */
    public String selezionaAmbiente() {

        String vResult = null;

        // controlla quanti ambienti sono disponibli per l'utente
        int vNumOfAvailableEnvironments = this.contaAmbienti();
        if(vNumOfAvailableEnvironments > 0) {
            // esistono ambienti per l'utente

            if(iPostV3R1) {
                vResult = selezionaAmbientePostV3R1();
            }
            else {
                vResult = selezionaAmbientePreV3R1();
            }
        }
        else {
            // Zero environments, or a count that could not be read, select the default
            // environment.
            vResult = "DEFAULT";
        }

        return vResult;
    }

    /**
     * indica se l'ambiente e' di release V3R1 o successiva
     */
    public boolean isPostV3R1Environment() {
    	return iPostV3R1;
    }

    /**
     * permette di ottenere la TelbetixVersion
     */
	public String getTelbetixVersion() {
		return iTelbetixVersion;
	}

	
	/**
	 * Ottiene la descrizione dell'ambiente
	 * 
	 * @return Descrizione dell' ambiente, "DEFAULT" se il codice e' vuoto
	 * 		   (Ritorna empty string se la decodifica non e' riuscita)
	 */
	public String decodificaAmbiente(String aCodAmbiente) {
		// useful variables
		String vResult = null;
		
		// gestisce environment not selected
		if (StringUtility.isEmptyString(aCodAmbiente)){
			vResult = "DEFAULT";
		}
		// se esiste l'ambiente ne legge la descrizione
		else{
			DecodeBO vDecodeBO = new DecodeBO();
            vDecodeBO.setTipoMessaggio("JA");
            if(iPostV3R1) {
                vDecodeBO.setMessaggio("DATAMB");
            }
            else {
                vDecodeBO.setMessaggio("DATOGG");
            }
            vDecodeBO.setFunzione("VER");
            vDecodeBO.setTipo1("IU");
            vDecodeBO.setParametro1(ls.getUser());
            vDecodeBO.setCodice1(aCodAmbiente);

            // esegue decode
            vDecodeBO.execute(ls.getCodiceConnessione());

            // Here an empty receipt means success. Any other receipt, not only "ERROR", gives an
            // empty string.
            if (vDecodeBO.getRicevutaRitorno().equals("")){
            	try{
            		// The description is the first 10 chars of the decode, or the whole decode if
            		// shorter. A NetDataFieldException gives "".
            		String vDecode = vDecodeBO.getDecode();
            		vResult = (vDecode.length() > 10 ? vDecode.substring(0, 10) : vDecode).trim();
            	}
            	catch(NetDataFieldException NdfExc){
            		vResult = "";
            	}
            	catch(IndexOutOfBoundsException exc){
            		vResult = "";
            	}
            }
            else{            	 
            	vResult = "";
            }
		}		
		
		return vResult;
	}

    /**
     * Selezione dell'ambiente per release V3R1 o successive
     *
     */
    /* PRIVATE */
    private String selezionaAmbientePostV3R1() {

        String vResult = null;

        // rappresenta l'ambiente letto dalla lista di ambienti
        Oggetto vEnvironment = null;

        GestoreAmbienti vGestoreAmbienti = new GestoreAmbienti(this.ls.getCodiceConnessione(), "IU", this.ls.getUser());

	    // se esiste un solo ambiente, selezionalo di default
	    if(iEnvCount == 1) {
            Vector vEnvList= vGestoreAmbienti.readFirst("","",0,0);
            vResult = ((Oggetto)(vEnvList).elementAt(0)).getCodice();
	    }
	    else {
	    	// ambienti per l'utente > 1
		    // mostra la lista di ambienti per consentire all'utente di sceglierne uno

            ObjSelectionDialog vObjectTable = new ObjSelectionDialog(((Frame)null), vGestoreAmbienti, 1, 2, 0, 0, "", "", "", true, null);
    		vObjectTable.setTitle (LangManager.getMessage("TIT.0015", "IU", ls.getUser()));

			FrameUtilites.alwaysOnTop(vObjectTable, true);
    	    vObjectTable.setVisible(true);

            vEnvironment = (Oggetto) vObjectTable.getSelectedObject();
            if(vEnvironment != null) {
                vResult = vEnvironment.getCodice();
            }
            else {
            	// NONE means the user closed the dialog without choosing.
            	vResult = NONE;
            }
        }

        return vResult;
    }

    /**
     * Selezione dell'ambiente per release precedenti alla V3R1
     *
     */
    /* PRIVATE */
    private String selezionaAmbientePreV3R1() {

        int vNumOfAvailableEnvironments = this.contaAmbienti();
        if(vNumOfAvailableEnvironments > 0) {
            // esistono ambienti per l'utente
            Oggetto vEnvironment = null;

            // se c'č piů di un ambiente (e quindi č necessario sceglierne uno) allora viene presentata la lista degli ambienti e si forza la selezione,
            // in caso contrario viene scelto immediatamente l'unico ambiente disponibile
            if(vNumOfAvailableEnvironments > 1) {
                boolean vUserSelectionFinished = false;
                // The list reopens after each invalid pick. Only cancelling or a pick that passes
                // esisteAmbiente ends the loop.
                do {
                    UITelbetixObjectSearch vObjSearch = new UITelbetixObjectSearch(MainGuiFrame.getFramePrincipale(), MainGuiFrame.getFramePrincipale(), "IU", this.ls.getUser(), "", "Environment selection");
                    vObjSearch.enableTableExport(false);
                    vObjSearch.doSearch();
                    vEnvironment = vObjSearch.getSelectedObject();

					if (vEnvironment == null) {
                        // l'utente ha abbandonato la selezione
                        vUserSelectionFinished = true;
                        vEnvironment = null;
                    }
                    else {
                    	String vEnvCtrlResponse = esisteAmbiente(vEnvironment.getCodice());
						if (vEnvCtrlResponse.startsWith("SI")){
							vUserSelectionFinished = true;
                        }
                        else{
                        	String vErrMsg = "";
                        	if (vEnvCtrlResponse.length() > 2){
                        		// Strips the leading "NO" from the check result, so "NOnot
                        		// allowed" shows "not allowed".
                        		vErrMsg = vEnvCtrlResponse.substring(2);
                        	}
                        	else{
                        		vErrMsg = LangManager.getMessage("MSG.0009", vEnvironment.getCodice(), this.ls.getUser());
                        	}
                        	
                        	ExtendedOptionPane.showWarningDialog(this, LangManager.getMessage("MSG.0127"), vErrMsg);
                        }
                    }
                } while(!vUserSelectionFinished);
            }
            else {
                // se c'č un ambiente solo possibile leggerlo senza controllare il tipo di messaggio
                vEnvironment = TelbetixUtility.getFirstObject(this.ls.getCodiceConnessione(), "IU", this.ls.getUser());
            }

            if(vEnvironment != null) {
            	return vEnvironment.getCodice();
            }
            else {
            	// Reached when the user cancels the search, or when no first object is read.
            	return NONE;
            }
        }
        else {
        	return "DEFAULT";
        }
    }

}

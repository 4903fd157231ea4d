/*
 * Serves XML over HTTP from the internal application server, either from a test file or from a
 * back-end service call. service first counts and logs the request. A non-blank TEST_PATH
 * parameter makes it read an XML file that must lie inside the provider's TEST folder; otherwise
 * it copies the WTX_* request parameters into a new UIWebXmlService and asks that service for the
 * XML. Both branches end by writing the XML string as the response body, encoded and labelled with
 * the platform default charset. getInnerOAVTable describes the servlet as a two-row grid holding
 * its name and its full URL.
 */
package Telbetix.smeui.uimainmodule.internalappserver.servlet;

import Telbetix.smec_s.utility.FileUtility;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.StringUtility;
import Telbetix.smec_s.utility.SystemUtils;
import Telbetix.smec_s.utility.lang.LangManager;
import Telbetix.smeui.uicommon.uixmlservice.UIWebXmlService;
import Telbetix.smeui.uidatastructure.uigridxml.UIGridXmlObject;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.internalappserver.InternalAppServerManager;
import Telbetix.smeui.uimainmodule.variables.UIVariableManager;
import Telbetix.smeui.uiutilities.UICacheEngine;
import Telbetix.smeui.uiutilities.UIXmlUtilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;

/**
 * Servlet implementation class for Servlet: InternalXMLProviderServlet
 */
public class InternalXMLProviderServlet extends UIAbstractServlet {
    private static final long serialVersionUID = 1L;

    /**
     * Costruttore Default
     */
    public InternalXMLProviderServlet() {
        super();
    }

    Document iDataDoc = null;

    String iCodiceCollegamento = null;
    String iCodiceWeb = null;
    String iTipoServizio = "";
    String iServizio = "";
    String iProgramma = "";
    String iFunzione = "";
    String iMetodo = "";
    String iTipo1 = "";
    String iParametro1 = "";
    String iCodice1 = "";
    String iTipo2 = "";
    String iParametro2 = "";
    String iCodice2 = "";
    String iTipo3 = "";
    String iParametro3 = "";
    String iCodice3 = "";
    String iTipo4 = "";
    String iParametro4 = "";
    String iCodice4 = "";
    String iTipo5 = "";
    String iParametro5 = "";
    String iCodice5 = "";
    String iTipo6 = "";
    String iParametro6 = "";
    String iCodice6 = "";
    String iParametro = "";
    String iInput = "";

    /**
     * Esegue la service richiedendo l'XML al servizio.
     * @param aRequest La request che fa partire la servlet
     * @param aResponse La response che il client si aspetta dalla servlet
     */
    @Override
    public void service(HttpServletRequest aRequest, HttpServletResponse aResponse) throws ServletException, IOException {

        // Request counter kept by the superclass, bumped on every call before any branch runs.
        numrequest++;

        // Logs attributes, remote data, headers and parameters first, so requests that are later
        // rejected with 404 are logged as well.
        logRequest(aRequest, getLogParam(LOG_PARAM.attributes, LOG_PARAM.remote, LOG_PARAM.headers, LOG_PARAM.parameters));

        String vResponse = "";
        String iTestXML;
        // These locals shadow the instance fields of the same names, so service reads and writes
        // only its own per-call copies.
        Document iDataDoc = null;
        String iCodiceCollegamento = null, iCodiceWeb = null, iTipoServizio = null, iServizio = null, iProgramma = null, iFunzione = null, iMetodo = null;
        String iTipo1 = null, iParametro1 = null, iCodice1 = null, iTipo2 = null, iParametro2 = null, iCodice2 = null, iTipo3 = null, iParametro3 = null, iCodice3 = null;
        String iTipo4 = null, iParametro4 = null, iCodice4 = null, iTipo5 = null, iParametro5 = null, iCodice5 = null, iTipo6 = null, iParametro6 = null, iCodice6 = null;
        String iParametro = null, iInput = null;

        // The assignment inside the condition keeps the parameter for later use; a TEST_PATH of
        // only blanks, such as "  ", trims to "" and falls through to the service branch.
        if ((iTestXML = aRequest.getParameter("TEST_PATH")) != null && !"".equalsIgnoreCase(iTestXML.trim())) {

            LogManager.logSYSOUT("XML di test da " + iTestXML);

            //il file di test deve trovarsi all'interno della cartella di test del provider
            File vTestFile = FileUtility.getFile(iTestXML);
            // Built from USER_DIR/LOOCUP_SET/SPR/TEST in canonical form, with a trailing
            // separator, so the prefix test below matches only paths inside that exact folder.
            String vTestDir = new File(SystemUtils.USER_DIR + File.separator + "LOOCUP_SET" + File.separator + "SPR" + File.separator + "TEST").getCanonicalPath() + File.separator;
            // Canonical paths resolve ".." segments, so TEST/../x.xml fails the prefix test, and
            // the trailing separator makes TEST2/a.xml fail too. Because of the short-circuit, a
            // file is parsed only after the path test passes; a file outside the folder and one
            // that does not build into a document both get the same 404.
            if (!vTestFile.getCanonicalPath().startsWith(vTestDir) || (iDataDoc = UIXmlUtilities.buildDocumentFromXmlFile(vTestFile)) == null) {
                // The error page is HTML, so the content type is set to text/html before
                // sendError, unlike the XML content type used on success.
                aResponse.setContentType("text/html;charset=" + Charset.defaultCharset().name());
                aResponse.sendError(HttpServletResponse.SC_NOT_FOUND, LangManager.getMsgDef("MSG.0809","La risorsa non esite"));
                return;
            }

            // The whole parsed test document, serialized back to a string, becomes the response
            // body.
            vResponse = iDataDoc.asXML();

        } else {

            iCodiceCollegamento = aRequest.getSession().getId();

            String vTempCodWeb = aRequest.getParameter("WTX_CODWEB");
            // "".equalsIgnoreCase(null) returns false, so a null parameter reaches the null check
            // without an exception; both null and "" select "WEBUP".
            if (!("".equalsIgnoreCase(vTempCodWeb)) && vTempCodWeb != null) {
                iCodiceWeb = vTempCodWeb;
            } else {
                iCodiceWeb = "WEBUP";
            }

            // getParameter returns null for each WTX_* parameter missing from the request.
            iTipoServizio = aRequest.getParameter("WTX_TIPOSERVIZIO");
            iServizio = aRequest.getParameter("WTX_SERVIZIO");
            iProgramma = aRequest.getParameter("WTX_PROGRAMMA");
            iFunzione = aRequest.getParameter("WTX_FUNZIONE");
            iMetodo = aRequest.getParameter("WTX_METODO");

            iTipo1 = aRequest.getParameter("WTX_TIPO1");
            iParametro1 = aRequest.getParameter("WTX_PARAMETRO1");
            iCodice1 = aRequest.getParameter("WTX_CODICE1");

            iTipo2 = aRequest.getParameter("WTX_TIPO2");
            iParametro2 = aRequest.getParameter("WTX_PARAMETRO2");
            iCodice2 = aRequest.getParameter("WTX_CODICE2");

            iTipo3 = aRequest.getParameter("WTX_TIPO3");
            iParametro3 = aRequest.getParameter("WTX_PARAMETRO3");
            iCodice3 = aRequest.getParameter("WTX_CODICE3");

            iTipo4 = aRequest.getParameter("WTX_TIPO4");
            iParametro4 = aRequest.getParameter("WTX_PARAMETRO4");
            iCodice4 = aRequest.getParameter("WTX_CODICE4");

            iTipo5 = aRequest.getParameter("WTX_TIPO5");
            iParametro5 = aRequest.getParameter("WTX_PARAMETRO5");
            iCodice5 = aRequest.getParameter("WTX_CODICE5");

            iTipo6 = aRequest.getParameter("WTX_TIPO6");
            iParametro6 = aRequest.getParameter("WTX_PARAMETRO6");
            iCodice6 = aRequest.getParameter("WTX_CODICE6");

            iParametro = aRequest.getParameter("WTX_PARAMETRO");
            iInput = aRequest.getParameter("WTX_INPUT");

            // A fresh service object per call, so settings from one request never carry over to
            // the next.
            UIWebXmlService vService = new UIWebXmlService();

            // Turns the UICacheEngine off before the request; this method does not switch it back
            // on.
            UICacheEngine.setEnabled(false);

            // Each setter is called only when its parameter was sent, so a parameter missing from
            // the request leaves that setter uncalled.
            if (iTipoServizio != null) {
                vService.setTipoMessaggio(iTipoServizio);
            }
            if (iServizio != null) {
                vService.setMessaggio(iServizio);
            }
            if (iProgramma != null) {
                vService.setProgramma(iProgramma);
            }
            if (iFunzione != null) {
                vService.setFunzione(iFunzione);
            }
            if (iMetodo != null) {
                vService.setMetodo(iMetodo);
            }

            if (iTipo1 != null) {
                vService.setTipo1(iTipo1);
            }
            if (iParametro1 != null) {
                vService.setParametro1(iParametro1);
            }
            if (iCodice1 != null) {
                vService.setCodice1(iCodice1);
            }

            if (iTipo2 != null) {
                vService.setTipo2(iTipo2);
            }
            if (iParametro2 != null) {
                vService.setParametro2(iParametro2);
            }
            if (iCodice2 != null) {
                vService.setCodice2(iCodice2);
            }

            if (iTipo3 != null) {
                vService.setTipo3(iTipo3);
            }
            if (iParametro3 != null) {
                vService.setParametro3(iParametro3);
            }
            if (iCodice3 != null) {
                vService.setCodice3(iCodice3);
            }

            if (iTipo4 != null) {
                vService.setTipo4(iTipo4);
            }
            if (iParametro4 != null) {
                vService.setParametro4(iParametro4);
            }
            if (iCodice4 != null) {
                vService.setCodice4(iCodice4);
            }

            if (iTipo5 != null) {
                vService.setTipo5(iTipo5);
            }
            if (iParametro5 != null) {
                vService.setParametro5(iParametro5);
            }
            if (iCodice5 != null) {
                vService.setCodice5(iCodice5);
            }

            if (iTipo6 != null) {
                vService.setTipo6(iTipo6);
            }
            if (iParametro6 != null) {
                vService.setParametro6(iParametro6);
            }
            if (iCodice6 != null) {
                vService.setCodice6(iCodice6);
            }

            if (iParametro != null) {
                vService.setParametro(iParametro);
            }
            if (iInput != null) {
                vService.setInput(iInput);
            }

            // The XML is fetched using the HTTP session together with the connection code and
            // session ID taken from MainGuiFrame.
            vResponse = vService.requestXML(aRequest.getSession(), MainGuiFrame.getCodiceConnessione(), MainGuiFrame.getSessionID());

        }

            ByteArrayOutputStream vXMLStream = new ByteArrayOutputStream();
            // getBytes() without arguments uses the platform default charset, the same one named
            // in the content type below, so the declared charset matches the bytes.
            vXMLStream.write(vResponse.getBytes());

            aResponse.setContentType("application/xml;charset=" + Charset.defaultCharset().name());

            // The length counts encoded bytes, not characters: with UTF-8 as default, "<a>è</a>"
            // has 8 characters but 9 bytes.
            aResponse.setContentLength(vXMLStream.size());

            ServletOutputStream out = aResponse.getOutputStream();

            vXMLStream.writeTo(out);

            vXMLStream.close();

            // Flushing pushes the buffered body to the client.
            out.flush();

    }

    /**
     * Codice Funzione per la servlet.
     */
    public String getFunctionCode() {

        // Empty function code: this servlet is not tied to any function code.
        return "";
    }

    /**
     * Ritorna la lista dei parametri che la servlet ha bisogno
     */
    @Override
    String[] getParametersList() {
        // Returns null instead of a list; service reads its inputs straight from the request.
        return null;
    }

    /**
     * Ritorna il valore dei parametri della servlet
     */
    @Override
    String getParametersValue(HttpServletRequest aRequest) {
        // Returns null; no parameter string is built for this servlet.
        return null;
    }

    /**
     * Crea la tabella OAV con nome e URL della servlet
     */
    @Override
    protected UIGridXmlObject getInnerOAVTable() {

        // The definition's name serves as the code, while its service path is both the displayed
        // name and the tail of the URL.
        String vServletCode = getServletDefinition().getName();

        String vServletName = getServletDefinition().getServicePath();

        // Host part of the URL, read from the *IP variable.
        String vIp = UIVariableManager.getVarValue("*IP");

        // Port of the internal server's HTTP listener, turned into a string so it can be checked
        // for emptiness below.
        String vPort = String.valueOf(InternalAppServerManager.getInstance().getHttpPort());

        UIGridXmlObject vRetGrid = UIXmlUtilities.createOAVTable();

        // First row: the localized "Nome" label with the servlet code and path, tagged J/01.
        vRetGrid.addRow(UIXmlUtilities.getOAVGridRow(LangManager.getMsgDef("LAB.0046", "Nome"), "", vServletCode, vServletName, "", "J/01", "", ""));

        // The URL is protocol + IP + optional ":port" + service path; with IP "host", port 8080
        // and path "/xml" it reads protocol + "host:8080/xml", and the colon is added only when
        // the port string is non-empty.
        vRetGrid.addRow(UIXmlUtilities.getOAVGridRow(LangManager.getMsgDef("XXX.0000", "URL"), "J1URL",
                InternalAppServerManager.getInstance().getProtocol() + vIp + (StringUtility.isNotEmptyString(vPort) ? ":" + vPort : "") + vServletName,
                vServletCode, "", "J/02", "", ""));

        return vRetGrid;
    }

}

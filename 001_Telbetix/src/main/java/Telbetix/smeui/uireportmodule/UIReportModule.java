package Telbetix.smeui.uireportmodule;

import Telbetix.smec_s.utility.FileOpener;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smeui.uimainmodule.AbstractModulePanel;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;

import java.awt.BorderLayout;
import java.io.File;

import net.sf.jasperreports.view.JRViewer;

import org.dom4j.Document;

/**
 * Modulo del report di un ReportEvent: fa lavorare un UIReportGenerator sulla funzione (o sul
 * documento dato) e poi apre il prodotto. Un .jrprint si vede nel visore Jasper dentro questo
 * pannello (isOpenViewer); pdf, html e xls si aprono con il programma del sistema.
 */
public class UIReportModule extends AbstractModulePanel {

    private static final long serialVersionUID = 1L;

    private UIReportGenerator iGenerator = null;
    private final boolean iSerial;
    private boolean iOpenViewer = false;

    /**
     * @param aSerial true: il report e' prodotto dentro work(), che ritorna a lavoro finito
     */
    public UIReportModule(MainGuiFrame aMainFrame, UIFunInputStructure aFun, Document aXml, boolean aSerial) {
        super(aMainFrame, aFun, aXml);
        iSerial = aSerial;
        setLayout(new BorderLayout());
    }

    public void work() {
        UIFunInputStructure vFun = getFunInputStructure();
        boolean vBatch = vFun != null && "BCH".equalsIgnoreCase(vFun.getModoGrafico());
        iGenerator = new UIReportGenerator(getMainFrame(), vFun, getXMLDocument(), vBatch);
        // Il costruttore non ha dati se la lettura della funzione e' fallita.
        if (iGenerator.getXMLDocument() == null) {
            iGenerator = null;
            return;
        }
        iGenerator.setSerialExecution(iSerial);
        iGenerator.setGuiEvent(getGuiEvent());
        iGenerator.work();
        if (!iSerial || !iGenerator.isFillResult() || !iGenerator.isOpenProduced())
            return;
        File vOutput = iGenerator.getOutputFile();
        if (vOutput == null || !vOutput.exists())
            return;
        if (vOutput.getName().toLowerCase().endsWith(".jrprint")) {
            try {
                add(new JRViewer(vOutput.getAbsolutePath(), false), BorderLayout.CENTER);
                iOpenViewer = true;
            } catch (Exception ex) {
                LogManager.error(ex);
            }
        } else {
            FileOpener.openFile(vOutput);
        }
    }

    public UIReportGenerator getGenerator() {
        return iGenerator;
    }

    public boolean isOpenViewer() {
        return iOpenViewer;
    }

    @Override
    public String getTitolo1() {
        return iGenerator != null ? iGenerator.getTitolo1() : "";
    }

    @Override
    public String getTitolo2() {
        return iGenerator != null ? iGenerator.getTitolo2() : "";
    }
}

package Telbetix.smeui.uireportmodule;

import Telbetix.smeui.uimainmodule.AbstractModulePanel;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;

import java.awt.BorderLayout;

import javax.swing.JLabel;

import org.dom4j.Document;

/**
 * Plain stand-in: replaces the report viewer panel. It shows only the path of the report file it
 * was given; no caller ever creates it (UIReportGenerator.getModule() stays null).
 */
public class UIReportViewerModule extends AbstractModulePanel {

    private static final long serialVersionUID = 1L;

    public UIReportViewerModule(MainGuiFrame aMainFrame, UIFunInputStructure aFun, Document aXml, String aReportFile) {
        super(aMainFrame, aFun, aXml);
        setLayout(new BorderLayout());
        add(new JLabel("Report: " + aReportFile), BorderLayout.NORTH);
    }
}

package Telbetix.smeui.uiform.vol;

import Telbetix.smeui.uiflow.UIFlowManager;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;

import org.dom4j.Document;

/**
 * Plain stand-in: replaces the volume generator, a flow whose steps produce files collected in
 * one volume. It runs as a plain flow (UIFlowManager); the files are not bound together.
 */
public class UIVolumeGenerator extends UIFlowManager {

    private static final long serialVersionUID = 1L;

    public UIVolumeGenerator(MainGuiFrame aParent, UIFunInputStructure aFun, Document aXml) {
        super(aParent, aFun, aXml);
    }
}

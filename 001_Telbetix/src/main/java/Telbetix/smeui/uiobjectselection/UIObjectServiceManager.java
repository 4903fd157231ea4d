package Telbetix.smeui.uiobjectselection;

import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;

/**
 * Servizi interni per tipo di oggetto (OAV, liste): la sottoclasse del tipo dell'oggetto 1
 * risponde alla funzione con un XML.
 */
public abstract class UIObjectServiceManager {

    protected UIFunInputStructure iFunInput = null;
    protected MainGuiFrame iMainFrame = null;

    public void init(MainGuiFrame aMainFrame, UIFunInputStructure aFunInput) {
        iMainFrame = aMainFrame;
        iFunInput = aFunInput;
    }

    public abstract String requestService();

    /**
     * Risposta del servizio del tipo dell'oggetto 1 (J1, J6); null per gli altri tipi.
     */
    public static String requestService(MainGuiFrame aMainFrame, UIFunInputStructure aFunInput) {
        UIObjectServiceManager vManager = null;
        if ("J1".equalsIgnoreCase(aFunInput.getTipoOggetto1()))
            vManager = new UIObjectJ1ServiceManager();
        else if ("J6".equalsIgnoreCase(aFunInput.getTipoOggetto1()))
            vManager = new UIObjectJ6ServiceManager();
        if (vManager == null)
            return null;
        vManager.init(aMainFrame, aFunInput);
        return vManager.requestService();
    }
}

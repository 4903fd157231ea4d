package Telbetix.smeui.uiutilities;

import Telbetix.smec_s.utility.ImageSearchPathInfo;

import java.util.LinkedList;

/**
 * Voce della cache IMG: il percorso trovato per un oggetto e la traccia della ricerca.
 */
public class ImagePathInfo {

    private final String iPath;
    private final LinkedList<ImageSearchPathInfo> iInfo;

    public ImagePathInfo(String aPath, LinkedList<ImageSearchPathInfo> aInfo) {
        iPath = aPath;
        iInfo = aInfo;
    }

    public String getPath() {
        return iPath;
    }

    public LinkedList<ImageSearchPathInfo> getImageSearchPathInfo() {
        return iInfo;
    }
}

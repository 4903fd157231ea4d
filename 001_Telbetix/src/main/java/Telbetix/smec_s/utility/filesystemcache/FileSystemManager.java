package Telbetix.smec_s.utility.filesystemcache;

import java.io.File;
import java.io.IOException;

/**
 * Costruisce in memoria l'albero di una cartella e vi cerca i file, evitando accessi al disco.
 */
public class FileSystemManager {

    /**
     * Albero di aRoot e delle sue sottocartelle (percorsi canonici).
     * @throws IllegalArgumentException se aRoot non e' una cartella esistente.
     */
    public Node<File> getFileSystemStructure(File aRoot) {
        if (aRoot == null || !aRoot.isDirectory())
            throw new IllegalArgumentException("Cartella non valida: " + aRoot);
        Node<File> vRoot = new Node<File>(canonical(aRoot));
        fill(vRoot);
        return vRoot;
    }

    private void fill(Node<File> aNode) {
        File[] vFiles = aNode.getData().listFiles();
        if (vFiles == null)
            return;
        for (File vFile : vFiles) {
            Node<File> vChild = new Node<File>(canonical(vFile));
            aNode.addChild(vChild);
            if (vFile.isDirectory())
                fill(vChild);
        }
    }

    /**
     * Il nodo di aFile nell'albero aRoot, o null se non c'e'.
     */
    public Node<File> findFile(Node<File> aRoot, File aFile) {
        if (aRoot == null || aFile == null)
            return null;
        File vTarget = canonical(aFile);
        String vRootPath = aRoot.getData().getPath();
        if (!vTarget.getPath().startsWith(vRootPath))
            return null;
        return find(aRoot, vTarget);
    }

    private Node<File> find(Node<File> aNode, File aTarget) {
        if (aNode.getData().equals(aTarget))
            return aNode;
        for (Node<File> vChild : aNode.getChildren()) {
            String vPath = vChild.getData().getPath();
            if (aTarget.getPath().equals(vPath) || aTarget.getPath().startsWith(vPath + File.separator)) {
                Node<File> vFound = find(vChild, aTarget);
                if (vFound != null)
                    return vFound;
            }
        }
        return null;
    }

    private static File canonical(File aFile) {
        try {
            return aFile.getCanonicalFile();
        } catch (IOException ex) {
            return aFile.getAbsoluteFile();
        }
    }
}

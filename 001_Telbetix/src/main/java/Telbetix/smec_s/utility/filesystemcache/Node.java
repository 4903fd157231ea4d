package Telbetix.smec_s.utility.filesystemcache;

import java.util.ArrayList;
import java.util.List;

/**
 * Nodo di un albero generico (usato per l'indice delle cartelle immagini).
 */
public class Node<T> {

    private final T iData;
    private final List<Node<T>> iChildren = new ArrayList<Node<T>>();

    public Node(T aData) {
        iData = aData;
    }

    public T getData() {
        return iData;
    }

    public List<Node<T>> getChildren() {
        return iChildren;
    }

    public void addChild(Node<T> aChild) {
        iChildren.add(aChild);
    }
}

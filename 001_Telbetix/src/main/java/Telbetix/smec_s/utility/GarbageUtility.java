package Telbetix.smec_s.utility;

import java.awt.Component;
import java.awt.Container;

/**
 * Libera un componente grafico chiuso: ne stacca ricorsivamente i figli, cosi' che non restino
 * riferimenti tra i pannelli di un modulo rimosso.
 */
public class GarbageUtility
{
  public static void freeComponent(Component aComponent)
  {
    if (aComponent instanceof Container)
    {
      Container vContainer = (Container) aComponent;
      Component[] vChildren = vContainer.getComponents();
      for (int vI = 0; vI < vChildren.length; vI++) freeComponent(vChildren[vI]);
      vContainer.removeAll();
    }
  }
}

/*
 * Shows a module's header in three stacked rows: a bold first title, a second title, and one line
 * joining the codes and texts of up to three objects.
 */
package Telbetix.smeui.uicommand;

import Telbetix.smec_s.businnesObj.oggetti.Oggetto;
import Telbetix.smeui.uimainmodule.AbstractModulePanel;

import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Header of a module: its two titles and, when present, the codes and texts of its objects.
 */
public class UIHeaderPanel extends JPanel
{
  private static final long serialVersionUID = 1L;

  private JLabel iTitle1 = new JLabel();
  private JLabel iTitle2 = new JLabel();
  private JLabel iObjects = new JLabel();

  public UIHeaderPanel(AbstractModulePanel aModule, Oggetto aOggetto1, Oggetto aOggetto2, Oggetto aOggetto3,
                       Oggetto aOggettoGrafico, String aTitolo1, String aTitolo2)
  {
    super(new GridLayout(3, 1));
    setBorder(new EmptyBorder(2, 8, 2, 8));
    iTitle1.setFont(iTitle1.getFont().deriveFont(Font.BOLD, 14f));
    StringBuilder vObjects = new StringBuilder();
    Oggetto[] vOggetti = new Oggetto[] {aOggetto1, aOggetto2, aOggetto3};
    for (int vI = 0; vI < vOggetti.length; vI++)
    {
      // Objects that are null or have a blank code are skipped entirely, even when their text is
      // set.
      if (vOggetti[vI] == null || vOggetti[vI].getCodice() == null || vOggetti[vI].getCodice().trim().length() == 0) continue;
      // Three spaces separate objects, and " - " plus the text is added only when the text is not
      // blank; e.g. A with text x and B without text give "A - x   B".
      vObjects.append(vObjects.length() > 0 ? "   " : "").append(vOggetti[vI].getCodice().trim());
      if (vOggetti[vI].getTesto() != null && vOggetti[vI].getTesto().trim().length() > 0)
        vObjects.append(" - ").append(vOggetti[vI].getTesto().trim());
    }
    iObjects.setText(vObjects.toString());
    setTitle1(aTitolo1);
    setTitle2(aTitolo2);
    add(iTitle1);
    add(iTitle2);
    add(iObjects);
  }

  public void setTitle1(String aTitle)
  {
    // A null title is shown as an empty label.
    iTitle1.setText(aTitle == null ? "" : aTitle);
  }

  public void setTitle2(String aTitle)
  {
    iTitle2.setText(aTitle == null ? "" : aTitle);
  }

}

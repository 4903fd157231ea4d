/*
 * A hand-run test window for UIObjectField: main opens a server connection, and only if it
 * succeeds builds the frame, whose constructor creates a column of UIObjectField inputs, each
 * paired with a JLabel handed to it at construction. Every field takes the session ID of
 * MainGuiFrame's connection code, so the connection must exist before the constructor runs. Fields
 * vObj4, vObj7 and vObj8 are chained through listener registration, and several fields get preset
 * values. The "getValori" button dumps every field's type, parameter and response to the log
 * through ValuesListener, and two key bindings show info dialogs.
 */
package Telbetix.smeui.uiobjectfield;

import Telbetix.smec_s.net.AbstractNetServer;
import Telbetix.smec_s.utility.ExtendedOptionPane;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.SystemUtils;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.session.SessionManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

/**
 * Implements FocusListener and TestoListener so the frame itself can be registered on vObj8 and
 * log that field's focus changes and text notifications.
 */
public class TestObjectField extends JFrame implements FocusListener, TestoListener
{

  /**
   * One constraints object shared by every addGui call.
   */
  private GridBagConstraints gbc = new GridBagConstraints();
  /**
   * Public so ValuesListener can read each field's iTipo, iParametro and response through its
   * owner reference.
   */
  public UIObjectField vObj1;
  public UIObjectField vObj2;
  public UIObjectField vObj3;
  public UIObjectField vObj4;
  public UIObjectField vObj5;
  public UIObjectField vObj6;
  public UIObjectField vObj7;
  public UIObjectField vObj8;
  public UIObjectField vObj9;
  public UIObjectField vObj9b;
  public UIObjectField vObj10;
  public UIObjectField vObj11;
  public UIObjectField vObj12;

  /**
   * Builds the whole form and packs it; it calls AbstractNetServer for a session ID once per
   * field, so it relies on the connection opened in main.
   */
  public TestObjectField()
  {
    // Modifier 2 is CTRL_MASK and the true flag makes this fire on key release; binding it at
    // WHEN_IN_FOCUSED_WINDOW on the content pane lets Ctrl+Left reach ControlListener from any
    // component in the window.
    KeyStroke
        ks = KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_LEFT, 2, true);
    ((JComponent) getContentPane()).getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
        .put(ks, "CTRLLEFT");
    ( (JComponent) getContentPane()).getActionMap().put("CTRLLEFT", new ControlListener());

    // Runs before any UIObjectField is created.
    UIObjectField.loadHistoryFromFile("UIDF", "DEFAULT");

    // Fifteen rows of two cells: the plain text field, thirteen field/label pairs and the button
    // fill fourteen rows, so each field sits beside its own label.
    getContentPane().setLayout(new GridLayout(15, 2));

    JTextField vObj0 = new JTextField();
    getContentPane().add(vObj0);
    getContentPane().add(new JLabel());

    vObj0.setText("Texfield che sente RETURN");

    // Modifier 0 means plain Enter on key press; unlike the Ctrl+Left binding it is WHEN_FOCUSED,
    // so it fires only while vObj0 has focus.
    KeyStroke
        ks0 = KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ENTER, 0);

    vObj0.getInputMap(JComponent.WHEN_FOCUSED).put(ks0, "ENTER");
    vObj0.getActionMap().put("ENTER", new AbstractAction()
    {
      public void actionPerformed(ActionEvent aE)
      {
        ExtendedOptionPane.showInfoDialog(TestObjectField.this, "Message", "RETURN su texfield");

      }
    });

    // The label is passed to the field and then added to the cell right after it, keeping field
    // and label on the same row.
    JLabel vLabel1 = new JLabel(" ");
    vObj1 = new UIObjectField(this, null, AbstractNetServer.getInstance().
                              getSessionID(MainGuiFrame.getCodiceConnessione()), "D8", "*DMYY", 15, 0,
                              vLabel1);
    vObj1.setTypeControlMode(" ");
    vObj1.setUpperCase(true);
    vObj1.setColumns(10);
    getContentPane().add(vObj1);
    getContentPane().add(vLabel1);
    vObj1.setValue("21031966");

    JLabel vLabel2 = new JLabel(" ");
    vObj2 = new UIObjectField(this, null, null, AbstractNetServer.getInstance().getSessionID(MainGuiFrame.getCodiceConnessione()),
                              "J1", "COL", 15, 0, vLabel2, "Prova2");
    vObj2.setColumns(10);
    getContentPane().add(vObj2);
    getContentPane().add(vLabel2);
    vObj2.setValue("255;000;000");

    JLabel vLabel3 = new JLabel(" ");
    vObj3 = new UIObjectField(this, null, null, AbstractNetServer.getInstance().getSessionID(MainGuiFrame.getCodiceConnessione()),
                              "J1", "FONTSIZE", 15, 0, vLabel3, "Prova3");
    vObj3.setColumns(10);
    getContentPane().add(vObj3);
    getContentPane().add(vLabel3);

    JLabel vLabel4 = new JLabel(" ");
    vObj4 = new UIObjectField(this, null, AbstractNetServer.getInstance().getSessionID(MainGuiFrame.getCodiceConnessione()),
                              "OG", "OG", 2, 0, vLabel4);
    vObj4.setColumns(10);
    getContentPane().add(vObj4);
    getContentPane().add(vLabel4);

    JLabel vLabel7 = new JLabel(" ");
    vObj7 = new UIObjectField(this, null, AbstractNetServer.getInstance().getSessionID(MainGuiFrame.getCodiceConnessione()),
                              "OG", null, 10, 0, vLabel7);
    vObj7.setColumns(10);
    // vObj7 is registered for vObj4's parameter changes, the first link of the chain vObj4 to
    // vObj7 to vObj8.
    vObj4.addParametroListener(vObj7);
    getContentPane().add(vObj7);
    getContentPane().add(vLabel7);

    JLabel vLabel8 = new JLabel(" ");
    vObj8 = new UIObjectField(this, null, AbstractNetServer.getInstance().getSessionID(MainGuiFrame.getCodiceConnessione()),
                              null, null, 15, 0, vLabel8, true);
    vObj8.setColumns(10);
    // vObj8 listens both to vObj4's type and to vObj7's parameter, so it depends on the two fields
    // above it.
    vObj4.addTipoListener(vObj8);
    vObj7.addParametroListener(vObj8);
    getContentPane().add(vObj8);
    getContentPane().add(vLabel8);
    // Values are assigned only after all listener links exist, upstream field first, then vObj7,
    // then vObj8.
    vObj4.setValue("AR");
    vObj7.setValue("ART");
    vObj8.setValue("A01");

    // Only vObj8 reports to this frame, so the focus and text log lines below come from that field
    // alone.
    vObj8.addFocusListener(this);
    vObj8.addTestoListener(this);

    JLabel vLabel5 = new JLabel(" ");
    vObj5 = new UIObjectField(this, null, AbstractNetServer.getInstance().getSessionID(MainGuiFrame.getCodiceConnessione()),
                              "J1", "PATHDIR", 15, 0, vLabel5);
    vObj5.setColumns(10);
    getContentPane().add(vObj5);
    getContentPane().add(vLabel5);

    JLabel vLabel6 = new JLabel(" ");
    vObj6 = new UIObjectField(this, null,
                              AbstractNetServer.getInstance().
                              getSessionID(MainGuiFrame.getCodiceConnessione()), "J1", "PATHFILE",
                              15, 0, vLabel6);
    vObj6.setColumns(10);
    getContentPane().add(vObj6);
    getContentPane().add(vLabel6);

    JLabel vLabel9 = new JLabel(" ");
    vObj9 = new UIObjectField(this, null,
                              AbstractNetServer.getInstance().
                              getSessionID(MainGuiFrame.getCodiceConnessione()), "NR", "", 10, 5,
                              vLabel9);
    vObj9.setColumns(8);
    getContentPane().add(vObj9);
    getContentPane().add(vLabel9);
    vObj9.setValue("0012345678");
    // Reads the response straight after setValue to log how the field returns the ten-character
    // input.
    LogManager.logSYSOUT("Numero immesso: " + vObj9.getResponse());

    JLabel vLabel11 = new JLabel(" ");
    vObj11 = new UIObjectField(this, null,
                               AbstractNetServer.getInstance().
                               getSessionID(MainGuiFrame.getCodiceConnessione()), "J1", "COL", 11, 0,
                               vLabel11);
    vObj11.setColumns(11);
    getContentPane().add(vObj11);
    getContentPane().add(vLabel11);
    vObj11.setValue("");
    LogManager.logSYSOUT("colore= " + vObj11.getResponse());

    JLabel vLabel10 = new JLabel(" ");
    vObj10 = new UIObjectField(this, null,
                               AbstractNetServer.getInstance().
                               getSessionID(MainGuiFrame.getCodiceConnessione()), "CN", "CLI", 15, 0,
                               vLabel10);
    vObj10.setFiltro("LOCA", new String[]{"BS", "*ROVATO*"});
    vObj10.setColumns(10);
    getContentPane().add(vObj10);
    getContentPane().add(vLabel10);
    vObj10.setTypeControlMode("1");

    JLabel vLabel12 = new JLabel(" ");
    vObj12 = new UIObjectField(this, null,
                               AbstractNetServer.getInstance().
                               getSessionID(MainGuiFrame.getCodiceConnessione()), "CN", "AZI", 15, 0,
                               vLabel12);
    vObj12.setColumns(10);
    vObj12.setTypeControlMode("I");
    getContentPane().add(vObj12);
    getContentPane().add(vLabel12);

    // Added as the last cell; pack then sizes the frame to the preferred sizes of the grid
    // contents.
    JButton vBtn = new JButton("getValori");
    getContentPane().add(vBtn);
    vBtn.addActionListener(new ValuesListener(this));
    pack();
  }

  public TestObjectField(String sTitle)
  {
    this();
    setTitle(sTitle);
  }

  /**
   * Entry point: sets the look and feel, connects, then either shows the frame or exits.
   */
  public static void main(String[] args)
  {
    String vUsrDir = SystemUtils.USER_HOME;
    LogManager.logSYSOUT("Dir Utente: " + vUsrDir);

    try
    {
      // If the system look and feel can't be set the exception is swallowed and Swing keeps its
      // default.
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    }
    catch (Exception exc)
    { ; }
    // Must complete before the frame is built, because the constructor asks this connection for
    // session IDs.
    AbstractNetServer.getInstance().connect(MainGuiFrame.getCodiceConnessione(), "host.example",
        "UIDF", "PASSWORD", "",
        "*LIBL", "JAJAC0", false, -1);
    // The frame is created only when the connection under MainGuiFrame's code reports connected.
    if (AbstractNetServer.getInstance().isConnected(MainGuiFrame.getCodiceConnessione()))
    {
      LogManager.logSYSOUT("Connessione OK");

      TestObjectField vFrame = new TestObjectField();
      vFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      vFrame.setVisible(true);
    }
    else
    {
      LogManager.logSYSOUT("Connessione fallita");
      // On a failed connection no window is built and shutdown goes through SessionManager with
      // status 0.
      SessionManager.getInstance().manageSystemExit(0);

    }
  }

  /**
   * Places aChild in aFather with the given grid position, span, weights, fill, anchor and insets;
   * aFather must use a GridBagLayout or the cast fails.
   */
  public void addGui(Container aFather, Component aChild, int aGX, int aGY, int aGW, int aGH,
                     double aWx, double aWy, int aFill, int aAnchor, Insets aInsets)
  {
    gbc.gridx = aGX;
    gbc.gridy = aGY;
    gbc.gridwidth = aGW;
    gbc.gridheight = aGH;
    gbc.weightx = aWx;
    gbc.weighty = aWy;
    gbc.fill = aFill;
    gbc.anchor = aAnchor;
    gbc.insets = aInsets;
    ( (GridBagLayout) aFather.getLayout()).setConstraints(aChild, gbc);
    aFather.add(aChild);
  }

  public void focusGained(FocusEvent e)
  {
    LogManager.logSYSOUT("focusgained di TestObjectField");
  }

  public void focusLost(FocusEvent e)
  {
    LogManager.logSYSOUT("focuslost di TestObjectField");
  }

  /**
   * Called by vObj8 through TestoListener; only the event's notified string is logged.
   */
  public void notifyTesto(FieldEvent evt)
  {
    LogManager.logSYSOUT("Testo notificato:" + evt.iStringaNotificata);
  }

  /**
   * Bound to the "getValori" button; it holds the frame explicitly instead of using the outer
   * instance.
   */
  class ValuesListener
      implements ActionListener
  {
    TestObjectField owner;

    ValuesListener(TestObjectField aOwner)
    {
      owner = aOwner;
    }

    public void actionPerformed(ActionEvent e)
    {
      // One line per field in the form "ObjN tipo=type-parameter valore=response", logged as a
      // single block.
      StringBuffer vValori = new StringBuffer();
      vValori.append("Obj1 tipo=" + owner.vObj1.iTipo + "-" + owner.vObj1.iParametro + " valore=" +
                     owner.vObj1.getResponse() + "\n");
      vValori.append("Obj2 tipo=" + owner.vObj2.iTipo + "-" + owner.vObj2.iParametro + " valore=" +
                     owner.vObj2.getResponse() + "\n");
      vValori.append("Obj3 tipo=" + owner.vObj3.iTipo + "-" + owner.vObj3.iParametro + " valore=" +
                     owner.vObj3.getResponse() + "\n");
      vValori.append("Obj4 tipo=" + owner.vObj4.iTipo + "-" + owner.vObj4.iParametro + " valore=" +
                     owner.vObj4.getResponse() + "\n");
      vValori.append("Obj5 tipo=" + owner.vObj5.iTipo + "-" + owner.vObj5.iParametro + " valore=" +
                     owner.vObj5.getResponse() + "\n");
      vValori.append("Obj6 tipo=" + owner.vObj6.iTipo + "-" + owner.vObj6.iParametro + " valore=" +
                     owner.vObj6.getResponse() + "\n");
      vValori.append("Obj7 tipo=" + owner.vObj7.iTipo + "-" + owner.vObj7.iParametro + " valore=" +
                     owner.vObj7.getResponse() + "\n");
      vValori.append("Obj8 tipo=" + owner.vObj8.iTipo + "-" + owner.vObj8.iParametro + " valore=" +
                     owner.vObj8.getResponse() + "\n");
      vValori.append("Obj9 tipo=" + owner.vObj9.iTipo + "-" + owner.vObj9.iParametro + " valore=" +
                     owner.vObj9.getResponse() + "\n");
      vValori.append("Obj10 tipo=" + owner.vObj10.iTipo + "-" + owner.vObj10.iParametro +
                     " valore=" +
                     owner.vObj10.getResponse() + "\n");
      vValori.append("Obj011 tipo=" + owner.vObj11.iTipo + "-" + owner.vObj11.iParametro +
                     " valore=" +
                     owner.vObj11.getResponse() + "\n");
      vValori.append("Obj12 tipo=" + owner.vObj12.iTipo + "-" + owner.vObj12.iParametro +
                     " valore=" +
                     owner.vObj12.getResponse() + "\n");
      LogManager.logSYSOUT("VALORI =\n" + vValori.toString());
    }
  }

  /**
   * A hand-written Action: always enabled, setEnabled and putValue ignored, no property listeners
   * kept, and getValue returns null for every key, so it carries no name or icon and only its
   * actionPerformed matters.
   */
  public class ControlListener
      implements Action
  {
    public boolean isEnabled()
    {
      return true;
    }

    public void setEnabled(boolean aB)
    {
    }

    public void addPropertyChangeListener(PropertyChangeListener aListener)
    {
    }

    public void removePropertyChangeListener(PropertyChangeListener aListener)
    {
    }

    public Object getValue(String aKey)
    {
      return null;
    }

    public void putValue(String aKey, Object aValue)
    {
    }

    /**
     * Reached through the "CTRLLEFT" key in the content pane's action map.
     */
    public void actionPerformed(ActionEvent aE)
    {
      ExtendedOptionPane.showInfoDialog(TestObjectField.this, "Info", "OK");
    }

  }

  /**
   * Only logs "F4" when an action event arrives.
   */
  protected class F4ActionListener
      implements ActionListener
  {
    public void actionPerformed(ActionEvent evt)
    {
      LogManager.logSYSOUT("F4");
    }
  }
}

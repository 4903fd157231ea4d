package Telbetix.smeui.uiobjectfield;

import Telbetix.smec_s.businnesObj.oggetti.Oggetto;
import Telbetix.smeui.uiobjectselection.UIObjectSearchInterface;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Plain stand-in: replaces the object field (a text field typed by object type and parameter,
 * with decoding, checks, history and search). Here: the value as typed, optionally upper-cased;
 * F4 opens the search if one was given; Enter notifies the TestoListeners; the value of a field
 * becomes the type or parameter of the fields listening to it.
 */
public class UIObjectField extends JTextField {
	private static final long serialVersionUID = 1L;
	String iTipo;
	String iParametro;
	private boolean iUpperCase = false;
	private UIObjectSearchInterface iSearch;
	private Vector iTipoListeners = new Vector();
	private Vector iParametroListeners = new Vector();
	private Vector iTestoListeners = new Vector();

	public UIObjectField(Window aOwner, Object aX, String aSessionID, String aTipo, String aParametro, int aLen, int aDec, JLabel aDesc) {
		this(aOwner, aX, null, aSessionID, aTipo, aParametro, aLen, aDec, aDesc, null, false, null, null);
	}

	public UIObjectField(Window aOwner, Object aX, String aSessionID, String aTipo, String aParametro, int aLen, int aDec, JLabel aDesc, boolean aDynamicType) {
		this(aOwner, aX, null, aSessionID, aTipo, aParametro, aLen, aDec, aDesc, null, aDynamicType, null, null);
	}

	public UIObjectField(Window aOwner, Object aX, Object aY, String aSessionID, String aTipo, String aParametro, int aLen, int aDec, JLabel aDesc, String aTitle) {
		this(aOwner, aX, aY, aSessionID, aTipo, aParametro, aLen, aDec, aDesc, aTitle, false, null, null);
	}

	public UIObjectField(Window aOwner, Object aX, Object aY, String aSessionID, String aTipo, String aParametro, int aLen, int aDec, JLabel aDesc, String aTitle, boolean aDynamicType, UIObjectSearchInterface aSearch, ImageIcon aIcon) {
		iTipo = aTipo;
		iParametro = aParametro;
		iSearch = aSearch;
		addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent aE) {
				if (aE.getKeyCode() == KeyEvent.VK_F4 && iSearch != null) {
					iSearch.setTipo(iTipo);
					iSearch.setParametro(iParametro);
					iSearch.setCodice(getText());
					iSearch.doSearch();
					Oggetto vObj = iSearch.getSelectedObject();
					if (vObj != null) {
						setValue(vObj.getCodice());
					}
				}
			}
		});
	}

	public void setTypeControlMode(String aMode) {
	}

	public void setUpperCase(boolean aUpperCase) {
		iUpperCase = aUpperCase;
	}

	public void setAcceptAllChar(boolean aAccept) {
	}

	public void setFiltro(String aCampo, String[] aValori) {
	}

	public void setValue(String aValue) {
		setText(aValue);
		for (int i = 0; i < iTipoListeners.size(); i++) {
			((UIObjectField) iTipoListeners.get(i)).iTipo = aValue;
		}
		for (int i = 0; i < iParametroListeners.size(); i++) {
			((UIObjectField) iParametroListeners.get(i)).iParametro = aValue;
		}
	}

	public String getResponse() {
		return getResponse(true);
	}

	/** The value; with aControl the upper-case setting is applied. */
	public String getResponse(boolean aControl) {
		return aControl && iUpperCase ? getText().toUpperCase() : getText();
	}

	public void addTipoListener(UIObjectField aField) {
		iTipoListeners.add(aField);
	}

	public void addParametroListener(UIObjectField aField) {
		iParametroListeners.add(aField);
	}

	/** Enter is taken by the field only once it has a TestoListener (else the window's Enter binding gets it). */
	public void addTestoListener(TestoListener aListener) {
		if (iTestoListeners.isEmpty()) {
			addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent aE) {
					for (int i = 0; i < iTestoListeners.size(); i++) {
						((TestoListener) iTestoListeners.get(i)).notifyTesto(new FieldEvent(getResponse()));
					}
				}
			});
		}
		iTestoListeners.add(aListener);
	}

	public static void loadHistoryFromFile(String aUser, String aEnv) {
	}

	public static void saveHistoryInFile(String aUser, String aEnv) {
	}
}

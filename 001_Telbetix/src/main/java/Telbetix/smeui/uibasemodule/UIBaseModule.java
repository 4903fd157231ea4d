package Telbetix.smeui.uibasemodule;

import Telbetix.smec_s.businnesObj.oggetti.Oggetto;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.StringUtility;
import Telbetix.smeui.uicommon.uixmlservice.UIXmlProvider;
import Telbetix.smeui.uimainmodule.AbstractModulePanel;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uimainmodule.events.GenericGuiEvent;
import Telbetix.smeui.uipopupmenu.UIPopupMenu;
import Telbetix.smeui.uiutilities.UIXmlUtilities;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Plain stand-in: replaces the base module of the first menu, and is the common base of the plain
 * module stand-ins (chart, cube, gantt, graph, map, doc, SPC, workflow ...). It shows the rows of
 * the reply XML (given, or read for its function), one line per element with its attributes. A module
 * without a panel notifies the event's finish listeners with the reply as result when its work is
 * done; for a shown module the frame does it when the module is closed (undo).
 */
public class UIBaseModule extends AbstractModulePanel {
	private static final long serialVersionUID = 1L;
	private boolean iNotified = false;
	protected DefaultListModel iRows = new DefaultListModel();
	protected JList iList = new JList(iRows);

	public UIBaseModule(MainGuiFrame aFrame, UIFunInputStructure aFun, Document aDoc) {
		super(aFrame, aFun, aDoc);
		// without a given reply the module reads its function's
		if (aDoc == null && aFun != null) {
			setXMLDocument(UIXmlUtilities.buildDocumentFromXmlString(UIXmlProvider.readXml(aFrame, aFun)));
		}
		setLayout(new BorderLayout());
		add(new JScrollPane(iList), BorderLayout.CENTER);
		if (getXMLDocument() != null) {
			addRows(getXMLDocument().getRootElement(), "");
		}
	}

	public UIBaseModule(MainGuiFrame aFrame, UIFunInputStructure aFun, Document aDoc, GenericGuiEvent aFirstEvent) {
		this(aFrame, aFun, aDoc);
	}

	private void addRows(Element aEl, String aIndent) {
		StringBuilder vRow = new StringBuilder(aIndent).append(aEl.getName());
		for (Iterator i = aEl.attributeIterator(); i.hasNext();) {
			Attribute vAtt = (Attribute) i.next();
			vRow.append("  ").append(vAtt.getName()).append("=").append(vAtt.getValue());
		}
		iRows.addElement(vRow.toString());
		for (Iterator i = aEl.elementIterator(); i.hasNext();) {
			addRows((Element) i.next(), aIndent + "    ");
		}
	}

	/** Notifies the finish listeners of the module's event with the reply as result. */
	protected void notifyFinished() {
		GenericGuiEvent vEvt = getGuiEvent();
		if (vEvt == null || iNotified) {
			return;
		}
		iNotified = true;
		if (vEvt.getOriginatedResult() == null && getXMLDocument() != null) {
			vEvt.setOriginatedResult(getXMLDocument().asXML());
		}
		MainGuiFrame.notifyFinishedGuiEvent(vEvt);
	}

	/** Runs an Exec of the reply through the frame, as the menus do. */
	protected void dispatchExec(String aTipo, String aParametro, String aCodice, String aTesto, String aExec, String[] aValori) {
		if (StringUtility.isNotEmpty(aExec)) {
			UIPopupMenu.buildPopupListener(getMainFrame(), this, aTipo, aParametro, aCodice, aTesto, "", aExec, aValori).actionPerformed(null);
		}
	}

	/** The object popup menu (right click). */
	protected void showPopup(Component aComp, int aX, int aY, String aTipo, String aParametro, String aCodice, String aTesto) {
		new UIPopupMenu(getMainFrame(), getMainFrame(), this, MainGuiFrame.getSessionID(), new Oggetto(aTipo, aParametro, aCodice, aTesto)).show(aComp, aX, aY);
	}

	/** For modules that work in a window of their own (work()). */
	public void work() {
		JFrame vFrame = new JFrame(getClass().getSimpleName());
		vFrame.getContentPane().add(this);
		vFrame.setSize(600, 400);
		vFrame.setVisible(true);
		notifyFinished();
	}

	/** Image of the rows, for the IMG graphic mode. */
	public File getImage() {
		try {
			setSize(600, Math.max(100, iRows.size() * 18 + 20));
			doLayout();
			iList.setSize(getSize());
			BufferedImage vImg = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_RGB);
			iList.paint(vImg.getGraphics());
			File vFile = File.createTempFile("img" + getModuleCode(), ".png");
			ImageIO.write(vImg, "png", vFile);
			return vFile;
		} catch (Exception e) {
			LogManager.error(e);
			return null;
		}
	}
}

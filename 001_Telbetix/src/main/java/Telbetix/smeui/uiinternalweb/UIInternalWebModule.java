package Telbetix.smeui.uiinternalweb;

import Telbetix.smeui.uibasemodule.UIBaseModule;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uimainmodule.events.GenericGuiEvent;

import java.util.Hashtable;

import org.dom4j.Document;

/**
 * Plain stand-in: replaces the internal web browser module; shows the reply's rows (see UIBaseModule).
 * A WEL function (built, not shown, by the frame) goes to the external browser of the session: the
 * first one opens its ExternalBrowserManager (agenda page and JMS queues of the session), the next
 * ones are sent to it as actions, and the event ends there.
 */
public class UIInternalWebModule extends UIBaseModule {
	private static final long serialVersionUID = 1L;

	/** ExternalBrowserManager aperto per ogni sessione */
	static final Hashtable<String, ExternalBrowserManager> BROWSERS = new Hashtable<String, ExternalBrowserManager>();

	public UIInternalWebModule(MainGuiFrame aFrame, UIFunInputStructure aFun, Document aDoc) {
		super(aFrame, aFun, aDoc);
		if (aFun != null && "WEL".equalsIgnoreCase(aFun.getProgramma())) {
			ExternalBrowserManager vBrowser = BROWSERS.get(MainGuiFrame.getSessionID());
			if (vBrowser != null) {
				vBrowser.requestAction(aFun);
			} else {
				vBrowser = new ExternalBrowserManager();
				if (vBrowser.initialize(aFun))
					BROWSERS.put(MainGuiFrame.getSessionID(), vBrowser);
			}
		}
	}

	/** The frame shows no WEL module, so nothing closes it: its event ends once it has gone to the browser. */
	@Override
	public void setGuiEvent(GenericGuiEvent aGuiEvent) {
		super.setGuiEvent(aGuiEvent);
		if (getFunInputStructure() != null && "WEL".equalsIgnoreCase(getFunInputStructure().getProgramma()))
			notifyFinished();
	}

}

/*
 * Connects an external server to a Java plugin. The wrapper made here instantiates, by reflection,
 * the class named by the server's "class" parameter and hands it the current session and this
 * server in initialize. Requests and destroy go to that plugin, while ping answers a fixed string
 * without calling it.
 */
package Telbetix.smeui.uicommon.uiexternalservices.java;

import Telbetix.smec_s.utility.LogManager;
import Telbetix.smeui.uicommon.uiexternalservices.UIAbstractExternalServer;
import Telbetix.smeui.uicommon.uiexternalservices.UIAbstractExternalServerWrapper;
import Telbetix.smeui.uicommon.uiexternalservices.UILoocupSession;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;

import org.dom4j.Element;

/**
 * Server esterno di tipo JAVA: le richieste vanno al plugin indicato dal parametro "class".
 */
public class UIJavaExternalServer extends UIAbstractExternalServer
{
	public UIJavaExternalServer(Element aServerElement)
	{
		super(aServerElement);
	}

	@Override
	protected UIAbstractExternalServerWrapper createWrapper()
	{
		final UIJavaExternalServer vServer = this;
		return new UIAbstractExternalServerWrapper(this)
		{
			private UIJavaExternalServerInterface iPlugin;

			public boolean initialize()
			{
				try
				{
					// A class that cannot be found or instantiated returns false here, so the
					// manager disables the server.
					iPlugin = (UIJavaExternalServerInterface) Class.forName(getParameterValue("class")).newInstance();
				}
				catch (ReflectiveOperationException e)
				{
					LogManager.error(e);
					return false;
				}
				return iPlugin.initialize(new UILoocupSession(), vServer);
			}

			public String readExtServiceXml(UIFunInputStructure aFunInput)
			{
				return iPlugin.readServiceXml(aFunInput);
			}

			public String ping()
			{
				return "PING";
			}

			public void destroy()
			{
				iPlugin.destroy();
			}
		};
	}
}

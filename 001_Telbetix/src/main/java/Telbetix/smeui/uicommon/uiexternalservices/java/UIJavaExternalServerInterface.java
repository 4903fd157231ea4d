package Telbetix.smeui.uicommon.uiexternalservices.java;

import Telbetix.smeui.uicommon.uiexternalservices.UILoocupSession;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;

/**
 * Plugin java di un server esterno (parametro "class" del server).
 */
public interface UIJavaExternalServerInterface
{
	boolean initialize(UILoocupSession aLoocupSession, UIJavaExternalServer aServer);

	String readServiceXml(UIFunInputStructure aFunInput);

	void destroy();
}

package Telbetix.smeui.uimainmodule.internalservices;

import static org.junit.Assert.assertTrue;

import Telbetix.smeui.uicommon.uixmlservice.UIXmlProvider;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uimainmodule.events.GridEvent;
import Telbetix.smeui.uimainmodule.events.TreeEvent;
import Telbetix.smeui.uimainmodule.internalappserver.ProviderServer;
import Telbetix.smeui.uimainmodule.internalappserver.ProviderServer.QuickFrame;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Internal services answered in the client (a signed-on session and a main window, as in ProviderServer).
 */
public class UIInternalServiceManagerTest
{
  @BeforeClass
  public static void open() throws Exception
  {
    ProviderServer.start();
    ProviderServer.openFrame();
  }

  @AfterClass
  public static void close() throws Exception
  {
    ProviderServer.closeFrame();
  }

  /** --data<file>: the start function XML.RUN shows the file's XML in the module its Service names. */
  @Test
  public void xmlRunShowsTheDataFile() throws Exception
  {
    File vFile = new File(ProviderServer.WORK, "dati.xml");
    Files.write(vFile.toPath(), "<UiSmeup><Service Funzione=\"F(TRE;X;Y)\"/><Oggetti><Oggetto Codice=\"A1\"/></Oggetti></UiSmeup>".getBytes("UTF-8"));
    QuickFrame.LAST = null;
    UIXmlProvider.readXml(UIFunInputStructure.getFunInputStructure("F(INT;JA_00_00;XML.RUN) 1(J1;PATHFILE;" + vFile.getPath() + ")"));
    assertTrue(String.valueOf(QuickFrame.LAST), QuickFrame.LAST instanceof TreeEvent);
    assertTrue(QuickFrame.LAST.getXMLAsDocument().asXML().contains("Codice=\"A1\""));
  }

  /** The About box's system info (SER.VAR) shows the session's variables as a grid. */
  @Test
  public void serVarShowsTheSessionVariables() throws Exception
  {
    ProviderServer.setVar("SERVAR.TEST", "valore di prova");
    QuickFrame.LAST = null;
    UIXmlProvider.readXml(UIFunInputStructure.getFunInputStructure("F(INT;JA_00_10;SER.VAR) 1(J1;MNU;SER.VAR)"));
    assertTrue(String.valueOf(QuickFrame.LAST), QuickFrame.LAST instanceof GridEvent);
    assertTrue(QuickFrame.LAST.getXMLAsDocument().asXML().contains("Fld=\"SERVAR.TEST||||valore di prova|"));
  }
}

package Telbetix.smeui.uimainmodule.internalappserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Telbetix.smeui.uimainmodule.session.SessionManager;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentResponse;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * AuthenticateService signs the user on with jt400 (validateSignon on 127.0.0.1, answered by the sign-on stand-in
 * with the users of the Asup stand-in), then opens the user's session.
 */
public class AuthenticateSignonTest
{
  private static HttpClient CLIENT;

  @BeforeClass
  public static void start() throws Exception
  {
    ProviderServer.start();
    CLIENT = new HttpClient();
    CLIENT.start();
  }

  @AfterClass
  public static void stop() throws Exception
  {
    CLIENT.stop();
  }

  private static ContentResponse post(String aUser, String aPassword) throws Exception
  {
    return CLIENT.POST(ProviderServer.URL + "/AuthenticateService").param("usr", aUser).param("pwd", aPassword)
        .param("server", "127.0.0.1").param("env", "01").send();
  }

  /** A user of the users file signs on and gets the code of a new session, open on environment 01. */
  @Test
  public void validUserGetsSession() throws Exception
  {
    ContentResponse vResp = post("demo", "demo");
    String vBody = vResp.getContentAsString();
    assertEquals(vBody, 200, vResp.getStatus());
    String vCode = vBody.replaceAll("(?s).*<Oggetto Codice=\"([^\"]*)\".*", "$1");
    assertTrue(vBody, SessionManager.getInstance().isValidSession(vCode) && !"_DEFAULT".equals(vCode));
    assertEquals("01", SessionManager.getInstance().getSession(vCode).getEnvironmentCode());
    SessionManager.getInstance().closeSession(vCode);
  }
}

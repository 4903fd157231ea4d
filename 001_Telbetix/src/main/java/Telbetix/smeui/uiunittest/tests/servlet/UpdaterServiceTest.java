/*
 * Exercises an updater HTTP endpoint as a test. testDownload reads context parameters into the
 * shared fields, falling back to the configured server and protocol and to defaults of 1 thread
 * and 5 downloads. When TEST is SIMPLE, it makes one synchronous request for the given action and
 * records the outcome. Otherwise execCompleteTest starts background threads that repeat info and
 * update requests. execAction builds its URL from the fields and saves each reply to a session
 * temp file, so the fields must be set before it runs.
 */
package Telbetix.smeui.uiunittest.tests.servlet;

import Telbetix.smec_s.utility.FileUtility;
import Telbetix.smec_s.utility.HTTPRequester;
import Telbetix.smec_s.utility.HTTPRequesterException;
import Telbetix.smec_s.utility.HTTPSRequester;
import Telbetix.smec_s.utility.StringUtility;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.variables.UIVariableManager;
import Telbetix.smeui.uiresource.utility.UIResourceUtility;
import Telbetix.smeui.uiunittest.LoocupTestCase;
import Telbetix.smeui.uiunittest.UnitTestResult;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

public class UpdaterServiceTest extends LoocupTestCase
{
  /**
   * Raw string parameters shared by every thread that execCompleteTest starts; those threads only
   * read them.
   */
  String version,extraParameters,provider,prot,test,num_thread,num_download;

  public void testDownload() throws IOException {	    
    // version, action and p have no defaults, and a missing one is concatenated into the URL as
    // the text null.
    version = getContext().getParameter("version");
    String action = getContext().getParameter("action");
    extraParameters=getContext().getParameter("p");
    provider=getContext().getParameter("PROVIDER");
    if (StringUtility.isEmpty(provider))
    	provider=UIVariableManager.resolveRemoteVariables(UIVariableManager.getVarValue("J8_SERVER"));
    prot=getContext().getParameter("PROT");
    if (StringUtility.isEmpty(prot))
    	prot=UIResourceUtility.getProtocol();
    test=getContext().getParameter("TEST");
    num_thread = getContext().getParameter("NUM_THRD");
    if (StringUtility.isEmpty(num_thread))
    	num_thread="1";
    num_download=getContext().getParameter("NUM_DWNLD");
    if (StringUtility.isEmpty(num_download))
    	num_download="5";
	UnitTestResult result = new UnitTestResult();
    String xml = "<Base/>";
    long startTime=System.currentTimeMillis();
    // Only SIMPLE, in any case, takes the single-request path; a missing TEST runs the complete
    // test, which sets no result here.
    if ("SIMPLE".equalsIgnoreCase(test))
    {
	    try {
			execAction(action);
		    // Success means only that no listed exception was thrown; the xml is always the fixed
		    // "<Base/>", and the time includes the request.
		    result.setResult(true); 
		    result.setXml(xml);
		    result.setTotalExectionTime(System.currentTimeMillis()-startTime);
		    setResult(result);
		} catch (KeyManagementException | NoSuchAlgorithmException | HTTPRequesterException | InterruptedException
				| ExecutionException | TimeoutException e) {
			// IOException is not caught here and propagates out of testDownload.
			e.printStackTrace();
		    result.setResult(false); 
		    result.setXml(xml);
		    result.setTotalExectionTime(System.currentTimeMillis()-startTime);
		    setResult(result);
		}
    }		    
    else
    	execCompleteTest();
  }

	private void execCompleteTest() {
		// Both counts are parsed before any thread starts, so a non-numeric value throws here and
		// no thread runs.
		int numDownload=Integer.parseInt(num_download);
		int numThread=Integer.parseInt(num_thread);
		for (int i=0;i<numThread;i++)
		{
			// Each thread runs numDownload rounds of "info" then "update", so the default is
			// 1×5×2=10 requests. Errors are only printed and the loop goes on. Threads are never
			// joined.
			Thread t = new Thread()
			{
				public void run()
				{
					for (int i=0;i<numDownload;i++)
					{
						try {
							execAction("info");
							execAction("update");
						} catch (KeyManagementException | NoSuchAlgorithmException | IOException | HTTPRequesterException
								| InterruptedException | ExecutionException | TimeoutException e) {
							e.printStackTrace();
						}							
					}
				}
			};
			t.start();
		}
	}

	private void execAction(String action) throws MalformedURLException, IOException, HTTPRequesterException, KeyManagementException, NoSuchAlgorithmException, InterruptedException, ExecutionException, TimeoutException {
		String vUrlBase = prot+"://"+provider
				+ "/UpdaterService?action="+action+"&version="+version+"&p="+extraParameters;
		String name="T"+System.currentTimeMillis()+"_"+Thread.currentThread().getId();
		// The "info" reply is saved as .info and anything else as .zip, both named T plus the
		// current millis and the calling thread's id.
		if ("info".equalsIgnoreCase(action))
			name+=".info";
		else
			name+=".zip";
		File vOutputFile = FileUtility.getLoocupTempFile(MainGuiFrame.getSessionID(), "UPDATE", name);
		// Only "HTTP", in any case, uses the plain requester; every other protocol value goes
		// through HTTPSRequester.
		if ("HTTP".equalsIgnoreCase(prot))
			HTTPRequester.getFile(vUrlBase, null, vOutputFile);
		else 
			HTTPSRequester.getFile(vUrlBase, null, vOutputFile);
	}
  
}

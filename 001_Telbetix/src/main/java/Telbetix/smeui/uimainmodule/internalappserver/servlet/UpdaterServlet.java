/*
 * Serves update packages from a folder on disk, set by PROVIDER_UPDATE_FOLDER, with one subfolder
 * per version. GET and POST run the same code: action=info returns the version's update.info and
 * starts zipping the version folder on a background thread, while any other action streams
 * <version>.zip, building it first in the request thread if it does not exist yet. Two marker
 * files beside the zip carry state between requests and threads: <version>_zip_started.txt is
 * created to claim the zipping job and renamed to <version>_zip_created.txt when zipping ends
 * without error. The checksum and timestamp checks are overridden to always pass.
 */
package Telbetix.smeui.uimainmodule.internalappserver.servlet;

import Telbetix.smec_s.utility.FileUtility;
import Telbetix.smec_s.utility.LogManager.LEVEL;
import Telbetix.smec_s.utility.StringUtility;
import Telbetix.smec_s.utility.SystemUtils;
import Telbetix.smec_s.utility.lang.LangManager;
import Telbetix.smeui.uidatastructure.uigridxml.UIGridXmlObject;
import Telbetix.smeui.uimainmodule.internalappserver.InternalAppServerManager;
import Telbetix.smeui.uimainmodule.variables.UIVariableManager;
import Telbetix.smeui.uiutilities.UIXmlUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UpdaterServlet extends UIAbstractServlet
{
  @Override
  protected void doGet(HttpServletRequest aRequest, HttpServletResponse aResponse) throws ServletException, IOException
  {
    // Both methods share one code path, so GET and POST requests behave the same.
    doPost(aRequest, aResponse);
  }

  protected void doPost(HttpServletRequest aRequest, HttpServletResponse aResponse) throws ServletException, IOException
  {
    numrequest++;
    boolean isGet = "GET".equalsIgnoreCase(aRequest.getMethod());
    // All four log groups are on, so each request's attributes, headers, parameters and remote
    // address reach the debug log.
    logRequest(aRequest, getLogParam(UIAbstractServlet.LOG_PARAM.attributes, UIAbstractServlet.LOG_PARAM.remote, UIAbstractServlet.LOG_PARAM.headers, UIAbstractServlet.LOG_PARAM.parameters));
    String vAction = getParameterValue(aRequest, "action");

    // An empty or missing variable falls back to the fixed path on the next line.
    String vPath = UIVariableManager.getSolvedVarValue("PROVIDER_UPDATE_FOLDER");
    if(StringUtility.isEmpty(vPath))
      vPath = "c:\\tmp\\aaa_update_loocup\\";
    if(StringUtility.isEmpty(vPath))
      vPath = SystemUtils.USER_DIR+File.separator+"LOOCUP_UPD";
    
    String vVersion = getParameterValue(aRequest, "version");
    String vResourcePath = getParameterValue(aRequest, "p");
    // la versione non deve poter uscire dalla cartella degli aggiornamenti
    boolean vSafeVersion = vVersion == null
        || !(vVersion.contains("..") || vVersion.contains("/") || vVersion.contains("\\"));
    
    File vVersionFolder = FileUtility.getFile(vPath + File.separator + vVersion);
    if(vSafeVersion && vVersionFolder != null && vVersionFolder.exists())
    {
      File vVersionZip = FileUtility.getFile(vPath + File.separator + vVersion + ".zip");
      // These are plain File objects; whether they exist on disk is the state that later requests
      // and the zipping thread read.
      final File zipLockFile = new File(vPath + File.separator + vVersion + "_zip_started.txt");
      final File zipCreatedFile = new File(vPath + File.separator + vVersion + "_zip_created.txt");

      if("info".equalsIgnoreCase(vAction)){
        //info: restituisce i metadati di update (update.info) e prepara lo zip in background
        if(!vVersionZip.exists() && zipLockFile.createNewFile())
        {
          final File vVersionFolder1 = vVersionFolder;
          final File vVersionZip1 = vVersionZip;
          Thread t = new Thread(){
            public void run()
            {
              try
              {
                zipFolder(vVersionFolder1, vVersionZip1, zipLockFile);
                // The rename comes only after zipFolder returns, so the created marker means the
                // zip was finished.
                zipLockFile.renameTo(zipCreatedFile);
              } catch (IOException e)
              {
                e.printStackTrace();
                SimpleDateFormat sdf = new SimpleDateFormat();
                // On failure the error is appended to the started marker, which is not renamed, so
                // downloads keep failing the readiness test below while it remains.
                FileUtility.write("ERROR REPORTED :" + sdf.format(Calendar.getInstance().getTime()), zipLockFile, true);
              }            
            }
          };
          t.start();
        }
        // The info answer is sent at once without waiting for the zip thread.
        getUpdateInfo(vPath, vVersion, aResponse);
        return;
      }else{
        // The same claim as in the info branch, but here the zip is built in this request's
        // thread, so the client waits for it.
        if(!vVersionZip.exists() && zipLockFile.createNewFile())
        {
          try
          {
            zipFolder(vVersionFolder, vVersionZip, zipLockFile);
            zipLockFile.renameTo(zipCreatedFile);
            log(LEVEL.INFO,"found resource. Path: " + vVersionFolder.getAbsolutePath());
          } catch (IOException e)
          {
            e.printStackTrace();
            SimpleDateFormat sdf = new SimpleDateFormat();
            FileUtility.write("ERROR REPORTED :" + sdf.format(Calendar.getInstance().getTime()), zipLockFile, true);
          }
          catch(Exception exc)
          {
            log(LEVEL.ERR, "", exc);
          }
        }
        // Refuses the download while a started marker exists without its created counterpart, that
        // is while a zip is running or after one failed, and whenever the zip is absent. Example:
        // after a successful zip the started marker has been renamed, so only created exists and
        // the file is streamed; a zip with no markers at all is streamed too.
        if((zipLockFile.exists() && !zipCreatedFile.exists()) || !vVersionZip.exists())
        {
          log(LEVEL.WARN,"the resource " + vVersionZip.getAbsolutePath() + " is not ready");
          aResponse.setContentType("text/html;charset=" + Charset.defaultCharset().name());
          aResponse.sendError(HttpServletResponse.SC_NOT_FOUND, 
                                                LangManager.getMsgDef("XXX.0000", "La versione %0 non è disponibile per il download", vVersion));
          return;
        }
        streamFile(vVersionZip, aResponse);
        return;        
      }
    }
    log(LEVEL.WARN,"the resource " + vPath + " doesn't exist");
    aResponse.setContentType("text/html;charset=" + Charset.defaultCharset().name());
    aResponse.sendError(HttpServletResponse.SC_NOT_FOUND, 
                                          LangManager.getMsgDef("XXX.0000", "La versione %0 non è disponibile per il download", vVersion));
  }

  /**
   * Streams <version>/update.info; when it is absent the answer is 400, not the 404 used for a
   * missing zip.
   */
  private void getUpdateInfo(String aPath, String aVersion, HttpServletResponse aResponse) throws IOException
  {
    File f = new File(aPath + File.separator + aVersion + File.separator +"update.info");
    if(f.exists()){
      streamFile(f, aResponse);
    }
    else
    {
      aResponse.setContentType("text/html;charset=" + Charset.defaultCharset().name());
      aResponse.sendError(HttpServletResponse.SC_BAD_REQUEST, 
                                            LangManager.getMsgDef("XXX.0000", "La versione %0 non è disponibile per il download", aVersion));
    }
  }
  
  /**
   * Writes the start time and timestamp into the lock file, zips the whole folder with
   * FileUtility.zipDirectory, then writes the end time and elapsed milliseconds with the append
   * flag, so the marker also serves as a short log. An IOException from zipDirectory propagates
   * before the completion lines are written.
   */
  private void zipFolder(File folder, File zipFile, File zipLockFile) throws IOException
  {
    SimpleDateFormat sdf = new SimpleDateFormat();
    long t0 = System.currentTimeMillis();
    StringBuilder msg = new StringBuilder("Started zip time: ").append(sdf.format(Calendar.getInstance().getTime()));
    msg.append("\n").append("Started timestamp: ").append(t0).append("\n");
    FileUtility.write(msg.toString(), zipLockFile);
    FileUtility.zipDirectory(folder, zipFile);
    msg = new StringBuilder("Completed zip time: ").append(sdf.format(Calendar.getInstance().getTime())).append("\n");
    msg.append("Completed in: ").append(System.currentTimeMillis() - t0).append(" ms\n");
    FileUtility.write(msg.toString(), zipLockFile, true);
  }

  private boolean isTest(String aPath, String aAction, String aTest)
  {
    return "test".equalsIgnoreCase(aTest); 
  }
  
  /**
   * Copies the file to the response in 1024-byte chunks with type application/unknown and an
   * inline disposition carrying the file name; both streams are closed in finally, also when
   * reading fails.
   */
  private void streamFile(File aFile, HttpServletResponse aResponse) throws IOException
  {
    String vAbsoluteFilePath = aFile.getAbsolutePath();
    FileInputStream vIs = null;
    ServletOutputStream vOut = null;
    try {
      vIs = new FileInputStream(aFile);
      aResponse.setContentType("application/unknown");
      aResponse.setHeader("Content-disposition", "inline; filename=\"" + aFile.getName() + "\"");
      vOut = aResponse.getOutputStream();
      int vLn = 0;
      //read bytes from file
      byte[] data = new byte[1024];
      int count;

      while ((count = vIs.read(data, 0, 1024)) != -1) {
        //write bytes from file to response
        vOut.write(data, 0, count);
        vLn += count;
      }
      
      aResponse.setContentLength(vLn);
      log(LEVEL.INFO, "resource size: " + vLn);
      
      vOut.flush();
    }
    finally{
      if(vIs !=null)
        vIs.close();
      if(vOut!=null)
        vOut.close();
    }
  }

  /**
   * Builds a two-row table: the servlet's name, and a URL made of getProtocol() text, the *IP
   * variable, the port and the service path. The port comes from String.valueOf on an int, so it
   * is never empty and the colon is always added. It reads servletDefinition, which init must have
   * found.
   */
  @Override
  protected UIGridXmlObject getInnerOAVTable()
  {
    String vServletCode = getServletDefinition().getName();
    String vServletName = getServletDefinition().getServicePath();
    String vIp = UIVariableManager.getVarValue("*IP");
    String vPort = String.valueOf(InternalAppServerManager.getInstance().getHttpPort());
    UIGridXmlObject vRetGrid = UIXmlUtilities.createOAVTable();
    vRetGrid.addRow(UIXmlUtilities.getOAVGridRow(LangManager.getMsgDef("LAB.0046", "Nome"), "", vServletCode, vServletName, "", "J/01", "", ""));
    vRetGrid.addRow(UIXmlUtilities.getOAVGridRow(LangManager.getMsgDef("XXX.0000", "URL"), "J1URL", 
                                                 InternalAppServerManager.getInstance().getProtocol() + vIp + 
                                                 (StringUtility.isNotEmptyString(vPort) ? ":" + vPort : "") + vServletName, 
                                                 vServletCode, "", "J/02", "", ""));
    return vRetGrid;
  }

  /**
   * Update requests pass whatever PROVIDER_MAX_DELAY says.
   */
  @Override
  protected boolean verifyTimeStamp( String timestampRequest, HttpServletResponse aResponse) throws IOException
  {
    return true;
  }

  /**
   * Update requests pass whatever PROVIDER_CHECKSUM_ENABLED says.
   */
  @Override
  protected boolean verifyChecksum( String original, String stringToCheck, HttpServletResponse aResponse) throws IOException
  {
    return true;
  }

  @Override
  String getParametersValue(HttpServletRequest aRequest)
  {
    return null;
  }

  /**
   * Of these names, doPost reads version and action.
   */
  @Override
  String[] getParametersList()
  {
    return new String[]{"filename","pcname", "version", "action", "codcon"};
  }
  
}

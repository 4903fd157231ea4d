/*
 * Tracks sessions through per-session .pid files in LOOCUP/PIDS under the system temp directory,
 * and cleans up the remains of sessions that have died. The constructor sets the shared static
 * folder, and initializePIDFile must then run before registerDelphiPID, which adds a
 * semicolon-prefixed helper PID to the same file. controlZombieSessions reads every .pid file and
 * marks a file dead when any PID it lists is not running. It then collects that file's
 * still-running PIDs and, in a console session, any Smetray, SmeuiClt or SmeBase process that
 * appears in no file. It asks before killing them and deletes the dead files.
 */
package Telbetix.smeui.uimainmodule;

import Telbetix.smec_s.utility.FileUtility;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.StringUtility;
import Telbetix.smec_s.utility.SystemUtils;
import Telbetix.smec_s.utility.lang.LangManager;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JOptionPane;

public class ZombieSessionsManager {
  /**
   * Static, so every instance shares the folder set by the most recent constructor call.
   */
  private static File PID_FILES_DIR = null;
  /**
   * Null until initializePIDFile runs; registerDelphiPID synchronizes on it, so calling that
   * method first throws NullPointerException.
   */
  private static File PID_FILE = null;
  
  public ZombieSessionsManager(){
    PID_FILES_DIR = new File(System.getProperty("java.io.tmpdir"), "LOOCUP" + File.separator + "PIDS");
    if(!PID_FILES_DIR.exists() || !PID_FILES_DIR.isDirectory()) 
      PID_FILES_DIR.mkdirs();
  }
  
  public synchronized void initializePIDFile(){
    // The file starts with this process's PID and no separator, for example 1234; a later
    // registration turns it into 1234;5678.
    String vFileContent = SystemUtils.getCurrentProcessPID();
    PID_FILE = new File(PID_FILES_DIR, MainGuiFrame.getSessionID() + ".pid");
    FileUtility.write(vFileContent, PID_FILE);
  }
  
  public synchronized void registerDelphiPID(boolean aSmeTray){
    // Stays empty when the module is not ready or its PID is -1, so nothing meaningful is added in
    // that case.
    String vFileContent = "";
    if(aSmeTray){
      if(MainApplication.SMETRAY_MODULE_READY && MainApplication.SMETRAY_PID != -1) //se manca uno dei due considero ok
        vFileContent = ";" + MainApplication.SMETRAY_PID; //scrivo il pid del'smetray
    }
    else { 
      if(MainApplication.TELNET5250_MODULE_READY && MainApplication.SMEUICLT_PID != -1)
        vFileContent = ";" + MainApplication.SMEUICLT_PID; //scrivo il pid dello SmeuiClt
    }
    synchronized (PID_FILE) {
      FileUtility.write(vFileContent, PID_FILE, true);
    }
  }

  public void controlZombieSessions(){
    if(MainApplication.DEBUG) LogManager.logSYSOUT("Controllo esistenza sessioni corrotte"); 
    Vector<String> vLoocupProcPids = new Vector<String>();
    Vector<String> vPidsToKill = new Vector<String>();
    Vector<File> vFilesToDelete = new Vector<File>();
    // Maps each PID to its process name. This single snapshot serves every check below, so
    // processes started after it are not seen.
    Hashtable<Integer, String> vRunningProcesses =  SystemUtils.listRunningProcesses();
    if (PID_FILES_DIR.exists() && PID_FILES_DIR.isDirectory()) { 
      File[] vPidFiles = PID_FILES_DIR.listFiles(new FilenameFilter() { 
        public boolean accept(File aDir, String aName) { 
          if(aName.endsWith(".pid")){ 
            return true; 
          } 
           return false; 
        } 
      });

      // Example: for a file holding 1234;5678 where 5678 has ended, the file is marked dead and
      // 1234 is queued for killing if it is still running.
      for(int vI=0; vI<vPidFiles.length; vI++){ 
         String vContent = FileUtility.readFileInVar(vPidFiles[vI]); 
        String[] vPids = StringUtility.words(vContent ,";"); 
        boolean vAliveLoocup = true; //inizializzo che il processo loocup sta andando 
         for(int vI2 = 0; vI2<vPids.length; vI2++){ 
          // Once one PID is found missing, the remaining PIDs skip the liveness check but are
          // still recorded below as known session PIDs.
          if(vAliveLoocup){
            try { 
              int vIntPid = Integer.parseInt(vPids[vI2]); 
              if(!vRunningProcesses.containsKey(vIntPid))
                vAliveLoocup = false; //se leggo un pid che non esiste il file idcato dal file verrà cancellato 
            } catch (NumberFormatException vEx) { 
              // A non-numeric entry is logged and does not by itself mark the session dead.
              LogManager.logSYSOUT("Numero PID " + vPids[vI2]  + ": non valido");
            } 
          }
          // PIDs from every file are recorded, dead ones included, so the console sweep below does
          // not queue them a second time.
          vLoocupProcPids.addElement(vPids[vI2]); //aggiunge il pid dei processi loocup alla lista pid appartenenti 
        } 
        if(!vAliveLoocup){ 
           for(int vI2 = 0; vI2<vPids.length; vI2++){ 
            try {
              int vIntPid = Integer.parseInt(vPids[vI2]); 
              if(vRunningProcesses.containsKey(vIntPid))
                vPidsToKill.addElement(vPids[vI2]);//aggiungo i pid ancora attivi da killare
            } catch (NumberFormatException vEx) { 
              LogManager.logSYSOUT("Numero PID " + vPids[vI2]  + ": non valido");
            } 
          } 
          vFilesToDelete.addElement(vPidFiles[vI]); //aggiungo i files da cancellare 
        } 
      } 
    }
    // Only in a console session are helper executables that appear in no .pid file queued for
    // killing; this process's own PID is excluded.
    if(SystemUtils.isConsoleSession()){  
      //aggiungo alla lista dei processi da killare dei processi delphi che non sono fra quelli loocup ottenuti prima 
      Enumeration<Integer> vEnum = vRunningProcesses.keys(); 
      while(vEnum.hasMoreElements()){ 
        Integer vTmpPid = vEnum.nextElement(); 
        String vName = vRunningProcesses.get(vTmpPid);  
        if( ("Smetray.exe".equalsIgnoreCase(vName) || "SmeuiClt.exe".equalsIgnoreCase(vName) || "SmeBase_w.exe".equalsIgnoreCase(vName) || "SmeBase.exe".equalsIgnoreCase(vName)) && 
             !vLoocupProcPids.contains(new String(vTmpPid + "")) && SystemUtils.getCurrentProcessPIDAsInt() != vTmpPid){ 
          vPidsToKill.addElement( new String( new String(vTmpPid + "")));  
        } 
      }
    }
    // The confirmation prompt appears only when there is something to kill, and the dead files are
    // deleted even if the user declines it.
    if(vPidsToKill.size() > 0 || vFilesToDelete.size() > 0){                // controlo le eliminazioni da eseguire
      if(vPidsToKill.size() > 0){                                     
        LogManager.logSYSOUT("Trovati " + vPidsToKill.size() + " processi corrotti."); 
        int vRes = JOptionPane.showConfirmDialog(null, LangManager.getMessage("SGO.0026"), LangManager.getMessage("SGO.0027"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        if(vRes == JOptionPane.YES_OPTION){
          for(int vI=0; vI<vPidsToKill.size(); vI++){ 
            String vStringPid = vPidsToKill.elementAt(vI); 
            try { 
              int vPid = Integer.parseInt(vStringPid);
              SystemUtils.killProcess(vPid);
            } catch (NumberFormatException vEx) { 
              LogManager.logSYSOUT("Numero PID " + vStringPid  + ": non valido");
            } 
          }
        }
      } 
      for(int vI=0; vI<vFilesToDelete.size(); vI++){ 
        vFilesToDelete.elementAt(vI).delete();
      } 
    }
  }

  /**
   * Does nothing when initializePIDFile never ran or the file is already gone.
   */
  public void deletePidFile(){
    if(PID_FILE != null && PID_FILE.exists())
      PID_FILE.delete();
  }
}

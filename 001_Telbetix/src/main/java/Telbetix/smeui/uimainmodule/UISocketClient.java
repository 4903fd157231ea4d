/*
 * Sends strings to local helper processes and checks whether they are listening, opening one
 * short-lived TCP connection for each call. The host depends on the port: the tray and client
 * ports use their configured addresses from MainApplication, and every other accepted port uses
 * the loopback address. Both public methods are synchronized on the class, so probes and writes
 * never overlap. A write that cannot connect shows an error dialog and asks the session manager to
 * exit, while other write failures are shown and then rethrown. A private helper picks a free port
 * from 6000 upward, waits until JAVA_PORT answers, and then relaunches the tray or client
 * executable with the new port.
 */
package Telbetix.smeui.uimainmodule;

import Telbetix.smec_s.utility.LogLoocup;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.SocketUtility;
import Telbetix.smec_s.utility.lang.LangManager;
import Telbetix.smec_s.utility.thread.ThreadUtility;
import Telbetix.smeui.uimainmodule.extmodules.UIExternalModulesManager;
import Telbetix.smeui.uimainmodule.session.SessionManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.swing.JOptionPane;

/**
 * Static helpers that open one short-lived TCP connection per call to an external module. Only
 * SMETRAY_PORT, SMEUICTL_PORT, JAVA_PORT and, for writes, the ports of the dynamic external modules
 * are accepted.
 */
public class UISocketClient {
  /**
   * Host used for JAVA_PORT and for dynamic module ports; the tray and client ports take their
   * hosts from MainApplication instead.
   */
  private static String iAddress = "127.0.0.1";
  /**
   * An octal literal, so this is the character with code 3.
   */
  public static final char END_OF_PRINT = 003;
  
  public UISocketClient() {
    super();
  }

  /** restituisce true se è in ascolto su porta <aExternalModulePort> */
  public static synchronized boolean isActiveServer(int aExternalModulePort, int aTimeOut){
    // Stays false for any port other than the three fixed ones, so no connection is ever tried for
    // dynamic module ports.
    boolean vResult = false;

    if(aExternalModulePort == MainGuiFrame.SMETRAY_PORT || aExternalModulePort == MainGuiFrame.SMEUICTL_PORT || aExternalModulePort == MainGuiFrame.JAVA_PORT){
      int vPort = aExternalModulePort;
      Socket vSock = null;
      try{
        vSock = new Socket();
        // bind(null) picks an ephemeral local address and port before the timed connect.
        vSock.bind(null);
        if (MainGuiFrame.SMETRAY_PORT == aExternalModulePort)
          vSock.connect(new InetSocketAddress(MainApplication.SMETRAY_IP , vPort), aTimeOut);
        else if (MainGuiFrame.SMEUICTL_PORT == aExternalModulePort)
          vSock.connect(new InetSocketAddress(MainApplication.SMEUICLT_IP, vPort), aTimeOut);
        else
          vSock.connect(new InetSocketAddress(iAddress, vPort), aTimeOut); 
        // A timed connect either returns connected or throws, for example SocketTimeoutException
        // after aTimeOut ms, so reaching this line means the server accepted.
        if(vSock.isConnected()){
          vResult = true;
        }
        // The probe only needs the handshake, so the socket is closed at once without sending
        // anything.
        vSock.close();
      }
      catch (Exception exc){
        // Any failure, whether a refusal, a timeout or an unknown host, counts as not listening,
        // and the socket is closed quietly so the probe itself never throws.
        vResult=false;
        if(vSock!=null){
          try{ vSock.close(); } catch(Exception vCloseExc){}
        }
      }
    }
    return vResult;
  }

  /**
   * Opens a fresh socket, logs the payload when communication logging is on, writes aStr with no
   * line terminator, and closes. A port that is neither a fixed module nor a registered external
   * module is only logged, never thrown.
   */
  public static synchronized void writeOnSocket(int aExternalModulePort, String aStr) throws Exception {
    if(aExternalModulePort==MainGuiFrame.SMETRAY_PORT || aExternalModulePort==MainGuiFrame.SMEUICTL_PORT || aExternalModulePort==MainGuiFrame.JAVA_PORT
        || UIExternalModulesManager.getExternalModule(aExternalModulePort) != null){
      int vPort = aExternalModulePort;
      Socket vSock = null;
      PrintWriter vOut = null;
      try{
        if (MainGuiFrame.SMETRAY_PORT == aExternalModulePort)
          vSock = new Socket(MainApplication.SMETRAY_IP, vPort);
        else if (MainGuiFrame.SMEUICTL_PORT == aExternalModulePort)
          vSock = new Socket(MainApplication.SMEUICLT_IP, vPort);
        else
          vSock = new Socket(iAddress, vPort);

        // A payload longer than this is logged only in part, but it is still sent whole: a
        // 1500000-char string logs its first 1000000 chars together with the length 1500000.
        int maxLogLength = 1000000;
        if (aStr != null && aStr.length() > maxLogLength) {
          if (LogManager.isLogComEnabled()) {
            LogLoocup.log(LogManager.LOGGER.QUE,"1","UISocketClient","WRITE","PORTA="+vPort,"WARNING: PRINTED ONLY FIRST "+maxLogLength+"  CHARS OF "+aStr.length()+": "+aStr.substring(0, maxLogLength));
          }        
        }
        else {
          if (LogManager.isLogComEnabled()) {
            LogLoocup.log(LogManager.LOGGER.QUE,"1","UISocketClient","WRITE","PORTA="+vPort,aStr);
          }        
        }
        // Autoflush acts only on println, so print is flushed by checkError before close in finally.
        vOut = new PrintWriter(vSock.getOutputStream(), true);
        // A null aStr is written as the four characters null by PrintWriter.print.
        vOut.print(aStr);
        // PrintWriter swallows IOExceptions, so this check is the only way a failed write reaches
        // the generic catch below.
        if(vOut.checkError())
          throw new IOException("Errore in scrittura su porta " + vPort);
      }
      catch(ConnectException exc){
        // A refused connection is fatal here. It is logged, shown to the user, and ends the
        // session through manageSystemExit(-1) instead of being passed back to the caller.
        LogLoocup.log(LogManager.LOGGER.QUE.name(), LogManager.T_ERR, "2", "UISocketClient", "WRITE", "PORTA=" + vPort, "ERRORE: Impossibile comunicare su porta" + vPort); 
        int vEsito = -1;
        if(vEsito < 0){  
          // The dialog is shown only when ThreadUtility does not report the AWT thread as locked;
          // logging and exit happen either way.
          if(!ThreadUtility.isThreadAWTLocked())
            JOptionPane.showMessageDialog(null,LangManager.getMessage("MSG.0075", ""+vPort ), LangManager.getMessage("MSG.0002"), JOptionPane.ERROR_MESSAGE);
          LogManager.error("Chiudo Loocup: Impossibile comunicare con il modulo esterno " + exc.getMessage(), exc);
          SessionManager.getInstance().manageSystemExit(-1);
        }
      }
      catch (Exception exc){
        // Any other failure, including the IOException from checkError, is logged, shown and
        // rethrown; the finally block still runs afterwards.
        LogLoocup.log(LogManager.LOGGER.QUE,LogManager.T_ERR,"3","UISocketClient","WRITE","PORTA="+vPort,"ERRORE: Impossibile comunicare su porta"+vPort);
        LogManager.error("ERRORE: Impossibile comunicare su porta"+vPort, exc);
        if(!ThreadUtility.isThreadAWTLocked())
          JOptionPane.showMessageDialog(null, LangManager.getMessage("MSG.0075", ""+vPort), LangManager.getMessage("MSG.0002"), JOptionPane.ERROR_MESSAGE);
        throw exc;
      }
      finally{
        // Closing the writer also closes the socket's stream; closing vSock as well covers a
        // failure that happens before the writer exists.
        if(vOut!=null)
          vOut.close();
        if(vSock!=null)
          vSock.close();
      }
    }
    else{
      LogManager.error("Errore in classe UISocketClient: ExternalModuleType sconosciuto");
      LogLoocup.log(LogManager.LOGGER.QUE.name(), LogManager.T_ERR, "0", "UISocketClient", "WRITE", "PORTA=" + aExternalModulePort, "ExternalModuleType sconosciuto"); 
    }
  }

  /**
   * Returns the new port after a successful launch, or -1 when aPort is neither the tray nor the
   * client port or when exec throws. The MainGuiFrame port field is set before exec, so it keeps
   * the new value even if the launch fails.
   */
  private static int restartCrashedExternalModule(int aPort){
    //cerco una porta libera a partire dalla 6000
    int[] vNewPort = SocketUtility.findFreeSocket(6000 ,1);
    //attendo finché il server java risulta in ascolto
    while(!isActiveServer(MainGuiFrame.JAVA_PORT, 200)){
      try{
        Thread.sleep(100);
      } catch(Exception vExc){}
    }
    boolean vResult = false;
    if(aPort == MainGuiFrame.SMETRAY_PORT){
      MainGuiFrame.SMETRAY_PORT = vNewPort[0];
      try{
        LogManager.logSYSOUT("Restart SmeTray module on port " + MainGuiFrame.SMETRAY_PORT);
        // JAVA_PORT goes on the command line as /SERVERPORT and the newly chosen port as /MYPORT.
        Runtime.getRuntime().exec(MainApplication.SMETRAY_EXE + " /SERVERPORT=" + MainGuiFrame.JAVA_PORT + " /MYPORT=" + MainGuiFrame.SMETRAY_PORT);
        vResult = true;
      } catch(Exception exc){
        LogManager.error("SmeTray restart procedure failed",exc);
      }
    } else if(aPort == MainGuiFrame.SMEUICTL_PORT){
      MainGuiFrame.SMEUICTL_PORT = vNewPort[0];
      try{
        LogManager.logSYSOUT("Restart SmeuiClt module on port " + MainGuiFrame.SMEUICTL_PORT);
        Runtime.getRuntime().exec(MainApplication.SMEUICLT_EXE + " /profile=\"Java Proxy\" /SERVERPORT=" + MainGuiFrame.JAVA_PORT + " /MYPORT=" + MainGuiFrame.SMEUICTL_PORT);
        vResult = true;
      } catch(Exception exc){
        LogManager.error("SmeuiClt restart procedure failed",exc);
      }
    }
    if(vResult)
      return vNewPort[0];
    else
      return -1;
  }
}

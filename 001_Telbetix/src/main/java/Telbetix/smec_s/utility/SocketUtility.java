/*
 * Sends text, or a file's lines, to a TCP endpoint, and picks local ports that can be bound and
 * are not reserved in a timestamped table. findFreeSocket probes ports in ascending order by
 * binding a ServerSocket and then asks isPortFree. isPortFree creates the table under the system
 * temp directory on first use and stamps each port it hands out, and a stamp older than TTL counts
 * as expired. The table is shared static state. When it exists it is cleared with deleteTable at
 * the end of every search, including the path that ends the application once probing reaches
 * 65000.
 */
package Telbetix.smec_s.utility;

import Telbetix.smec_s.utility.collections.SyncDiskHashtable;
import Telbetix.smec_s.utility.lang.LangManager;
import Telbetix.smeui.uimainmodule.MainApplication;
import Telbetix.smeui.uimainmodule.session.SessionManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

import javax.swing.JOptionPane;

/**
 * Utility per la scrittura su socket e la ricerca di porte libere
 */
public class SocketUtility {

	private static final boolean DEBUG =false;
	
	private static String PORT_HASH_DIR_NAME = "LoocupPorts";
	/**
	 * Both stay null until the first isPortFree call creates them.
	 */
	private static File PORT_HASH_ROOT = null;
	private static SyncDiskHashtable OCCUPED_PORT_HASH = null;
	/**
	 * Milliseconds; a reservation stamped more than this long ago no longer blocks its port.
	 */
	private static long TTL = 30000; // 30 secondi: Time To Live, dopo questo tempo assumo essere libera la porta


	/**
	 * scrive su un socket una stringa
	 */
	public static void writeStringOnSocket(String aSocketIP, int aSocketPort, String aStringToWrite, boolean aVerbose)
	{
		// Write failures, including failures to connect, are swallowed; aVerbose only decides
		// whether they are logged.
		try
		{
			Socket vSock = new Socket(aSocketIP, aSocketPort);
			PrintWriter vOut = new PrintWriter(vSock.getOutputStream(), true);
			vOut.print(aStringToWrite);
			if (aVerbose)
				LogManager.info(LogManager.LOGGER.ALL, "Successfully wrote on socket " + aSocketIP + ":" + aSocketPort);
			// The writer's autoflush does not apply to print, so closing the writer is what pushes
			// the text out before the socket closes.
			vOut.close();
			vSock.close();
		}
		catch (Exception exc)
		{
			if (aVerbose)
				LogManager.info(LogManager.LOGGER.ALL, "Cannot write on socket " + aSocketIP + ":" + aSocketPort);
		}
	}

	/**
	 * Scrive il contenuto di un file linea per linea su un socket
	 */
	public static void writeFileContentOnSocket(String aSocketIP, int aSocketPort, File aFile, boolean aVerbose)
	{
		Socket vSock = null;
		try
		{
			vSock = new Socket(aSocketIP, aSocketPort);
			PrintWriter vOut = new PrintWriter(vSock.getOutputStream(), true);
			FileReader vRead = new FileReader(aFile);
			BufferedReader vBuffRead = new BufferedReader(vRead);
			String vLine = "";
			// readLine strips line terminators, so println sends each line with a line separator.
			while ((vLine = vBuffRead.readLine()) != null)
			{
				vOut .println(vLine);
			}
			if (aVerbose)
				LogManager.info(LogManager.LOGGER.ALL, "Successfully wrote on socket " + aSocketIP + ":" + aSocketPort);
			vBuffRead.close();
			vRead.close();
			vOut.close();
			vSock.close();
		}
		catch (Exception exc)
		{
			if (aVerbose)
				LogManager.info(LogManager.LOGGER.ALL, "Cannot write on socket " + aSocketIP + ":" + aSocketPort);
			// On failure the socket is still closed if it was opened, and errors from that close
			// are ignored.
			if (vSock != null)
			{
				try { vSock.close(); } catch (IOException e) { }
			}
		}

	}

	/**
	 * Restituisce un intero vettore contenente n porte libere a partire da quella passata come parametro
	 */
	public static int [] findFreeSocket(int aStartPort, int aNum)
	{
		// vResult has exactly aNum slots, and the loop runs until every slot is filled or the
		// application exits.
		int [] vResult = new int[aNum];
		int vCounter = 0;
		int vPort = aStartPort;
		ServerSocket vServer = null;
		boolean vPortIsFree = false;
		
		Chronograph.start("SOCKFIND");
		Chronograph.reset("SOCKFIND");
		Chronograph.printPartialTime("SOCKFIND","inizio ricerca porte libere: start port=" + aStartPort );
		
		
		while (vCounter < aNum)
		{
			vPortIsFree = false;
			try
			{
				// Binding shows the port is free on this host; the table check then rejects ports
				// that were stamped within the last TTL.
				vServer = new ServerSocket(vPort);
				if (vPortIsFree = isPortFree(vPort))
				{
					vServer.close();
					vResult[vCounter] = vPort;
					vCounter++;
					Chronograph.printPartialTime("SOCKFIND","porta "+ vPort + " libera");
				}
				else
				{
					vServer.close();
					vPort++;
				}
			}
			catch (IOException exc)
			{
				Chronograph.printPartialTime("SOCKFIND","porta "+ vPort + " OCCUPATA");
				// A port that cannot be bound skips ahead by aNum, not by one. Example: aStartPort
				// 5000, aNum 3: a free 5000 is taken and probing moves to 5001; a bind failure
				// there jumps to 5004.
				vPort = vPort + aNum;
			}
			// The port advances by one after it was accepted or found reserved in the table.
			if (vPortIsFree)
				vPort++;
			// Reaching 65000 ends the application: the table is cleared first, then an error
			// dialog is shown unless messages are disabled, then the session exits with code -1.
			if (vPort>=65000){
				LogManager.error("LOOCUP CANT' FIND A FREE SOCKET - THE APPLICATION WILL EXIT");
				int undeletedElement = OCCUPED_PORT_HASH == null ? 0 : OCCUPED_PORT_HASH.deleteTable();
				LogManager.info(LogManager.LOGGER.ALL, "Fine ricerca porte libere - DiskHashtable contiene: " + undeletedElement );
				if (!MainApplication.isMessagesDisabled()) {
					JOptionPane.showMessageDialog(null, LangManager.getMessage("MSG.0163"),LangManager.getMessage("TIT.0038"), JOptionPane.ERROR_MESSAGE);
				}
				SessionManager.getInstance().manageSystemExit(-1);
			}
		}
		
		// The logged number is the value deleteTable returns, reported as the entries still left
		// in the table.
		int undeletedElement = OCCUPED_PORT_HASH == null ? 0 : OCCUPED_PORT_HASH.deleteTable();
		LogManager.info(LogManager.LOGGER.ALL, "Fine ricerca porte libere - DiskHashtable contiene: " + undeletedElement );
		Chronograph.stop("SOCKFIND");
		
		return vResult;
	}


	private static boolean isPortFree(int aPort)
	{
		// Alla prima chiamata crea la tabella su disco delle porte occupate
		if (OCCUPED_PORT_HASH == null)
		{
			PORT_HASH_ROOT = new File(SystemUtils.JAVA_IO_TMPDIR + SystemUtils.FILE_SEPARATOR +  PORT_HASH_DIR_NAME );
			OCCUPED_PORT_HASH = new SyncDiskHashtable(PORT_HASH_ROOT);
			LogManager.info(LogManager.LOGGER.ALL, "Port lock file: "  + PORT_HASH_ROOT.getAbsolutePath() );
		}
		// The key is the decimal port number as text.
		String vKey = new Integer(aPort).toString();
		try
		{
			if (OCCUPED_PORT_HASH.containsKey(vKey))
			{
				Long vTime = (Long)OCCUPED_PORT_HASH.get(vKey);
				// Example with TTL 30000: a stamp 10000 ms old returns false, while one 45000 ms
				// old is restamped with the current time and returns true.
				if ((new Date().getTime() - vTime) > TTL){
					OCCUPED_PORT_HASH.remove(vKey);
					OCCUPED_PORT_HASH.put(vKey , new Long(new Date().getTime()));
					return true;
				}
				else
				{
					return false;
				}
			}
			else
			{
				// An unseen port is reserved by stamping the current time before it is reported
				// free.
				OCCUPED_PORT_HASH.put(vKey , new Long(new Date().getTime()));
				return true;
			}
		}
		catch (IOException exc)
		{
			// A failure reading or writing the table counts the port as taken, so findFreeSocket
			// moves on to the next port.
			LogManager.log(LogManager.LOGGER.ALL, LogManager.LEVEL.INFO,
					"SocketUtility.findFreeSocket port " + aPort + " are not free.", exc, -1);
			return false;
		}
	}
	public boolean isValidAsIP(String aIPAddress){
		return StringUtility.isValidAsIP(aIPAddress);
	}
	
	
	/**
	 * Manual test: starts the log under a key made of a timestamp plus random digits, asks for 200
	 * ports from 65000, then prints the ports and any entries left in the port table.
	 */
	public static void main(String[] args)
	{
		SimpleDateFormat vFormatter = new SimpleDateFormat("yyyyMMdd-HHmmss");
		Date vCurrentTime = new Date();
		String vKey2 = vFormatter.format(vCurrentTime) + "_" + StringUtility.randomNumericSimple(9);
		LogManager.init(LogManager.LOGGER.ALL,vKey2, "TEST");
		
		
		System.out.println("path log file:" + LogManager.getLogger(LogManager.LOGGER.ALL).getFilePath());
		Chronograph.start();
		int[] vPorts = findFreeSocket(65000, 200);
		Chronograph.printPartialTime("Fine ricerca");
		Chronograph.stop();
		for (int i = 0; i < vPorts.length; i++)
		{
			System.out.println("Porta " + vPorts[i]);
 
		}
		if (OCCUPED_PORT_HASH.size() > 0 )
		{
			System.out.println("Il file di lock contiene elementi residui.");
			Enumeration vEnum = OCCUPED_PORT_HASH.keys();
			String vKey =null;
			String vValue =null;
			while (vEnum.hasMoreElements())
			{
				vKey = (String)vEnum.nextElement();
				try
				{
					vValue = String.valueOf(OCCUPED_PORT_HASH.get(vKey));
				}
				catch (Exception exc)
				{
					exc.printStackTrace();
				}
				System.out.println("Port: " + vKey + " Time: " + vValue);
			}
			
		} else {
			System.out.println("Il file di lock non contiene più nessun elemento");
		}
	}

}

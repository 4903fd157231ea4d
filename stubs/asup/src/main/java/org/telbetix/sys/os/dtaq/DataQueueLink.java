/*
 * Plain stand-in of the Asup runtime: lets the processes of this machine share one data queue store, as the jobs
 * of a host do. With -Dasup.dtaq.port=<port> the first process listens on that loopback port and keeps the queues;
 * the others send it each queue operation, one connection per operation: a count of strings, then the strings
 * (byte length, -1 for null, then UTF-8); it answers with two strings, the class of the error (null if none) and
 * the result.
 */
package org.telbetix.sys.os.dtaq;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

class DataQueueLink {

	private final int iPort;

	private DataQueueLink(int aPort) {
		iPort = aPort;
	}

	/** null when this process holds the queues (it then serves them on aPort to the others) */
	static DataQueueLink open(final QDataQueueManager aManager, int aPort) {
		final ServerSocket vServer;
		try {
			vServer = new ServerSocket(aPort, 50, InetAddress.getLoopbackAddress());
		} catch (BindException e) {
			return new DataQueueLink(aPort);
		} catch (IOException e) {
			throw new IllegalStateException("Data queue store on port " + aPort, e);
		}
		daemon(new Runnable() {
			public void run() {
				while (true)
					try {
						final Socket vSocket = vServer.accept();
						daemon(new Runnable() {
							public void run() {
								serve(aManager, vSocket);
							}
						});
					} catch (IOException e) {
						return;
					}
			}
		});
		return null;
	}

	private static void daemon(Runnable aRunnable) {
		Thread vThread = new Thread(aRunnable, "asup-dtaq");
		vThread.setDaemon(true);
		vThread.start();
	}

	private static void serve(QDataQueueManager m, Socket aSocket) {
		try (Socket s = aSocket) {
			DataInputStream vIn = new DataInputStream(s.getInputStream());
			String[] a = new String[vIn.readInt()];
			for (int i = 0; i < a.length; i++)
				a[i] = get(vIn);
			String vError = null;
			String vResult = null;
			try {
				if ("create".equals(a[0]))
					m.createDataQueue(a[1], a[2], a[3], DataQueueType.valueOf(a[4]), Integer.parseInt(a[5]), Integer.parseInt(a[6]));
				else if ("exists".equals(a[0]))
					vResult = "" + m.existsDataQueue(a[1], a[2], a[3]);
				else if ("type".equals(a[0]))
					vResult = m.getDataQueueType(a[1], a[2], a[3]).name();
				else if ("delete".equals(a[0]))
					m.deleteDataQueue(a[1], a[2], a[3]);
				else if ("write".equals(a[0]))
					m.writeDataQueue(a[1], a[2], a[3], a[4], a[5]);
				else if ("read".equals(a[0]))
					vResult = m.readDataQueue(a[1], a[2], a[3], Long.parseLong(a[4]), a[5], a[6]);
				else if ("peek".equals(a[0]))
					vResult = m.peekDataQueue(a[1], a[2], a[3], a[4]);
				else
					m.clearDataQueue(a[1], a[2], a[3], a[4]);
			} catch (Exception e) {
				vError = e.getClass().getName();
				vResult = e.getMessage();
			}
			DataOutputStream vOut = new DataOutputStream(s.getOutputStream());
			put(vOut, vError);
			put(vOut, vResult);
			vOut.flush();
		} catch (IOException e) {
			// the asking process has gone
		}
	}

	/** Runs the operation in the process that holds the queues; its errors are thrown here */
	String call(String... aArgs) {
		String vError;
		String vResult;
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), iPort)) {
			DataOutputStream vOut = new DataOutputStream(s.getOutputStream());
			vOut.writeInt(aArgs.length);
			for (String vArg : aArgs)
				put(vOut, vArg);
			vOut.flush();
			DataInputStream vIn = new DataInputStream(s.getInputStream());
			vError = get(vIn);
			vResult = get(vIn);
		} catch (IOException e) {
			throw new IllegalStateException("Data queue store on port " + iPort + " not reachable", e);
		}
		if (vError == null)
			return vResult;
		if (vError.equals(IllegalArgumentException.class.getName()))
			throw new IllegalArgumentException(vResult);
		if (vError.equals(UnsupportedOperationException.class.getName()))
			throw new UnsupportedOperationException(vResult);
		throw new IllegalStateException(vResult);
	}

	private static void put(DataOutputStream aOut, String aValue) throws IOException {
		byte[] vBytes = aValue == null ? null : aValue.getBytes(StandardCharsets.UTF_8);
		aOut.writeInt(vBytes == null ? -1 : vBytes.length);
		if (vBytes != null)
			aOut.write(vBytes);
	}

	private static String get(DataInputStream aIn) throws IOException {
		int vLength = aIn.readInt();
		if (vLength < 0)
			return null;
		byte[] vBytes = new byte[vLength];
		aIn.readFully(vBytes);
		return new String(vBytes, StandardCharsets.UTF_8);
	}
}

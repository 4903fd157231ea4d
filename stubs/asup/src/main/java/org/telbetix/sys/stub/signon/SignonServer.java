/*
 * Plain stand-in of the IBM i sign-on host server for jt400's validateSignon: the port mapper (449, answers the
 * port of "as-signon") and the sign-on server (exchange of attributes and seeds, sign-on info, end), on 127.0.0.1.
 * It announces password level 2: the client sends the SHA-1 password substitute, checked against the password
 * of the user profile in the users file of the ERP stand-in (ErpHost).
 */
package org.telbetix.sys.stub.signon;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.logging.Logger;

import org.telbetix.sys.rt.core.auth.QAuthenticationManager;
import org.telbetix.sys.stub.erp.ErpHost;

public class SignonServer {

	public static final int DEFAULT_PORT = 8476;
	public static final int PORT_MAPPER_PORT = 449;
	private static final int RC_USER_UNKNOWN = 0x00020001;
	private static final int RC_PASSWORD_INCORRECT = 0x0003000B;
	private static final Logger LOG = Logger.getLogger(SignonServer.class.getName());

	private static int sPort = -1;

	/** Starts (once) the sign-on server on aPort (0: a free one) and the port mapper; returns the sign-on port. */
	public static synchronized int start(int aPort) {
		if (sPort >= 0)
			return sPort;
		try {
			final ServerSocket vSignon = new ServerSocket(aPort, 50, InetAddress.getLoopbackAddress());
			sPort = vSignon.getLocalPort();
			accept(vSignon, false);
			accept(new ServerSocket(PORT_MAPPER_PORT, 50, InetAddress.getLoopbackAddress()), true);
		} catch (IOException e) {
			LOG.warning("Sign-on stand-in not started on port " + (sPort >= 0 ? PORT_MAPPER_PORT : aPort) + ": " + e);
		}
		return sPort;
	}

	private static void accept(final ServerSocket aServer, final boolean aPortMapper) {
		Thread vThread = new Thread("signon-" + aServer.getLocalPort()) {
			@Override
			public void run() {
				while (true) {
					try {
						final Socket vSocket = aServer.accept();
						Thread vConn = new Thread("signon-conn") {
							@Override
							public void run() {
								try (Socket vS = vSocket) {
									if (aPortMapper)
										mapPort(vS.getInputStream(), vS.getOutputStream());
									else
										serve(new DataInputStream(vS.getInputStream()), vS.getOutputStream());
								} catch (IOException e) {
									// connessione chiusa dal client
								}
							}
						};
						vConn.setDaemon(true);
						vConn.start();
					} catch (IOException e) {
						LOG.warning("Sign-on stand-in: " + e);
						return;
					}
				}
			}
		};
		vThread.setDaemon(true);
		vThread.start();
	}

	/** Port mapper: the service name in ASCII, answer '+' and the port, or '-' if not served here */
	private static void mapPort(InputStream aIn, OutputStream aOut) throws IOException {
		byte[] vBuf = new byte[64];
		int vLen = aIn.read(vBuf);
		String vService = vLen > 0 ? new String(vBuf, 0, vLen, StandardCharsets.US_ASCII) : "";
		aOut.write("as-signon".equals(vService) ? ByteBuffer.allocate(5).put((byte) '+').putInt(sPort).array() : new byte[] { '-' });
		aOut.flush();
	}

	/** Sign-on server: requests 0x7003 (exchange attributes), 0x7004 (sign-on info), 0x7006 (end) */
	private static void serve(DataInputStream aIn, OutputStream aOut) throws IOException {
		byte[] vClientSeed = null;
		byte[] vServerSeed = new byte[8];
		new SecureRandom().nextBytes(vServerSeed);
		while (true) {
			int vLen = aIn.readInt();
			byte[] vReq = new byte[vLen];
			ByteBuffer.wrap(vReq).putInt(vLen);
			aIn.readFully(vReq, 4, vLen - 4);
			ByteBuffer vIn = ByteBuffer.wrap(vReq);
			int vReqId = vIn.getShort(18) & 0xFFFF;
			int vFirstCP = 20 + vIn.getShort(16);
			ByteBuffer vRep = ByteBuffer.allocate(64);
			vRep.position(20);
			if (vReqId == 0x7003) {
				vClientSeed = cp(vReq, vFirstCP, 0x1103);
				vRep.putInt(0).putInt(10).putShort((short) 0x1101).putInt(0x00070500) // versione V7R5M0
						.putInt(8).putShort((short) 0x1102).putShort((short) 8) // livello del server
						.putInt(14).putShort((short) 0x1103).put(vServerSeed)
						.putInt(7).putShort((short) 0x1119).put((byte) 2); // livello password 2: SHA-1
			} else if (vReqId == 0x7004) {
				String vUser = new String(cp(vReq, vFirstCP, 0x1104), Charset.forName("Cp037")).trim();
				int vRc = check(vUser, cp(vReq, vFirstCP, 0x1105), vClientSeed, vServerSeed);
				vRep.putInt(vRc);
				if (vRc == 0)
					vRep.putInt(10).putShort((short) 0x1114).putInt(37); // CCSID del server
			} else
				return; // 0x7006 fine, o richiesta non gestita
			int vRepLen = vRep.position();
			vRep.putInt(0, vRepLen).putShort(6, (short) 0xE009).putInt(12, vIn.getInt(12)).putShort(16, (short) 4)
					.putShort(18, (short) (vReqId | 0x8000));
			aOut.write(vRep.array(), 0, vRepLen);
			aOut.flush();
		}
	}

	/** Checks the SHA-1 substitute (password level 2) of the user's password; returns the host's return code */
	private static int check(String aUser, byte[] aSubstitute, byte[] aClientSeed, byte[] aServerSeed) {
		QAuthenticationManager vAuth = ErpHost.getApplication().getService(QAuthenticationManager.class);
		if (!vAuth.existsUser(aUser))
			return RC_USER_UNKNOWN;
		try {
			byte[] vUser = String.format("%-10s", aUser).getBytes(StandardCharsets.UTF_16BE);
			MessageDigest vSha = MessageDigest.getInstance("SHA-1");
			vSha.update(vUser);
			byte[] vToken = vSha.digest(vAuth.getPassword(aUser).getBytes(StandardCharsets.UTF_16BE));
			for (byte[] vPart : new byte[][] { vToken, aServerSeed, aClientSeed, vUser })
				vSha.update(vPart);
			byte[] vExpected = vSha.digest(new byte[] { 0, 0, 0, 0, 0, 0, 0, 1 }); // sequenza 1
			return aSubstitute != null && MessageDigest.isEqual(vExpected, aSubstitute) ? 0 : RC_PASSWORD_INCORRECT;
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Value of the code point aCP (LL, CP, value) in the data from aOffset, null if absent */
	private static byte[] cp(byte[] aData, int aOffset, int aCP) {
		ByteBuffer vBuf = ByteBuffer.wrap(aData);
		for (int vOff = aOffset; vOff + 6 <= aData.length; vOff += vBuf.getInt(vOff))
			if ((vBuf.getShort(vOff + 4) & 0xFFFF) == aCP)
				return Arrays.copyOfRange(aData, vOff + 6, vOff + vBuf.getInt(vOff));
		return null;
	}
}

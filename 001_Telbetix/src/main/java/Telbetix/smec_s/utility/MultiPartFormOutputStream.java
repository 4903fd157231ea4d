/*
 * Writes a multipart/form-data request body. Each writeField or writeFile call emits one part: a
 * boundary line, a Content-Disposition header, an optional Content-Type, a blank line, then the
 * data and a CRLF. close writes the closing boundary and closes the underlying stream. The
 * boundary given to the constructor must be the same one passed to getContentType for the request
 * header, which is why createBoundary and getContentType are separate static helpers.
 * createConnection prepares a POST connection whose output stream can be wrapped here.
 */
package Telbetix.smec_s.utility;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

/**
 * Scrittura di una richiesta multipart/form-data (campi e file) su uno stream.
 */
public class MultiPartFormOutputStream {

	private static final String NEWLINE = "\r\n";
	private static final String PREFIX = "--";

	private DataOutputStream iOut;
	private String iBoundary;

	public MultiPartFormOutputStream(OutputStream aOut, String aBoundary) {
		iOut = new DataOutputStream(aOut);
		iBoundary = aBoundary;
	}

	public static String createBoundary() {
		// The boundary is twenty dashes, the current time in hex and eight random digits, so it is
		// unlikely to appear inside field or file data.
		return "--------------------" + Long.toString(System.currentTimeMillis(), 16) + StringUtility.randomNumeric(8);
	}

	public static String getContentType(String aBoundary) {
		return "multipart/form-data; boundary=" + aBoundary;
	}

	/** Connessione POST pronta per scrivere il corpo della richiesta */
	public static URLConnection createConnection(URL aUrl) throws IOException {
		URLConnection vConn = aUrl.openConnection();
		if (vConn instanceof HttpURLConnection)
			((HttpURLConnection) vConn).setRequestMethod("POST");
		vConn.setDoInput(true);
		vConn.setDoOutput(true);
		vConn.setUseCaches(false);
		vConn.setDefaultUseCaches(false);
		return vConn;
	}

	private void writeHeader(String aDisposition, String aContentType) throws IOException {
		iOut.writeBytes(PREFIX + iBoundary + NEWLINE);
		// The disposition line is encoded as UTF-8 because field and file names may hold non-ASCII
		// characters; writeBytes, used for the other lines, keeps only the low byte of each char.
		iOut.write(("Content-Disposition: form-data; " + aDisposition + NEWLINE).getBytes("UTF-8"));
		if (aContentType != null)
			iOut.writeBytes("Content-Type: " + aContentType + NEWLINE);
		iOut.writeBytes(NEWLINE);
	}

	public void writeField(String aName, String aValue) throws IOException {
		writeHeader("name=\"" + aName + "\"", null);
		// A null value is sent as an empty field rather than the text "null".
		iOut.write((aValue == null ? "" : aValue).getBytes("UTF-8"));
		iOut.writeBytes(NEWLINE);
		iOut.flush();
	}

	/** Campo con il valore codificato come URL (UTF-8) */
	public void writeEncodedField(String aName, String aValue) throws IOException {
		writeField(aName, URLEncoder.encode(aValue == null ? "" : aValue, "UTF-8"));
	}

	public void writeFile(String aName, String aMimeType, File aFile) throws IOException {
		writeFile(aName, aMimeType, aFile, false);
	}

	/** Scrive il file; con aEncodeName il nome del file e' codificato come URL (UTF-8) */
	public void writeFile(String aName, String aMimeType, File aFile, boolean aEncodeName) throws IOException {
		String vFileName = aEncodeName ? URLEncoder.encode(aFile.getName(), "UTF-8") : aFile.getName();
		writeHeader("name=\"" + aName + "\"; filename=\"" + vFileName + "\"", aMimeType);
		InputStream vIn = new FileInputStream(aFile);
		try {
			byte[] vBuf = new byte[8192];
			int n;
			// Copies in 8 KB chunks until read returns end of file, so files of any size stream
			// through without being held in memory.
			while ((n = vIn.read(vBuf)) > 0)
				iOut.write(vBuf, 0, n);
		} finally {
			vIn.close();
		}
		iOut.writeBytes(NEWLINE);
		iOut.flush();
	}

	/** Chiude la richiesta con il separatore finale */
	public void close() throws IOException {
		// The closing boundary ends with an extra "--", which marks the end of the whole multipart
		// body.
		iOut.writeBytes(PREFIX + iBoundary + PREFIX + NEWLINE);
		iOut.flush();
		iOut.close();
	}
}

/*
 * Parses a multipart/form-data request with Jetty's MultiPartFormInputStream, all inside the
 * constructor. Each text part is copied into iParameters and each uploaded file into a new file
 * under aTempDir. The getters only look up those two maps; a repeated field or file name keeps the
 * last part.
 */
package Telbetix.smeww.utility.fileupload;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.MultipartConfigElement;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

import org.eclipse.jetty.http.MultiPartFormInputStream;

/**
 * Lettura di una richiesta multipart/form-data: i campi di testo diventano parametri (UTF-8), i
 * file vengono salvati nella cartella temporanea con il loro nome originale in coda.
 */
public class MultipartRequest
{
	private Map<String, String> iParameters = new LinkedHashMap<String, String>();
	private Hashtable<String, File> iFiles = new Hashtable<String, File>();

	public MultipartRequest(HttpServletRequest aRequest, String aTempDir, int aMaxSize) throws IOException
	{
		File vTempDir = new File(aTempDir);
		// aMaxSize limits both each file and the whole request; parts above 256 KB are spooled by
		// Jetty into the temporary folder.
		MultiPartFormInputStream vMulti = new MultiPartFormInputStream(aRequest.getInputStream(), aRequest.getContentType(),
				new MultipartConfigElement(aTempDir, aMaxSize, aMaxSize, 256 * 1024), vTempDir);
		try
		{
			for (Part vPart : vMulti.getParts())
			{
				String vFileName = vPart.getSubmittedFileName();
				// A part with no submitted file name is a form field; an empty name, as sent by a
				// file input left blank, is skipped.
				if (vFileName == null)
				{
					ByteArrayOutputStream vValue = new ByteArrayOutputStream();
					copy(vPart, vValue);
					iParameters.put(vPart.getName(), vValue.toString("UTF-8"));
				}
				else if (vFileName.length() > 0)
				{
					// Backslashes become slashes so that a client path like C:\docs\a.pdf reduces
					// to a.pdf on any platform. createTempFile then inserts its unique middle
					// part, giving upl<digits>_a.pdf.
					File vFile = File.createTempFile("upl", "_" + new File(vFileName.replace('\\', '/')).getName(), vTempDir);
					OutputStream vOut = Files.newOutputStream(vFile.toPath());
					try
					{
						copy(vPart, vOut);
					}
					finally
					{
						vOut.close();
					}
					iFiles.put(vPart.getName(), vFile);
				}
			}
		}
		finally
		{
			// Runs even when reading fails and deletes Jetty's own copies of the parts; the files
			// created above stay and belong to the caller.
			vMulti.deleteParts();
		}
	}

	private static void copy(Part aPart, OutputStream aOut) throws IOException
	{
		InputStream vIn = aPart.getInputStream();
		try
		{
			byte[] vBuf = new byte[8192];
			for (int n; (n = vIn.read(vBuf)) > 0;)
				aOut.write(vBuf, 0, n);
		}
		finally
		{
			vIn.close();
		}
	}

	public Enumeration<String> getParameterNames()
	{
		return Collections.enumeration(iParameters.keySet());
	}

	public String getParameter(String aName)
	{
		return iParameters.get(aName);
	}

	public Enumeration<String> getFileNames()
	{
		return iFiles.keys();
	}

	public File getFile(String aName)
	{
		return iFiles.get(aName);
	}
}

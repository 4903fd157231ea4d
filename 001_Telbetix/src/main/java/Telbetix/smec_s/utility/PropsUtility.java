/*
 * Loads a properties file into a new Properties object and closes the file stream even when
 * parsing throws.
 */
package Telbetix.smec_s.utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Lettura dei file .properties.
 */
public class PropsUtility {

	public static Properties load(File aFile) throws IOException {
		Properties vProps = new Properties();
		InputStream vIn = new FileInputStream(aFile);
		try {
			vProps.load(vIn);
		} finally {
			vIn.close();
		}
		return vProps;
	}
}

package Telbetix.smec_s.utility;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Selezione di file con le sole estensioni date (es. xml, s01), a partire da una cartella.
 */
public class FilteredFileChooser extends JFileChooser {

	private static final long serialVersionUID = 1L;

	public FilteredFileChooser(String aDir, String[] aExtensions) {
		this(aDir == null ? null : FileUtility.getFile(aDir), aExtensions);
	}

	public FilteredFileChooser(File aDir, String[] aExtensions) {
		super(aDir);
		StringBuilder vDesc = new StringBuilder();
		for (String vExt : aExtensions)
			vDesc.append(vDesc.length() > 0 ? ", " : "").append("*.").append(vExt);
		setFileFilter(new FileNameExtensionFilter(vDesc.toString(), aExtensions));
	}
}

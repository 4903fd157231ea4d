package Telbetix.smeui.uimainmodule.events;

import java.io.File;
import java.util.ArrayList;

import org.dom4j.Document;

import Telbetix.smeui.uimainmodule.UIFunInputStructure;

/**
 * Evento di un modulo che produce file (report, moduli PDF). In un volume i file prodotti non
 * vengono aperti.
 */
public class FileProducerEvent extends GenericGuiEvent {

	private static final long serialVersionUID = 1L;

	private boolean iInVolume = false;
	private final ArrayList<File> iGeneratedFiles = new ArrayList<File>();

	public FileProducerEvent(Object aSource, UIFunInputStructure aFunInput, boolean aPopupRequested, Document aStaticXML) {
		super(aSource, aFunInput, aPopupRequested, aStaticXML);
	}

	public boolean isInVolume() {
		return iInVolume;
	}

	public void setIsInVolume(boolean aInVolume) {
		iInVolume = aInVolume;
	}

	public void addGeneratedFile(File aFile) {
		iGeneratedFiles.add(aFile);
	}

	@Override
	public String getEventType() {
		return "FILE_PRODUCER_EVENT";
	}
}

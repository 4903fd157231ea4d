package Telbetix.smeui.uiimage.producer;

import Telbetix.smec_s.businnesObj.oggetti.Oggetto;
import Telbetix.smec_s.datiBase.OggettoTelbeTix;
import Telbetix.smec_s.utility.ImageUtilities;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.StringUtility;
import Telbetix.smeui.uiform.sch.UIPdfSchGenerator;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uimainmodule.variables.UIVariableManager;
import Telbetix.smeui.uiutilities.UIFunctionDecoder;

import java.awt.Image;
import java.io.File;
import java.io.IOException;

/**
 * 
 * Classe che esegue la funzione e restituisce l'immagine risultato;
 * se fallisce gestisce l'immagine di default
 * 
 */
public class FunctionImageProducer implements ImageProducer {

	OggettoTelbeTix oggetto = null;
	
	/**
	 * Metodo per ottenere l'immagine default per il componente.
	 * Se l'attributo componente è vuoto viene usata l'immagine di default delle funzioni
	 * 
	 * @param aComponent
	 * @return l'immagine del default comp che viene passato
	 */
	private Image getImage(String aComponent) {
		ImageProducer vProd = new DefaultImageProducer();
		if (StringUtility.isNotEmpty(aComponent)) {
			vProd.setOggetto(new Oggetto("J1", "FUN", aComponent, "")); 
		} else {
			vProd.setOggetto(new Oggetto("OG", "J1", "FUN", ""));
		}		
		return vProd.getImage();
	}
	
	
	@Override
	public Image getImage() {
		UIFunInputStructure vStruct = new UIFunctionDecoder(this.oggetto.getCodice()).getFunInput();
		String vComponent = vStruct.getProgramma();
		String vServizio = vStruct.getFunzione();
		// Funzione vuota, PIE e G30: si usa direttamente l'immagine di default.
		if (StringUtility.isEmpty(vComponent) && StringUtility.isEmpty(vServizio) || 
				"PIE".equalsIgnoreCase(vComponent) ||
				"G30".equalsIgnoreCase(vComponent)) {
			return getImage(vComponent);
		}		
		long vStart = System.currentTimeMillis();
		File vImgFile = null;
		vImgFile =UIPdfSchGenerator.retrieveImageFileFromFunction(Boolean.FALSE, vStruct.toString(), "IMG",null);
		long vMiddle = System.currentTimeMillis();
		LogManager.logSYSOUT("Generata immagine dalla funzione "+vStruct.toString()+" nel file "+(vImgFile!=null?vImgFile.getAbsolutePath():"null")+" in "+(vMiddle-vStart)+" msec");
		if (vImgFile!=null && vImgFile.exists()) {
				Image vImg=null;
					if (vImgFile.exists()) {
						String vImgFileName = vImgFile.getName().toLowerCase();
						// Se il file è un jpeg lo converto in PNG in un nuovo file con .png al fondo
						if ((vImgFileName.endsWith(".jpg")  || vImgFileName.endsWith(".jpeg"))
								&& !"1".equals(UIVariableManager.getVarValue("NO_JPG_TO_PNG"))) {
					        String vNewFile = vImgFile.getAbsolutePath().concat(".png");
					    	    try {
					    	    	if (ImageUtilities.jpegToPng(vImgFile.getAbsolutePath(), vNewFile)) {
										vImg=ImageUtilities.readImage(vNewFile);
										long vTransEnd = System.currentTimeMillis();
										LogManager.logSYSOUT("Trasformato "+vImgFile.getAbsolutePath()+" in "+vNewFile);
										LogManager.logSYSOUT("Convertita immagine in PNG da "+vImgFile.getAbsolutePath()+" a "+vNewFile+" in "+(vTransEnd-vMiddle)+" msec");
					    	    	} else {
					    	    		vImg=ImageUtilities.readImage(vImgFile);
					    	    	}
								} catch (IOException ex) {
									LogManager.error(ex);
									vImg=ImageUtilities.readImage(vImgFile);
								}
								
						} else {
							vImg=ImageUtilities.readImage(vImgFile);
						}
					
			   	}
			    long vEnd = System.currentTimeMillis();
			    LogManager.logSYSOUT("Totale processo per fornire file "+vImg+" da funzione "+vStruct.toString()+" "+(vEnd-vStart)+" msec");
				return vImg != null ? vImg : getImage(vComponent);
		}
		
		return getImage(vComponent);
	}

	@Override
	public void setOggetto(OggettoTelbeTix aOggetto) {
		this.oggetto = aOggetto;
	}

}

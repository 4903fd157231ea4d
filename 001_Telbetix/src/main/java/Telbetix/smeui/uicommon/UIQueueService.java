/*
 * Builds fixed-width queue messages from a table of named fields and sends them, splitting a long
 * body across several messages. Setters and getters reach each field by name through
 * getInputDataField, while the body is kept in a separate string. writeOnQueueWithBlocks first
 * moves any Codice value whose converted byte size exceeds its field length into the body as a
 * Kn(...) entry. It then sends the header from getHeader followed by one block of body per
 * message, with CONT in MsgCont on every message but the last, which carries FINE. getCacheKey
 * derives a per-field key from the same values, blanking some fields.
 */
package Telbetix.smeui.uicommon;

import Telbetix.smec_s.net.AbstractNetServer;
import Telbetix.smec_s.net.NetDataField;
import Telbetix.smec_s.net.NetDataFieldException;
import Telbetix.smec_s.utility.FileUtility;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.StringUtility;

public class UIQueueService extends UIBaseQueueService
{
	/**
	 * Message body sent after the header, held apart from the Input field; setInput keeps it
	 * non-null.
	 */
	private String iStringForInput = "";

	/**
	 * Public code strings; getCacheKey compares the Messaggio field against COM, ignoring case.
	 */
	public static final String FUN = "FUN";
	public static final String AZI = "AZI";
	public static final String MNU = "MNU";
	public static final String WRI = "WRI";
	public static final String CLO = "CLO";
	public static final String COM = "COM";

	/**
	 * Indices into iInputFields used by getCacheKey; each must match the position of the field
	 * with the same name in the array.
	 */
	private static final int NDF_TipoMessaggio = 0;
	private static final int NDF_Messaggio = 1;
	private static final int NDF_Programma = 2;
	private static final int NDF_Funzione = 3;
	private static final int NDF_Metodo = 4;
	private static final int NDF_Tipo1 = 5;
	private static final int NDF_Parametro1 = 6;
	private static final int NDF_Codice1 = 7;
	private static final int NDF_Tipo2 = 8;
	private static final int NDF_Parametro2 = 9;
	private static final int NDF_Codice2 = 10;
	private static final int NDF_Tipo3 = 11;
	private static final int NDF_Parametro3 = 12;
	private static final int NDF_Codice3 = 13;
	private static final int NDF_Parametro = 14;
	private static final int NDF_Errore = 15;
	private static final int NDF_Ricerca = 16;
	private static final int NDF_MsgCont = 17;
	private static final int NDF_Vuoto_IBFM = 18;
	private static final int NDF_Vuoto_IBSC = 19;
	private static final int NDF_Tipo4 = 20;
	private static final int NDF_Parametro4 = 21;
	private static final int NDF_Codice4 = 22;
	private static final int NDF_Tipo5 = 23;
	private static final int NDF_Parametro5 = 24;
	private static final int NDF_Codice5 = 25;
	private static final int NDF_Tipo6 = 26;
	private static final int NDF_Parametro6 = 27;
	private static final int NDF_Codice6 = 28;
	private static final int NDF_Server = 29;
	private static final int NDF_Client = 30;
	private static final int NDF_SetupRichiesto = 31;
	private static final int NDF_ModoGrafico = 32;
	private static final int NDF_SetupSetup = 33;
	private static final int NDF_Vuoto = 34;
	private static final int NDF_Input = 35;

	/**
	 * Array order sets the header layout built by getHeader and the slot of each field in
	 * getCacheKey's result, so reordering entries shifts both.
	 */
	public NetDataField[] iInputFields = {
		new NetDataField("TipoMessaggio", 1, 10, 0),
		new NetDataField("Messaggio", 1, 10, 0),
		new NetDataField("Programma", 1, 10, 0),
		new NetDataField("Funzione", 1, 10, 0),
		new NetDataField("Metodo", 1, 10, 0),
		new NetDataField("Tipo1", 1, 2, 0),
		new NetDataField("Parametro1", 1, 10, 0),
		new NetDataField("Codice1", 1, 15, 0),
		new NetDataField("Tipo2", 1, 2, 0),
		new NetDataField("Parametro2", 1, 10, 0),
		new NetDataField("Codice2", 1, 15, 0),
		new NetDataField("Tipo3", 1, 2, 0),
		new NetDataField("Parametro3", 1, 10, 0),
		new NetDataField("Codice3", 1, 15, 0),
		new NetDataField("Parametro", 1, 256, 0),
		new NetDataField("Errore", 1, 1, 0),
		new NetDataField("Ricerca", 1, 1, 0),
		new NetDataField("MsgCont", 1, 7, 0),
		new NetDataField("Vuoto_IBFM", 1, 10, 0),
		new NetDataField("Vuoto_IBSC", 1, 10, 0),
		new NetDataField("Tipo4", 1, 2, 0),
		new NetDataField("Parametro4", 1, 10, 0),
		new NetDataField("Codice4", 1, 15, 0),
		new NetDataField("Tipo5", 1, 2, 0),
		new NetDataField("Parametro5", 1, 10, 0),
		new NetDataField("Codice5", 1, 15, 0),
		new NetDataField("Tipo6", 1, 2, 0),
		new NetDataField("Parametro6", 1, 10, 0),
		new NetDataField("Codice6", 1, 15, 0),
		new NetDataField("Server", 1, 15, 0),
		new NetDataField("Client", 1, 15, 0),
		new NetDataField("SetupRichiesto", 1, 58, 0),
		new NetDataField("ModoGrafico", 1, 4, 0),
		new NetDataField("SetupSetup", 1, 256, 0),
		new NetDataField("Vuoto", 1, 155, 0),
		new NetDataField("Input", 1, 30000, 0)
	};

	/**
	 * Same as the three-argument form with aUseXmlCut set to false.
	 */
	public void writeOnQueueWithBlocks(String aKey, String aQueueName)
	{
		writeOnQueueWithBlocks(aKey, aQueueName, false);
	}

	public void writeOnQueueWithBlocks(String aKey, String aQueueName, boolean aUseXmlCut)
	{
		// When the key's connection is down nothing is sent and manageHeader does not run.
		if(AbstractNetServer.getInstance().isConnected(aKey))
		{
			// Must run before the body is read, since it can append Kn(...) entries to it and
			// replace Codice fields with placeholders that getHeader then sends.
			manageHeader(aKey);
			
			String vStrToWrite = null;
			// An empty body still yields one message: the header alone, marked FINE.
			if(StringUtility.isEmptyString(iStringForInput))
			{
				setMsgCont("FINE");

				vStrToWrite = getHeader();

				writeOnQueue(aKey, aQueueName, vStrToWrite);
			}
			else
			{
				boolean vIsDebug = false;

				String[] vBlocks = null;

				// 25000 is the byte limit per block after conversion for aKey; a body within the
				// limit comes back as a single block, so the loop below sends nothing.
				vBlocks = cut(aKey, iStringForInput, 25000, aUseXmlCut);

				// Every block but the last goes out with MsgCont set to CONT; getHeader is rebuilt
				// each time so the header carries the current MsgCont.
				for(int i=0; i<vBlocks.length - 1; i++)
				{
					if(aUseXmlCut && vIsDebug)
					{
						FileUtility.write("Blocco num " + (i + 1) + ", lungo " + vBlocks[i].length() + " : " + vBlocks[i] + "\n\n", "c:/test/blocchi.txt", true);
					}

					setMsgCont("CONT");

					vStrToWrite = getHeader() + vBlocks[i];

					writeOnQueue(aKey, aQueueName, vStrToWrite);
				}

				if(aUseXmlCut && vIsDebug)
				{
					if(vBlocks[vBlocks.length - 1].length() < 50)
						LogManager.error("Scritto ultimo blocco di " + vBlocks.length + " :" + vBlocks[vBlocks.length - 1]);
					else
						LogManager.error("Scritto ultimo blocco di: " + vBlocks[vBlocks.length - 1].length());
					FileUtility.write("ultimo blocco di " + vBlocks.length + " : " + vBlocks[vBlocks.length - 1] + "\n\n\n\n", "c:/test/blocchi.txt", true);
				}
				// The final block, or the only one, is marked FINE, so FINE closes every sequence
				// sent by this method.
				setMsgCont("FINE");

				vStrToWrite = getHeader() + vBlocks[vBlocks.length - 1];

				writeOnQueue(aKey, aQueueName, vStrToWrite);		
			}
		}
	}
	
	/**
	 * Checks Codice1 to Codice6 in that order, each against its field length, using the byte size
	 * converted for aKey. An overlong value is replaced by the placeholder [Kn] and appended to
	 * the body as Kn(value), separated by a space from any text already there. Example: body "X"
	 * and an overlong Codice2 give Codice2 "[K2]" and body "X K2(value)". A NetDataFieldException
	 * is only logged, and the body then stays unchanged.
	 */
	private void manageHeader(String aKey)
	{
		NetDataField vTmpDataField = getInputDataField("Codice1");
		// The original value is captured before setValue overwrites it with the placeholder.
		String vTmpValue = (String) vTmpDataField.getValue();
		int length = getConvertedStringSizeAsByte(aKey, (String) vTmpDataField.getValue());
		
		if(length > vTmpDataField.getLength())
		{
			try{
				vTmpDataField.setValue("[K1]");
				String vInput = getInput();
				if(vInput.length()>0)
					vInput += " ";
				vInput += "K1(" + vTmpValue + ")";
				setInput(vInput);
			}
			catch (NetDataFieldException exc){
				LogManager.error(exc.getMessage());
			}
		}
		
		// Same steps for Codice2; entries build up in the body in Kn order after any existing
		// text.
		vTmpDataField = getInputDataField("Codice2");
		vTmpValue = (String) vTmpDataField.getValue();
		length = getConvertedStringSizeAsByte(aKey, (String) vTmpDataField.getValue());
		
		if(length > vTmpDataField.getLength())
		{
			try{
				vTmpDataField.setValue("[K2]");
				String vInput = getInput();
				if(vInput.length()>0)
					vInput += " ";
				vInput += "K2(" + vTmpValue + ")";
				setInput(vInput);
			}
			catch (NetDataFieldException exc){
				LogManager.error(exc.getMessage());
			}
		}
		vTmpDataField = getInputDataField("Codice3");
		vTmpValue = (String) vTmpDataField.getValue();
		length = getConvertedStringSizeAsByte(aKey, (String) vTmpDataField.getValue());
		
		if(length > vTmpDataField.getLength())
		{
			try{
				vTmpDataField.setValue("[K3]");
				String vInput = getInput();
				if(vInput.length()>0)
					vInput += " ";
				vInput += "K3(" + vTmpValue + ")";
				setInput(vInput);
			}
			catch (NetDataFieldException exc){
				LogManager.error(exc.getMessage());
			}
		}
		vTmpDataField = getInputDataField("Codice4");
		vTmpValue = (String) vTmpDataField.getValue();
		length = getConvertedStringSizeAsByte(aKey, (String) vTmpDataField.getValue());
		
		if(length > vTmpDataField.getLength())
		{
			try{
				vTmpDataField.setValue("[K4]");
				String vInput = getInput();
				if(vInput.length()>0)
					vInput += " ";
				vInput += "K4(" + vTmpValue + ")";
				setInput(vInput);
			}
			catch (NetDataFieldException exc){
				LogManager.error(exc.getMessage());
			}
		}
		vTmpDataField = getInputDataField("Codice5");
		vTmpValue = (String) vTmpDataField.getValue();
		length = getConvertedStringSizeAsByte(aKey, (String) vTmpDataField.getValue());
		
		if(length > vTmpDataField.getLength())
		{
			try{
				vTmpDataField.setValue("[K5]");
				String vInput = getInput();
				if(vInput.length()>0)
					vInput += " ";
				vInput += "K5(" + vTmpValue + ")";
				setInput(vInput);
			}
			catch (NetDataFieldException exc){
				LogManager.error(exc.getMessage());
			}
		}
		vTmpDataField = getInputDataField("Codice6");
		vTmpValue = (String) vTmpDataField.getValue();
		length = getConvertedStringSizeAsByte(aKey, (String) vTmpDataField.getValue());
		
		if(length > vTmpDataField.getLength())
		{
			try{
				vTmpDataField.setValue("[K6]");
				String vInput = getInput();
				if(vInput.length()>0)
					vInput += " ";
				vInput += "K6(" + vTmpValue + ")";
				setInput(vInput);
			}
			catch (NetDataFieldException exc){
				LogManager.error(exc.getMessage());
			}
		}
	}

	/**
	 * Returns the live array, not a copy, so a caller's changes affect later headers and keys.
	 */
	public NetDataField[] getInputDataFields()
	{
		return iInputFields;
	}

	/**
	 * Concatenates the fields in array order, each passed through toSizedString with its field
	 * length; the caller appends the body after this string.
	 */
	public String getHeader()
	{
		String vInpStr = "";

		int vLenght = 0;

		String vValue = null;

		// The bound excludes the last entry, so the Input field's own value never appears in the
		// header.
		for(int i=0; i<iInputFields.length - 1; i++)
		{
			vLenght = iInputFields[i].getLength();

			vValue = (String) iInputFields[i].getValue();

			if (i != iInputFields.length - 1)
				vValue = StringUtility.toSizedString(vValue, vLenght, true);

			vInpStr += vValue;
		}

		return vInpStr;
	}

	/**
	 * Linear search by exact, case-sensitive name, returning the first match or null. The setters
	 * and getters dereference the result directly, so each name they pass must match an entry.
	 */
	protected NetDataField getInputDataField(String aName)
	{
		NetDataField vData = null;

		for(int i=0; i<iInputFields.length; i++)
		{
			vData = iInputFields[i];

			if(vData.getName().equals(aName))
				return vData;
		}

		return null;
	}

	/**
	 * Returns one string per field, at the same index as in iInputFields, with excluded fields
	 * given as empty strings instead of null.
	 */
	protected String[] getCacheKey()
	{
		boolean vJumpParametroValue = false;

		String[] vKey = new String[iInputFields.length];
//condizione funzione CFSER_02 metodo STR.LET input Q-
		boolean vFormKey = false;
		// Form-key case, read through literal indices 3, 4 and 6: Funzione CFSER_02, Metodo
		// STR.LET and Parametro1 Q-.
		if ("CFSER_02".equals((String) iInputFields[3].getValue()) && "STR.LET".equals((String) iInputFields[4].getValue()) && "Q-".equals((String) iInputFields[6].getValue()))
		{
			vFormKey = true;			
		}

		for (int i = 0; i < iInputFields.length; i++)
		{
			if (vFormKey)
			{
				vJumpParametroValue = true;
				// In the form-key case Metodo and every field from index 8 on, which includes
				// Parametro, become empty, so only indices 0 to 3 and 5 to 7 contribute.
				if (i >= 8 || i == 4 )
				{
					vKey[i] = "";
				continue;
				}
			}
			else if (i == NDF_Messaggio && ((String) iInputFields[i].getValue()).equalsIgnoreCase(COM))
			{
				// Messaggio is index 1, so this flag is set before the loop reaches Parametro at
				// index 14.
				vJumpParametroValue = true;
			}
		
//i campi vuoti e il campo Input sono esclusi dalla chiave
			if(i != NDF_Vuoto && i != NDF_Vuoto_IBFM && i != NDF_Vuoto_IBSC && i != NDF_Input)
			{
				int vLenght = iInputFields[i].getLength();
	
				String vValue = (String) iInputFields[i].getValue();
				// Example: Messaggio "com" turns Parametro into a sized blank, so two requests
				// differing only in Parametro yield the same key.
				if(vJumpParametroValue && i == NDF_Parametro)
				{
					vValue = StringUtility.toSizedString(" ", vLenght, true);
				}
				else
				{
					vValue = StringUtility.toSizedString(vValue, vLenght, true);				
				}
				vKey[i] = vValue;
			}
			else
			{
				// Vuoto, Vuoto_IBFM, Vuoto_IBSC and Input contribute empty strings.
				vKey[i] = "";
			}
		}
		return vKey;
	}

	/**
	 * Each setter logs a NetDataFieldException from setValue and returns normally, so the caller
	 * is not told the value was refused.
	 */
	public void setTipoMessaggio(String aValue)
	{
		try
		{
			getInputDataField("TipoMessaggio").setValue(aValue);	
		}
		catch(NetDataFieldException exc)
		{
			LogManager.error(exc.getMessage()); 			
		}					
	}
	public void setMessaggio(String aValue)
	{
		try
		{
			getInputDataField("Messaggio").setValue(aValue);	
		}
		catch(NetDataFieldException exc)
		{
			LogManager.error(exc.getMessage()); 			
		}					
	}
	public void setProgramma(String aValue)
	{
		try
		{
			getInputDataField("Programma").setValue(aValue);	
		}
		catch(NetDataFieldException exc)
		{
			LogManager.error(exc.getMessage()); 			
		}					
	}
	public void setFunzione(String aValue)
	{
		try
		{
			getInputDataField("Funzione").setValue(aValue);	
		}
		catch(NetDataFieldException exc)
		{
			LogManager.error(exc.getMessage()); 			
		}					
	}
	public void setMetodo(String aValue)
	{
		try
		{
			getInputDataField("Metodo").setValue(aValue);	
		}
		catch(NetDataFieldException exc)
		{
			LogManager.error(exc.getMessage()); 			
		}					
	}
	public void setTipo1(String aValue)
	{
		try
		{
			getInputDataField("Tipo1").setValue(aValue);	
		}
		catch(NetDataFieldException exc)
		{
			LogManager.error(exc.getMessage()); 			
		}					
	}
	public void setParametro1(String aValue)
	{
		try
		{
			getInputDataField("Parametro1").setValue(aValue);	
		}
		catch(NetDataFieldException exc)
		{
			LogManager.error(exc.getMessage()); 			
		}					
	}
	/**
	 * The Codice setters call the three-argument setValue, unlike the other setters; manageHeader
	 * later compares the stored value's byte size with the field length.
	 */
	public void setCodice1(String aValue)
	{
		try
		{
			getInputDataField("Codice1").setValue(aValue, true, false);	
		}
		catch(NetDataFieldException exc)
		{
			LogManager.error(exc.getMessage()); 			
		}					
	}
	public void setTipo2(String aValue)
	{
		try
		{
			getInputDataField("Tipo2").setValue(aValue);	
		}
		catch(NetDataFieldException exc)
		{
			LogManager.error(exc.getMessage()); 			
		}					
	}
	public void setParametro2(String aValue)
	{
		try
		{
			getInputDataField("Parametro2").setValue(aValue);	
		}
		catch(NetDataFieldException exc)
		{
			LogManager.error(exc.getMessage()); 			
		}					
	}
	public void setCodice2(String aValue)
	{
		try
		{
			getInputDataField("Codice2").setValue(aValue, true, false);	
		}
		catch(NetDataFieldException exc)
		{
			LogManager.error(exc.getMessage()); 			
		}					
	}
	public void setTipo3(String aValue)
	{
		try
		{
			getInputDataField("Tipo3").setValue(aValue);	
		}
		catch(NetDataFieldException exc)
		{
			LogManager.error(exc.getMessage()); 			
		}					
	}
	public void setParametro3(String aValue)
	{
		try
		{
			getInputDataField("Parametro3").setValue(aValue);	
		}
		catch(NetDataFieldException exc)
		{
			LogManager.error(exc.getMessage()); 			
		}					
	}
	public void setCodice3(String aValue)
	{
		try
		{
			getInputDataField("Codice3").setValue(aValue, true, false);	
		}
		catch(NetDataFieldException exc)
		{
			LogManager.error(exc.getMessage()); 			
		}					
	}
	
	public void setTipo4(String aValue)
	{
		try
		{
			getInputDataField("Tipo4").setValue(aValue);	
		}
		catch(NetDataFieldException exc)
		{
			LogManager.error(exc.getMessage()); 			
		}					
	}
	public void setParametro4(String aValue)
	{
		try
		{
			getInputDataField("Parametro4").setValue(aValue);	
		}
		catch(NetDataFieldException exc)
		{
			LogManager.error(exc.getMessage()); 			
		}					
	}
	public void setCodice4(String aValue)
	{
		try
		{
			getInputDataField("Codice4").setValue(aValue, true, false);	
		}
		catch(NetDataFieldException exc)
		{
			LogManager.error(exc.getMessage()); 			
		}					
	}
	public void setTipo5(String aValue)
	{
		try
		{
			getInputDataField("Tipo5").setValue(aValue);	
		}
		catch(NetDataFieldException exc)
		{
			LogManager.error(exc.getMessage()); 			
		}					
	}
	public void setParametro5(String aValue)
	{
		try
		{
			getInputDataField("Parametro5").setValue(aValue);	
		}
		catch(NetDataFieldException exc)
		{
			LogManager.error(exc.getMessage()); 			
		}					
	}
	public void setCodice5(String aValue)
	{
		try
		{
			getInputDataField("Codice5").setValue(aValue, true, false);	
		}
		catch(NetDataFieldException exc)
		{
			LogManager.error(exc.getMessage()); 			
		}					
	}
	public void setTipo6(String aValue)
	{
		try
		{
			getInputDataField("Tipo6").setValue(aValue);	
		}
		catch(NetDataFieldException exc)
		{
			LogManager.error(exc.getMessage()); 			
		}					
	}
	public void setParametro6(String aValue)
	{
		try
		{
			getInputDataField("Parametro6").setValue(aValue);	
		}
		catch(NetDataFieldException exc)
		{
			LogManager.error(exc.getMessage()); 			
		}					
	}
	public void setCodice6(String aValue)
	{
		try
		{
			getInputDataField("Codice6").setValue(aValue, true, false);	
		}
		catch(NetDataFieldException exc)
		{
			LogManager.error(exc.getMessage()); 			
		}					
	}
	
	public void setServer(String aValue)
	{
		try
		{
			getInputDataField("Server").setValue(aValue);	
		}
		catch(NetDataFieldException exc)
		{
			LogManager.error(exc.getMessage()); 			
		}					
	}
	
	public void setClient(String aValue)
	{
		try
		{
			getInputDataField("Client").setValue(aValue);	
		}
		catch(NetDataFieldException exc)
		{
			LogManager.error(exc.getMessage()); 			
		}					
	}
	
	public void setSetupRichiesto(String aValue)
	{
		try
		{
			getInputDataField("SetupRichiesto").setValue(aValue);	
		}
		catch(NetDataFieldException exc)
		{
			LogManager.error(exc.getMessage()); 			
		}					
	}
	
	public void setModoGrafico(String aValue)
	{
		try
		{
			getInputDataField("ModoGrafico").setValue(aValue);	
		}
		catch(NetDataFieldException exc)
		{
			LogManager.error(exc.getMessage()); 			
		}					
	}
	
	public void setSetupSetup(String aValue)
	{
		try
		{
			getInputDataField("SetupSetup").setValue(aValue);	
		}
		catch(NetDataFieldException exc)
		{
			LogManager.error(exc.getMessage()); 			
		}					
	}
	
	public void setParametro(String aValue)
	{
		try
		{
			getInputDataField("Parametro").setValue(aValue);	
		}
		catch(NetDataFieldException exc)
		{
			LogManager.error(exc.getMessage()); 			
		}					
	}

	public void setErrore(String aValue)
	{
		try
		{
			getInputDataField("Errore").setValue(aValue);	
		}
		catch(NetDataFieldException exc)
		{
			LogManager.error(exc.getMessage()); 			
		}					
	}

	public void setRicerca(String aValue)
	{
		try
		{
			getInputDataField("Ricerca").setValue(aValue);	
		}
		catch(NetDataFieldException exc)
		{
			LogManager.error(exc.getMessage()); 			
		}					
	}
	/**
	 * writeOnQueueWithBlocks sets this to CONT or FINE before each header, overwriting any value a
	 * caller stored.
	 */
	public void setMsgCont(String aValue)
	{
		try
		{
			getInputDataField("MsgCont").setValue(aValue);	
		}
		catch(NetDataFieldException exc)
		{
			LogManager.error(exc.getMessage()); 			
		}					
	}
	/**
	 * Stores the body in iStringForInput rather than the Input field; null becomes the empty
	 * string.
	 */
	public void setInput(String aValue)
	{
		iStringForInput = aValue != null ? aValue : "";
	}

	/**
	 * Returns the TipoMessaggio field. This and every getter below cast the field value to String.
	 */
	public String getTipoCoda()
	{
		return (String) getInputDataField("TipoMessaggio").getValue();		
	}
	public String getMessaggio()
	{
		return (String) getInputDataField("Messaggio").getValue();		
	}

	public String getProgramma()
	{
		return (String) getInputDataField("Programma").getValue();		
	}

	public String getFunzione()
	{
		return (String) getInputDataField("Funzione").getValue();		
	}

	public String getMetodo()
	{
		return (String) getInputDataField("Metodo").getValue();		
	}

	public String getTipo1()
	{
		return (String) getInputDataField("Tipo1").getValue();		
	}

	public String getParametro1()
	{
		return (String) getInputDataField("Parametro1").getValue();		
	}

	public String getCodice1()
	{
		return (String) getInputDataField("Codice1").getValue();		
	}

	public String getTipo2()
	{
		return (String) getInputDataField("Tipo2").getValue();		
	}

	public String getParametro2()
	{
		return (String) getInputDataField("Parametro2").getValue();		
	}

	public String getCodice2()
	{
		return (String) getInputDataField("Codice2").getValue();		
	}

	public String getTipo3()
	{
		return (String) getInputDataField("Tipo3").getValue();		
	}

	public String getParametro3()
	{
		return (String) getInputDataField("Parametro3").getValue();		
	}

	public String getCodice3()
	{
		return (String) getInputDataField("Codice3").getValue();		
	}

	public String getTipo4()
	{
		return (String) getInputDataField("Tipo4").getValue();		
	}

	public String getParametro4()
	{
		return (String) getInputDataField("Parametro4").getValue();		
	}

	public String getCodice4()
	{
		return (String) getInputDataField("Codice4").getValue();		
	}

	public String getTipo5()
	{
		return (String) getInputDataField("Tipo5").getValue();		
	}

	public String getParametro5()
	{
		return (String) getInputDataField("Parametro5").getValue();		
	}

	public String getCodice5()
	{
		return (String) getInputDataField("Codice5").getValue();		
	}

	public String getTipo6()
	{
		return (String) getInputDataField("Tipo6").getValue();		
	}

	public String getParametro6()
	{
		return (String) getInputDataField("Parametro6").getValue();		
	}

	public String getCodice6()
	{
		return (String) getInputDataField("Codice6").getValue();		
	}
	
	public String getParametro()
	{
		return (String) getInputDataField("Parametro").getValue();		
	}

	public String getServer()
	{
		return (String) getInputDataField("Server").getValue();		
	}
	
	public String getClient()
	{
		return (String) getInputDataField("Client").getValue();		
	}
	
	public String getErrore()
	{
		return (String) getInputDataField("Errore").getValue();		
	}

	public String getRicerca()
	{
		return (String) getInputDataField("Ricerca").getValue();		
	}

	public String getMsgCont()
	{
		return (String) getInputDataField("MsgCont").getValue();		
	}

	public String getSetupRichiesto()
	{
		return (String) getInputDataField("SetupRichiesto").getValue();		
	}

	public String getModoGrafico()
	{
		return (String) getInputDataField("ModoGrafico").getValue();		
	}

	public String getSetupSetup()
	{
		return (String) getInputDataField("SetupSetup").getValue();		
	}

	/**
	 * Returns the body as set by setInput or extended by manageHeader; never null.
	 */
	public String getInput()
	{
		return iStringForInput;
	}

	/**
	 * Splits aString so that the first block, converted for aKey, is at most aBlockSize bytes. A
	 * string that already fits comes back whole in a one-element array. Otherwise the character
	 * count starts at aBlockSize and drops by 100 until the first block fits, and the other blocks
	 * come from the same StringUtility.cut call at that count.
	 */
	private String[] cut(String aKey, String aString, int aBlockSize, boolean aUseCutXml)
	{
		String[] vResult = null;

		int vSize = getConvertedStringSizeAsByte(aKey, aString);

		if(vSize > aBlockSize)
		{
			// Si parte da aBlockSize caratteri e si scala di delta finché il primo
			// blocco, convertito in byte, non rientra in aBlockSize: la dimensione in
			// byte dei caratteri convertiti non è lineare rispetto al numero di caratteri.
			int blockCharSize = aBlockSize;
			int delta = 100;
			for(;;)
			{
				if(aUseCutXml)
					vResult = StringUtility.cut(aString, blockCharSize);
				else
					vResult = StringUtility.cut(aString, blockCharSize);
				// Example: if the first 25000 characters convert to 25150 bytes, the next try uses
				// 24900 characters, then 24800, until the first block is at most 25000 bytes.
				if(getConvertedStringSizeAsByte(aKey, vResult[0]) <= aBlockSize)
					break;
				else
					blockCharSize -= delta;					
			}
		}
		else
			vResult = new String[]{aString};

		return vResult;
	}
}

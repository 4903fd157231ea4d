/*
 * Formats lookup records and hands them to LogManager.log(code, type, text). The LOGGER overloads
 * pass on logger.getCode(), and the overloads without a type use T_DBG. The string path builds one
 * tab-separated record of level, environment description, an empty column, key 1, key 2,
 * attributes and message, padding each column to a fixed width only for the QUE logger. The
 * Oggetto overloads append a summary of the question and up to three configuration objects to the
 * message, then go through the string path with the other fields left empty.
 */
package Telbetix.smec_s.utility;

import Telbetix.smec_s.businnesObj.oggetti.Oggetto;
import Telbetix.smeui.uimainmodule.MainGuiFrame;

public class LogLoocup extends LogManager 
{
//	------------------------------------------------------------------------------------------------------------------
	public static void log( LOGGER aLogCode, String aLevel, String aKey1, String aKey2, String aAttrList, String aMsg)
	{
		log(aLogCode, T_DBG, aLevel, aKey1, aKey2, aAttrList, aMsg);
	}
//	------------------------------------------------------------------------------------------------------------------
	public static void log(String aLogCode, String aLevel, String aKey1, String aKey2, String aAttrList, String aMsg)
	{
		log(aLogCode, T_DBG, aLevel, aKey1, aKey2, aAttrList, aMsg);
	}
//	------------------------------------------------------------------------------------------------------------------
	public static void log( LOGGER aLogCode, int aLogType, String aLevel, String aKey1, String aKey2, String aAttrList, String aMsg)
	{
		log(aLogCode.getCode(), aLogType, aLevel, aKey1, aKey2, aAttrList, aMsg);
	}
//	------------------------------------------------------------------------------------------------------------------
	public static void log(String aLogCode, int aLogType, String aLevel, String aKey1, String aKey2, String aAttrList, String aMsg)
	{
		// Null fields become "" so the replace calls below cannot fail; aMsg remains nullable and
		// is simply left out.
		if (aLevel==null)
		{
			aLevel="";
		}
		if (aKey1==null)
		{
			aKey1="";
		}
		if (aKey2==null)
		{
			aKey2="";
		}
		if (aAttrList==null)
		{
			aAttrList="";
		}
		
		StringBuffer vLogMsg = new StringBuffer();
		// Tabs inside a field become commas so they cannot split the record into extra columns;
		// the level goes through toSizedString with width 6.
		vLogMsg.append( StringUtility.toSizedString( aLevel.replace('\t', ','),  6, true)).append('\t'); // LIVELLO
		
		// Queue records are recognised by comparing the code string with QUE's code.
		boolean vIsQueueLog = LOGGER.QUE.getCode().equals(aLogCode);
		
		if (vIsQueueLog)
		{
			// Queue records use widths 10, 20, 20 and 20 for environment, key 1, key 2 and
			// attributes, after the empty column.
			vLogMsg
				.append( StringUtility.toSizedString( MainGuiFrame.getDescAmbiente(),  10, true)).append('\t') // AMBIENTE
				.append('\t') 
				.append( StringUtility.toSizedString( aKey1.replace('\t', ',')	,  20, true)).append('\t')  // KEY 1		
				.append( StringUtility.toSizedString( aKey2.replace('\t', ',') ,  20, true)).append('\t')  // KEY 2	
				.append( StringUtility.toSizedString( (aAttrList!=null? aAttrList.replace('\t', ',') : "") ,  20, true));  // ATTRIBUTES
		}
		else 
		{
			// All other loggers get the same columns without sizing.
			vLogMsg
			.append( MainGuiFrame.getDescAmbiente()).append('\t') // AMBIENTE
			.append('\t') 
			.append( aKey1.replace('\t', ',')).append('\t')  // KEY 1		
			.append( aKey2.replace('\t', ',') ).append('\t')  // KEY 2	
			.append( (aAttrList!=null? aAttrList.replace('\t', ',') : "") );  // ATTRIBUTES
		}

		// The separator is written even when aMsg is null, so every record keeps the same number
		// of columns.
		vLogMsg.append('\t');

		if (aMsg!=null)
		{
			// Carriage returns and line feeds become spaces so each record stays on a single line.
			aMsg = aMsg.replace('\t',',');
			aMsg = aMsg.replace('\r',' ');
			aMsg = aMsg.replace('\n',' ');
			vLogMsg.append( aMsg );
		}
		log(aLogCode, aLogType, vLogMsg.toString());
	}
	
//	------------------------------------------------------------------------------------------------------------------
	/**
	 * Logga il messaggio aggiungendo l'oggetto domanda e le chiavi di configurazione
	 */
	public static void log(LOGGER aLogCode,
			 				String aMsg,
			 				Oggetto aQuest,
			 				Oggetto aK1,
			 				Oggetto aK2,
			 				Oggetto aK3)
	{
			log(aLogCode.getCode(), aMsg, aQuest, aK1, aK2, aK3);
	}
	
//	------------------------------------------------------------------------------------------------------------------
	
	public static void log(String aLogCode,
								String aMsg,
								Oggetto aQuest,
								Oggetto aK1,
								Oggetto aK2,
								Oggetto aK3)
	{
	   // aMsg must not be null, since the StringBuffer constructor throws NullPointerException on
	   // it.
	   StringBuffer      vMsg = new StringBuffer(aMsg);
	   Oggetto          vQuest = aQuest;
	   Oggetto      vCfgKey1 = aK1;
	   Oggetto      vCfgKey2 = aK2;
	   Oggetto      vCfgKey3 = aK3;
	
	   if (vQuest != null)
	   {
	        // Each non-null object adds label, type, parameter, "-" and code; e.g. type "D",
	        // parameter "1", code "X" gives " Q=D1-X".
	        vMsg.append(" Q=");
	        vMsg.append(vQuest.getTipo());
	        vMsg.append(vQuest.getParametro());
	        vMsg.append('-');
	        vMsg.append(vQuest.getCodice());
	   }
	   
	   if (vCfgKey1 != null)
	   {
	       vMsg.append(" Cfg1=");
	       vMsg.append(vCfgKey1.getTipo());
	       vMsg.append(vCfgKey1.getParametro());
	       vMsg.append('-');
	       vMsg.append(vCfgKey1.getCodice());
	   }
	   
	   if (vCfgKey2 != null)
	   {
	       vMsg.append(" Cfg2=");
	       vMsg.append(vCfgKey2.getTipo());
	       vMsg.append(vCfgKey2.getParametro());
	       vMsg.append('-');
	       vMsg.append(vCfgKey2.getCodice());
	   }
	  
	   if (vCfgKey3 != null)
	   {
	       vMsg.append(" Cfg3=");
	       vMsg.append(vCfgKey3.getTipo());
	       vMsg.append(vCfgKey3.getParametro());
	       vMsg.append('-');
	       vMsg.append(vCfgKey3.getCodice());    
	   }
	   // The last argument is a String, so this resolves to the six-string overload, which uses
	   // T_DBG and turns the null fields into empty columns.
	   log(aLogCode,  null,  null, null, null, vMsg.toString());
	}

}

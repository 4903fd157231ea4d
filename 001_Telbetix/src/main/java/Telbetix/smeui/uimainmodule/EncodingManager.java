/*
 * Loads encoding settings from encodings.xml into shared static fields, then uses them to rewrite
 * characters in strings. loadEncodings picks the encoding element whose lang matches
 * MainApplication.ENC_CODE, or the file's default when none matches. It fills
 * MainApplication.ENCODING and CCSID plus CPWIN, CPXML, CHARSET and the three substitute
 * characters. filterForbiddenChars reads that state, so it returns strings unchanged until
 * loadEncodings has found a substitute that differs from its original character. Any failure while
 * reading the file leaves ISO-8859-1 with CCSID -1 in MainApplication.
 */
package Telbetix.smeui.uimainmodule;

import Telbetix.smec_s.utility.FileUtility;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.StringUtility;

import java.io.File;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class EncodingManager {

  /**
   * Original characters searched for by filterForbiddenChars. The _SUBST fields below start equal
   * to them, so nothing is replaced until loadEncodings reads different values.
   */
  public static char LIRA = 163;
  public static char PARAGRAPH = 167;
  public static char DOLLAR = 36;

  public static char LIRA_SUBST = 163;
  public static char PARAGRAPH_SUBST = 167;
  public static char DOLLAR_SUBST = 36;

  /**
   * Set only when at least one substitute differs from its original, which lets
   * filterForbiddenChars skip all scanning otherwise.
   */
  private static boolean NEED_CHAR_SUBST = false;

  /**
   * These stay null until loadEncodings finds a matching encoding element, because the fallback
   * paths never assign them.
   */
  public static String CPWIN;
  public static String CPXML;
  public static String CHARSET;

  public static void loadEncodings() {
    // carica il file xml come alimentatore di
    // encoding,charencoding,cpwin,cpxml.charset e ccsid associati al
    // "nodo" indicato nella command line
    Document vEncodingsXmlDoc = null;
    SAXReader vReader = null;
    try {
      vReader = new SAXReader();
      File f = FileUtility.getFile("encodings.xml");
      if (f == null) {
        LogManager.error("EncodingManager.loadEncodings() - Impossibile trovare il file encodings.xml");
      } else {
        LogManager.info(LogManager.LOGGER.ALL, "EncodingManager.loadEncodings() - caricato il file"+f.getAbsolutePath());
      }
      vEncodingsXmlDoc = vReader.read(f);
      Element vEncodingsNode = (Element) vEncodingsXmlDoc.selectSingleNode("encodings");
      String vDefaultLang = vEncodingsNode.attributeValue("default");
      // A null ENC_CODE means no code was passed, so the file's default lang is used and written
      // back to MainApplication.
      if (MainApplication.ENC_CODE == null) {
        MainApplication.ENC_CODE = vDefaultLang;
      }
      // tentiamo di reperire quello passato
      Element vEncodingNode = (Element) vEncodingsNode.selectSingleNode("encoding[@lang=\"" + MainApplication.ENC_CODE + "\"]");
      if (vEncodingNode == null) {
        // mettiamo quello di default
        vEncodingNode = (Element) vEncodingsNode.selectSingleNode("encoding[@lang=\"" + vDefaultLang + "\"]");
        // setta la variabile in modo che lo salvi nei registry come
        // quello di default
        MainApplication.ENC_PASSED = false;
      }
      if (vEncodingNode != null) {
        MainApplication.ENCODING = vEncodingNode.selectSingleNode("xmlenc").getStringValue();
        // A non-numeric ccsid throws NumberFormatException, which lands in the outer catch and
        // resets ENCODING to ISO-8859-1.
        MainApplication.CCSID = Integer.parseInt(vEncodingNode.selectSingleNode("ccsid").getStringValue());
        CPWIN = vEncodingNode.selectSingleNode("cpwin").getStringValue();
        CPXML = vEncodingNode.selectSingleNode("cpxml").getStringValue();
        CHARSET = vEncodingNode.selectSingleNode("charset").getStringValue();
        // A missing lira, paragraph or dollar element, or an empty value where charAt(0) fails,
        // sets all three substitutes back to the originals and turns substitution off.
        try {
          LIRA_SUBST = vEncodingNode.selectSingleNode("lira").getStringValue().charAt(0);
          PARAGRAPH_SUBST = vEncodingNode.selectSingleNode("paragraph").getStringValue().charAt(0);
          DOLLAR_SUBST = vEncodingNode.selectSingleNode("dollar").getStringValue().charAt(0);
          if ((LIRA_SUBST != LIRA) || (PARAGRAPH_SUBST != PARAGRAPH) || (DOLLAR_SUBST != DOLLAR)) {
            NEED_CHAR_SUBST = true;
          }
        } catch (Exception exc) {
          LogManager.error("ENCODING ERROR: error parsing substitution element. Use default values.", exc);
          LIRA_SUBST = LIRA;
          PARAGRAPH_SUBST = PARAGRAPH;
          DOLLAR_SUBST = DOLLAR;
          NEED_CHAR_SUBST = false;
        }
      } else {
        // Reached when neither the requested lang nor the default lang has an element.
        LogManager.error("ENCODING ERROR: default node not found in encodings.xml file. Use default values.");
        MainApplication.ENCODING = "ISO-8859-1";
        MainApplication.CCSID = -1;
        MainApplication.ENC_PASSED = false;
      }
      LogManager.logSYSOUT("MainApplication: " + MainApplication.ENCODING + " encoding enabled");
    } catch (Exception e) {
      LogManager.error("ENCODING ERROR: error during encodings.xml elaboration. Use default values.", e);
      MainApplication.ENCODING = "ISO-8859-1";
      MainApplication.CCSID = -1;
      MainApplication.ENC_PASSED = false;
    }

  }

  /**
   * When substitution is enabled, a null string throws NullPointerException at indexOf. The
   * indexOf pre-check avoids three change calls on strings that hold none of the characters.
   */
  public static String filterForbiddenChars(String aString) {
    // prima controllo se mi serve: le prestazioni di IndexOf dovrebbero
    // essere ottime
    if (NEED_CHAR_SUBST) {
      if ((aString.indexOf(EncodingManager.LIRA) != -1) || (aString.indexOf(EncodingManager.PARAGRAPH) != -1) || (aString.indexOf(EncodingManager.DOLLAR) != -1)) {
        aString = StringUtility.change(aString, LIRA, LIRA_SUBST);
        aString = StringUtility.change(aString, PARAGRAPH, PARAGRAPH_SUBST);
        aString = StringUtility.change(aString, DOLLAR, DOLLAR_SUBST);
      }
    }
    return aString;
  }
}

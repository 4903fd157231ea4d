/*
 * Parses the whole file once, in the constructor, into a table of sections, each holding its own
 * table of keys and values. Section and key names are upper-cased, so lookups ignore case, and
 * values are trimmed. Keys that come before any header go into section "". A read error is logged
 * and keeps whatever was parsed up to that point.
 */
package Telbetix.smec_s.utility;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Hashtable;

/**
 * Reads a Windows-style .ini file ("[Section]" headers, "key=value" lines, ';' or '#' comments).
 * getProperty reads from the section chosen with setSection; a missing key gives "".
 */
public class IniFileManager
{
  private Hashtable<String, Hashtable<String, String>> iSections = new Hashtable<String, Hashtable<String, String>>();
  private String iSection = "";

  public IniFileManager(String aFileName)
  {
    BufferedReader vIn = null;
    try
    {
      vIn = new BufferedReader(new FileReader(aFileName));
      String vLine;
      String vSection = "";
      while ((vLine = vIn.readLine()) != null)
      {
        vLine = vLine.trim();
        if (vLine.length() == 0 || vLine.startsWith(";") || vLine.startsWith("#")) continue;
        if (vLine.startsWith("[") && vLine.endsWith("]"))
        {
          // Example: "[ Db ]" becomes section "DB".
          vSection = vLine.substring(1, vLine.length() - 1).trim().toUpperCase();
          continue;
        }
        // The split is at the first '=', so "url=a=b" gives key URL with value "a=b". Lines with
        // no '=' are skipped.
        int vIdx = vLine.indexOf('=');
        if (vIdx < 0) continue;
        // A section's table is created only when its first key arrives, so a header with no keys
        // yields "" for every lookup.
        Hashtable<String, String> vKeys = iSections.get(vSection);
        if (vKeys == null)
        {
          vKeys = new Hashtable<String, String>();
          iSections.put(vSection, vKeys);
        }
        // A repeated key in the same section keeps the value from its last line.
        vKeys.put(vLine.substring(0, vIdx).trim().toUpperCase(), vLine.substring(vIdx + 1).trim());
      }
    }
    catch (Exception exc)
    {
      LogManager.error("IniFileManager: lettura " + aFileName + " fallita", exc);
    }
    finally
    {
      try
      {
        if (vIn != null) vIn.close();
      }
      catch (Exception exc) { }
    }
  }

  public void setSection(String aSection)
  {
    // Null selects section "", the keys found before any header.
    iSection = aSection == null ? "" : aSection.toUpperCase();
  }

  public String getProperty(String aKey)
  {
    Hashtable<String, String> vKeys = iSections.get(iSection);
    if (vKeys == null || aKey == null) return "";
    String vValue = vKeys.get(aKey.toUpperCase());
    return vValue == null ? "" : vValue;
  }
}

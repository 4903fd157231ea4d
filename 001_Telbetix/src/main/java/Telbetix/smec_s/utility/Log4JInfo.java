/*
 * Holds the settings and running state of one log4j Logger: appender code, folder and file name,
 * user, session, activating path, rolling size, a counter, accumulated info text and the level.
 * setLogLevel turns LogManager's level number into a log4j Level on the logger and keeps the
 * number, which getLogLevel uses as an index into LogManager.LEVELS. getAppender looks up the
 * appender named by code, and isInitialized tells whether a logger was supplied.
 */
package Telbetix.smec_s.utility;

import java.io.File;

import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class Log4JInfo
{
	Logger			iLogger 		= null;
	/**
	 * Free text built by addInfo, with entries joined by " - ".
	 */
	String			iInfo;
	String 			iFolderPath		= null;
	/**
	 * Running counter, changed only by getCounter(true).
	 */
	long			iCounter 		= 0;
	private String	iUser			= null;
	private String	iSessionID		= null;
	private boolean	iWriteDummyHeader		= false;
	private String	iActivatedBy	= null;
	/**
	 * Appender name used by getAppender to find the appender on the logger.
	 */
	private String	code			= null;
	private String	fileName		= null;
	private String 	rollingAppenderSize = null;
	/**
	 * Starts at LogManager's OFF number until setLogLevel is called.
	 */
	private int iLogLevel = LogManager.LEVEL.OFF.level;
	
	//---------------------------------------------------------------------------------------------------------------
	Log4JInfo(Logger aLogger)
	{
		// The logger may be null; isInitialized reports that and getAppender then returns null.
		iLogger = aLogger;
	}
	
	//---------------------------------------------------------------------------------------------------------------
	public Appender getAppender()
	{
		if (iLogger!=null)
		{
			// Null also when the logger has no appender with this code.
			return iLogger.getAppender(code);
		}
		return null;
	}
	
	//---------------------------------------------------------------------------------------------------------------
	public void setLogLevel(LogManager.LEVEL aLogLevel)
	{
		// The number is stored before the switch so getLogLevel can return it even though the
		// switch only acts on the logger.
		iLogLevel = aLogLevel.level;
		
		// traduce il livello interno nel livello log4j
		switch (iLogLevel)
		{
		// Numbers 0 to 6 map in turn to ALL, DEBUG, INFO, WARN, FATAL, ERROR, OFF; any other
		// number sets INFO.
		case 0:
			iLogger.setLevel(Level.ALL);
			break;

		case 1:
			iLogger.setLevel(Level.DEBUG);
			break;

		case 2:
			iLogger.setLevel(Level.INFO);
			break;
			
		case 3:
			iLogger.setLevel(Level.WARN);
			break;
			
		case 4:
			iLogger.setLevel(Level.FATAL);
			break;

		case 5:
			iLogger.setLevel(Level.ERROR);
			break;
		
		case 6:
			iLogger.setLevel(Level.OFF);
			break;
			
		default:
			iLogger.setLevel(Level.INFO);
			break;
		}
	}
	
	//---------------------------------------------------------------------------------------------------------------
	public LogManager.LEVEL getLogLevel()
	{
		// Returns the LEVELS entry at the stored number, so the number must be a valid index into
		// LEVELS.
		return LogManager.LEVELS[iLogLevel];
	}
	
	//---------------------------------------------------------------------------------------------------------------
	public void setUser(String aUser)
	{
		iUser = aUser;
	}
	
	//---------------------------------------------------------------------------------------------------------------
	public void setSessionID(String aSessionID)
	{
		iSessionID  = aSessionID; 
	}
	
	//---------------------------------------------------------------------------------------------------------------
	public String getUser()
	{
		return iUser;
	}
	
	//---------------------------------------------------------------------------------------------------------------
	public String getSessionID()
	{
		return iSessionID; 
	}
	
	//---------------------------------------------------------------------------------------------------------------
	public long getCounter(boolean aIncrement)
	{
		// Example: with the counter at 4, getCounter(true) returns 5 and getCounter(false) then
		// also returns 5.
		if (aIncrement)
		{
			iCounter++;
		}
		return iCounter;
	}

	
	//---------------------------------------------------------------------------------------------------------------
	public String getFilePath()
	{
		// Adds a separator only when the folder lacks a trailing one: "/logs/" and "/logs" both
		// give "/logs/a.log" for file "a.log"; a null folder yields "null" followed by the
		// separator and the file name.
		if (iFolderPath!=null && iFolderPath.endsWith(File.separator))
		{
			return iFolderPath + fileName;
		}
		else
		{
			return iFolderPath + File.separator + fileName;
		}
	}
	
	//---------------------------------------------------------------------------------------------------------------
	public String getFolderPath()
	{
		return iFolderPath;
	}
	
	//---------------------------------------------------------------------------------------------------------------
	public void setFolderPath(String path)
	{
		iFolderPath = path;
	}

	//---------------------------------------------------------------------------------------------------------------
	public boolean isWriteDummyHeader() 
	{
		return iWriteDummyHeader;
	}

	//---------------------------------------------------------------------------------------------------------------
	public void setWriteDummyHeader(boolean aWriteDummyHeader) 
	{
		this.iWriteDummyHeader = aWriteDummyHeader;
	}

	//---------------------------------------------------------------------------------------------------------------
	void addInfo(String aInfo)
	{
		// Null or empty text is ignored; adding "A" then "B" leaves "A - B".
		if (aInfo==null || StringUtility.isEmpty(aInfo))
		{
			return;
		}
		if (iInfo==null)
		{
			iInfo = aInfo;
		}
		else
		{
			iInfo = iInfo + " - " + aInfo;
		}

	}

	//---------------------------------------------------------------------------------------------------------------
	public void setActivatedBy(String aPath)
	{
		iActivatedBy = aPath;
	}
	
	//---------------------------------------------------------------------------------------------------------------
	public String getActivatedBy()
	{
		return iActivatedBy;
	}

	//---------------------------------------------------------------------------------------------------------------
	public void setCode(String code)
	{
		this.code = code;
	}

	//---------------------------------------------------------------------------------------------------------------
	public String getCode()
	{
		return code;
	}

	//---------------------------------------------------------------------------------------------------------------
	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}

	//---------------------------------------------------------------------------------------------------------------
	public String getFileName()
	{
		return fileName;
	}

	//---------------------------------------------------------------------------------------------------------------
	public void setRollingAppenderMaxSize(String rollingAppenderSize)
	{
		this.rollingAppenderSize = rollingAppenderSize;
	}

	//---------------------------------------------------------------------------------------------------------------
	public String getRollingAppenderMaxSize()
	{
		return rollingAppenderSize;
	}

	//---------------------------------------------------------------------------------------------------------------
	@Override
	public String toString()
	{
		// Prints four labelled lines (code, info, file name, folder), showing null values as
		// empty.
		StringBuffer b = new StringBuffer();
		b.append("Code:").append( code != null ? code : "").append("\n");
		b.append("Info:").append( iInfo!= null ? iInfo : "").append("\n");
		b.append("NameFile:").append( fileName!= null ? fileName : "").append("\n");
		b.append("FolderPath:").append( iFolderPath!= null ? iFolderPath : "").append("\n");

		return b.toString();
	}

	//---------------------------------------------------------------------------------------------------------------
	public boolean isInitialized()
	{
		// True when the constructor received a logger.
		return iLogger!=null; 
	}
}

package Telbetix.smeui.uiresource.connector;

import Telbetix.smec_s.utility.HTTPRequesterException;
import Telbetix.smeui.uicommand.uimessage.LoocupMessage;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * Errore di un gestore di risorse: una causa (errore di comunicazione) oppure i messaggi bloccanti
 * restituiti dal server.
 */
public class ResourceException extends RuntimeException
{
	/**
	 * GRAVE: sempre mostrato; GRAVE_ONETIME: mostrato una volta (server non raggiungibile);
	 * MEDIUM: avviso.
	 */
	public enum LEVEL
	{
		GRAVE, GRAVE_ONETIME, MEDIUM
	}

	private List<LoocupMessage> iMessages = new ArrayList<LoocupMessage>();

	public ResourceException()
	{
	}

	public ResourceException(Throwable aCause)
	{
		super(aCause);
	}

	public void addMessage(LoocupMessage aMessage)
	{
		iMessages.add(aMessage);
	}

	@Override
	public String getMessage()
	{
		if (iMessages.isEmpty())
			return super.getMessage();
		StringBuilder b = new StringBuilder();
		for (LoocupMessage vMsg : iMessages)
			b.append(b.length() > 0 ? ", " : "").append(vMsg.getTesto());
		return b.toString();
	}

	/**
	 * @return il codice http della risposta che ha causato l'errore, -1 se non c'e'
	 */
	public int getHttpErrorCode()
	{
		for (Throwable t = getCause(); t != null; t = t.getCause())
			if (t instanceof HTTPRequesterException)
				return ((HTTPRequesterException) t).getHttpErrorCode();
		return -1;
	}

	public LEVEL getExceptionLevel()
	{
		for (Throwable t = getCause(); t != null; t = t.getCause())
			if (t instanceof ConnectException || t instanceof UnknownHostException)
				return LEVEL.GRAVE_ONETIME;
		return iMessages.isEmpty() ? LEVEL.MEDIUM : LEVEL.GRAVE;
	}
}

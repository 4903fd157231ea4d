package Telbetix.smeui.uimailer;

import Telbetix.smeui.uimainmodule.externallistener.java.mail.IMAPFolderListener;

import javax.mail.event.MessageCountAdapter;
import javax.mail.event.MessageCountEvent;

/**
 * Passa al listener della casella di posta i messaggi aggiunti e rimossi dalla cartella.
 */
public class UIMessageCountAdapter extends MessageCountAdapter {

	private IMAPFolderListener iListener;

	public UIMessageCountAdapter(IMAPFolderListener aListener) {
		iListener = aListener;
	}

	@Override
	public void messagesAdded(MessageCountEvent aEvt) {
		iListener.messagesAdded(aEvt);
	}

	@Override
	public void messagesRemoved(MessageCountEvent aEvt) {
		iListener.messagesRemoved(aEvt);
	}
}

/*
 * Holds one connection's AS400 system object, its ProgramCall and its data queues keyed by name,
 * keeping the queue map in step with the base class's registered queue names.
 */
package Telbetix.smec_s.net.as400;

import Telbetix.smec_s.net.AbstractConnectionObject;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.BaseDataQueue;
import com.ibm.as400.access.ProgramCall;

import java.util.Hashtable;

public class AS400ConnectionObject extends AbstractConnectionObject {

	protected AS400 iAS400 = null;

	protected ProgramCall iProgramCall = null;

	/**
	 * Hashtable synchronizes each call, though the check-then-act steps below are not atomic.
	 */
	public Hashtable<String, BaseDataQueue> iQueueList = new Hashtable<String, BaseDataQueue>();

	public AS400ConnectionObject(String aCodiceConnessione) {
		super(aCodiceConnessione);
	}

	public void setAS400(AS400 aAS400) {
		iAS400 = aAS400;
	}

	public AS400 getAS400() {
		return iAS400;
	}

	public void setProgramCall(ProgramCall aProgramCall) {
		iProgramCall = aProgramCall;
	}

	public ProgramCall getProgramCall() {
		return iProgramCall;
	}

	/**
	 * The first queue stored under a name is kept; later adds with that name are ignored, so
	 * registerQueue runs once per name.
	 */
	public void addQueueToList(String aQueueName, BaseDataQueue aQueue) {
		if (!iQueueList.containsKey(aQueueName)) {
			iQueueList.put(aQueueName, aQueue);
			registerQueue(aQueueName);
		}
	}

	/**
	 * Unknown names are ignored, so unregisterQueue runs only for queues that were added.
	 */
	public void removeQueueFromList(String aQueueName) {
		if (iQueueList.containsKey(aQueueName)) {
			iQueueList.remove(aQueueName);
			unregisterQueue(aQueueName);
		}
	}

	public BaseDataQueue getQueueFromList(String aQueueName) {
		return iQueueList.get(aQueueName);
	}

}

/*
 * Runs remote functions for web sessions, where each session is bound to a server job. connect
 * creates a job and records it in a static registry that every instance shares. readXml looks up
 * that job, packs the parsed request into data structures, calls a program and collects its answer
 * from a per-job data queue into an XML document. disconnect removes the registry entry, deletes
 * the queue and closes the job. Each method returns a string whose first character is OK or
 * FAILED, followed by a payload or a message.
 */
package com.telbetix.erp.mu.looc.ws.service;

import Telbetix.smeui.uimainmodule.UIFunInputStructure;

import com.telbetix.erp.module.JA.gen.ua3JAX;
import com.telbetix.erp.module.XX.gen.ua3UIB;
import com.telbetix.erp.mu.looc.base.SessionRegistry;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.telbetix.sys.il.data.QCharacter;
import org.telbetix.sys.il.data.QData;
import org.telbetix.sys.il.data.QDataFactory;
import org.telbetix.sys.il.data.QDataManager;
import org.telbetix.sys.os.cmd.QCommandManager;
import org.telbetix.sys.os.core.jobs.QJob;
import org.telbetix.sys.os.core.jobs.QJobManager;
import org.telbetix.sys.os.core.resources.QResourceManager;
import org.telbetix.sys.os.dtaq.DataQueueType;
import org.telbetix.sys.os.dtaq.QDataQueueManager;
import org.telbetix.sys.os.pgm.QProgramManager;
import org.telbetix.sys.rt.core.QApplication;
import org.telbetix.sys.rt.core.auth.QAuthenticationManager;

public class FunRestService {

	@Inject
	private QApplication application;

	@Inject
	private QDataQueueManager dataQueueManager;

	@Inject
	private QDataManager dataManager;

	@Inject
	QAuthenticationManager authenticationManager;

	@Inject
	QResourceManager resourceManager;

	@Inject
	private QCommandManager commandManager;

	@Inject
	private QProgramManager programManager;

	@Inject
	private QJobManager jobManager;

	/**
	 * Status prefixes that callers read as the first character of each returned string; the
	 * servlet strips exactly one character, so each stays one character long.
	 */
	public static String FAILED = "0";
	public static String OK = "1";
	private QDataFactory dataFactory;
	/**
	 * Maps session IDs to job IDs; because it is static, every instance of the service sees the
	 * same connections.
	 */
	private static SessionRegistry sessionRegistry = new SessionRegistry();

	@PostConstruct
	public void init() {
		// Runs after injection, because it needs dataManager and application; readXml builds all
		// of its buffers and structures with this factory.
		this.dataFactory = dataManager.createFactory(application.getContext());
	}

	public String disconnect(String sessionId) {
		String result = OK;
		if (sessionRegistry.containsKey(sessionId)) {
			String jobID = sessionRegistry.get(sessionId);
			// The entry is removed before the cleanup, so the session is forgotten even if
			// deleting the queue or closing the job fails.
			sessionRegistry.remove(sessionId);
			try {
				// This is the same name that readXml builds: MU plus the first eight characters of
				// the job ID, upper-cased; for example, job ID abcdefgh99 gives MUABCDEFGH.
				String dataQueueId = "MU".concat(jobID.substring(0, 8).toUpperCase());
				if (dataQueueManager.existsDataQueue(jobID, "SMEUPUIDQ", dataQueueId))
					dataQueueManager.deleteDataQueue(jobID, "SMEUPUIDQ", dataQueueId);
				QJob job = jobManager.lookup(jobID);
				if (job != null)
					jobManager.close(job);
			} catch (Exception e) {
				result = FAILED + "Error on job close";
			}
		} else {
			result = FAILED + "Unknown job";
		}
		return result;
	}

	public String connect(String sessionId, String user, String password) {
		String result;
		// An already known session reports success without creating a job or looking at the
		// credentials again.
		if (sessionRegistry.containsKey(sessionId)) {
			result = OK;
		} else {
			try {
				QJob job = jobManager.create(user, password);
				sessionRegistry.put(sessionId, job.getJobID());
				result = OK;
			} catch (Exception e) {
				result = FAILED + "Error on user creation";
			}
		}
		return result;
	}

	public String readXml(String session, String fun) {
		if (fun == null)
			return FAILED + "Unknown function";
		// Job ID recorded by connect; it is the context for the queue, the program call and every
		// read.
		String contextID = sessionRegistry.get(session);
		if (contextID == null)
			return FAILED + "No active connection";
		String dataQueueId = "MU".concat(contextID.substring(0, 8).toUpperCase());
		String library = "SMEUPUIDQ";
		try {
			dataQueueManager.createDataQueue(contextID, library, dataQueueId, DataQueueType.FIFO, 31000);
		} catch (Exception e) {
			// ignored: the queue may already exist
		}
		// Parses the raw fun string; its parts fill the fields of the uib structure below.
		UIFunInputStructure funInputStructure = UIFunInputStructure.getFunInputStructure(fun);
		QCharacter input = dataFactory.createCharacter(2000, false, true);
		QCharacter output = dataFactory.createCharacter(2000, false, true);
		ua3UIB.ua3UIBDS uib = (ua3UIB.ua3UIBDS) dataFactory.createDataStruct(ua3UIB.ua3UIBDS.class, 0, true);
		uib.£uibtm.eval("JS");
		uib.£uibms.eval(funInputStructure.getMessaggio());
		uib.£uibpg.eval(funInputStructure.getProgramma());
		uib.£uibfu.eval(funInputStructure.getFunzione());
		uib.£uibme.eval(funInputStructure.getMetodo());
		uib.£uibpa.eval(funInputStructure.getParametro());
		uib.£uibt1.eval(funInputStructure.getTipoOggetto1());
		uib.£uibp1.eval(funInputStructure.getParametroOggetto1());
		uib.£uibk1.eval(funInputStructure.getCodiceOggetto1());
		uib.£uibt2.eval(funInputStructure.getTipoOggetto2());
		uib.£uibp2.eval(funInputStructure.getParametroOggetto2());
		uib.£uibk2.eval(funInputStructure.getCodiceOggetto2());
		uib.£uibt3.eval(funInputStructure.getTipoOggetto3());
		uib.£uibp3.eval(funInputStructure.getParametroOggetto3());
		uib.£uibk3.eval(funInputStructure.getCodiceOggetto3());

		// The queue name is passed inside the structure, and the loop below reads the answer
		// entries from that same queue.
		uib.£uibsc.eval(dataQueueId);
		uib.£uibd1.eval(funInputStructure.getInput());
		uib.£uibss.eval(funInputStructure.getSetupGrafico());
		// uib and the empty jat structure are copied into character buffers of their own length;
		// these are the first two of the four program parameters, followed by the 2000-character
		// input and output buffers.
		QCharacter uib1 = dataFactory.createCharacter(uib.getLength(), false, true);
		uib1.eval(uib);
		ua3JAX.JAT$DS jat = (ua3JAX.JAT$DS) dataFactory.createDataStruct(ua3JAX.JAT$DS.class, 0, true);
		QCharacter jat1 = dataFactory.createCharacter(jat.getLength(), false, true);
		jat1.eval(jat);

		QData[] parameters = new QData[] { uib1, jat1, input, output };

		try {

			// The program to call is the function field with trailing blanks removed, not the
			// program field.
			String programName = uib.£uibfu.trimR();
			programManager.callProgram(contextID, null, programName, parameters);

			ua3JAX.ua3UICDS output1 = (ua3JAX.ua3UICDS) dataFactory.createDataStruct(ua3JAX.ua3UICDS.class, 0, true);
			StringBuffer result = new StringBuffer();
			result.append("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>");
			result.append("<UiTelbetix Testo=\" - \">");

			String fLink = "";
			// Funzione gets F(program;function;method) only when the message part is FUN;
			// otherwise it stays empty.
			if (funInputStructure.getMessaggio().equals("FUN"))
				fLink = "F(" + funInputStructure.getProgramma() + ";" + funInputStructure.getFunzione() + ";"
						+ funInputStructure.getMetodo() + ")";
			result.append("<Service Titolo1=\"\" Titolo2=\"\" Funzione=\"" + fLink + "\" Servizio=\"" + uib.£uibfu.trimR()
					+ "\" TSep=\".\" DSep=\",\"/>");

			// read queue entries until the program sends the "FINE" marker
			while (true) {
				// A null read ends the loop, so the document is still closed when the end marker
				// never arrives.
				String cd1 = dataQueueManager.readDataQueue(contextID, "SMEUPUIDQ", dataQueueId, 100L, null, null);
				if (cd1 == null)
					break;
				output1.eval(cd1);
				result.append(output1.£uicd1.trimR());
				// Each entry's data field has already been appended, including that of the FINE
				// entry itself, before the loop stops.
				if (output1.£uicct.eq("FINE"))
					break;
			}
			result.append("</UiTelbetix>");
			// An exception from the call or from the reads becomes FAILED followed by its message
			// instead of the XML.
			return OK + result.toString();
		} catch (Exception e) {
			return FAILED + e.getMessage();
		}
	}
}

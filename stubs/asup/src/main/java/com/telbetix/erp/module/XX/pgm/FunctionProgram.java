/*
 * Plain stand-in of the ERP's function programs (the host's programs can't be had). One program per service:
 * it reads the £UIB request (parameter 1), takes the answer of the service from the file <service>.<method>.xml
 * (or <service>.xml) of the answers folder, fills [T1] [P1] [K1] ... [K3], [PA] (parameter), [ME] (method) and
 * [IN] (input) with the request's values and writes it to the reply queue £UIBSC of library SMEUPUIDQ as £UICDS
 * entries: CONT for each part, FINE for the last.
 */
package com.telbetix.erp.module.XX.pgm;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.telbetix.sys.il.data.QCharacter;
import org.telbetix.sys.il.data.QData;
import org.telbetix.sys.os.dtaq.QDataQueueManager;
import org.telbetix.sys.os.pgm.QProgramManager;
import org.telbetix.sys.os.pgm.QProgramManager.QProgram;
import org.telbetix.sys.stub.erp.ErpAnswers;

import com.telbetix.erp.module.JA.gen.ua3JAX;
import com.telbetix.erp.module.XX.gen.ua3UIB;

public class FunctionProgram implements QProgram {

	public static final String LIBRARY = "SMEUPUIDQ";

	private final QDataQueueManager iDataQueueManager;
	private final File iFolder;
	private final String iService;

	public FunctionProgram(QDataQueueManager aDataQueueManager, File aFolder, String aService) {
		iDataQueueManager = aDataQueueManager;
		iFolder = aFolder;
		iService = aService;
	}

	/** Registers a program for every service that has an answer file in aFolder */
	public static void registerAll(QProgramManager aProgramManager, QDataQueueManager aDataQueueManager, File aFolder) {
		File[] vFiles = aFolder.listFiles();
		if (vFiles == null)
			throw new IllegalArgumentException("Answers folder " + aFolder + " not found");
		for (File vFile : vFiles)
			if (vFile.getName().endsWith(".xml")) {
				String vService = vFile.getName().substring(0, vFile.getName().indexOf('.'));
				aProgramManager.registerProgram(vService, new FunctionProgram(aDataQueueManager, aFolder, vService));
			}
	}

	@Override
	public void call(String aContextID, QData[] aParameters) throws Exception {
		ua3UIB.ua3UIBDS vUib = new ua3UIB.ua3UIBDS();
		vUib.eval(aParameters[0].asString());
		File vFile = new File(iFolder, iService + "." + vUib.£uibme.trimR() + ".xml");
		if (vUib.£uibme.trimR().isEmpty() || !vFile.isFile())
			vFile = new File(iFolder, iService + ".xml");
		String vXml = new String(Files.readAllBytes(vFile.toPath()), StandardCharsets.UTF_8).trim();
		QCharacter[] vFields = { vUib.£uibt1, vUib.£uibp1, vUib.£uibk1, vUib.£uibt2, vUib.£uibp2, vUib.£uibk2, vUib.£uibt3,
				vUib.£uibp3, vUib.£uibk3 };
		for (int i = 0; i < vFields.length; i++)
			vXml = vXml.replace("[" + "TPK".charAt(i % 3) + (i / 3 + 1) + "]", ErpAnswers.escape(vFields[i].trimR()));
		vXml = vXml.replace("[PA]", ErpAnswers.escape(vUib.£uibpa.trimR())).replace("[ME]", ErpAnswers.escape(vUib.£uibme.trimR()))
				.replace("[IN]", ErpAnswers.escape(vUib.£uibd1.trimR()));
		writeAnswer(aContextID, vUib.£uibsc.trimR(), vXml);
	}

	/** Parts never end with a blank, since the reader cuts trailing blanks */
	private void writeAnswer(String aContextID, String aQueue, String aXml) {
		ua3JAX.ua3UICDS vCds = new ua3JAX.ua3UICDS();
		int vPos = 0;
		do {
			int vEnd = Math.min(aXml.length(), vPos + vCds.£uicd1.getLength());
			while (vEnd < aXml.length() && aXml.charAt(vEnd - 1) == ' ')
				vEnd--;
			vCds.£uicct.eval(vEnd < aXml.length() ? "CONT" : "FINE");
			vCds.£uicd1.eval(aXml.substring(vPos, vEnd));
			iDataQueueManager.writeDataQueue(aContextID, LIBRARY, aQueue, null, vCds.asString());
			vPos = vEnd;
		} while (vPos < aXml.length());
	}
}

/*
 * Exposes the function service over HTTP, handling GET and POST the same way. The cmd parameter
 * selects INI (connect), FUN (run a function) or CLO (disconnect), each keyed by sessionID. The
 * service's status character chooses between a 200 reply with the rest of the string and a 400
 * error with the message.
 */
package com.telbetix.erp.mu.looc.ws.servlet;

import com.telbetix.erp.mu.looc.ws.service.FunRestService;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WSServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	@Inject
	private FunRestService funService;

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		manageRequest(req, resp);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		manageRequest(req, resp);
	}

	/**
	 * The checks run in order, and a later failing check overwrites errorMsg; a request missing
	 * both cmd and sessionID reports the session error.
	 */
	private void manageRequest(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		
		String cmd = req.getParameter("cmd");
		String response = null;
		String errorMsg = null;
		Boolean result = false;
		if (cmd == null) {
			result = false;
			errorMsg = "Command not passed" + cmd;
		}

		String sessionID = req.getParameter("sessionID");
		if (sessionID == null || sessionID.length() == 0){
			result = false;
			errorMsg = "Session not passed in XML request";
		}

		if (errorMsg == null) {
			switch (cmd.toString()) {
			case "FUN":
				String fun = req.getParameter("fun");
				if (fun == null || fun.length() == 0) {
					result = false;
					errorMsg = "Function not passed in XML request";
					break;
				}
				try{
					response = funService.readXml(sessionID, fun);
					result = true;
				}catch(Exception exc){
					result = false;
					errorMsg = exc.getMessage();
				}
				break;
			case "CLO":
				response = funService.disconnect(sessionID);
				result = true;
				break;
			case "INI":
				String user = req.getParameter("user");
				if (user == null || user.length() == 0) {
					result = false;
					errorMsg = "User not passed in XML request";
					break;
				}
				String password = req.getParameter("password");
				// The password may be empty but must be present, unlike the user, which must be
				// non-empty.
				if (password == null) {
					result = false;
					errorMsg = "Password not passed in XML request";
					break;
				}
				response = funService.connect(sessionID, user, password);
				result = true;
				break;
			default:
				result = false;
				errorMsg = "Unknow command request" + cmd;
				break;
			}
		}

		// the first character of a service response is its status flag
		if (result) {
			// result is true only after a service call, so response is set here; for example,
			// 0Unknown job gives a 400 with Unknown job, and 1 followed by the XML gives a 200
			// with the XML.
			if (response.startsWith(FunRestService.FAILED)) {
				result = false;
				errorMsg = response.substring(1);
			}
			response = response.substring(1);
		} 

		
		if (result){
			resp.setStatus(200);
			resp.getWriter().write(response);
			resp.getWriter().close();
		}
		else {
			resp.sendError(400, errorMsg);
			resp.getWriter().close();
		}
	}

}

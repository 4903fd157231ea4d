package Telbetix.smeui.uiprogramcall;

/**
 * Chi attende la risposta di una chiamata di programma (UIProgramCall).
 */
public interface UIProgramCallListener {

	void returnedAnswerFromProgramCall(String aAnswer);
}

/*
 * Sends a UI function request to a named server through a pair of queues and collects its reply.
 * sendCommand takes the server code, and an optional client code, from a CLIENT field of the form
 * SERVER.<server>[.<client>]. It derives a send queue and a receive queue from the server code.
 * When the receive queue is keyed, it stamps a time-based key on the request so that only the
 * matching reply is read back. The reply arrives as CONT blocks closed by a FINE block, and their
 * payloads are joined in order.
 */
package Telbetix.smeui.uiserverside;

import Telbetix.smec_s.net.AbstractNetServer;
import Telbetix.smec_s.net.NetCommunicationException;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.StringUtility;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;

public class LoocupServerDispatcher
{
  public static final String SERVER_PREFIX = "SERVER.";

  public LoocupServerDispatcher()
  {
  }

  /**
   * Returns the joined payloads, or null if the first read is null or shorter than the 4-character
   * marker. aWait is passed unchanged to every read.
   */
  public String sendCommand(UIFunInputStructure aFunInpStr, int aWait) throws LoocupServerDispatcherException
  {
    String vResponse = null;

    String vClient = aFunInpStr.getClient();

    // The prefix check is case-insensitive because the field is upper-cased first, so "server.ABC"
    // is accepted.
    if (!vClient.toUpperCase().startsWith(SERVER_PREFIX)) { throw new LoocupServerDispatcherException("Sintassi errata del campo CLIENT"); }

    String vTmpStr = vClient.toUpperCase().substring(SERVER_PREFIX.length()).toUpperCase();

    String vServerCode = null;
    String vClientCode = null;

    // Only the first dot splits the field. "SERVER.abc.node.1" gives server ABC and client
    // "NODE.1", and both parts come out upper-cased.
    if (vTmpStr.indexOf(".") == -1)
      vServerCode = vTmpStr;
    else
    {
      int vIndex = vTmpStr.indexOf(".");
      vServerCode = vTmpStr.substring(0, vIndex);
      vClientCode = vTmpStr.substring(vIndex + 1);
    }

    // Inputs like "SERVER." or "SERVER..X" leave the server code empty and are rejected here.
    if (StringUtility.isEmptyString(vServerCode)) { throw new LoocupServerDispatcherException("Server non esistente"); }


    String vSendQueueName = "ESTC" + vServerCode;
    String vReceiveQueueName = "ECTS" + vServerCode;

    // The request is sent with only the client part, or with an empty client, so the receiving
    // server routes it from that value.
    if (StringUtility.isEmptyString(vClientCode))
      aFunInpStr.setClient("");
    else
      aFunInpStr.setClient(vClientCode);

    AbstractNetServer.getInstance().preloadQueue(MainGuiFrame.getCodiceConnessione(), "SMEUPUIDQ", vSendQueueName);
    AbstractNetServer.getInstance().preloadQueue(MainGuiFrame.getCodiceConnessione(), "SMEUPUIDQ", vReceiveQueueName);

    String vKey = "";

    boolean vReceiveQueueKeyed = AbstractNetServer.getInstance().isKeyedQueue(MainGuiFrame.getCodiceConnessione(), "SMEUPUIDQ", vReceiveQueueName);

    // A keyed receive queue needs a key the reply will carry. The current time in milliseconds,
    // sized to 15 characters, is stored in object code 6, which UILoocupServer uses as its write
    // key.
    if (vReceiveQueueKeyed)
    {
      vKey = StringUtility.toSizedString(System.currentTimeMillis() + "", 15, false);
      aFunInpStr.setCodiceOggetto6(vKey);
    }

    // The request is built only after the client and the key have been set, so both are in the
    // text that is sent.
    String vRequestAsString = new UIServerRequest(aFunInpStr).toString().trim();

    LogManager.logSYSOUT("Richiesta: " + vRequestAsString);

    boolean vWriteResult = false;
    try
    {
      vWriteResult = AbstractNetServer.getInstance().writeToQueue(MainGuiFrame.getCodiceConnessione(), "SMEUPUIDQ", vSendQueueName, vRequestAsString);

      if (vWriteResult)
      {
        String vRead = null;
        do
        {
          if (vReceiveQueueKeyed)
          {
            vRead = AbstractNetServer.getInstance().readFromKeyedQueue(MainGuiFrame.getCodiceConnessione(), vKey, "SMEUPUIDQ", vReceiveQueueName, aWait);
          }
          else
          {
            vRead = AbstractNetServer.getInstance().readFromQueue(MainGuiFrame.getCodiceConnessione(), "SMEUPUIDQ", vReceiveQueueName, aWait);
          }

          if (vRead == null || vRead.length() < 4)
            break;

          // The first 4 characters of each block are the CONT/FINE marker and are dropped. A null
          // read, or one shorter than the marker, ends the loop with whatever was collected so
          // far, which may be null.
          vResponse = (vResponse == null ? "" : vResponse) + vRead.substring(4);

        }
        while (!StringUtility.isEmptyString(vRead) && !vRead.startsWith("FINE"));

      }
      else
        throw new LoocupServerDispatcherException("Errore nella scrittura della richiesta sulla coda del server");

    }
    catch (NetCommunicationException exc)
    {
      // A NetCommunicationException from the write or from any read is reported with the same
      // write-error message.
      throw new LoocupServerDispatcherException("Errore nella scrittura della richiesta sulla coda del server");
    }

    return vResponse;
  }

}

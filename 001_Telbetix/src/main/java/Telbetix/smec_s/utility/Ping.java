package Telbetix.smec_s.utility;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Reachability test of a host within a timeout (ms).
 */
public class Ping
{
  public static boolean doPing(String aHost, int aTimeout) throws UnknownHostException, IOException
  {
    return InetAddress.getByName(aHost).isReachable(aTimeout);
  }
}

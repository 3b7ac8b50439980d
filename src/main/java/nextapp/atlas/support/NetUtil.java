/*
 * Reports whether a host string names the loopback interface: "localhost" in any letter case, or
 * anything InetAddress resolves to a loopback address, which for host names may involve a lookup.
 * Null, unresolvable or rejected input gives false.
 */
package nextapp.atlas.support;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class NetUtil {

  public static final boolean isLocalHost(String address) {
    boolean result = false;
    if (address != null) {
      try {
        if (address.equalsIgnoreCase("localhost")) {
          result = true;
        } else {
          try {
            InetAddress iAddress = InetAddress.getByName(address);
            result = iAddress != null && iAddress.isLoopbackAddress();
          } catch (UnknownHostException e) {
            result = false;
          } 
        }
      } catch (IllegalArgumentException e) {
        result = false;
      }
    }
    
    return result;
  }
}

// Stand-in for the IDE platform's NetUtils: network address helpers.
package com.intellij.util.net;

import java.net.InetAddress;

public final class NetUtils {
  private NetUtils() {
  }

  public static InetAddress getLoopbackAddress() {
    return InetAddress.getLoopbackAddress();
  }
}

// Stand-in for the deployment plugin's message bundle: gives the key with its parameters, as no texts of that plugin are here.
package com.jetbrains.plugins.webDeployment;

public final class WDBundle {
  private WDBundle() {
  }

  public static String message(String key, Object... params) {
    StringBuilder sb = new StringBuilder(key);
    for (Object p : params) sb.append(' ').append(p);
    return sb.toString();
  }
}

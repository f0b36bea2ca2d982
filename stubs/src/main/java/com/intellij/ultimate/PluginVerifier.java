// Stand-in for the IDE's licence check of a licensed plug-in: here no licence is ever valid, so it refuses.
package com.intellij.ultimate;

public final class PluginVerifier {
  private PluginVerifier() {
  }

  public static void verifyUltimatePlugin(UltimateVerifier verifier) {
    throw new IllegalStateException("No valid licence for this plug-in");
  }
}

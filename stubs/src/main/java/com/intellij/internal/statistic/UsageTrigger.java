// Stand-in for the IDE platform's UsageTrigger: counts use of a feature for usage statistics (nothing is recorded here).
package com.intellij.internal.statistic;

public final class UsageTrigger {
  private UsageTrigger() {
  }

  public static void trigger(String feature) {
  }
}

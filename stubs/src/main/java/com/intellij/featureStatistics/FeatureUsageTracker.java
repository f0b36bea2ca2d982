// Stand-in for the IDE platform's FeatureUsageTracker: counts used features for tips (counts nothing here).
package com.intellij.featureStatistics;

public class FeatureUsageTracker {
  private static final FeatureUsageTracker INSTANCE = new FeatureUsageTracker();

  public static FeatureUsageTracker getInstance() {
    return INSTANCE;
  }

  public void triggerFeatureUsed(String featureId) {
  }
}

// Stand-in for the IDE platform's FeatureUsageData: the fields of a usage statistics event.
package com.intellij.internal.statistic.eventLog;

import java.util.LinkedHashMap;
import java.util.Map;

public class FeatureUsageData {
  private final Map<String, Object> myData = new LinkedHashMap<>();

  public FeatureUsageData addData(String key, String value) {
    myData.put(key, value);
    return this;
  }

  public FeatureUsageData addVersion(com.intellij.openapi.util.Version version) {
    myData.put("version", version == null ? "unknown" : version.major + "." + version.minor);
    return this;
  }
}

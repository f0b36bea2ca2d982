/*
 * Builds a DBGP feature_set command that sends the feature name as parameter n and its value as
 * parameter v. Overloads accept string, int and boolean values, and the reply is read as a
 * SetResponse.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

import org.jetbrains.annotations.NotNull;

public class FeatureSetRequest extends DbgpRequest<SetResponse> {
  /**
   * Feature names that callers can pass as featureName.
   */
  public static final String FEATURE_SHOW_HIDDEN = "show_hidden";
  public static final String FEATURE_MAX_DEPTH = "max_depth";
  public static final String FEATURE_MAX_CHILDREN = "max_children";
  public static final String FEATURE_MULTIPLE_SESSIONS = "multiple_sessions";

  public FeatureSetRequest(@NotNull String featureName, @NotNull String featureValue) {
    super("feature_set");

    addParameter("n", featureName);
    addParameter("v", featureValue);
  }

  public FeatureSetRequest(@NotNull String featureName, int featureValue) {
    super("feature_set");

    addParameter("n", featureName);
    addParameter("v", featureValue);
  }

  public FeatureSetRequest(@NotNull String featureName, boolean featureValue) {
    super("feature_set");

    addParameter("n", featureName);
    addParameter("v", featureValue);
  }
}

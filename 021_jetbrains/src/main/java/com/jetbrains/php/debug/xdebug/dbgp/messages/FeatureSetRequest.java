/*
 * Builds a feature_set command that sets a named feature (n) to a value (v). The three
 * constructors take the value as a string, an int or a boolean, and each adds the same two
 * parameters.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

import org.jetbrains.annotations.NotNull;

public class FeatureSetRequest extends DbgpRequest<SetResponse> {
  /**
   * Feature names that callers can pass as featureName.
   */
  public final static String FEATURE_SHOW_HIDDEN = "show_hidden";
  public final static String FEATURE_MAX_DEPTH = "max_depth";
  public final static String FEATURE_MAX_CHILDREN = "max_children";
  public final static String FEATURE_MULTIPLE_SESSIONS = "multiple_sessions";

  public FeatureSetRequest(@NotNull final String featureName, @NotNull final String featureValue) {
    super("feature_set");
    addParameter("n", featureName);
    addParameter("v", featureValue);
  }

  public FeatureSetRequest(@NotNull final String featureName, final int featureValue) {
    super("feature_set");
    addParameter("n", featureName);
    addParameter("v", featureValue);
  }

  public FeatureSetRequest(@NotNull final String featureName, final boolean featureValue) {
    super("feature_set");
    addParameter("n", featureName);
    addParameter("v", featureValue);
  }
}

/*
 * A feature_set command that adds its name and value as the n and v options, in that order, so the
 * serialized line carries the name before the value. The constructors differ only in the type of
 * value they pass to addParameter.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

import org.jetbrains.annotations.NotNull;

public class FeatureSetRequest extends DbgpRequest<SetResponse> {

  /**
   * Feature names exactly as they are sent; callers pass these as featureName.
   */
  public static final String FEATURE_SHOW_HIDDEN = "show_hidden";
  public static final String FEATURE_MAX_DEPTH = "max_depth";
  public static final String FEATURE_MAX_CHILDREN = "max_children";
  public static final String FEATURE_EXTENDED_PROPERTIES = "extended_properties";
  public static final String FEATURE_NOTIFICATIONS = "notify_ok";
  public static final String FEATURE_MULTIPLE_SESSIONS = "multiple_sessions";

  public FeatureSetRequest(@NotNull String featureName, @NotNull String featureValue) {
    super(FEATURE_SET_REQUEST);
    addParameter(PARAMETER_NAME, featureName);
    addParameter(PARAMETER_VALUE, featureValue);
  }

  public FeatureSetRequest(@NotNull String featureName, int featureValue) {
    super(FEATURE_SET_REQUEST);
    addParameter(PARAMETER_NAME, featureName);
    addParameter(PARAMETER_VALUE, featureValue);
  }

  public FeatureSetRequest(@NotNull String featureName, boolean featureValue) {
    super(FEATURE_SET_REQUEST);
    addParameter(PARAMETER_NAME, featureName);
    addParameter(PARAMETER_VALUE, featureValue);
  }
}

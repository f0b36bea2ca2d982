/*
 * Builds a feature_get command for one named feature, sent as n and answered by a
 * FeatureGetResponse.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

import org.jetbrains.annotations.NotNull;

public class FeatureGetRequest extends DbgpRequest<FeatureGetResponse> {
  public FeatureGetRequest(@NotNull String featureName) {
    super("feature_get");

    addParameter("n", featureName);
  }
}

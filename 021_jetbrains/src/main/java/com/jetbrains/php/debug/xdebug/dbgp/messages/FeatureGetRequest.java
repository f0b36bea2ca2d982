/*
 * Builds a feature_get command that asks for one feature, named in the n parameter.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

import org.jetbrains.annotations.NotNull;

public class FeatureGetRequest extends DbgpRequest<FeatureGetResponse> {
  public FeatureGetRequest(@NotNull final String featureName) {
    super("feature_get");
    addParameter("n", featureName);
  }
}

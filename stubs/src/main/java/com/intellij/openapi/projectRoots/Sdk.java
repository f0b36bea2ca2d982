// Stand-in for the IDE platform's Sdk: a configured SDK, its home path, type and extra data.
package com.intellij.openapi.projectRoots;

public interface Sdk {
  String getName();

  String getHomePath();

  SdkTypeId getSdkType();

  SdkAdditionalData getSdkAdditionalData();
}

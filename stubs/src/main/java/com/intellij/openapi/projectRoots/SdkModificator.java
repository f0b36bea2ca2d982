// Stand-in for the IDE platform's SdkModificator: an editable copy of an SDK's settings.
package com.intellij.openapi.projectRoots;

public interface SdkModificator {
  String getName();

  String getHomePath();
}

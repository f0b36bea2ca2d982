// Stand-in for the IDE platform's SdkModel: the SDK list being edited in the settings.
package com.intellij.openapi.projectRoots;

public interface SdkModel {
  Sdk[] getSdks();
}

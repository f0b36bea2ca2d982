// Stand-in for the IDE platform's SdkTypeId: the type of an SDK.
package com.intellij.openapi.projectRoots;

public interface SdkTypeId {
  String getName();

  default void saveAdditionalData(SdkAdditionalData additionalData, org.jdom.Element additional) {
  }

  default SdkAdditionalData loadAdditionalData(Sdk currentSdk, org.jdom.Element additional) {
    return null;
  }
}

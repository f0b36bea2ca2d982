// Stand-in for the IDE platform's SdkTypeId: the type of an SDK.
package com.intellij.openapi.projectRoots;

public interface SdkTypeId {
  String getName();
}

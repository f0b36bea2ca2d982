// Stand-in for the IDE platform's SdkAdditionalData: extra data an SDK keeps.
package com.intellij.openapi.projectRoots;

public interface SdkAdditionalData {
}

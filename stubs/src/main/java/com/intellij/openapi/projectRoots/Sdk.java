// Stand-in for the IDE platform's Sdk: a configured SDK.
package com.intellij.openapi.projectRoots;

public interface Sdk {
}

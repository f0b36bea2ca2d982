// Stand-in for the IDE platform's ProjectJdkTable: the table of configured SDKs.
package com.intellij.openapi.projectRoots;

public abstract class ProjectJdkTable {
}

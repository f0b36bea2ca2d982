// Stand-in for the IDE platform's RunConfigurationWithSuppressedDefaultRunAction: marks a run configuration the plain Run action skips.
package com.intellij.execution.runners;

public interface RunConfigurationWithSuppressedDefaultRunAction {
}

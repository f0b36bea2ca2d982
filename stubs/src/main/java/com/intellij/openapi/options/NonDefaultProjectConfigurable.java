// Stand-in for the IDE platform's NonDefaultProjectConfigurable: marks a settings page not shown for the default project.
package com.intellij.openapi.options;

public interface NonDefaultProjectConfigurable {
}

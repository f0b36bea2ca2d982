// Stand-in for the IDE platform's DumbAware: marks what stays usable while indexes are built.
package com.intellij.openapi.project;

public interface DumbAware {
}

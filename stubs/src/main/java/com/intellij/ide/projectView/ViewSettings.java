// Stand-in for the IDE platform's ViewSettings: how the project view shows its tree.
package com.intellij.ide.projectView;

public interface ViewSettings {
}

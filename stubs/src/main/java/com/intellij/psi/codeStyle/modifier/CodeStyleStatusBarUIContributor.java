// Stand-in for the IDE platform's CodeStyleStatusBarUIContributor: what the status bar shows for modified code style (nothing here).
package com.intellij.psi.codeStyle.modifier;

public interface CodeStyleStatusBarUIContributor {
}

// Stand-in for the IDE platform's CodeStyleAbstractPanel: the editing panel of a code style page (no UI here).
package com.intellij.application.options;

public abstract class CodeStyleAbstractPanel {
}

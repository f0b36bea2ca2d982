// Stand-in for the IDE platform's DisplayPrioritySortable: a settings page that tells its sort priority.
package com.intellij.psi.codeStyle;

public interface DisplayPrioritySortable {
  DisplayPriority getPriority();
}

// Stand-in for the IDE platform's SeverityRegistrar: the known severities by name and their text attributes (none here).
package com.intellij.codeInsight.daemon.impl;

import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.project.Project;

public class SeverityRegistrar {
  private static final SeverityRegistrar INSTANCE = new SeverityRegistrar();

  public static SeverityRegistrar getSeverityRegistrar(Project project) {
    return INSTANCE;
  }

  /** The standard severity with this name, or null. */
  public HighlightSeverity getSeverity(String name) {
    for (HighlightSeverity severity : new HighlightSeverity[]{
      HighlightSeverity.ERROR, HighlightSeverity.WARNING, HighlightSeverity.WEAK_WARNING, HighlightSeverity.INFORMATION}) {
      if (severity.getName().equals(name)) return severity;
    }
    return null;
  }

  public TextAttributes getTextAttributesBySeverity(HighlightSeverity severity) {
    return null;
  }
}

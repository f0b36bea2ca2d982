// Stand-in for the IDE platform's TemplateOptionalProcessor: an optional step run on an expanded live template.
package com.intellij.codeInsight.template.impl;

import com.intellij.codeInsight.template.Template;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.project.Project;

public interface TemplateOptionalProcessor {
  void processText(Project project, Template template, Document document, RangeMarker templateRange, Editor editor);

  String getOptionName();

  boolean isEnabled(Template template);
}

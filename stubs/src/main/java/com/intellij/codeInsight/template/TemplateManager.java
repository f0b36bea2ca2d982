// Stand-in for the IDE platform's TemplateManager: creates and runs live templates (here: nothing is inserted).
package com.intellij.codeInsight.template;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;

public class TemplateManager {
  private static final TemplateManager INSTANCE = new TemplateManager();

  public static TemplateManager getInstance(Project project) {
    return INSTANCE;
  }

  public Template createTemplate(String key, String group) {
    return new Template();
  }

  public void startTemplate(Editor editor, Template template) {
  }


  /** The live template being filled in the editor, or null; none runs here. */
  public Template getActiveTemplate(Editor editor) {
    return null;
  }
}

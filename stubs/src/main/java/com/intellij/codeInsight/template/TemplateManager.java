// Stand-in for the IDE platform's TemplateManager: creates and runs live templates (here: nothing is inserted).
package com.intellij.codeInsight.template;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;

public class TemplateManager {
  private static final TemplateManager INSTANCE = new TemplateManager();

  public static TemplateManager getInstance(Project project) {
    return INSTANCE;
  }

  /** The template being filled in the editor; the stand-in runs none interactively. */
  public Template getActiveTemplate(Editor editor) {
    return null;
  }

  public Template createTemplate(String key, String group) {
    return new Template();
  }

  public void startTemplate(Editor editor, Template template) {
  }

  /** As above; the listener hears of no editing, as none happens. */
  public void startTemplate(Editor editor, Template template, TemplateEditingListener listener) {
  }

}

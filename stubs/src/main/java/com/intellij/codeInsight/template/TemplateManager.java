// Stand-in for the IDE platform's TemplateManager: creates and runs live templates (here: those without variables go in
// at the caret).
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

  /** Runs the template in the editor as far as no one needs to fill it in: a template without variables goes in at the caret
   * (reformatted where it asks for that), and the caret goes to its end position. */
  public void startTemplate(Editor editor, Template template) {
    if (!template.getVariableNames().isEmpty()) return;
    com.intellij.openapi.editor.Document document = editor.getDocument();
    int start = editor.getCaretModel().getOffset();
    String text = template.getTemplateText();
    document.insertString(start, text);
    int end = start + text.length();
    com.intellij.openapi.editor.RangeMarker caret = document.createRangeMarker(start + Math.max(template.getEndOffset(), 0), start + Math.max(template.getEndOffset(), 0));
    com.intellij.psi.PsiDocumentManager documents = com.intellij.psi.PsiDocumentManager.getInstance(editor.getProject());
    com.intellij.psi.PsiFile file = documents.getPsiFile(document);
    // Reformatted where a formatter is registered for the file's language.
    if (template.isToReformat() && file != null && com.intellij.lang.LanguageFormatting.INSTANCE.forContext(file.getLanguage(), file) != null) {
      documents.commitDocument(document);
      com.intellij.psi.codeStyle.CodeStyleManager.getInstance(editor.getProject()).reformatText(file, start, end);
    }
    editor.getCaretModel().moveToOffset(template.getEndOffset() < 0 ? start + text.length() : caret.getStartOffset());
  }

  /** As above; the listener hears of no editing, as none happens. */
  public void startTemplate(Editor editor, Template template, TemplateEditingListener listener) {
  }

}

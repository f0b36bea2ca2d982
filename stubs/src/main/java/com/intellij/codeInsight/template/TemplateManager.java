// Stand-in for the IDE platform's TemplateManager: creates and runs live templates (here: they go in at the caret).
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
    insert(editor, template);
  }

  /** As above, a template with variables too: each takes its value as the user would leave it, and the listener hears that the
   * editing finished. */
  public void startTemplate(Editor editor, Template template, TemplateEditingListener listener) {
    insert(editor, template);
    if (listener != null) listener.templateFinished(template, false);
  }

  private static void insert(Editor editor, Template template) {
    com.intellij.openapi.editor.Document document = editor.getDocument();
    int start = editor.getCaretModel().getOffset();
    ExpressionContext context = new ExpressionContext() {
      @Override
      public Project getProject() {
        return editor.getProject();
      }

      @Override
      public Editor getEditor() {
        return editor;
      }

      @Override
      public int getStartOffset() {
        return start;
      }
    };
    String text = template.getText(template.getTemplateText().length(), context);
    document.insertString(start, text);
    int end = start + text.length();
    int endOffset = template.getEndOffset() < 0 ? text.length() : template.getText(template.getEndOffset(), context).length();
    com.intellij.openapi.editor.RangeMarker caret = document.createRangeMarker(start + endOffset, start + endOffset);
    com.intellij.psi.PsiDocumentManager documents = com.intellij.psi.PsiDocumentManager.getInstance(editor.getProject());
    com.intellij.psi.PsiFile file = documents.getPsiFile(document);
    // Reformatted where a formatter is registered for the file's language.
    if (template.isToReformat() && file != null && com.intellij.lang.LanguageFormatting.INSTANCE.forContext(file.getLanguage(), file) != null) {
      documents.commitDocument(document);
      com.intellij.psi.codeStyle.CodeStyleManager.getInstance(editor.getProject()).reformatText(file, start, end);
    }
    editor.getCaretModel().moveToOffset(caret.getStartOffset());
  }
}

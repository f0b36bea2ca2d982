// Stand-in for the IDE's quick documentation and go to implementation, as the example host runs them: "doc" followed by a
// file and an offset prints the documentation that the provider registered for the file's language (lang.documentationProvider)
// renders for the element at the offset, as HTML; "implementations" followed by a file and an offset prints where go to
// implementation leads from there: what the registered definitionsSearch executors find for the element. Both open the
// file's folder in the project first, as "goto" does.
package com.intellij.ide.plugins;

import com.intellij.codeInsight.TargetElementUtilBase;
import com.intellij.lang.documentation.DocumentationProvider;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.QueryExecutor;
import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Element;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class HostDoc {
  private HostDoc() {
  }

  /** The quick documentation of the element at the offset, as the IDE finds and renders it; null where there is none. */
  public static String doc(@NotNull String path, int offset) {
    PsiFile psiFile = open(path);
    ClassLoader loader = HostDoc.class.getClassLoader();
    return inEditor(psiFile, offset, editor -> {
      PsiElement context = psiFile.findElementAt(offset);
      for (Element entry : ExampleHost.descriptorEntries(loader, "lang.documentationProvider")) {
        if (!entry.getAttribute("language").equals(psiFile.getLanguage().getID())) continue;
        DocumentationProvider provider = (DocumentationProvider)ExampleHost
          .create("lang.documentationProvider", entry.getAttribute("implementationClass"), "", loader).instanceOrFail();
        // As the IDE: the provider's own element for the caret first, else what the caret names or refers to.
        PsiElement element = provider.getCustomDocumentationElement(editor, psiFile, context, offset);
        if (element == null) element = target(editor);
        if (element == null) continue;
        String doc = provider.generateDoc(element, context);
        if (doc != null) return doc;
      }
      return null;
    });
  }

  /** Where go to implementation leads from the offset: each element the registered definitionsSearch executors find for the
   * element that the caret names or refers to, as path:line:column. */
  @SuppressWarnings("unchecked")
  public static @NotNull List<String> implementations(@NotNull String path, int offset) {
    PsiFile psiFile = open(path);
    ClassLoader loader = HostDoc.class.getClassLoader();
    PsiElement element = inEditor(psiFile, offset, HostDoc::target);
    List<String> targets = new ArrayList<>();
    if (element == null) return targets;
    for (Element entry : ExampleHost.descriptorEntries(loader, "definitionsSearch")) {
      QueryExecutor<PsiElement, PsiElement> executor = (QueryExecutor<PsiElement, PsiElement>)ExampleHost
        .create("definitionsSearch", entry.getAttribute("implementation"), "", loader).instanceOrFail();
      executor.execute(element, found -> {
        ExampleHost.addTarget(targets, found);
        return true;
      });
    }
    return targets;
  }

  private static @NotNull PsiFile open(@NotNull String path) {
    ExampleHost.openFolderOf(Path.of(path));
    PsiFile psiFile = ExampleHost.psiFile(Path.of(path));
    if (psiFile == null) throw new IllegalArgumentException("No file of a known language: " + path);
    return psiFile;
  }

  /** What the caret names or refers to, as the IDE's target element. */
  private static PsiElement target(@NotNull Editor editor) {
    return TargetElementUtilBase.findTargetElement(editor, TargetElementUtilBase.REFERENCED_ELEMENT_ACCEPTED |
                                                           TargetElementUtilBase.ELEMENT_NAME_ACCEPTED);
  }

  /** The action's result in an editor of the file with the caret at the offset. */
  private static <T> T inEditor(@NotNull PsiFile psiFile, int offset, @NotNull java.util.function.Function<Editor, T> action) {
    Editor editor = EditorFactory.getInstance().createEditor(
      PsiDocumentManager.getInstance(psiFile.getProject()).getDocument(psiFile), psiFile.getProject(), null);
    try {
      editor.getCaretModel().moveToOffset(offset);
      return action.apply(editor);
    }
    finally {
      EditorFactory.getInstance().releaseEditor(editor);
    }
  }
}

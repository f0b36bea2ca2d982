// Stand-in for the IDE's running of external annotators during highlighting, for the example host's "inspect": each
// registered externalAnnotator entry for the file's language collects what its tool needs (with an editor on the file, as
// highlighting does), runs the tool and applies its result; the annotations with a message are the problems printed.
package com.intellij.ide.plugins;

import com.intellij.lang.annotation.AnnotationBuilder;
import com.intellij.lang.annotation.ExternalAnnotator;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Element;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

final class HostExternalAnnotators {
  private HostExternalAnnotators() {
  }

  /** The problems that the external annotators registered for the file's language report, as path:line:column: name: message.
   * As in the IDE, an annotator may put its tool's run off (a quality tool waiting until the user is idle) and restart the
   * file's highlighting later: once the coroutines of the project's services are done, a restarted file's pass runs again. */
  static @NotNull List<String> problems(@NotNull Path path, @NotNull PsiFile psiFile, @NotNull ClassLoader loader) throws InterruptedException {
    com.intellij.codeInsight.daemon.DaemonCodeAnalyzer daemon = com.intellij.codeInsight.daemon.DaemonCodeAnalyzer.getInstance(psiFile.getProject());
    daemon.takeRestart(psiFile);
    List<String> found = pass(path, psiFile, loader);
    while (true) {
      com.intellij.openapi.components.ServiceManager.awaitCoroutines(psiFile.getProject());
      if (!daemon.takeRestart(psiFile)) return found;
      found = pass(path, psiFile, loader);
    }
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private static @NotNull List<String> pass(@NotNull Path path, @NotNull PsiFile psiFile, @NotNull ClassLoader loader) {
    List<String> found = new ArrayList<>();
    com.intellij.openapi.editor.Document document = PsiDocumentManager.getInstance(psiFile.getProject()).getDocument(psiFile);
    for (Element entry : ExampleHost.descriptorEntries(loader, "externalAnnotator")) {
      if (!entry.getAttribute("language").equals(psiFile.getLanguage().getID())) continue;
      ExampleHost.Loaded loaded = ExampleHost.create("externalAnnotator", entry.getAttribute("implementationClass"), "", loader);
      ExternalAnnotator annotator = (ExternalAnnotator)loaded.instanceOrFail();
      String name = loaded.className().substring(loaded.className().lastIndexOf('.') + 1);
      Editor editor = EditorFactory.getInstance().createEditor(document, psiFile.getProject(), null);
      try {
        Object info = annotator.collectInformation(psiFile, editor, false);
        if (info == null) continue;
        Object result = annotator.doAnnotate(info);
        if (result == null) continue;
        annotator.apply(psiFile, result, (severity, message) -> new AnnotationBuilder() {
          private TextRange myRange = psiFile.getTextRange();

          @Override
          public @NotNull AnnotationBuilder range(@NotNull TextRange range) {
            myRange = range;
            return this;
          }

          @Override
          public @NotNull AnnotationBuilder textAttributes(@NotNull com.intellij.openapi.editor.colors.TextAttributesKey key) {
            return this;
          }

          @Override
          public void create() {
            if (message.isEmpty()) return;
            int line = document.getLineNumber(myRange.getStartOffset());
            int column = myRange.getStartOffset() - document.getLineStartOffset(line);
            found.add(path + ":" + (line + 1) + ":" + (column + 1) + ": " + name + ": " + message);
          }
        });
      }
      finally {
        EditorFactory.getInstance().releaseEditor(editor);
      }
    }
    return found;
  }
}

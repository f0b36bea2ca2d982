// Stand-in for the IDE's quick documentation, go to implementation and find usages, as the example host runs them: "doc"
// followed by a file and an offset prints the documentation that the provider registered for the file's language
// (lang.documentationProvider) renders for the element at the offset, as HTML; "implementations" followed by a file and an
// offset prints where go to implementation leads from there: what the registered definitionsSearch executors find for the
// element; "usages" followed by a file and an offset prints the usages that find usages lists for the element there (the
// registered findUsagesHandlerFactory). Each opens the project that holds the file first, as "goto" does.
package com.intellij.ide.plugins;

import com.intellij.codeInsight.TargetElementUtilBase;
import com.intellij.find.findUsages.FindUsagesHandler;
import com.intellij.find.findUsages.FindUsagesHandlerFactory;
import com.intellij.find.findUsages.FindUsagesOptions;
import com.intellij.lang.documentation.DocumentationProvider;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.usageView.UsageInfo;
import com.intellij.util.QueryExecutor;
import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Element;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class HostDoc {
  private static final ExtensionPointName<FindUsagesHandlerFactory> USAGES = ExtensionPointName.create("com.intellij.findUsagesHandlerFactory");

  private HostDoc() {
  }

  /** The quick documentation of the element at the offset (in injected text, of the injected file's), as the IDE finds and
   * renders it; null where there is none. */
  public static String doc(@NotNull String path, int hostOffset) {
    HostInjections.At at = HostInjections.at(open(path), hostOffset);
    PsiFile psiFile = at.file();
    int offset = at.offset();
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

  /** Find usages from the offset, as the IDE's usage view lists them: the handler that the first registered findUsagesHandlerFactory
   * able to search the element that the caret names or refers to makes searches each of its primary elements with its options;
   * each usage once, by file and offset, as path:line:column: the line's text. */
  public static @NotNull List<String> usages(@NotNull String path, int hostOffset) {
    // Where the offset is in injected text, the element is the injected file's, as goto finds it.
    HostInjections.At place = HostInjections.at(open(path), hostOffset);
    PsiFile psiFile = place.file();
    int offset = place.offset();
    PsiElement element = inEditor(psiFile, offset, HostDoc::target);
    // Where the caret names no element, the symbols declared or referred to there (HostSymbols) are searched, as the IDE does.
    List<UsageInfo> found = element == null ? HostSymbols.usages(psiFile, offset) : new ArrayList<>();
    if (element == null && found.isEmpty()) return List.of("Cannot search for usages: no element at " + path + ":" + hostOffset);
    if (element != null) {
      FindUsagesHandlerFactory factory = USAGES.getExtensionList().stream().filter(f -> f.canFindUsages(element)).findFirst().orElse(null);
      FindUsagesHandler handler = factory == null ? null : factory.createFindUsagesHandler(element, false);
      if (handler == null || handler == FindUsagesHandler.NULL_HANDLER) return List.of("Cannot search for usages of " + element);
      FindUsagesOptions options = handler.getFindUsagesOptions(null);
      for (PsiElement primary : handler.getPrimaryElements()) handler.processElementUsages(primary, found::add, options);
    }
    // A usage in injected text is listed at its place in the file on disk.
    found.sort(java.util.Comparator.comparing((UsageInfo u) -> HostInjections.topLevelFile(u.getElement()).getVirtualFile().getPath())
                 .thenComparing(HostDoc::hostOffset));
    Path base = Path.of(psiFile.getProject().getBasePath());
    java.util.Set<String> lines = new java.util.LinkedHashSet<>();
    for (UsageInfo usage : found) {
      PsiFile file = HostInjections.topLevelFile(usage.getElement());
      String text = file.getText();
      int at = hostOffset(usage), start = text.lastIndexOf('\n', at - 1) + 1, end = text.indexOf('\n', at);
      lines.add(base.relativize(Path.of(file.getVirtualFile().getPath())) + ":" + ExampleHost.lineAndColumn(text, at) + ": " +
                text.substring(start, end < 0 ? text.length() : end).trim());
    }
    return new ArrayList<>(lines);
  }

  /** The usage's offset in the file on disk. */
  private static int hostOffset(@NotNull UsageInfo usage) {
    return com.intellij.lang.injection.InjectedLanguageManager.getInstance(usage.getProject())
      .injectedToHost(usage.getElement(), usage.getNavigationOffset());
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

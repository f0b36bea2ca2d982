// Part of the example host (the stand-in for the IDE): where its jobs meet injected files. As the IDE does, inspect
// runs the inspections on the files injected into a file too (fix applies their quick fixes; an edit of an injected file
// goes through to its host), and complete and goto work in the injected file where the offset is inside one; places in
// injected files are printed as the host file's.
package com.intellij.ide.plugins;

import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiLanguageInjectionHost;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

final class HostInjections {
  private HostInjections() {
  }

  /** The files injected into the hosts of the file. */
  static @NotNull List<PsiFile> injectedFiles(@NotNull PsiFile file) {
    List<PsiFile> result = new ArrayList<>();
    for (PsiFile tree : InjectedLanguageManager.trees(file)) collect(tree, result);
    return result;
  }

  private static void collect(@NotNull PsiElement element, @NotNull List<PsiFile> into) {
    var injected = element instanceof PsiLanguageInjectionHost ? manager(element).getInjectedPsiFiles(element) : null;
    if (injected != null) injected.stream().map(pair -> (PsiFile)pair.first).filter(file -> !into.contains(file)).forEach(into::add);
    for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) collect(child, into);
  }

  /** Whether a problem reported in an injected file lies in host text (not in the prefixes and suffixes the injection added). */
  static boolean inHostText(@NotNull PsiElement element) {
    return !manager(element).isInPrefixOrSuffix(element);
  }

  /** Whether the editor shows a parser error of a file, maybe an injected one: one in host text, or one in a suffix or at the
   * injected file's end (as {{ f( }}, or a block a template never closes, shown at the fragment's end); not one at the first
   * fragment's start (its prefix), nor any of a file that has one there. */
  static boolean shownError(@NotNull com.intellij.psi.PsiErrorElement error) {
    if (inHostText(error)) return true;
    PsiFile file = error.getContainingFile();
    int start = manager(error).injectedToHost(error, 0);
    return hostRange(error).getStartOffset() > start &&
           com.intellij.psi.util.PsiTreeUtil.findChildrenOfType(file, com.intellij.psi.PsiErrorElement.class).stream()
             .noneMatch(other -> !inHostText(other) && hostRange(other).getStartOffset() <= start);
  }

  /** The element's range in the file on disk: an injected element's is its host's; one with no range of its own (a fake
   * element, e.g. a method aliased in a trait use rule) is at its text offset. */
  static @NotNull com.intellij.openapi.util.TextRange hostRange(@NotNull PsiElement element) {
    com.intellij.openapi.util.TextRange range = element.getTextRange();
    return manager(element).injectedToHost(element, range != null ? range : com.intellij.openapi.util.TextRange.from(element.getTextOffset(), 0));
  }

  /** A place in a file: the file and the offset there. */
  record At(@NotNull PsiFile file, int offset) {
  }

  /** Where an offset of the file lies: in the injected file there, or in the file itself. */
  static @NotNull At at(@NotNull PsiFile file, int offset) {
    InjectedLanguageManager manager = manager(file);
    PsiElement injected = manager.findInjectedElementAt(file, offset);
    if (injected == null) return new At(file, offset);
    return new At(injected.getContainingFile(), manager.hostToInjected(injected.getContainingFile(), offset));
  }

  /** The file on disk that holds the element. */
  static @NotNull PsiFile topLevelFile(@NotNull PsiElement element) {
    return manager(element).getTopLevelFile(element);
  }

  private static InjectedLanguageManager manager(@NotNull PsiElement element) {
    return InjectedLanguageManager.getInstance(element.getProject());
  }
}

package com.jetbrains.php.debug.common;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.xdebugger.XDebuggerUtil;
import com.intellij.xdebugger.breakpoints.XBreakpointProperties;
import com.intellij.xdebugger.breakpoints.XLineBreakpoint;
import com.intellij.xdebugger.breakpoints.XLineBreakpointType;
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.function.Predicate;

/**
 * Common base of the PHP line breakpoint types: keeps the editors provider and finds the PSI element
 * on a line that a type accepts.
 */
public abstract class PhpLineBreakpointTypeBase<P extends XBreakpointProperties> extends XLineBreakpointType<P> {
  private final XDebuggerEditorsProvider myEditorsProvider;

  protected PhpLineBreakpointTypeBase(@NotNull String id, @NotNull String title, @NotNull XDebuggerEditorsProvider editorsProvider) {
    super(id, title);
    myEditorsProvider = editorsProvider;
  }

  @Override
  public @Nullable XDebuggerEditorsProvider getEditorsProvider(@NotNull XLineBreakpoint<P> breakpoint, @NotNull Project project) {
    return myEditorsProvider;
  }

  /**
   * Looks at the elements on the line and their parents that start on it. Returns the first one
   * {@code accept} matches, or null if none does or if any matches {@code prohibit}.
   */
  protected static @Nullable PsiElement findPhpPsiElementByCondition(@NotNull VirtualFile file, int line, @NotNull Project project,
                                                                     @NotNull Predicate<PsiElement> accept,
                                                                     @NotNull Predicate<PsiElement> prohibit) {
    Document document = FileDocumentManager.getInstance().getDocument(file);
    if (document == null) return null;
    Ref<PsiElement> found = new Ref<>();
    Ref<Boolean> prohibited = new Ref<>(false);
    XDebuggerUtil.getInstance().iterateLine(project, document, line, element -> {
      for (PsiElement e = element; e != null && !(e instanceof PsiFile); e = e.getParent()) {
        int start = e.getTextRange().getStartOffset();
        if (start > document.getTextLength() || document.getLineNumber(start) != line) break;
        if (prohibit.test(e)) {
          prohibited.set(true);
          return false;
        }
        if (found.isNull() && accept.test(e)) found.set(e);
      }
      return true;
    });
    return prohibited.get() ? null : found.get();
  }

  /** True for the name of a function or method, the part of its declaration a breakpoint is put on. */
  protected static boolean isFunctionDeclaration(@NotNull PsiElement element) {
    PsiElement parent = element.getParent();
    return parent instanceof Function && ((Function)parent).getNameIdentifier() == element;
  }

  protected static boolean isMethodOfAnonymousClass(@NotNull Function function) {
    PhpClass phpClass = containingClass(function);
    return phpClass != null && phpClass.isAnonymous();
  }

  protected static boolean isMethodInInterface(@NotNull Function function) {
    PhpClass phpClass = containingClass(function);
    return phpClass != null && phpClass.isInterface();
  }

  protected static boolean isMethodInTrait(@NotNull Function function) {
    PhpClass phpClass = containingClass(function);
    return phpClass != null && phpClass.isTrait();
  }

  private static @Nullable PhpClass containingClass(@NotNull Function function) {
    return function instanceof Method ? ((Method)function).getContainingClass() : null;
  }
}

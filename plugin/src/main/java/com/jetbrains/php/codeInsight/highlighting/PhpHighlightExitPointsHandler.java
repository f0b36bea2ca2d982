/*
 * Highlights every return and throw of the function that contains the caret's return or throw
 * statement. Throws are marked as write usages and returns as read usages, so the two look
 * different. The walk covers the function's body but not nested classes, methods or functions.
 */
package com.jetbrains.php.codeInsight.highlighting;

import com.intellij.codeInsight.highlighting.HighlightUsagesHandlerBase;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.Consumer;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.PhpThrow;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpHighlightExitPointsHandler extends HighlightUsagesHandlerBase<PsiElement> {
  private final PsiElement myTarget;

  public PhpHighlightExitPointsHandler(final Editor editor, final PsiFile file, final PsiElement target) {
    super(editor, file);

    myTarget = target;
  }

  @Override
  public List<PsiElement> getTargets() {
    return Collections.singletonList(myTarget);
  }

  @Override
  protected void selectTargets(final List<PsiElement> targets, final Consumer<List<PsiElement>> selectionConsumer) {
    selectionConsumer.consume(targets);
  }

  @Override
  public void computeUsages(final List<PsiElement> targets) {
    final PsiElement parent = myTarget.getParent();
    // Only a token directly inside a return or throw statement starts the search; otherwise
    // nothing, not even the target, is highlighted.
    if (parent instanceof PhpReturn || parent instanceof PhpThrow) {
      final Function f = PsiTreeUtil.getParentOfType(myTarget, Function.class);
      // A return or throw outside any function, at file level, highlights nothing.
      if (f == null) {
        return;
      }

      // acceptChildren visits f's children rather than f itself, so the empty visitPhpFunction
      // below does not stop the walk at f.
      f.acceptChildren(new PhpRecursiveElementVisitor() {
        // This empty override and the next two keep the walk out of nested declarations, whose
        // exits belong to them rather than to f.
        @Override
        public void visitPhpClass(@NotNull PhpClass clazz) {
        }

        @Override
        public void visitPhpMethod(@NotNull Method method) {
        }

        @Override
        public void visitPhpFunction(@NotNull Function function) {
        }

        @Override
        public void visitPhpThrow(@NotNull PhpThrow throwStatement) {
          myWriteUsages.add(throwStatement.getTextRange());
        }

        @Override
        public void visitPhpReturn(@NotNull PhpReturn returnStatement) {
          myReadUsages.add(returnStatement.getTextRange());
        }
      });

    }
  }

  @Override
  public @Nullable String getFeatureId() {
    return "codeassists.highlight.return";
  }
}

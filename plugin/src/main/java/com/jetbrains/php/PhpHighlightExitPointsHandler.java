/*
 * Highlights every exit point of a function when the selected element sits directly inside a
 * return or throw. The element itself is the only target. computeUsages finds the enclosing
 * Function and walks its body, recording throw statements as write usages and return statements as
 * read usages, so the two kinds are highlighted differently. Nested classes, methods and functions
 * are skipped, so their own exits are not included.
 */
package com.jetbrains.php;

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

import org.jetbrains.annotations.Nullable;

public class PhpHighlightExitPointsHandler extends HighlightUsagesHandlerBase<PsiElement> {
  private final PsiElement myTarget;

  public PhpHighlightExitPointsHandler(Editor editor, PsiFile file, PsiElement target) {
    super(editor, file);
    myTarget = target;
  }

  @Override
  public List<PsiElement> getTargets() {
    return Collections.singletonList(myTarget);
  }

  @Override
  protected void selectTargets(List<PsiElement> targets, Consumer<List<PsiElement>> selectionConsumer) {
    // Targets go straight to the consumer, so no choice popup appears even though there is only
    // ever one target.
    selectionConsumer.consume(targets);
  }

  @Override
  public void computeUsages(List<PsiElement> targets) {
    final PsiElement parent = myTarget.getParent();
    // The target must be an immediate child of a return or throw; otherwise nothing is
    // highlighted.
    if (!(parent instanceof PhpReturn) && !(parent instanceof PhpThrow) ) {
      return;
    }
    // Code outside any function, such as top-level script statements, has no enclosing Function
    // and gets no highlighting.
    final Function f =  PsiTreeUtil.getParentOfType(myTarget, Function.class);
    if (f == null) {
      return;
    }
    f.acceptChildren( new PhpRecursiveElementVisitor() {
      @Override
      public void visitPhpClass(PhpClass clazz) {}

      @Override
      public void visitPhpMethod(Method method) {}

      @Override
      public void visitPhpFunction(Function function) {}

      @Override
      public void visitPhpThrow(PhpThrow throwStatement) {
        myWriteUsages.add(throwStatement.getTextRange());
      }

      @Override
      public void visitPhpReturn(PhpReturn returnStatement) {
        myReadUsages.add(returnStatement.getTextRange());
      }
    }  );
  }

  @Nullable
  @Override
  public String getFeatureId() {
    // Identifier this handler reports for feature usage tracking.
    return "codeassists.highlight.return";
  }

}

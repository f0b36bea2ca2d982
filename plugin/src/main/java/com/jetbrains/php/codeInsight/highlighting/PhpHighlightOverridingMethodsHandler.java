/*
 * Highlights the methods a class declares whose names also appear as methods in a class, interface
 * or trait named in the caret's extends, implements or trait-use clause. getTargets resolves the
 * clause references to classes, and computeUsages marks the clause keyword and every own method
 * with a matching name.
 */
package com.jetbrains.php.codeInsight.highlighting;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.util.Consumer;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import java.util.List;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpHighlightOverridingMethodsHandler extends PhpHighlightUsagesHandlerBase<PhpClass> {

  private final @NotNull PsiElement myTarget;
  private final @NotNull PhpClass myClass;
  private final @NotNull List<ClassReference> myReferences;

  public PhpHighlightOverridingMethodsHandler(@NotNull final Editor editor,
                                              @NotNull final PsiFile file,
                                              @NotNull PsiElement target,
                                              @NotNull PhpClass aClass,
                                              @NotNull final List<ClassReference> references) {
    super(editor, file);
    myTarget = target;
    myClass = aClass;
    myReferences = references;
  }

  @Override
  public List<PhpClass> getTargets() {
    // References that fail to resolve, or that resolve to something other than a PhpClass, are
    // dropped.
    return StreamEx.of(myReferences)
      .map(PsiReference::resolve)
      .select(PhpClass.class)
      .toList();
  }

  @Override
  protected void selectTargets(List<PhpClass> targets, Consumer<List<PhpClass>> selectionConsumer) {
    selectionConsumer.consume(targets);
  }

  @Override
  public void computeUsages(List<PhpClass> targets) {
    addOccurrence(myTarget);

    // Only methods declared in this class are checked, not inherited ones. For class C extends B,
    // where B has foo() and C declares foo() and bar(), only foo is marked.
    Method[] method = myClass.getOwnMethods();
    for (Method m : method) {
      if (targets.stream().anyMatch(phpClass -> phpClass.findMethodByName(m.getName()) != null)) {
        addOccurrence(m);
      }
    }
  }

  @Override
  public @Nullable String getFeatureId() {
    return "codeassists.highlight.implements";
  }
}

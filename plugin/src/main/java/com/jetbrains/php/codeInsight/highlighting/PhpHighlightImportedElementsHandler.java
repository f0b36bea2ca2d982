/*
 * Highlights an import in a use list together with every reference to the aliases that list
 * declares. getTargets gathers the referencing elements, and computeUsages marks the caret element
 * and each of them.
 */
package com.jetbrains.php.codeInsight.highlighting;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.util.Consumer;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.impl.PhpUseImpl;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpHighlightImportedElementsHandler extends PhpHighlightUsagesHandlerBase<PsiElement> {

  private final @NotNull PsiElement myTarget;

  public PhpHighlightImportedElementsHandler(@NotNull Editor editor, @NotNull PsiFile file, @NotNull PsiElement target) {
    super(editor, file);
    myTarget = target;
  }

  @Override
  public List<PsiElement> getTargets() {
    // A target outside any use list has nothing to highlight beyond itself.
    PhpUseList useList = PhpUseImpl.getUseList(myTarget);
    if (useList == null) {
      return Collections.emptyList();
    }

    // Each declaration may be referenced many times; flatCollection merges the references of all
    // declarations into one list of elements.
    return StreamEx.of(useList.getDeclarations())
      .flatCollection(PhpCodeInsightUtil::collectReferencesToAlias)
      .map(PsiReference::getElement)
      .collect(Collectors.toList());
  }

  @Override
  protected void selectTargets(List<PsiElement> targets, Consumer<List<PsiElement>> selectionConsumer) {
    selectionConsumer.consume(targets);
  }

  @Override
  public void computeUsages(List<PsiElement> targets) {
    addOccurrence(myTarget);
    targets.forEach(this::addOccurrence);
  }

  @Override
  public @Nullable String getFeatureId() {
    return null;
  }

}

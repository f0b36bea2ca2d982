// Stand-in for the Gherkin plug-in's GherkinStepImpl: a step, whose text refers to the step definition that matches it.
package org.jetbrains.plugins.cucumber.psi.impl;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.cucumber.psi.GherkinPystring;
import org.jetbrains.plugins.cucumber.psi.GherkinStep;
import org.jetbrains.plugins.cucumber.psi.GherkinTable;
import org.jetbrains.plugins.cucumber.psi.GherkinTokenTypes;
import org.jetbrains.plugins.cucumber.steps.reference.CucumberStepReference;

public class GherkinStepImpl extends ASTWrapperPsiElement implements GherkinStep {
  public GherkinStepImpl(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  public PsiElement getKeyword() {
    ASTNode keyword = getNode().findChildByType(GherkinTokenTypes.STEP_KEYWORD);
    return keyword == null ? null : keyword.getPsi();
  }

  @Override
  public String getStepName() {
    return textAfterKeyword(getNode());
  }

  @Override
  public @Nullable GherkinPystring getPystring() {
    return findChildByClass(GherkinPystring.class);
  }

  @Override
  public @Nullable GherkinTable getTable() {
    return findChildByClass(GherkinTable.class);
  }

  /** The step's text refers to the step definitions that match it. */
  @Override
  public PsiReference @NotNull [] getReferences() {
    ASTNode text = getNode().findChildByType(GherkinTokenTypes.TEXT);
    if (text == null) return PsiReference.EMPTY_ARRAY;
    int start = text.getStartOffset() - getNode().getStartOffset();
    return new PsiReference[]{new CucumberStepReference(this, new TextRange(start, start + text.getText().trim().length()))};
  }

  /** The trimmed text after the node's keyword, empty where there is none. */
  static @NotNull String textAfterKeyword(@NotNull ASTNode node) {
    ASTNode text = node.findChildByType(GherkinTokenTypes.TEXT);
    return text == null ? "" : text.getText().trim();
  }
}

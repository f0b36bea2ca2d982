// Stand-in for the IDE platform's TemplateBuilderImpl: makes a live template from a PSI element's text, with the
// replaced parts of it as the template's variables.
package com.intellij.codeInsight.template;

import com.intellij.codeInsight.template.impl.ConstantNode;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class TemplateBuilderImpl implements TemplateBuilder {
  private final PsiElement myContainer;
  private final List<Replacement> myReplacements = new ArrayList<>();

  private record Replacement(TextRange range, Expression expression) {
  }

  public TemplateBuilderImpl(@NotNull PsiElement container) {
    myContainer = container;
  }

  /** Makes the range (in the file) a variable whose value the expression gives. */
  public void replaceRange(@NotNull TextRange rangeWithinFile, @NotNull Expression expression) {
    myReplacements.add(new Replacement(rangeWithinFile.shiftRight(-myContainer.getTextRange().getStartOffset()), expression));
  }

  public void replaceElement(@NotNull PsiElement element, @NotNull Expression expression) {
    replaceRange(element.getTextRange(), expression);
  }

  public void replaceElement(@NotNull PsiElement element, @NotNull TextRange rangeWithinElement, @NotNull Expression expression) {
    replaceRange(rangeWithinElement.shiftRight(element.getTextRange().getStartOffset()), expression);
  }

  @Override
  public void replaceElement(@NotNull PsiElement element, @NotNull String replacementText) {
    replaceElement(element, new ConstantNode(replacementText));
  }

  public @NotNull Template buildTemplate() {
    Template template = new Template();
    String text = myContainer.getText();
    int offset = 0;
    int index = 0;
    List<Replacement> replacements = new ArrayList<>(myReplacements);
    replacements.sort(Comparator.comparingInt(r -> r.range().getStartOffset()));
    for (Replacement replacement : replacements) {
      TextRange range = replacement.range();
      if (range.getStartOffset() < offset || range.getEndOffset() > text.length()) continue;
      template.addTextSegment(text.substring(offset, range.getStartOffset()));
      template.addVariable("__Variable" + index++, replacement.expression(), replacement.expression(), true);
      offset = range.getEndOffset();
    }
    template.addTextSegment(text.substring(offset));
    return template;
  }

  @Override
  public void run(@NotNull com.intellij.openapi.editor.Editor editor, boolean inline) {
    // This stub ignores the inline flag and doesn't move the caret first; the platform's version
    // builds the inline template when the flag is set and puts the caret at the container before
    // starting.
    TemplateManager.getInstance(myContainer.getProject()).startTemplate(editor, buildTemplate());
  }

  /** The same template, to be run over the container's text in place. */
  public @NotNull Template buildInlineTemplate() {
    return buildTemplate();
  }
}

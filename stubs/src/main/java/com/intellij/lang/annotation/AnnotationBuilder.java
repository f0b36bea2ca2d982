// Stand-in for the IDE platform's AnnotationBuilder: one annotation being described, added by create().
package com.intellij.lang.annotation;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public interface AnnotationBuilder {
  @NotNull AnnotationBuilder range(@NotNull TextRange range);

  /** Shows the annotation after the end of its line; the stand-in keeps no placement. */
  default @NotNull AnnotationBuilder afterEndOfLine() {
    return this;
  }

  /** Shows the annotation for the whole file; the stand-in keeps no placement. */
  default @NotNull AnnotationBuilder fileLevel() {
    return this;
  }

  /** The range of the node. */
  default @NotNull AnnotationBuilder range(@NotNull ASTNode node) {
    return range(node.getTextRange());
  }

  /** The range of the element. */
  default @NotNull AnnotationBuilder range(@NotNull PsiElement element) {
    return range(element.getTextRange());
  }

  @NotNull AnnotationBuilder textAttributes(@NotNull TextAttributesKey enforcedAttributes);

  /** Colours the range with the given attributes; the stand-in keeps none. */
  default @NotNull AnnotationBuilder enforcedTextAttributes(@NotNull com.intellij.openapi.editor.markup.TextAttributes enforcedAttributes) {
    return this;
  }

  /** Offers the fix on the annotation; the stand-in keeps none. */
  default @NotNull AnnotationBuilder withFix(@NotNull IntentionAction fix) {
    return this;
  }

  void create();
}

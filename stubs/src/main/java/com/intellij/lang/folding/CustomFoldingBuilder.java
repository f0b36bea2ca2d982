// Stand-in for the IDE platform's CustomFoldingBuilder: a folding builder that collects a language's regions into a list.
package com.intellij.lang.folding;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public abstract class CustomFoldingBuilder implements FoldingBuilder {
  protected abstract void buildLanguageFoldRegions(@NotNull List<FoldingDescriptor> descriptors, @NotNull PsiElement root,
                                                   @NotNull Document document, boolean quick);

  protected abstract String getLanguagePlaceholderText(@NotNull ASTNode node, @NotNull TextRange range);

  protected abstract boolean isRegionCollapsedByDefault(@NotNull ASTNode node);

  /** Whether the node may be a custom region marker comment; none by default. */
  protected boolean isCustomFoldingCandidate(@NotNull ASTNode node) {
    return false;
  }

  /** Whether custom regions are looked for under the node; none by default. */
  protected boolean isCustomFoldingRoot(@NotNull ASTNode node) {
    return false;
  }

  /** True for a comment that opens or closes a custom region ("region"/"endregion", "<editor-fold>"). */
  public static boolean isCustomRegionElement(PsiElement element) {
    if (!(element instanceof com.intellij.psi.PsiComment)) return false;
    String text = element.getText().replaceFirst("^(//|#|/\\*)\\s*", "");
    return text.startsWith("region") || text.startsWith("endregion") || text.startsWith("<editor-fold") || text.startsWith("</editor-fold");
  }

  @Override
  public FoldingDescriptor @NotNull [] buildFoldRegions(@NotNull ASTNode node, @NotNull Document document) {
    List<FoldingDescriptor> descriptors = new ArrayList<>();
    buildLanguageFoldRegions(descriptors, node.getPsi(), document, false);
    return descriptors.toArray(new FoldingDescriptor[0]);
  }

  @Override
  public String getPlaceholderText(@NotNull ASTNode node) {
    return getLanguagePlaceholderText(node, node.getTextRange());
  }

  @Override
  public boolean isCollapsedByDefault(@NotNull ASTNode node) {
    return isRegionCollapsedByDefault(node);
  }
}

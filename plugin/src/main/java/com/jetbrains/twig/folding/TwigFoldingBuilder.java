/*
 * Builds code-folding regions for Twig templates. A recursive walk over the PSI tree collects each
 * block-like statement whose last child is a structural tag, and each such region spans the whole
 * statement. The text shown for a folded block is rebuilt from the tokens of its opening tag up to
 * the statement-end delimiter, followed by "...%}". Every region starts expanded.
 */
package com.jetbrains.twig.folding;

import com.intellij.lang.ASTNode;
import com.intellij.lang.folding.CustomFoldingBuilder;
import com.intellij.lang.folding.FoldingDescriptor;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.twig.TwigCompositeElementTypes;
import com.jetbrains.twig.TwigFile;
import com.jetbrains.twig.TwigStructuralTag;
import com.jetbrains.twig.TwigTokenTypes;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class TwigFoldingBuilder extends CustomFoldingBuilder {
  @Override
  protected void buildLanguageFoldRegions(@NotNull List<FoldingDescriptor> descriptors,
                                          @NotNull PsiElement root,
                                          @NotNull Document document,
                                          boolean quick) {
    // Roots of any other type get no regions from this builder.
    if (root instanceof TwigFile) {
      collectTwigFoldingRegions(root, descriptors);
    }
  }

  /**
   * Depth-first walk: a statement is added before the statements nested inside it, so outer
   * regions come before inner ones in the list.
   */
  private static void collectTwigFoldingRegions(PsiElement element, List<FoldingDescriptor> descriptors) {
    PsiElement child = element.getFirstChild();
    while (child != null) {
      final IElementType childType = child.getNode().getElementType();
      if (isBlockType(childType)) {
        final PsiElement lastChild = child.getLastChild();
        // Only statements whose last child is a structural tag are folded, so a statement whose
        // parse ended without such a tag gets no region.
        if (lastChild != null && lastChild.getNode().getElementType() instanceof TwigStructuralTag) {
          descriptors.add(new FoldingDescriptor(child, child.getTextRange()));
        }
      }
      // Recursion goes into every child, block or not, so blocks nested at any depth are found.
      collectTwigFoldingRegions(child, descriptors);
      child = child.getNextSibling();
    }
  }

  @Override
  protected String getLanguagePlaceholderText(@NotNull ASTNode node, @NotNull TextRange range) {
    final IElementType nodeType = node.getElementType();
    if (isBlockType(nodeType)) {
      return getBlockPlaceholderText(node);
    }
    // Fallback for any node that is not one of the block types.
    return "...";
  }

  /**
   * The opening tag's token texts are kept as written, so tokens reading {% if a %} give "{% if a
   * " plus "...%}", that is "{% if a ...%}", when the space before %} is one of the tag's
   * children.
   */
  protected String getBlockPlaceholderText(ASTNode topNode) {
    ASTNode child = topNode.getFirstChildNode();
    if (child.getElementType() instanceof TwigStructuralTag) {
      StringBuilder buf = new StringBuilder();
      child = child.getFirstChildNode();
      // Stops at the end delimiter, which is replaced by "...%}", or after the last token if the
      // tag has no end delimiter.
      while (child != null && child.getElementType() != TwigTokenTypes.STATEMENT_BLOCK_END) {
        buf.append(child.getText());
        child = child.getTreeNext();
      }
      buf.append("...%}");
      return buf.toString();
    }
    // Returned when the statement does not begin with a structural tag.
    return "???";
  }

  @Override
  protected boolean isRegionCollapsedByDefault(@NotNull ASTNode node) {
    // Every Twig region is expanded when a file is opened.
    return false;
  }

  /**
   * The eight statement kinds that can fold; the same test picks the placeholder text.
   */
  private static boolean isBlockType(IElementType nodeType) {
    return nodeType == TwigCompositeElementTypes.BLOCK_STATEMENT ||
           nodeType == TwigCompositeElementTypes.EMBED_STATEMENT ||
           nodeType == TwigCompositeElementTypes.MACRO_STATEMENT ||
           nodeType == TwigCompositeElementTypes.FILTER_STATEMENT ||
           nodeType == TwigCompositeElementTypes.AUTOESCAPE_STATEMENT ||
           nodeType == TwigCompositeElementTypes.SPACELESS_STATEMENT ||
           nodeType == TwigCompositeElementTypes.FOR_STATEMENT ||
           nodeType == TwigCompositeElementTypes.IF_STATEMENT;
  }
}

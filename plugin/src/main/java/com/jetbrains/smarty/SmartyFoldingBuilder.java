/*
 * Computes folding regions for Smarty files. buildFoldRegions walks the file's direct children and
 * hands each SmartyTag to addFoldingDescriptors, which recurses through nested tags. For if,
 * foreach, section and literal tags it asks buildRangeForBraces for the span between the opening
 * tag's close and the closing tag's start. Folded regions show "..." and start expanded.
 */
package com.jetbrains.smarty;

import com.intellij.lang.ASTNode;
import com.intellij.lang.folding.FoldingBuilder;
import com.intellij.lang.folding.FoldingDescriptor;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.smarty.lang.SmartyTokenTypes;
import com.jetbrains.smarty.lang.psi.SmartyTag;

import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class SmartyFoldingBuilder implements FoldingBuilder, DumbAware {
  @NotNull
  public FoldingDescriptor[] buildFoldRegions(@NotNull ASTNode node, @NotNull Document document) {
    PsiElement elem = node.getPsi();
    // Any root element that is not a SmartyFile yields no regions.
    if (elem instanceof SmartyFile) {
      SmartyFile psiFile = (SmartyFile)elem;
      final List<FoldingDescriptor> descriptors = new LinkedList<FoldingDescriptor>();
      PsiElement[] children = psiFile.getChildren();
      for (PsiElement child : children) {
        if (child != null) {
          if (child instanceof SmartyTag) {
            final SmartyTag tag = (SmartyTag)child;
            addFoldingDescriptors(descriptors, tag, document);
          }
        }
      }
      return descriptors.toArray(FoldingDescriptor.EMPTY);
    }
    return FoldingDescriptor.EMPTY;
  }

  /**
   * Tags whose text spans fewer than two characters are skipped together with all their nested
   * tags.
   */
  private static void addFoldingDescriptors(final List<FoldingDescriptor> descriptors, SmartyTag tag, @NotNull Document document) {
    final TextRange range = tag.getTextRange();
    int startOffset = range.getStartOffset();
    int endOffset = range.getEndOffset();
    if (startOffset + 1 < endOffset) {

      TextRange newRange = null;
      final ASTNode tagNode = tag.getNode();

      // Only these four block tags fold; nested tags inside any tag are still visited below.
      if ("if".equals(tag.getName()) || "foreach".equals(tag.getName())
            || "section".equals(tag.getName()) || "literal".equals(tag.getName())) {
         newRange = buildRangeForBraces(newRange, tagNode, SmartyTokenTypes.TAG_END, SmartyTokenTypes.END_TAG_START);
      }

      if (newRange != null)
         descriptors.add(new FoldingDescriptor(tagNode, newRange));

      PsiElement child = tag.getFirstChild();
      while (child != null) {
        if (child instanceof SmartyTag) {
          SmartyTag childTag = (SmartyTag)child;
          addFoldingDescriptors(descriptors, childTag, document);
        }
        child = child.getNextSibling();
      }
    }
  }

  /**
   * Returns newRange unchanged (null as called here) unless both delimiter tokens are found among
   * the tag's direct children and leave room for a fold.
   */
  private static TextRange buildRangeForBraces(TextRange newRange, @NotNull ASTNode tagNode, IElementType lBraceTokenType, IElementType rBraceTokenType) {
    final ASTNode lBrace = tagNode.findChildByType(lBraceTokenType);
    final ASTNode rBrace = tagNode.findChildByType(rBraceTokenType);
    if (lBrace != null && rBrace != null) {
      // findChildByType takes the first child of each type. Example: a TAG_END starting at 6 and
      // an END_TAG_START at 10 give start 7 and end 10; since 8 < 10 the range 7 to 10 is used,
      // while an END_TAG_START at 8 gives no range.
      int startOffset = lBrace.getStartOffset() + 1;
      int endOffset = rBrace.getStartOffset();
      if (startOffset + 1 < endOffset) {
        newRange = new TextRange(startOffset, endOffset);
      }
    }
    return newRange;
  }

  public String getPlaceholderText(@NotNull ASTNode node) {
    return "...";
  }

  public boolean isCollapsedByDefault(@NotNull ASTNode node) {
    return false;
  }
}

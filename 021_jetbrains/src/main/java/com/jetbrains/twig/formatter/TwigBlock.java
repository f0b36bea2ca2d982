/*
 * Wraps Twig AST nodes in formatter blocks, making one child block for each non-blank child node,
 * and those blocks build their own children when the formatter asks for them. Every block asks for
 * no indent and no spacing, so the tree mainly exposes structure.
 */
package com.jetbrains.twig.formatter;

import com.intellij.formatting.Alignment;
import com.intellij.formatting.Block;
import com.intellij.formatting.Indent;
import com.intellij.formatting.Spacing;
import com.intellij.formatting.Wrap;
import com.intellij.lang.ASTNode;
import com.intellij.psi.formatter.FormatterUtil;
import com.intellij.psi.formatter.common.AbstractBlock;
import com.jetbrains.twig.TwigElementTypes;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TwigBlock extends AbstractBlock {
    private final ASTNode myNode;

    protected TwigBlock(@NotNull ASTNode node, @Nullable Wrap wrap, @Nullable Alignment alignment) {
        super(node, wrap, alignment);
        myNode = node;
    }

    protected List<Block> buildChildren() {
        if (myNode.getFirstChildNode() != null) {
            List<Block> result = new ArrayList<Block>();
            ASTNode child = myNode.getFirstChildNode();
            while (child != null) {
                // Skips children that are whitespace-only, have zero length or are template HTML
                // text, so only Twig constructs get blocks; each kept child gets no wrap or
                // alignment.
                if (!FormatterUtil.containsWhiteSpacesOnly(child) && child.getTextLength() > 0 && child.getElementType() != TwigElementTypes.TEMPLATE_HTML_TEXT) {
                    result.add(new TwigBlock(child, null, null));
                }
                child = child.getTreeNext();
            }
            return result;
        }
        // Nodes without children return the shared empty list, which matches isLeaf.
        return EMPTY;
    }

    public Spacing getSpacing(Block child1, Block child2) {
        // Returns null for every pair, so no spacing rule is set between sibling blocks.
        return null;
    }

    public Indent getIndent() {
        return Indent.getNoneIndent();
    }

    protected Indent getChildIndent() {
        return Indent.getNoneIndent();
    }

    public boolean isLeaf() {
        return myNode.getFirstChildNode() == null;
    }
}

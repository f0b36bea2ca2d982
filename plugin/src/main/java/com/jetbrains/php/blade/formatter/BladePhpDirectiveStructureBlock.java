package com.jetbrains.php.blade.formatter;

import com.intellij.formatting.Block;
import com.intellij.formatting.ChildAttributes;
import com.intellij.formatting.Indent;
import com.intellij.lang.ASTNode;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.formatter.common.AbstractBlock;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A @php ... @endphp block: the directives stay flush and the PHP code between them is indented one level, laid out by the
 * PHP formatter (one leaf where no PHP is injected).
 */
class BladePhpDirectiveStructureBlock extends AbstractBlock {
  private final Indent myIndent;
  private final CodeStyleSettings mySettings;

  BladePhpDirectiveStructureBlock(@NotNull ASTNode node, Indent indent, CodeStyleSettings settings) {
    super(node, null, null);
    myIndent = indent;
    mySettings = settings;
  }

  @Override
  protected List<Block> buildChildren() {
    List<Block> result = new ArrayList<>();
    ASTNode first = myNode.getFirstChildNode();
    for (ASTNode child = first; child != null; child = child.getTreeNext()) {
      if (child.getTextLength() == 0 || child.getText().isBlank()) continue;
      boolean directive = child == first || child.getTreeNext() == null;
      // The PHP code is laid out by the PHP formatter, through the blocks of the PHP injected into this block.
      int before = result.size();
      if (!directive) new BladePhpBlock.BladeInjectedLanguageBlockBuilder(mySettings).addInjectedBlocks(result, myNode, null, null, Indent.getNormalIndent(true));
      if (result.size() == before) result.add(new BladeLeafBlock(child, directive ? Indent.getNoneIndent() : Indent.getNormalIndent(true)));
    }
    return result;
  }

  @Override
  public Indent getIndent() {
    return myIndent;
  }

  @NotNull
  @Override
  public ChildAttributes getChildAttributes(int newChildIndex) {
    return new ChildAttributes(Indent.getNormalIndent(true), null);
  }
}

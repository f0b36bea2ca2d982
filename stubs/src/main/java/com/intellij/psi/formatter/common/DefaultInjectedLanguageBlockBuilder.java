// Stand-in for the IDE platform's DefaultInjectedLanguageBlockBuilder: adds the formatter blocks of code injected into a host node.
package com.intellij.psi.formatter.common;

import com.intellij.formatting.Alignment;
import com.intellij.formatting.Block;
import com.intellij.formatting.Indent;
import com.intellij.formatting.Wrap;
import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.psi.codeStyle.CodeStyleSettings;

import java.util.List;

public class DefaultInjectedLanguageBlockBuilder {
  private final CodeStyleSettings mySettings;

  public DefaultInjectedLanguageBlockBuilder(CodeStyleSettings settings) {
    mySettings = settings;
  }

  public CodeStyleSettings getSettings() {
    return mySettings;
  }

  /** Adds the blocks of the code injected into the host; none are found by this stand-in. */
  public boolean addInjectedBlocks(List<? super Block> result, ASTNode injectionHost, Wrap wrap, Alignment alignment, Indent indent) {
    return false;
  }

  /** Adds a block for the injected file's tree over the range, placed at the host offset: where the shred whose text starts
   * the range lies in the host file (else the offset given). */
  public void addInjectedLanguageBlocks(List<? super Block> result, PsiFile injectedFile, Indent indent, int offset, TextRange range,
                                        List<PsiLanguageInjectionHost.Shred> shreds) {
    for (PsiLanguageInjectionHost.Shred shred : shreds) {
      if (shred.getRange().getStartOffset() + shred.getPrefix().length() == range.getStartOffset()) {
        offset = shred.getHostRangeMarker().getStartOffset() - range.getStartOffset();
      }
    }
    addInjectedLanguageBlockWrapper(result, injectedFile.getNode(), indent, offset, range);
  }

  public void addInjectedLanguageBlockWrapper(List<? super Block> result, ASTNode injectedNode, Indent indent, int offset, TextRange range) {
  }

  /** A block standing for the injected block, moved by the host offset: of its blocks, those over the range. */
  protected Block createInjectedBlock(ASTNode node, Block originalBlock, Indent indent, int offset, TextRange range, Language language) {
    return new Shifted(originalBlock, indent, offset, range);
  }

  /** An injected block at the host's offsets, with its sub-blocks that reach into the range; spacing as the original's, its
   * dependent range moved to the host's offsets too. The sub-blocks of a block that reaches out of the range (code of the host's
   * other fragments around it) have no indent of their own: the host's blocks lay out its fragments. */
  private record Shifted(Block original, Indent indent, int offset, TextRange range) implements Block {
    @Override
    public TextRange getTextRange() {
      return original.getTextRange().intersection(range).shiftRight(offset);
    }

    @Override
    public List<Block> getSubBlocks() {
      return original.getSubBlocks().stream().filter(block -> block.getTextRange().intersectsStrict(range))
        .map(block -> (Block)new Shifted(block, range.contains(original.getTextRange()) ? block.getIndent() : Indent.getNoneIndent(), offset, range))
        .toList();
    }

    @Override
    public Indent getIndent() {
      return indent;
    }

    @Override
    public Alignment getAlignment() {
      return original.getAlignment();
    }

    @Override
    public com.intellij.formatting.Spacing getSpacing(Block child1, Block child2) {
      com.intellij.formatting.Spacing spacing =
        original.getSpacing(child1 instanceof Shifted shifted ? shifted.original : child1, ((Shifted)child2).original);
      return spacing == null ? null : spacing.shiftRight(offset);
    }

    @Override
    public com.intellij.formatting.ChildAttributes getChildAttributes(int newChildIndex) {
      return original.getChildAttributes(newChildIndex);
    }

    @Override
    public boolean isIncomplete() {
      return original.isIncomplete();
    }
  }
}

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

  /** Adds a block for the injected file's tree over the range, placed at the host offset. */
  public void addInjectedLanguageBlocks(List<? super Block> result, PsiFile injectedFile, Indent indent, int offset, TextRange range,
                                        List<PsiLanguageInjectionHost.Shred> shreds) {
    addInjectedLanguageBlockWrapper(result, injectedFile.getNode(), indent, offset, range);
  }

  public void addInjectedLanguageBlockWrapper(List<? super Block> result, ASTNode injectedNode, Indent indent, int offset, TextRange range) {
  }

  /** A block standing for the injected block, moved by the host offset. */
  protected Block createInjectedBlock(ASTNode node, Block originalBlock, Indent indent, int offset, TextRange range, Language language) {
    TextRange shifted = range.shiftRight(offset);
    return new Block() {
      @Override
      public TextRange getTextRange() {
        return shifted;
      }

      @Override
      public List<Block> getSubBlocks() {
        return originalBlock.getSubBlocks();
      }

      @Override
      public Indent getIndent() {
        return indent;
      }
    };
  }
}

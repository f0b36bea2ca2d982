package com.jetbrains.php.blade.formatter;

import com.intellij.formatting.Block;
import com.intellij.formatting.Indent;
import com.intellij.lang.ASTNode;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.formatter.common.AbstractBlock;
import com.intellij.psi.templateLanguages.TemplateDataElementType;
import com.jetbrains.php.blade.parser.BladeElementTypes;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Blade injection host: its children (directives, PHP fragments) become Blade blocks with the host's indent. The model
 * builder flattens it, so only these children reach the merged tree.
 */
class BladeRootBlock extends AbstractBlock {
  private final Indent myIndent;
  private final CodeStyleSettings mySettings;

  BladeRootBlock(@NotNull ASTNode node, Indent indent, CodeStyleSettings settings) {
    super(node, null, null);
    myIndent = indent;
    mySettings = settings;
  }

  @Override
  protected List<Block> buildChildren() {
    List<Block> result = new ArrayList<>();
    for (ASTNode child = myNode.getFirstChildNode(); child != null; child = child.getTreeNext()) {
      // Its template text (HTML text in INJECTABLE_TEMPLATE_HTML) is the markup's, which the model lays its lines in for.
      if (child.getTextLength() == 0 || child.getText().isBlank() || TemplateDataElementType.isTemplateText(child.getElementType()) ||
          child.getElementType() == BladeElementTypes.INJECTABLE_TEMPLATE_HTML) continue;
      if (BladeFormattingModelBuilder.PHP_BLOCKS.contains(child.getElementType())) {
        result.add(new BladePhpBlock(child, mySettings, myIndent));
      }
      else if (child.getElementType() == BladeElementTypes.PHP_DIRECTIVE_BLOCK) {
        result.add(new BladePhpDirectiveStructureBlock(child, myIndent, mySettings));
      }
      else {
        result.add(new BladeLeafBlock(child, myIndent));
      }
    }
    return result;
  }

  @Override
  public Indent getIndent() {
    return myIndent;
  }
}

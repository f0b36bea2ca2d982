/*
 * Builds the formatting block tree for Blade templates, where HTML markup and Blade or PHP
 * template nodes interleave. The base template builder calls createTemplateLanguageBlock to pick a
 * block class for each Blade node, and createDataLanguageRootBlock to wrap an XML-family file root
 * in BladeHtmlFileBlock. Before markup and template blocks are merged, mergeWithTemplateBlocks
 * lifts Blade nodes out of HTML text and comment blocks so they take part in the merge.
 * buildTemplateLanguageBlocksInside likewise unwraps BladeRootBlock into its children. Every
 * synthetic block's children first pass through
 * BladeDirectiveFormattingStack.patchBlocksWithStructureDirectives.
 */
package com.jetbrains.php.blade.formatter;

import com.intellij.formatting.ASTBlock;
import com.intellij.formatting.Alignment;
import com.intellij.formatting.Block;
import com.intellij.formatting.Indent;
import com.intellij.formatting.Wrap;
import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.lang.xml.XMLLanguage;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.formatter.xml.SyntheticBlock;
import com.intellij.psi.formatter.xml.XmlFormattingPolicy;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.xml.XmlElementType;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.xml.template.formatter.AbstractXmlTemplateFormattingModelBuilder;
import com.intellij.xml.template.formatter.FragmentedTemplateException;
import com.intellij.xml.template.formatter.TemplateXmlBlock;
import com.jetbrains.php.blade.BladeLanguage;
import com.jetbrains.php.blade.parser.BladeElementTypes;
import com.jetbrains.php.blade.psi.BladeFileImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class BladeFormattingModelBuilder extends AbstractXmlTemplateFormattingModelBuilder {
  /** The nodes that hold injected PHP: PHP fragments and {{ }} text blocks. */
  static final TokenSet PHP_BLOCKS = TokenSet.create(BladeElementTypes.PHP_FRAGMENT, BladeElementTypes.TEXT_BLOCK,
                                                     BladeElementTypes.RAW_TEXT_BLOCK, BladeElementTypes.ESCAPED_TEXT_BLOCK);
  @Override
  public Block createDataLanguageRootBlock(PsiElement dataElement,
                                           Language language,
                                           CodeStyleSettings settings,
                                           XmlFormattingPolicy xmlFormattingPolicy,
                                           @NotNull PsiFile psiFile,
                                           Indent indent) {
    // Only a file root whose language is XML or a kind of it, such as HTML, gets the Blade root
    // block; any other data element falls back to the base class.
    if (dataElement instanceof PsiFile && language.isKindOf(XMLLanguage.INSTANCE)) {
      return new BladeHtmlFileBlock(this, dataElement, xmlFormattingPolicy, indent);
    }
    return super.createDataLanguageRootBlock(dataElement, language, settings, xmlFormattingPolicy, psiFile, indent);
  }

  @Override
  protected Block createTemplateLanguageBlock(ASTNode node,
                                              CodeStyleSettings settings,
                                              XmlFormattingPolicy xmlFormattingPolicy,
                                              Indent indent,
                                              @Nullable Alignment alignment,
                                              @Nullable Wrap wrap) {
    // The checks run in order: PHP-bearing nodes, then directive blocks, then injection hosts. Any
    // other Blade node becomes a BladeLeafBlock.
    if (PHP_BLOCKS.contains(node.getElementType())) {
      return new BladePhpBlock(node, settings, indent);
    }
    if (node.getElementType() == BladeElementTypes.PHP_DIRECTIVE_BLOCK) {
      return new BladePhpDirectiveStructureBlock(node, indent, settings);
    }
    if (node.getElementType() == BladeElementTypes.INJECTION_HOST) {
      return new BladeRootBlock(node, indent, settings);
    }
    return new BladeLeafBlock(node, indent);
  }

  @Override
  protected SyntheticBlock createSyntheticBlock(List<Block> subBlocks,
                                                Block parent,
                                                Indent indent,
                                                XmlFormattingPolicy policy,
                                                Indent childIndent) {
    // The patching runs before the base class call, so the synthetic block is built over the
    // patched list rather than the raw one.
    subBlocks = BladeDirectiveFormattingStack.patchBlocksWithStructureDirectives(subBlocks, this);
    return super.createSyntheticBlock(subBlocks, parent, indent, policy, childIndent);
  }

  @Override
  protected boolean isTemplateFile(PsiFile file) {
    // Only Blade PSI files are treated as templates; any other file takes the plain path of the
    // base class.
    return file instanceof BladeFileImpl;
  }

  @Override
  public boolean isOuterLanguageElement(PsiElement element) {
    IElementType type = element.getNode().getElementType();
    // Only nodes of this one type count as outer-language elements; every other node type returns
    // false.
    return type == BladeElementTypes.BLADE_OUTER_TYPE;
  }

  @Override
  public boolean isMarkupLanguageElement(PsiElement element) {
    IElementType theType = element.getNode().getElementType();
    return theType == BladeElementTypes.INJECTABLE_TEMPLATE_HTML;
  }

  @Override
  public List<Block> mergeWithTemplateBlocks(List<Block> markupBlocks, CodeStyleSettings settings,
                                             XmlFormattingPolicy xmlFormattingPolicy,
                                             Indent childrenIndent) throws FragmentedTemplateException {
    // Each markup block is replaced by its patched sub-blocks when getPatchedBlocksToAdd returns a
    // list, and is kept as it is otherwise. For example, [div, comment(text, @if, text)] becomes
    // [div, synthetic(text), leaf(@if), synthetic(text)].
    var patched = ContainerUtil.flatMap(markupBlocks, block -> {
      TemplateXmlBlock templateXmlBlock = ObjectUtils.tryCast(block, TemplateXmlBlock.class);
      if (templateXmlBlock != null) {
        List<Block> patchedSubBlocks = getPatchedBlocksToAdd(templateXmlBlock);
        if (patchedSubBlocks != null) {
          return patchedSubBlocks;
        }
      }
      return List.of(block);
    });
    return super.mergeWithTemplateBlocks(patched, settings, xmlFormattingPolicy, childrenIndent);
  }

  @Override
  protected List<Block> buildTemplateLanguageBlocksInside(@NotNull PsiFile templateFile,
                                                          @NotNull TextRange range,
                                                          CodeStyleSettings settings,
                                                          XmlFormattingPolicy xmlFormattingPolicy,
                                                          Indent childrenIndent) throws FragmentedTemplateException {
    List<Block> blocks = super.buildTemplateLanguageBlocksInside(templateFile, range, settings, xmlFormattingPolicy, childrenIndent);
    // BladeRootBlock, made for injection hosts, is replaced by its sub-blocks, so those children
    // sit at the same level as the other template blocks.
    return ContainerUtil.flatMap(blocks, block -> block instanceof BladeRootBlock ? block.getSubBlocks() : List.of(block));
  }

  private static boolean isTextNode(IElementType elementType) {
    return elementType == XmlElementType.XML_TEXT || elementType == XmlElementType.HTML_RAW_TEXT;
  }

  /**
   * This is a hack to allow comments with Blade injections inside:
   * <!-- I start with comment @if ($foo) <div>foo</div> @endif + inside!!! -->
   */
  @Nullable
  private static List<Block> getPatchedBlocksToAdd(@NotNull TemplateXmlBlock block) {
    // The text branch applies only to text blocks that have children. A leaf text block falls
    // through and returns null.
    if (isTextNode(block.getNode().getElementType()) && !block.isLeaf()) {
      // we create new blocks from text only in case there are blade injections among the blocks
      List<Block> blocks = block.getSubBlocks();
      // A sub-block counts as Blade when it is an ASTBlock whose node's element type belongs to
      // BladeLanguage. Blocks that are not ASTBlocks map to null and are dropped before the check.
      boolean hasBladeElement = ContainerUtil.map(blocks, b -> ObjectUtils.doIfCast(b, ASTBlock.class, astBlock -> astBlock.getNode()))
        .stream()
        .filter(Objects::nonNull)
        .anyMatch(n -> BladeLanguage.INSTANCE == n.getElementType().getLanguage());

      // Returning the children makes them replace the text block in the parent. Null leaves the
      // text block unchanged.
      return hasBladeElement ? blocks : null;
    }
    else if (block.getNode().getElementType() == XmlElementType.XML_COMMENT) {
      List<Block> subBlocks = block.getSubBlocks();
      // A comment with no sub-blocks is left unchanged.
      if (subBlocks.isEmpty()) return null;
      ArrayList<Block> patched = new ArrayList<>(subBlocks.size());
      ArrayList<Block> acc = new ArrayList<>();
      // The loop splits the comment's sub-blocks into runs around Blade leaves. For example, [a,
      // L1, b, c, L2] gives [Synthetic(a), Leaf(L1), Synthetic(b, c), Leaf(L2)].
      for (Block subBlock : subBlocks) {
        BladeLeafBlock bladeLeafBlock = ObjectUtils.tryCast(subBlock, BladeLeafBlock.class);
        if (bladeLeafBlock != null) {
          if (!acc.isEmpty()) {
            patched
              .add(new SyntheticBlock(acc, block, block.getIndent(), block.getPolicy(), Indent.getNoneIndent()));
            // A new list starts the next run instead of clearing acc, because acc was just handed
            // to the synthetic block.
            acc = new ArrayList<>();
          }
          // The leaf is rebuilt with the comment block's indent, so it lines up with the
          // surrounding comment text.
          patched.add(new BladeLeafBlock(bladeLeafBlock.getNode(), block.getIndent()));
        }
        else {
          acc.add(subBlock);
        }
      }

      // This flushes the run of non-Blade blocks after the last Blade leaf; without it the
      // comment's tail would be lost.
      if (!acc.isEmpty()) {
        patched.add(new SyntheticBlock(acc, block, block.getIndent(), block.getPolicy(), Indent.getNoneIndent()));
      }
      return patched;
    }

    // Every other node type stays as it is.
    return null;
  }
}

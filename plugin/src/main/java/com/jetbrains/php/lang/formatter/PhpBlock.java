/*
 * Formatter block for PHP nodes inside template files. Spacing, child indent, wrap and alignment
 * are handed to four processors built per block from the PHP common and custom code style
 * settings. The block also chooses indent and alignment for a child being inserted at a given
 * index, based on the element types of this node and the block before it. It groups the member
 * part of method and field references into a chain block. Wrap choices pass from parent to child
 * through a preferred wrap that the parent stores.
 */
package com.jetbrains.php.lang.formatter;

import com.intellij.formatting.ASTBlock;
import com.intellij.formatting.Alignment;
import com.intellij.formatting.Block;
import com.intellij.formatting.ChildAttributes;
import com.intellij.formatting.Indent;
import com.intellij.formatting.Spacing;
import com.intellij.formatting.Wrap;
import com.intellij.formatting.templateLanguages.BlockWithParent;
import com.intellij.formatting.templateLanguages.DataLanguageBlockWrapper;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.formatter.xml.XmlFormattingPolicy;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.xml.template.formatter.AbstractXmlTemplateFormattingModelBuilder;
import com.intellij.xml.template.formatter.FragmentedTemplateException;
import com.intellij.xml.template.formatter.TemplateLanguageBlock;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Statement;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpBlock extends TemplateLanguageBlock implements PhpAlignmentProcessor.ProcessorContainer {
  private final PhpSpacingProcessor mySpacingProcessor;

  /**
   * These field initializers run after the super constructor returns, so getSettings() is
   * available here. They also run before the constructor body, which passes both settings objects
   * into the processors.
   */
  private final CommonCodeStyleSettings myCommonPhpSettings = getSettings().getCommonSettings(PhpLanguage.INSTANCE);
  protected final PhpCodeStyleSettings myCustomPhpSettings = getSettings().getCustomSettings(PhpCodeStyleSettings.class);
  private final PhpIndentProcessor myIndentProcessor;
  private final PhpWrappingProcessor myWrappingProcessor;
  /**
   * Set only in getChildWrap, when a child is an arrow token at a chained call. A later such arrow
   * overwrites it. Child blocks read it through getPreferredWrap; otherwise it stays null.
   */
  private Wrap myPreferredWrap;
  private final PhpAlignmentProcessor myAlignmentProcessor;

  protected PhpBlock(AbstractXmlTemplateFormattingModelBuilder builder, @NotNull ASTNode node, @Nullable Wrap wrap,
                     @Nullable Alignment alignment, CodeStyleSettings settings, XmlFormattingPolicy xmlFormattingPolicy, Indent indent) {
    super(builder, node, wrap, alignment, settings, xmlFormattingPolicy, indent);
    // Each processor is bound to this node. The wrapping and alignment processors also get this
    // block, so they can reach its shared wrap and its alignment processor.
    mySpacingProcessor = new PhpSpacingProcessor(node, myCommonPhpSettings, myCustomPhpSettings, xmlFormattingPolicy);
    myIndentProcessor = new PhpIndentProcessor(node, myCommonPhpSettings, myCustomPhpSettings,
                                               settings.getIndentSize(PhpFileType.INSTANCE));
    myWrappingProcessor = new PhpWrappingProcessor(this, node, myCommonPhpSettings);
    myAlignmentProcessor = new PhpAlignmentProcessor(this, node, myCommonPhpSettings, myCustomPhpSettings);
  }

  @NotNull
  @Override
  protected Indent getChildIndent(@NotNull ASTNode node) {
    return myIndentProcessor.getChildIndent(node);
  }

  protected Spacing getSpacing(TemplateLanguageBlock adjacentBlock) {
    // Spacing between this whole block and an adjacent block, computed with this block passed as
    // the first child.
    return getSpacing(this, adjacentBlock);
  }

  @Nullable
  @Override
  public Spacing getSpacing(@Nullable Block child1, @NotNull Block child2) {
    return mySpacingProcessor.getSpacing(child1, child2);
  }

  @Nullable
  @Override
  protected Wrap getChildWrap(ASTNode child) {
    IElementType childType = child.getElementType();

    BlockWithParent parent = getParent();
    // Falls back to null when the parent is not a PhpBlock, for example a data-language wrapper.
    // In that case only the shared wrap guides the new wrap.
    Wrap preferredWrap = parent instanceof PhpBlock ? ((PhpBlock)parent).getPreferredWrap() : null;
    Wrap wrap = myWrappingProcessor.createChildWrap(child, preferredWrap, getChildWrap());

    // Recording the wrap here lets the child blocks built below this arrow reuse the chain's wrap
    // through getPreferredWrap.
    if (childType == PhpTokenTypes.ARROW && PhpFormatterUtil.isAtChainedCall(child)) {
      myPreferredWrap = wrap;
    }

    return wrap;
  }

  /**
   * Package-private access to the wrapping processor's shared wrap, passed into every
   * createChildWrap call above.
   */
  Wrap getChildWrap() {
    return myWrappingProcessor.getSharedWrap();
  }

  Wrap getPreferredWrap() {
    return myPreferredWrap;
  }

  @Nullable
  @Override
  protected Alignment getChildAlignment(ASTNode child) {
    return myAlignmentProcessor.createChildAlignment(child);
  }

  @Override
  public PhpAlignmentProcessor getAlignmentProcessor() {
    return myAlignmentProcessor;
  }

  @Override
  @NotNull
  public ChildAttributes getChildAttributes(int newChildIndex) {
    IElementType type = myNode.getElementType();
    final List<Block> childBlockList = getSubBlocks();

    // Only applies when a block precedes the insertion point. For example, index 3 with 5
    // sub-blocks looks at the block at index 2. Index 0, or an index past the list, goes to the
    // superclass.
    if (newChildIndex > 0 && newChildIndex - 1 < childBlockList.size()) {
      final Block prevGenericBlock = childBlockList.get(newChildIndex - 1);
      final ASTBlock prevBlock = prevGenericBlock instanceof ASTBlock ? (ASTBlock)prevGenericBlock : null;

      if (prevBlock != null) {
        if (prevBlock instanceof DataLanguageBlockWrapper) {
          ASTNode dataNode = prevBlock.getNode();

          // A data-language block counted as a Unix script definition gets no indent. Any other
          // data-language block lets the previous child decide.
          if (PhpFormatterUtil.isUnixScriptDefinition(dataNode)) {
            return new ChildAttributes(Indent.getNoneIndent(), null);
          }
          else {
            return ChildAttributes.DELEGATE_TO_PREV_CHILD;
          }
        }

        // The default indent is the previous block's own indent, and it is kept when no branch
        // below matches. The alignment is created for this node itself, not for a child.
        Indent indent = prevBlock.getIndent();
        final Alignment alignment = myAlignmentProcessor.createChildAlignment(myNode);
        final ASTNode prevNode = prevBlock.getNode();
        final IElementType prevBlockType = prevNode.getElementType();

        // Only the first matching branch applies, so the order matters. For example, a parameter
        // list always gets no indent, even after a comma or parenthesis.
        if (type == PhpElementTypes.PARAMETER_LIST) {
          indent = Indent.getNoneIndent();
        }
        else if (prevBlockType == PhpTokenTypes.opCOMMA || prevBlockType == PhpTokenTypes.chLPAREN || prevBlockType == PhpTokenTypes.chRPAREN ||
                 prevBlockType == PhpTokenTypes.chLBRACKET || prevBlockType == PhpTokenTypes.kwELSE ||
                 prevBlockType == PhpElementTypes.ELSE || prevBlockType == PhpElementTypes.ELSE_IF) {
          indent = Indent.getNormalIndent();
        }
        else if (prevBlockType == PhpTokenTypes.chLBRACE) {
          indent = getBlockIndent(myNode);
        }
        else if (type == PhpElementTypes.CASE || type == PhpElementTypes.CASE_DEFAULT) {
          // Normal indent measured from the direct parent, with no enforcement on children.
          indent = Indent.getIndent(Indent.Type.NORMAL, true, false);
        }
        else if (prevBlockType == PhpElementTypes.CASE || prevBlockType == PhpElementTypes.CASE_DEFAULT) {
          // Example with indent size 4 and INDENT_CASE_FROM_SWITCH on: after a case that ends in
          // break, return or a braced group, the new line gets a normal indent. Otherwise it gets
          // 8 spaces. With the setting off, the two choices are no indent and normal indent.
          Indent switchIndent = Indent.getNoneIndent();
          Indent caseIndent = Indent.getNormalIndent();

          if (myCommonPhpSettings.INDENT_CASE_FROM_SWITCH) {
            switchIndent = Indent.getNormalIndent();
            caseIndent = Indent.getSpaceIndent(getSettings().getIndentSize(PhpFileType.INSTANCE) * 2);
          }

          final Block lastBlock = PhpFormatterUtil.getLastInternalBlock(prevBlock);
          if (isEndOfCaseAt(lastBlock)) {
            indent = switchIndent;
          }
          else {
            indent = caseIndent;
          }
        }
        else if (prevBlockType == PhpTokenTypes.IDENTIFIER && type == PhpStubElementTypes.CLASS) {
          indent = Indent.getNoneIndent();
        }
        else if (type == PhpElementTypes.NON_LAZY_GROUP_STATEMENT) {
          indent = myCustomPhpSettings.INDENT_CODE_IN_PHP_TAGS ? Indent.getNormalIndent() : Indent.getNoneIndent();
        }
        else if (prevBlockType == PhpTokenTypes.PHP_CLOSING_TAG) {
          // The new child gets no indent if the closing tag is preceded by an opening tag.
          // Otherwise the indent is null, so ChildAttributes gets a null indent.
          indent = PhpFormatterUtil.isPrecededBy(prevNode, PhpTokenTypes.PHP_OPENING_TAG)
                   ? Indent.getNoneIndent()
                   : null;
        }
        else if (PhpElementTypes.ANY_GROUP_STATEMENT.contains(type)) {
          final ASTNode parentNode = myNode.getTreeParent();
          final IElementType parentType = parentNode != null ? parentNode.getElementType() : null;

          if (parentType == PhpElementTypes.CASE || parentType == PhpElementTypes.CASE_DEFAULT) {
            // A braced group under a case is indented normally unless the brace style is
            // NEXT_LINE_SHIFTED. Any other group gets no indent relative to the direct parent.
            final boolean isIndented = PhpFormatterUtil.isBracedGroup(myNode) && myCommonPhpSettings.BRACE_STYLE != CommonCodeStyleSettings.NEXT_LINE_SHIFTED;
            indent = Indent.getIndent(isIndented ? Indent.Type.NORMAL : Indent.Type.NONE, !isIndented, false);
          }
          else if (parentType == PhpStubElementTypes.NAMESPACE) {
            indent = !PhpFormatterUtil.isBracedGroup(myNode) ? Indent.getNoneIndent() : Indent.getNormalIndent();
          }
          else if (PhpFormatterUtil.isBracedGroup(myNode)) {
            indent = getBlockIndent(myNode);
          }
        }
        else if (type == PhpStubElementTypes.VARIABLE) {
          indent = Indent.getContinuationIndent();
        }
        else if (endsWithChainBlock(prevBlock) || type == PhpElementTypes.METHOD_REFERENCE) {
          indent = Indent.getContinuationIndent();
        }
        else if (PhpFormatterUtil.isBlockGroupStatement(prevNode)) {
          indent = Indent.getNoneIndent();
        }

        return new ChildAttributes(indent, alignment);
      }
    }

    return super.getChildAttributes(newChildIndex);
  }

  /**
   * A class node is always indented normally. Other blocks follow BRACE_STYLE, unless their parent
   * is a function or method. In that case METHOD_BRACE_STYLE applies, or LAMBDA_BRACE_STYLE when
   * the grandparent is a closure. NEXT_LINE_SHIFTED gives no indent.
   */
  private Indent getBlockIndent(@NotNull ASTNode node) {
    final ASTNode parent = node.getTreeParent();
    final IElementType parentType = parent != null ? parent.getElementType() : null;

    if (node.getElementType() == PhpStubElementTypes.CLASS) {
      return Indent.getNormalIndent();
    }
    else if (parentType != PhpStubElementTypes.FUNCTION && parentType != PhpStubElementTypes.CLASS_METHOD) {
      return myCommonPhpSettings.BRACE_STYLE != CommonCodeStyleSettings.NEXT_LINE_SHIFTED ? Indent.getNormalIndent() : Indent.getNoneIndent();
    }
    else {
      int braceStyle = myCommonPhpSettings.METHOD_BRACE_STYLE;
      ASTNode grandParent = parent != null ? parent.getTreeParent() : null;

      if (grandParent != null && grandParent.getElementType() == PhpElementTypes.CLOSURE) {
        braceStyle = myCommonPhpSettings.LAMBDA_BRACE_STYLE;
      }

      return braceStyle != CommonCodeStyleSettings.NEXT_LINE_SHIFTED ? Indent.getNormalIndent() : Indent.getNoneIndent();
    }
  }

  /**
   * Walks down through the last sub-block at each level. It stops with false at a block with no
   * sub-blocks, or with true at the first PhpChainBlock.
   */
  private static boolean endsWithChainBlock(@Nullable Block block) {
    if (block == null) {
      return false;
    }
    if (block instanceof PhpChainBlock) {
      return true;
    }

    final List<Block> subBlocks = block.getSubBlocks();
    final Block lastBlock = subBlocks.size() > 0 ? subBlocks.get(subBlocks.size() - 1) : null;

    return endsWithChainBlock(lastBlock);
  }

  /**
   * True when the parent of the given block is a PhpBlock whose node is a break, a return or a
   * braced group. Non-PhpBlock blocks or parents give false.
   */
  private static boolean isEndOfCaseAt(Block block) {
    if (!(block instanceof PhpBlock)) {
      return false;
    }

    final BlockWithParent parent = ((PhpBlock)block).getParent();
    if (!(parent instanceof PhpBlock)) {
      return false;
    }

    final ASTNode parentNode = ((PhpBlock)parent).getNode();
    final IElementType elementType = parentNode.getElementType();

    if (elementType == PhpElementTypes.BREAK ||
        elementType == PhpElementTypes.RETURN ||
        PhpFormatterUtil.isBracedGroup(parentNode)) {
      return true;
    }

    return false;
  }

  @Override
  protected List<Block> buildChildrenWithMerge() throws FragmentedTemplateException {
    final IElementType nodeType = myNode.getElementType();

    if (nodeType == PhpElementTypes.STRING) {
      // String nodes get no sub-blocks at all.
      return EMPTY;
    }

    List<Block> children = super.buildChildrenWithMerge();

    /*
     * Check for chained method/field reference and merge them into a chain block.
     */
    if (nodeType == PhpElementTypes.METHOD_REFERENCE || nodeType == PhpElementTypes.FIELD_REFERENCE) {
      buildChainBlock(children);
    }
    return children;
  }

  /**
   * Moves every AST child block, except the one for this node's first child node, into a single
   * PhpChainBlock. The chain block is placed where the first moved block was. For example, blocks
   * [A, B, C] with A on the first child become [A, Chain(B, C)]. Blocks that are not AST blocks
   * stay where they are.
   */
  private void buildChainBlock(List<Block> children) {
    final List<Block> chainSubBlocks = new ArrayList<Block>();
    int insertIndex = -1;

    // Loops over an array copy so that removing from children does not disturb the loop. Only
    // blocks at or after insertIndex are removed, so that index remains valid for the insert.
    for (Block block : children.toArray(new Block[0])) {
      if (block instanceof ASTBlock) {
        final ASTNode childNode = ((ASTBlock)block).getNode();

        // Compares node identity. Only the block for the first child node stays outside the chain.
        if (childNode != myNode.getFirstChildNode()) {
          if (insertIndex < 0) {
            insertIndex = children.indexOf(block);
          }

          chainSubBlocks.add(block);
          children.remove(block);
        }
      }
    }


    // When only the first child produced a block, no chain block is added.
    if (!chainSubBlocks.isEmpty()) {
      final PhpChainBlock chainBlock = new PhpChainBlock(myNode, chainSubBlocks, mySpacingProcessor);

      children.add(insertIndex, chainBlock);
    }
  }

  /**
   * True only for a Statement whose first child is a relational expression and whose deepest last
   * leaf is an error element. Any other element gives false.
   */
  public boolean containsFatalError(@NotNull PsiElement element) {
    if (element instanceof Statement) {
      final PsiElement firstElement = element.getFirstChild();

      if (PhpPsiUtil.isOfType(firstElement, PhpElementTypes.RELATIONAL_EXPRESSION)) {
        final PsiElement lastElement = PsiTreeUtil.getDeepestLast(element);
        return lastElement instanceof PsiErrorElement;
      }
    }

    return false;
  }
}

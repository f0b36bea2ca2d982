/*
 * Provides the legacy formatting block for PHP files that may embed HTML, with one block per AST
 * node, built through the template-language machinery. Each block hands its indent, wrap, spacing
 * and alignment decisions to four processors created in the constructor from the common and custom
 * PHP code style settings. HTML nodes take their children from the foreign data-language blocks
 * instead of the PHP tree, and string nodes get no children. Wraps are passed down the tree:
 * createChildWrap stores one in myChildWrap, and a child block reads it through getParent() when
 * it creates wraps for its own children. getChildAttributes picks the indent for a new line from
 * the type of the block before it.
 */
package com.jetbrains.php.lang.formatter;

import com.intellij.formatting.ASTBlock;
import com.intellij.formatting.Alignment;
import com.intellij.formatting.Block;
import com.intellij.formatting.ChildAttributes;
import com.intellij.formatting.Indent;
import com.intellij.formatting.Spacing;
import com.intellij.formatting.Wrap;
import com.intellij.formatting.WrapType;
import com.intellij.formatting.templateLanguages.BlockWithParent;
import com.intellij.formatting.templateLanguages.DataLanguageBlockWrapper;
import com.intellij.formatting.templateLanguages.TemplateLanguageBlock;
import com.intellij.formatting.templateLanguages.TemplateLanguageBlockFactory;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.formatter.xml.SyntheticBlock;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class LegacyPhpBlock extends TemplateLanguageBlock implements PhpAlignmentProcessor.ProcessorContainer {
  /**
   * Taken from the superclass once in the constructor, so the range stays fixed for the block's
   * lifetime.
   */
  private final TextRange myTextRange;
  /**
   * The indent the indent processor gives this block's own node. getIndent returns it unless it is
   * none and the block sits inside a synthetic markup block.
   */
  private Indent myIndent;
  /**
   * The outermost node from PhpFormatterUtil; isRequiredRange reads range offsets against its
   * text.
   */
  private final ASTNode myTopmostNode;
  /**
   * Null until createChildWrap records a wrap. It is read by this block's children through
   * getChildWrap.
   */
  private Wrap myChildWrap;

  /**
   * Field initializers run after the super constructor and before the constructor body, so
   * getSettings() already works here and the processors built below get non-null settings.
   */
  private CommonCodeStyleSettings myCommonPhpSettings = getSettings().getCommonSettings(PhpLanguage.INSTANCE);
  private PhpCodeStyleSettings myCustomPhpSettings = getSettings().getCustomSettings(PhpCodeStyleSettings.class);

  private PhpIndentProcessor myIndentProcessor;
  private PhpWrappingProcessor myWrappingProcessor;
  private PhpSpacingProcessor mySpacingProcessor;
  private PhpAlignmentProcessor myAlignmentProcessor;

  public LegacyPhpBlock(@NotNull final ASTNode node,
                        final Wrap wrap,
                        final Alignment alignment,
                        final CodeStyleSettings settings,
                        @NotNull TemplateLanguageBlockFactory blockFactory,
                        @Nullable List<DataLanguageBlockWrapper> foreignChildren) {
    super(node, wrap, alignment, blockFactory, settings, foreignChildren);
    myIndentProcessor = new PhpIndentProcessor(node, myCommonPhpSettings, myCustomPhpSettings, settings.getIndentSize(PhpFileType.INSTANCE));
    myWrappingProcessor = new PhpWrappingProcessor(node, myCommonPhpSettings);
    mySpacingProcessor = new PhpSpacingProcessor(node, myCommonPhpSettings, myCustomPhpSettings);
    myAlignmentProcessor = new PhpAlignmentProcessor(this, node, myCommonPhpSettings, myCustomPhpSettings);

    // Must follow the creation of myIndentProcessor, because getChildIndent calls it.
    myTextRange = super.getTextRange();
    myIndent = getChildIndent();
    myTopmostNode = PhpFormatterUtil.getTopmostNode(node);
  }

  @Override
  @NotNull
  public TextRange getTextRange() {
    return myTextRange;
  }

  public Wrap getChildWrap() {
    return myChildWrap;
  }

  /**
   * Treats the range as offsets into the topmost node's text and returns true only if that slice
   * contains non-whitespace. For example, with text "  $a=1;", range 0..2 gives "  " and returns
   * false, while 2..4 gives "$a" and returns true. A range beyond the text makes substring throw.
   */
  public boolean isRequiredRange(TextRange range) {
    final String text = myTopmostNode.getText();
    if (text == null) {
      return false;
    }
    final String rangeText = range.substring(text);
    if (rangeText.trim().isEmpty()) {
      return false;
    }

    return true;
  }

  @Override
  protected List<Block> buildChildren() {
    if (myNode.getFirstChildNode() != null) {
      // HTML nodes adopt the foreign blocks as children, and setParent(this) makes their parent
      // chain lead back here. A null foreign list gives no children.
      if (myNode.getElementType() == PhpElementTypes.HTML) {
        final List<Block> children = new ArrayList<Block>();
        final List<DataLanguageBlockWrapper> foreignChildren = getForeignChildren();
        if (foreignChildren != null) {
          for (DataLanguageBlockWrapper wrapper : foreignChildren) {
            children.add(wrapper);
            wrapper.setParent(this);
          }
        }
        return children;
      }
      else if (nodeShouldNotBeFormatted()) {
        // String nodes get no sub-blocks, so the formatter leaves their text alone.
        return Collections.emptyList();
      }
      return super.buildChildren();
    }
    // Leaves have no children, which matches isLeaf.
    return EMPTY;
  }

  private boolean nodeShouldNotBeFormatted() {
    return myNode.getElementType() == PhpElementTypes.STRING; // todo more checks here if required
  }

  @Override
  @NotNull
  public ChildAttributes getChildAttributes(final int newChildIndex) {
    // Computes indent and alignment for a child inserted at newChildIndex from the block at
    // newChildIndex - 1. An index of 0, or one greater than the sub-block count, falls through to
    // the superclass.
    final IElementType type = myNode.getElementType();

    final List<Block> childBlockList = getSubBlocks();
    ASTBlock prevBlock = null;
    if (newChildIndex > 0 && newChildIndex - 1 < childBlockList.size()) {
      prevBlock = (ASTBlock)childBlockList.get(newChildIndex - 1);
    }
    if (prevBlock != null) {
      // For a previous foreign block, a unix script definition gets no indent, and any other
      // foreign block delegates to that previous child.
      if (prevBlock instanceof DataLanguageBlockWrapper) {
        final ASTNode dataNode = prevBlock.getNode();
        if (PhpFormatterUtil.isUnixScriptDefinition(dataNode)) {
          final ChildAttributes attributes = new ChildAttributes(Indent.getNoneIndent(), null);
          if (attributes != null) return attributes;
        }
        else {
          final ChildAttributes attributes = ChildAttributes.DELEGATE_TO_PREV_CHILD;
          if (attributes != null) return attributes;
        }
      }
      // Keeps the previous block's indent unless one of the branches below overrides it. Only the
      // first matching branch applies, and the checks on this node's own type run only when no
      // earlier previous-type check matched.
      Indent indent = prevBlock.getIndent();
      final Alignment alignment = myAlignmentProcessor.createChildAlignment(myNode);
      final ASTNode prevNode = prevBlock.getNode();
      final IElementType prevBlockType = prevNode.getElementType();

      if (prevBlockType == PhpTokenTypes.chLBRACE
          || prevBlockType == PhpTokenTypes.opCOMMA
          || prevBlockType == PhpTokenTypes.opCOLON
          || prevBlockType == PhpTokenTypes.chLPAREN
          || prevBlockType == PhpTokenTypes.chRPAREN
          || prevBlockType == PhpTokenTypes.kwELSE
          || prevBlockType == PhpElementTypes.ELSE) {
        indent = Indent.getNormalIndent();
      }
      else if (prevBlockType == PhpElementTypes.CASE
               || prevBlockType == PhpElementTypes.CASE_DEFAULT) {
        // After a case, the new line goes at switch level if the case's last inner block is part
        // of a break or return, and at case-body level otherwise. With INDENT_CASE_FROM_SWITCH on
        // and an indent size of 4, the body level is 8 spaces and the switch level is a normal
        // indent.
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
      else if (type == PhpElementTypes.TOP_GROUP_STATEMENT) {
        // Top-level statements are indented only when INDENT_CODE_IN_PHP_TAGS is set.
        indent = myCustomPhpSettings.INDENT_CODE_IN_PHP_TAGS ? Indent.getNormalIndent() : Indent.getNoneIndent();
      }
      else if (prevBlockType == PhpTokenTypes.PHP_CLOSING_TAG) {
        // After a closing tag the indent is none if PhpFormatterUtil finds a preceding opening
        // tag; otherwise null is passed as the indent.
        indent = PhpFormatterUtil.isPrecededBy(prevNode, PhpTokenTypes.PHP_OPENING_TAG) ? Indent.getNoneIndent() : null;
      }
      else if (type == PhpElementTypes.GROUP_STATEMENT) {
        final ASTNode parentNode = myNode.getTreeParent();
        final IElementType parentType = parentNode != null ? parentNode.getElementType() : null;
        // Statements in a case body are indented, code directly in a namespace declaration is not,
        // and other group statements get a normal indent.
        if (parentType == PhpElementTypes.CASE || parentType == PhpElementTypes.CASE_DEFAULT) {
          indent = Indent.getNormalIndent();
        }
        else {
          indent = PhpFormatterUtil.isInNamespaceDeclaration(myNode) ? Indent.getNoneIndent() : Indent.getNormalIndent();
        }
      }
      final ChildAttributes attributes = new ChildAttributes(indent, alignment);
      if (attributes != null) return attributes;
    }
    else {
      final ChildAttributes childAttributes = super.getChildAttributes(newChildIndex);
      if (childAttributes != null) return childAttributes;
    }
    // Thrown instead of returning null, which keeps the @NotNull contract.
    throw new IllegalStateException("@NotNull method com/jetbrains/php/lang/formatter/LegacyPhpBlock.getChildAttributes must not return null");
  }

  public Indent getIndent() {
    // If this block has no indent of its own and its parent wraps a SyntheticBlock, it takes that
    // block's child indent, so PHP nested in markup follows the markup's indentation.
    if (myIndent == Indent.getNoneIndent()) {
      final BlockWithParent parentBlock = getParent();
      if (parentBlock instanceof DataLanguageBlockWrapper) {
        final DataLanguageBlockWrapper dataBlock = (DataLanguageBlockWrapper)parentBlock;
        final Block original = dataBlock.getOriginal();
        if (original instanceof SyntheticBlock) {
          return ((SyntheticBlock)original).getChildIndent();
        }
      }
    }
    return myIndent;
  }

  public Spacing getSpacing(@Nullable Block child1, @NotNull Block child2) {
    // child2 is required and child1 may be null; both go straight to the spacing processor.
    if (child2 == null) {
      throw new IllegalArgumentException("Argument 1 for @NotNull parameter of com/jetbrains/php/lang/formatter/LegacyPhpBlock.getSpacing must not be null");
    }
    return mySpacingProcessor.getSpacing(child1, child2);
  }

  public boolean isLeaf() {
    return myNode.getFirstChildNode() == null;
  }

  @Nullable
  protected IElementType getTemplateTextElementType() {
    return PhpElementTypes.HTML;
  }

  protected boolean shouldBuildBlockFor(ASTNode childNode) {
    if (childNode.getElementType() == PhpElementTypes.TOP_GROUP_STATEMENT) {
      final ASTNode grandChildNode = childNode.getFirstChildNode();
      // A top-level statement made only of a single HTML node gets no PHP block, because the
      // foreign blocks already cover that text.
      if (grandChildNode != null && grandChildNode.getElementType() == PhpElementTypes.HTML && grandChildNode.getTreeNext() == null) {
        return false;
      }
    }
    return super.shouldBuildBlockFor(childNode);
  }

  @Nullable
  protected Indent getChildIndent() {
    return myIndentProcessor.getChildIndent(myNode);
  }

  protected Wrap createChildWrap(final ASTNode child) {
    Wrap defaultWrap = super.createChildWrap(child);
    final IElementType childType = child.getElementType();
    final BlockWithParent parent = getParent();
    // Only a LegacyPhpBlock parent can supply a shared wrap; otherwise the processor receives
    // null.
    final Wrap childWrap = (parent instanceof LegacyPhpBlock) ? ((LegacyPhpBlock)parent).getChildWrap() : null;

    Wrap wrap = myWrappingProcessor.createChildWrap(child, defaultWrap, childWrap);

    // Chooses the wrap this block's children will inherit. A chained-call arrow or an assignment
    // operator shares its own wrap, and an array expression gets a fresh chop-down-if-long wrap
    // that also wraps the first element when ARRAY_INITIALIZER_WRAP has bit value 4 set. If
    // nothing matches, the value set for an earlier sibling stays in place, so the order in which
    // children are created matters.
    if (childType == PhpTokenTypes.ARROW) {
      if (PhpFormatterUtil.isAtChainedCall(child)) {
        myChildWrap = wrap;
      }
    }
    else if (PhpFormatterUtil.isAssignmentOperator(childType)) {
      myChildWrap = wrap;
    }
    else if (PhpElementTypes.tsARRAY_EXPRESSIONS.contains(childType)) {
      if ((myCommonPhpSettings.ARRAY_INITIALIZER_WRAP & 4) != 0) {
        myChildWrap = Wrap.createWrap(WrapType.CHOP_DOWN_IF_LONG, true);
      }
    }

    return wrap;
  }

  @Nullable
  protected Alignment createChildAlignment(final ASTNode child) {
    return myAlignmentProcessor.createChildAlignment(child);
  }

  public PhpAlignmentProcessor getAlignmentProcessor() {
    return myAlignmentProcessor;
  }

  /**
   * True only when the block is a LegacyPhpBlock whose parent block is a BREAK or RETURN node,
   * meaning the case ends with one of those statements.
   */
  private static boolean isEndOfCaseAt(final Block block) {
    if (!(block instanceof LegacyPhpBlock)) {
      return false;
    }

    final BlockWithParent parent = ((LegacyPhpBlock)block).getParent();
    if (!(parent instanceof LegacyPhpBlock)) {
      return false;
    }

    final IElementType elementType = ((LegacyPhpBlock)parent).getNode().getElementType();
    if (elementType != PhpElementTypes.BREAK && elementType != PhpElementTypes.RETURN) {
      return false;
    }

    return true;
  }
}

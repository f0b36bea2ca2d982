/*
 * Formats one PHP syntax node inside a template-language formatting model, handing spacing, child
 * indent, child wrap and child alignment to four per-node processor objects built from the PHP
 * common and custom code style settings. Wrapping has shared state: while it creates wraps for its
 * children, a block may store one in myChildWrap, and child blocks read their parent's stored wrap
 * through getChildWrap() and pass it on as the inherited wrap. This lets the parts of a call
 * chain, an assignment or a run of binary operators wrap together. getChildAttributes chooses
 * indent and alignment for a line typed at a child index from the previous sub-block's type and
 * this node's type, and otherwise defers to the superclass.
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
import com.intellij.lang.ASTNode;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.tree.IElementType;
import com.intellij.webcore.template.formatter.AbstractTemplateLanguageFormattingModelBuilder;
import com.intellij.webcore.template.formatter.TemplateLanguageBlock;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpBlock extends TemplateLanguageBlock implements PhpAlignmentProcessor.ProcessorContainer {
  private final PhpSpacingProcessor mySpacingProcessor;
  /**
   * Field initializers run after the super constructor returns, so getSettings() already holds the
   * settings passed in; the processors are built in the constructor body, after these two fields
   * are set.
   */
  private final CommonCodeStyleSettings myCommonPhpSettings = getSettings().getCommonSettings(PhpLanguage.INSTANCE);
  private final PhpCodeStyleSettings myCustomPhpSettings = getSettings().getCustomSettings(PhpCodeStyleSettings.class);
  private final PhpIndentProcessor myIndentProcessor;
  private final PhpWrappingProcessor myWrappingProcessor;
  /**
   * Wrap most recently chosen for sharing with nested blocks; it stays null until a matching child
   * is seen.
   */
  private       Wrap                 myChildWrap;
  private final PhpAlignmentProcessor myAlignmentProcessor;

  protected PhpBlock(AbstractTemplateLanguageFormattingModelBuilder builder, @NotNull ASTNode node, @Nullable Wrap wrap,
                     @Nullable Alignment alignment, CodeStyleSettings settings, Indent indent) {
    super(builder, node, wrap, alignment, settings, indent);
    mySpacingProcessor = new PhpSpacingProcessor(node, myCommonPhpSettings, myCustomPhpSettings);
    // The indent size is taken from the PHP file type's settings, not from the block's own indent.
    myIndentProcessor = new PhpIndentProcessor(node, myCommonPhpSettings, myCustomPhpSettings, settings.getIndentSize(PhpFileType.INSTANCE));
    myWrappingProcessor = new PhpWrappingProcessor(node, myCommonPhpSettings);
    myAlignmentProcessor = new PhpAlignmentProcessor(this, node, myCommonPhpSettings, myCustomPhpSettings);
  }

  @Override
  @NotNull
  protected Indent getChildIndent(@NotNull ASTNode node) {
    Indent childIndent = myIndentProcessor.getChildIndent(node);
    return childIndent;
  }

  @Override
  protected Spacing getSpacing(TemplateLanguageBlock adjacentBlock) {
    return getSpacing(this, adjacentBlock);
  }

  @Override
  @Nullable
  public Spacing getSpacing(@Nullable Block child1, @NotNull Block child2) {
    return mySpacingProcessor.getSpacing(child1, child2);
  }

  @Override
  @Nullable
  protected Wrap getChildWrap(ASTNode child) {
    // Starts from a NONE wrap and lets the wrapping processor decide, also passing in the wrap the
    // parent block stored for sharing.
    Wrap defaultWrap = Wrap.createWrap(Wrap.NONE, false);
    final IElementType childType = child.getElementType();

    final BlockWithParent parent = getParent();
    Wrap childWrap = parent instanceof PhpBlock ?((PhpBlock) parent).getChildWrap() : null;

    final Wrap wrap = myWrappingProcessor.createChildWrap(child, defaultWrap, childWrap);

    // Only an arrow that belongs to a chained call is remembered, so later links of the same chain
    // get the same wrap.
    if (childType == PhpTokenTypes.ARROW) {
      if (PhpFormatterUtil.isAtChainedCall(child)) {
        myChildWrap = wrap;
      }
    }
    else if (PhpFormatterUtil.isAssignmentOperator(childType)) {
      myChildWrap = wrap;
    }
    else if (PhpElementTypes.tsARRAY_EXPRESSIONS.contains(childType)) {
      // The setting is a bit set, so the every-item flag is tested with a mask.
      if ((myCommonPhpSettings.ARRAY_INITIALIZER_WRAP & CommonCodeStyleSettings.WRAP_ON_EVERY_ITEM) != 0) {
        myChildWrap = Wrap.createWrap(WrapType.CHOP_DOWN_IF_LONG, true);
      }
    }
    else if (PhpElementTypes.BINARY_EXPRESSIONS.contains(childType)) {
      if ((myCommonPhpSettings.BINARY_OPERATION_WRAP & CommonCodeStyleSettings.WRAP_ON_EVERY_ITEM) != 0) {
        // A nested binary expression of the same type as this node (a + b + c) reuses the
        // inherited wrap so the whole run chops down as one; a different operator type gets a
        // fresh chop-down wrap that also wraps its first element.
        myChildWrap = (childType == myNode.getElementType()) ? childWrap : Wrap.createWrap(WrapType.CHOP_DOWN_IF_LONG, true);
      }
    }
    return wrap;
  }

  /**
   * Read by child blocks through their parent; it returns whatever this block last stored while
   * creating wraps for its own children.
   */
  Wrap getChildWrap() {
    return myChildWrap;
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
  public ChildAttributes getChildAttributes(final int newChildIndex) {
    final IElementType type = myNode.getElementType();

    List<Block> childBlockList = getSubBlocks();
    // Requires a previous sub-block: index 0, or an index past the end plus one, goes straight to
    // the superclass.
    if (newChildIndex > 0 && newChildIndex - 1 < childBlockList.size()) {
      Block prevGenericBlock = childBlockList.get(newChildIndex - 1);
      ASTBlock prevBlock = prevGenericBlock instanceof ASTBlock ? (ASTBlock) prevGenericBlock : null;
      if (prevBlock != null) {

        // A previous block from the surrounding data language (for example HTML markup) is not
        // PHP, so the new line takes its cue from that block.
        if (prevBlock instanceof DataLanguageBlockWrapper) {
          ASTNode dataNode = prevBlock.getNode();
          if (PhpFormatterUtil.isUnixScriptDefinition(dataNode)) {
            // a shebang should be preceded and followed with a new line, so it can not have an indent
            final ChildAttributes attr = new ChildAttributes(Indent.getNoneIndent(), null);
            if (attr != null) return attr;
          }

          final ChildAttributes attr = ChildAttributes.DELEGATE_TO_PREV_CHILD;
          if (attr != null) return attr;
        }

        Indent indent = prevBlock.getIndent();
        Alignment alignment = myAlignmentProcessor.createChildAlignment(myNode);

        ASTNode prevNode = prevBlock.getNode();
        IElementType prevBlockType = prevNode.getElementType();
        // After an opening brace, comma, parenthesis, bracket or else, the new line gets one
        // normal indent.
        if (prevBlockType == PhpTokenTypes.chLBRACE ||
            prevBlockType == PhpTokenTypes.opCOMMA || prevBlockType == PhpTokenTypes.chLPAREN || prevBlockType == PhpTokenTypes.chRPAREN ||
            prevBlockType == PhpTokenTypes.chLBRACKET || prevBlockType == PhpTokenTypes.kwELSE ||
            prevBlockType == PhpElementTypes.ELSE) { // todo check for others
          indent = Indent.getNormalIndent();
        }
        else if (type == PhpElementTypes.CASE || type == PhpElementTypes.CASE_DEFAULT) {
          // Inside a case, the indent is relative to the direct parent and is not forced onto
          // children.
          indent = Indent.getIndent(Indent.Type.NORMAL, true, false);
        }
        else if (prevBlockType == PhpElementTypes.CASE || prevBlockType == PhpElementTypes.CASE_DEFAULT) {

          Indent switchIndent = Indent.getNoneIndent();
          Indent caseIndent = Indent.getNormalIndent();
          // With an indent size of 4 and INDENT_CASE_FROM_SWITCH on, a new line after an ended
          // case sits at 4 (the next case) and one inside a case body at 8; with the option off
          // they are 0 and 4.
          if (myCommonPhpSettings.INDENT_CASE_FROM_SWITCH) {
            switchIndent = Indent.getNormalIndent();
            caseIndent = Indent.getSpaceIndent(getSettings().getIndentSize(PhpFileType.INSTANCE) * 2);
          }
          Block lastBlock = PhpFormatterUtil.getLastInternalBlock(prevBlock);
          if (isEndOfCaseAt(lastBlock)) {
            indent = switchIndent;
          }
          else {
            indent = caseIndent;
          }
        }
        else if (prevBlockType == PhpTokenTypes.IDENTIFIER && type == PhpStubElementTypes.CLASS) {
          // when we type `a c` and press [Enter] before 'c', we must not have an indentation for 'c'
          indent = Indent.getNoneIndent();
        }
        else if (type == PhpElementTypes.TOP_GROUP_STATEMENT) {
          indent = myCustomPhpSettings.INDENT_CODE_IN_PHP_TAGS ? Indent.getNormalIndent() : Indent.getNoneIndent();
        }
        else if (prevBlockType == PhpTokenTypes.PHP_CLOSING_TAG) {
          // A closing tag right after an opening tag leaves the next line unindented.
          indent = PhpFormatterUtil.isPrecededBy(prevNode, PhpTokenTypes.PHP_OPENING_TAG) ? Indent.getNoneIndent() : null;
        }
        else if (type == PhpElementTypes.GROUP_STATEMENT) {
          ASTNode parentNode = myNode.getTreeParent();
          IElementType parentType = parentNode != null ? parentNode.getElementType() : null;
          // A statement group that is a case body is indented relative to the case only when it
          // starts with a brace.
          if (parentType == PhpElementTypes.CASE || parentType == PhpElementTypes.CASE_DEFAULT) {
            ASTNode firstChild = myNode.getFirstChildNode();
            boolean isBraced = firstChild != null && firstChild.getElementType() == PhpTokenTypes.chLBRACE;
            indent = Indent.getIndent(isBraced ? Indent.Type.NORMAL : Indent.Type.NONE, true, false);
          }
          else {
            // Statements directly inside a namespace declaration stay at column 0.
            indent = PhpFormatterUtil.isInNamespaceDeclaration(myNode) ? Indent.getNoneIndent() : Indent.getNormalIndent();
          }
        }
        final ChildAttributes attr = new ChildAttributes(indent, alignment);
        if (attr != null) return attr;
      }
    }
    // Reached when there is no previous sub-block, or when the previous sub-block is not an AST
    // block.
    final ChildAttributes attr = super.getChildAttributes(newChildIndex);
    if (attr != null) return attr;
    throw new IllegalStateException();
  }

  /**
   * True only when the last leaf of a case block sits directly inside a break or return node, for
   * example the semicolon of break;, which means the case is finished.
   */
  private static boolean isEndOfCaseAt(Block lastBlock) {
    if (!(lastBlock instanceof PhpBlock)) {
      return false;
    }
    final BlockWithParent parent = ((PhpBlock) lastBlock).getParent();
    if (!(parent instanceof PhpBlock)) {
      return false;
    }
    final IElementType elementType = ((PhpBlock)parent).getNode().getElementType();

    if (elementType != PhpElementTypes.BREAK && elementType != PhpElementTypes.RETURN) {
      return false;
    }
    return true;
  }
}

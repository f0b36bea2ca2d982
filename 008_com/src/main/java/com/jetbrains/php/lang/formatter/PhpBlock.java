/*
 * Builds the formatter block for one PHP AST node inside a template-language formatting model.
 * Spacing, indent, wrap and alignment decisions go to four processors that each block creates from
 * the PHP common and custom code style settings. When sub-blocks are built, string nodes stay
 * leaves, an unclosed parameter list passes its indent to the next sibling during typing, and
 * method or field references gather everything after their first child into a PhpChainBlock.
 * getChildAttributes picks indent and alignment for a child inserted at the caret by looking at
 * the type of the preceding sub-block. A block records the wrap it handed to a chained-call arrow,
 * and its child blocks read that wrap from their parent through getPreferredWrap.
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
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.formatter.FormatterUtil;
import com.intellij.psi.formatter.xml.XmlFormattingPolicy;
import com.intellij.psi.tree.IElementType;
import com.intellij.webcore.template.formatter.AbstractTemplateLanguageFormattingModelBuilder;
import com.intellij.webcore.template.formatter.FragmentedTemplateException;
import com.intellij.webcore.template.formatter.TemplateLanguageBlock;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpBlock extends TemplateLanguageBlock implements PhpAlignmentProcessor.ProcessorContainer {

  /**
   * These initializers run after the super constructor has returned, so getSettings() already
   * returns the superclass's settings; the constructor body relies on both fields being set before
   * it builds the processors.
   */
  private final CommonCodeStyleSettings myCommonPhpSettings = getSettings().getCommonSettings(PhpLanguage.INSTANCE);
  private final PhpCodeStyleSettings myCustomPhpSettings = getSettings().getCustomSettings(PhpCodeStyleSettings.class);
  private final PhpAlignmentProcessor myAlignmentProcessor;
  private final PhpWrappingProcessor myWrappingProcessor;
  private final PhpIndentProcessor myIndentProcessor;
  private final PhpSpacingProcessor mySpacingProcessor;
  /**
   * Null until getChildWrap meets an arrow token at a chained call; after that it holds the wrap
   * created for that arrow.
   */
  private Wrap myPreferredWrap;

  protected PhpBlock(AbstractTemplateLanguageFormattingModelBuilder newInstance,
                     @NotNull ASTNode node,
                     @Nullable Wrap wrap,
                     @Nullable Alignment alignment,
                     CodeStyleSettings settings,
                     XmlFormattingPolicy xmlFormattingPolicy,
                     Indent indent) {
    super(newInstance, node, wrap, alignment, settings, xmlFormattingPolicy, indent);
    // The wrapping and alignment processors also receive this block, while the indent processor
    // gets the PHP indent size read from the given settings.
    mySpacingProcessor = new PhpSpacingProcessor(node, myCommonPhpSettings, myCustomPhpSettings, xmlFormattingPolicy);
    myIndentProcessor = new PhpIndentProcessor(node, myCommonPhpSettings, myCustomPhpSettings,
                                               settings.getIndentSize(PhpFileType.INSTANCE));
    myWrappingProcessor = new PhpWrappingProcessor(this, node, myCommonPhpSettings);
    myAlignmentProcessor = new PhpAlignmentProcessor(this, node, myCommonPhpSettings, myCustomPhpSettings);
  }

  @NotNull
  @Override
  protected Indent getChildIndent(@NotNull ASTNode node) {
    Indent indent = myIndentProcessor.getChildIndent(node);
    return indent;
  }

  /**
   * Passes this block as the first of the pair, so spacing toward an adjacent block uses the same
   * processor that spaces child pairs.
   */
  protected Spacing getSpacing(TemplateLanguageBlock adjacentBlock) {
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
    // The preferred wrap comes from the parent block and is null when the parent is not a PhpBlock
    // or has not seen a chained-call arrow yet.
    final Wrap preferredWrap = parent instanceof PhpBlock ? ((PhpBlock) parent).getPreferredWrap() : null;
    final Wrap wrap = myWrappingProcessor.createChildWrap(child, preferredWrap, getChildWrap());
    // Only an arrow in a chained call stores its wrap, so that this block's child blocks can take
    // it as their preferred wrap through getParent().
    if (childType == PhpTokenTypes.ARROW && PhpFormatterUtil.isAtChainedCall(child)) {
      myPreferredWrap = wrap; // store preferred wrap to use in chain method calls
    }
    return wrap;
  }

  /**
   * The processor's shared wrap, passed to createChildWrap as the fallback next to the parent's
   * preferred wrap.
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

  @NotNull
  @Override
  public ChildAttributes getChildAttributes(int newChildIndex) {
    IElementType type = myNode.getElementType();

    // Custom rules apply only when a previous sub-block exists at newChildIndex - 1 and is an
    // ASTBlock; for newChildIndex 0, or an index past the end, the superclass decides.
    final List<Block> childBlockList = getSubBlocks();
    if (newChildIndex > 0 && newChildIndex - 1 < childBlockList.size()) {
      Block prevGenericBlock = childBlockList.get(newChildIndex - 1);
      ASTBlock prevBlock = prevGenericBlock instanceof ASTBlock ? (ASTBlock)prevGenericBlock : null;
      if (prevBlock != null) {
        // A template-data wrapper before the insert point gets no indent if it is a Unix script
        // definition line; otherwise the new child copies the previous child's attributes.
        if (prevBlock instanceof DataLanguageBlockWrapper) {
          ASTNode dataNode = prevBlock.getNode();
          if (PhpFormatterUtil.isUnixScriptDefinition(dataNode)) {
            ChildAttributes attributes = new ChildAttributes(Indent.getNoneIndent(), null);
            return attributes;
          }
          ChildAttributes attributes = ChildAttributes.DELEGATE_TO_PREV_CHILD;
          return attributes;
        }

        // The previous block's indent stays the result if no branch below matches; the alignment
        // is computed for this block's own node, not for the new child.
        Indent indent = prevBlock.getIndent();
        Alignment alignment = myAlignmentProcessor.createChildAlignment(myNode);


        final ASTNode prevNode = prevBlock.getNode();

        IElementType prevBlockType = prevNode.getElementType();

        // Branches are checked in order and the first match wins, so a parameter list always gets
        // no indent whatever token comes before the caret.
        if (type == PhpElementTypes.PARAMETER_LIST) {
          indent = Indent.getNoneIndent();
        }
        else if (prevBlockType == PhpTokenTypes.opCOMMA ||
                 prevBlockType == PhpTokenTypes.chLPAREN ||
                 prevBlockType == PhpTokenTypes.chRPAREN ||
                 prevBlockType == PhpTokenTypes.chLBRACKET ||
                 prevBlockType == PhpTokenTypes.kwELSE ||
                 prevBlockType == PhpElementTypes.ELSE) {
          indent = Indent.getNormalIndent();
        }
        else if (prevBlockType == PhpTokenTypes.chLBRACE) {
          indent = getBlockIndent(myNode);
        }
        else if (type == PhpElementTypes.CASE || type == PhpElementTypes.CASE_DEFAULT) {
          // Indent.getIndent(type, relativeToDirectParent, enforceToChildren): inside a case or
          // default, the new line gets a normal indent measured from the direct parent.
          indent = Indent.getIndent(Indent.Type.NORMAL, true, false);
        }
        else if (prevBlockType == PhpElementTypes.CASE || prevBlockType == PhpElementTypes.CASE_DEFAULT) {
          // Example with indent size 4 and INDENT_CASE_FROM_SWITCH set: switchIndent is normal and
          // caseIndent is 8 spaces. A case whose last inner block sits in a break, return or
          // braced group returns to switchIndent.
          Indent switchIndent = Indent.getNoneIndent();
          Indent caseIndent = Indent.getNormalIndent();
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
          indent = Indent.getNoneIndent();
        }
        else if (type == PhpElementTypes.TOP_GROUP_STATEMENT) {
          indent = myCustomPhpSettings.INDENT_CODE_IN_PHP_TAGS ? Indent.getNormalIndent() : Indent.getNoneIndent();
        }
        else if (prevBlockType == PhpTokenTypes.PHP_CLOSING_TAG) {
          // Null leaves the indent undecided unless PhpFormatterUtil.isPrecededBy reports that an
          // opening tag comes before the closing tag.
          indent = PhpFormatterUtil.isPrecededBy(prevNode, PhpTokenTypes.PHP_OPENING_TAG) ? Indent.getNoneIndent() : null;
        }
        else if (type == PhpElementTypes.GROUP_STATEMENT) {
          final ASTNode parentNode = myNode.getTreeParent();
          IElementType parentType = parentNode != null ? parentNode.getElementType() : null;
          if (parentType == PhpElementTypes.CASE || parentType == PhpElementTypes.CASE_DEFAULT) {
            // A braced group under a case is normally indented unless braces are
            // next-line-shifted; any other group gets no indent, measured from the direct parent.
            boolean isIndented = PhpFormatterUtil.isBracedGroup(myNode) && myCommonPhpSettings.BRACE_STYLE != CommonCodeStyleSettings.NEXT_LINE_SHIFTED;
            indent = Indent.getIndent(
              isIndented ? Indent.Type.NORMAL : Indent.Type.NONE, !isIndented, false
            );
          }
          else if (parentType == PhpStubElementTypes.NAMESPACE) {
            // In a namespace, a braceless group gets no indent and a braced one gets a normal
            // indent.
            indent = !PhpFormatterUtil.isBracedGroup(myNode) ? Indent.getNoneIndent() : Indent.getNormalIndent();
          }
          else if (PhpFormatterUtil.isBracedGroup(myNode)) {
            indent = getBlockIndent(myNode);
          }
        }
        else if (type == PhpStubElementTypes.VARIABLE) {
          indent = Indent.getContinuationIndent();
        }
        else if (endsWithChainBlock(prevBlock) ||
                 type == PhpElementTypes.METHOD_REFERENCE) {
          indent = Indent.getContinuationIndent();
        }
        else if (PhpFormatterUtil.isBlockGroupStatement(prevNode)) {
          indent = Indent.getNoneIndent();
        }

        final ChildAttributes attributes = new ChildAttributes(indent, alignment);
        return attributes;
      }
    }

    final ChildAttributes childAttributes = super.getChildAttributes(newChildIndex);
    return childAttributes;
  }

  /**
   * A class node is always indented normally. Bodies of functions and methods follow
   * METHOD_BRACE_STYLE, and all other braces follow BRACE_STYLE; NEXT_LINE_SHIFTED gives no indent
   * in both cases.
   */
  private Indent getBlockIndent(@NotNull ASTNode node) {
    ASTNode parent = node.getTreeParent();
    IElementType parentType = parent != null ? parent.getElementType() : null;
    if (node.getElementType() == PhpStubElementTypes.CLASS) {
      return Indent.getNormalIndent();
    }
    if (parentType == PhpStubElementTypes.FUNCTION || parentType == PhpStubElementTypes.CLASS_METHOD) {
      return myCommonPhpSettings.METHOD_BRACE_STYLE != CommonCodeStyleSettings.NEXT_LINE_SHIFTED
             ? Indent.getNormalIndent() : Indent.getNoneIndent();
    }
    return myCommonPhpSettings.BRACE_STYLE != CommonCodeStyleSettings.NEXT_LINE_SHIFTED ? Indent.getNormalIndent() : Indent.getNoneIndent();
  }

  /**
   * Descends through the last sub-block at each level until it finds a PhpChainBlock (true) or
   * runs out of sub-blocks (false); a null block also gives false.
   */
  private static boolean endsWithChainBlock(@Nullable final Block block) {
    if (block == null) {
      return false;
    }
    if (block instanceof PhpChainBlock) {
      return true;
    }
    final List<Block> subBlocks = block.getSubBlocks();
    Block lastBlock = subBlocks.size() > 0 ? subBlocks.get(subBlocks.size() - 1) : null;
    return endsWithChainBlock(lastBlock);
  }

  /**
   * True only when the block is a PhpBlock whose parent PhpBlock is a break, a return or a braced
   * group; every other case, including a non-PhpBlock parent, gives false.
   */
  private static boolean isEndOfCaseAt(Block block) {
    if (!(block instanceof PhpBlock)) {
      return false;
    }
    BlockWithParent parent = ((PhpBlock) block).getParent();
    if (!(parent instanceof PhpBlock)) {
      return false;
    }
    ASTNode parentNode = ((PhpBlock) parent).getNode();
    IElementType elementType = parentNode.getElementType();
    if (elementType != PhpElementTypes.BREAK && elementType != PhpElementTypes.RETURN && !PhpFormatterUtil.isBracedGroup(parentNode)) {
      return false;
    }
    return true;
  }

  @Override
  protected List<Block> buildChildrenWithMerge() throws FragmentedTemplateException {
    IElementType nodeType = myNode.getElementType();
    if (nodeType == PhpElementTypes.STRING) {  // strings are kept as a single block
      return EMPTY;
    }

    final List<Block> children = super.buildChildrenWithMerge();
    // Runs before chain grouping, so the indent copy sees the original flat list of children.
    adjustIndentOnEdit(children);

    if (nodeType == PhpElementTypes.METHOD_REFERENCE || nodeType == PhpElementTypes.FIELD_REFERENCE) {
      buildChainBlock(children);
    }

    return children;
  }

  /**
   * Moves every ASTBlock whose node is not the reference's first child into one PhpChainBlock.
   * Example: [obj, ->, name, (args)] becomes [obj, chain(->, name, (args))]. Non-AST blocks stay
   * where they are.
   */
  private void buildChainBlock(List<Block> children) {
    final List<Block> chainSubBlocks = new ArrayList<>();
    int insertIndex = -1;
    // Loops over an array copy because matching blocks are removed from the list during the loop.
    for (Block block : children.toArray(new Block[children.size()])) {
      if (block instanceof ASTBlock) {
        ASTNode childNode = ((ASTBlock)block).getNode();
        if (childNode != myNode.getFirstChildNode()) {
          if (insertIndex < 0) {
            // The index of the first moved block is taken before any removal; blocks ahead of it
            // never move, so inserting there puts the chain in that block's place.
            insertIndex = children.indexOf(block);
          }
          chainSubBlocks.add(block);
          children.remove(block);
        }
      }
    }
    if (!chainSubBlocks.isEmpty()) {
      final PhpChainBlock chainBlock = new PhpChainBlock(myNode, chainSubBlocks, mySpacingProcessor);
      children.add(insertIndex, chainBlock);
    }
  }

  /**
   * Skipped for an explicit reformat. While typing, it finds the first PhpBlock for a parameter
   * list whose last child is a PSI error element, such as a list with no closing paren, and gives
   * the next sibling block the same indent.
   */
  private static void adjustIndentOnEdit(List<Block> childBlocks) {
    if (FormatterUtil.isFormatterCalledExplicitly()) {
      return;
    }
    PhpBlock prevErrorBlock = null;
    for (Block block : childBlocks) {
      if (prevErrorBlock == null) {
        if (block instanceof PhpBlock) {
          final ASTNode node = ((PhpBlock) block).getNode();
          if (node.getElementType() == PhpElementTypes.PARAMETER_LIST) {
            ASTNode lastChild = node.getLastChildNode();
            if (lastChild != null && lastChild.getPsi() instanceof PsiErrorElement) {
              prevErrorBlock = (PhpBlock)block;
            }
          }
        }
      }
      else {
        if (block instanceof PhpBlock) {
          ((PhpBlock)block).setIndent(prevErrorBlock.getIndent());
        }
        // The loop ends at the first block after the error block, even when that block is not a
        // PhpBlock and keeps its indent.
        break;
      }
    }
  }
}

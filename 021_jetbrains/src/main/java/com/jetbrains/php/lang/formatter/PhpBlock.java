/*
 * A formatting block for one PHP node in a template-language file, handing indent, wrap, spacing
 * and alignment decisions to four processors that the constructor builds from the PHP common and
 * custom settings. HTML nodes get their foreign data-language wrappers as children, STRING nodes
 * get none, and other nodes use the superclass's child building. getChildAttributes picks the
 * indent for a child typed at a given position from the type of the block before it.
 * createChildWrap stores a wrap in myChildWrap, which child PhpBlocks read back through
 * getChildWrap on their parent when they build their own wraps.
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

class PhpBlock extends TemplateLanguageBlock {


    /**
     * Cached once from the superclass at construction and returned unchanged by getTextRange.
     */
    private final TextRange myTextRange;
    /**
     * Set from the indent processor in the constructor; getIndent may replace a none indent with a
     * parent's synthetic child indent.
     */
    private Indent myIndent;
    /**
     * Its text is what isRequiredRange slices with a range's offsets.
     */
    private final ASTNode myTopmostNode;
    /**
     * Set by createChildWrap for a chained-call arrow, an assignment operator or an array
     * expression; otherwise it stays null. Child PhpBlocks read it through getChildWrap, so it
     * must be set before their wraps are created.
     */
    private Wrap myChildWrap;

    /**
     * These initializers run after super() returns and before the constructor body, so the
     * processors built below already see both settings objects.
     */
    private CommonCodeStyleSettings myCommonPhpSettings = getSettings().getCommonSettings(PhpLanguage.INSTANCE);
    private PhpCodeStyleSettings myCustomPhpSettings = getSettings().getCustomSettings(PhpCodeStyleSettings.class);

    private PhpIndentProcessor myIndentProcessor;
    private PhpWrappingProcessor myWrappingProcessor;
    private PhpSpacingProcessor mySpacingProcessor;
    private PhpAlignmentProcessor myAlignmentProcessor;


    public PhpBlock(ASTNode node,
                    @Nullable Wrap wrap,
                    @Nullable Alignment alignment,
                    CodeStyleSettings settings,
                    @NotNull TemplateLanguageBlockFactory blockFactory,
                    @Nullable List<DataLanguageBlockWrapper> foreignChildren) {
        super(node, wrap, alignment, blockFactory, settings, foreignChildren);

        // The processors must exist before getChildIndent() is called below, because that call
        // goes straight to myIndentProcessor.
        myIndentProcessor = new PhpIndentProcessor(node, myCommonPhpSettings, myCustomPhpSettings, settings.getIndentSize(PhpFileType.INSTANCE));
        myWrappingProcessor = new PhpWrappingProcessor(node, myCommonPhpSettings);
        mySpacingProcessor = new PhpSpacingProcessor(node, myCommonPhpSettings, myCustomPhpSettings);
        myAlignmentProcessor = new PhpAlignmentProcessor(this, node, myCommonPhpSettings, myCustomPhpSettings);

        myTextRange = super.getTextRange();

        myIndent = getChildIndent();

        myTopmostNode = PhpFormatterUtil.getTopmostNode(node);
    }


    @Override
    @NotNull
    public TextRange getTextRange() {
        return myTextRange;
    }

    @Nullable
    public Wrap getChildWrap() {
        return myChildWrap;
    }

    /**
     * True only when the text the range covers in the topmost node holds a non-whitespace
     * character; a range over "  \n" gives false. Offsets are taken relative to the topmost node's
     * text.
     */
    public boolean isRequiredRange(TextRange range) {
        String text = myTopmostNode.getText();
        if (text == null) {
            return false;
        }
        String rangeText = range.substring(text);
        if (rangeText.trim().isEmpty()) {
            return false;
        }
        return true;
    }


    /**
     * A node with no first child gets EMPTY, which matches isLeaf. An HTML node exposes its
     * foreign wrappers, a STRING node gets an empty list so its contents are not split into
     * blocks, and any other node uses the superclass.
     */
    @Override
    protected List<Block> buildChildren() {
        if (myNode.getFirstChildNode() != null) {
            if (myNode.getElementType() == PhpElementTypes.HTML) {
                List<Block> children = new ArrayList<Block>();
                for (DataLanguageBlockWrapper wrapper : getForeignChildren()) {
                    children.add(wrapper);
                    // Re-parenting lets code that walks up through getParent, such as getIndent
                    // and isEndOfCaseAt, reach this block from the wrappers.
                    wrapper.setParent(this);
                }
                return children;
            } else if (nodeShouldNotBeFormatted()) {
                return Collections.emptyList();
            }
            return super.buildChildren();
        }
        return EMPTY;
    }

    private boolean nodeShouldNotBeFormatted() {
        return myNode.getElementType() == PhpElementTypes.STRING;
    }



    @Override
    @NotNull
    public ChildAttributes getChildAttributes(int newChildIndex) {
        IElementType type = myNode.getElementType();

        List<Block> childBlockList = getSubBlocks();
        ASTBlock prevBlock;

        ChildAttributes attributes;
        // Index 0 has no previous child, and an index past the list has none either; with 2
        // sub-blocks, index 3 gives 2 >= 2 and falls back to the superclass.
        if (newChildIndex <= 0 || newChildIndex - 1 >= childBlockList.size() ||
                ((prevBlock = (ASTBlock) childBlockList.get(newChildIndex - 1)) == null)
                ) {
            attributes = super.getChildAttributes(newChildIndex);
            if (attributes != null) return attributes;
        } else {
            // After a data-language block there is no indent when that node satisfies
            // PhpFormatterUtil.isUnixScriptDefinition; otherwise the previous child decides.
            if (prevBlock instanceof DataLanguageBlockWrapper) {
                ASTNode dataNode = prevBlock.getNode();
                if (PhpFormatterUtil.isUnixScriptDefinition(dataNode)) {
                    attributes = new ChildAttributes(Indent.getNoneIndent(), null);
                    if (attributes != null) return attributes;
                } else {
                    attributes = ChildAttributes.DELEGATE_TO_PREV_CHILD;
                    if (attributes != null) return attributes;
                }
            } else {
                // The previous block's own indent is the default, and the first matching branch
                // below overrides it, so the order of the checks matters.
                Indent indent = prevBlock.getIndent();
                Alignment alignment = myAlignmentProcessor.createChildAlignment(myNode);

                ASTNode prevNode = prevBlock.getNode();
                IElementType prevBlockType = prevNode.getElementType();
                if (prevBlockType == PhpTokenTypes.chLBRACE ||
                        prevBlockType == PhpTokenTypes.opCOMMA ||
                        prevBlockType == PhpTokenTypes.opCOLON ||
                        prevBlockType == PhpTokenTypes.chLPAREN ||
                        prevBlockType == PhpTokenTypes.chRPAREN ||
                        prevBlockType == PhpTokenTypes.kwELSE ||
                        prevBlockType == PhpElementTypes.ELSE) {
                    indent = Indent.getNormalIndent();
                } else if (prevBlockType == PhpElementTypes.CASE ||
                        prevBlockType == PhpElementTypes.CASE_DEFAULT) {
                    // With INDENT_CASE_FROM_SWITCH on and an indent size of 4, a statement typed
                    // after a case gets an 8-space indent, and after a break or return it drops to
                    // a normal indent. With the option off, the two indents are normal and none.
                    Indent switchIndent = Indent.getNoneIndent();
                    Indent caseIndent = Indent.getNormalIndent();
                    if (myCommonPhpSettings.INDENT_CASE_FROM_SWITCH) {
                        switchIndent = Indent.getNormalIndent();
                        caseIndent = Indent.getSpaceIndent(getSettings().getIndentSize(PhpFileType.INSTANCE) * 2);
                    }

                    // The deepest last block of the case, such as the ";" leaf of "break;",
                    // decides whether the case has already ended.
                    Block lastBlock = getLastInternalBlock(prevBlock);
                    if (isEndOfCaseAt(lastBlock)) {
                        indent = switchIndent;
                    } else {
                        indent = caseIndent;
                    }
                } else if (prevBlockType == PhpTokenTypes.IDENTIFIER && type == PhpStubElementTypes.CLASS) {
                    indent = Indent.getNoneIndent();
                } else if (type == PhpElementTypes.TOP_GROUP_STATEMENT) {
                    indent = myCustomPhpSettings.INDENT_CODE_IN_PHP_TAGS ? Indent.getNormalIndent() : Indent.getNoneIndent();
                } else if (prevBlockType == PhpTokenTypes.PHP_CLOSING_TAG) {

                    // There is no indent when the closing tag is preceded by an opening tag;
                    // otherwise the indent is null.
                    indent =   PhpFormatterUtil.isPrecededBy(prevNode, PhpTokenTypes.PHP_OPENING_TAG) ? Indent.getNoneIndent() : null;
                } else if (type == PhpElementTypes.GROUP_STATEMENT){
                    // A GROUP_STATEMENT directly under CASE or CASE_DEFAULT, or inside a namespace
                    // declaration, gets no indent of its own; elsewhere it gets a normal indent.
                    ASTNode parentNode = myNode.getTreeParent();
                    IElementType parentType = parentNode != null ? parentNode.getElementType() : null;

                    if (parentType == PhpElementTypes.CASE ||
                            parentType == PhpElementTypes.CASE_DEFAULT) {
                        indent = Indent.getNoneIndent();
                    } else {
                        indent = PhpFormatterUtil.isInNamespaceDeclaration(myNode) ? Indent.getNoneIndent() : Indent.getNormalIndent();
                    }
                }

                attributes = new ChildAttributes(indent, alignment);
                if (attributes != null) return attributes;
            }
        }

        // The null checks above leave this as the only outcome when super.getChildAttributes
        // returns null.
        throw new IllegalStateException("@NotNull method getChildAttributes must not return null");
    }



    /**
     * Follows the last sub-block down level by level until it reaches a block with no sub-blocks,
     * so the depth of recursion equals the depth of that path.
     */
    private static Block getLastInternalBlock(Block block) {
        List<Block> childBlocks = block.getSubBlocks();
        if (childBlocks.size() > 0) {
            Block lastBlock = childBlocks.get(childBlocks.size() - 1);
            return getLastInternalBlock(lastBlock);
        } else {
            return block;
        }
    }

    /**
     * True only for a PhpBlock whose parent is a PhpBlock for a BREAK or RETURN node; wrappers and
     * other block types give false.
     */
    private static boolean isEndOfCaseAt(Block block) {
        if (!(block instanceof PhpBlock)) {
            return false;
        }

        BlockWithParent parent = ((PhpBlock) block).getParent();
        if (!(parent instanceof PhpBlock)) {
            return false;
        }

        IElementType elementType = ((PhpBlock) parent).getNode().getElementType();
        if (elementType == PhpElementTypes.BREAK || elementType == PhpElementTypes.RETURN) {
            return true;
        }

        return false;
    }


    /**
     * When the own indent is the none instance and the parent wraps a SyntheticBlock from the data
     * language, that block's child indent is used instead.
     */
    @Override
    public Indent getIndent() {
        if (myIndent == Indent.getNoneIndent()) {
            BlockWithParent parentBlock = getParent();
            if (parentBlock instanceof DataLanguageBlockWrapper) {
                DataLanguageBlockWrapper dataBlock = (DataLanguageBlockWrapper) parentBlock;
                Block original = dataBlock.getOriginal();

                if (original instanceof SyntheticBlock) {
                    return ((SyntheticBlock) original).getChildIndent();
                }
            }

        }
        return myIndent;
    }


    @Override
    public Spacing getSpacing(Block child1, Block child2) {
        return mySpacingProcessor.getSpacing(child1, child2);
    }



    @Override
    public boolean isLeaf() {
        return myNode.getFirstChildNode() == null;
    }


    @Nullable
    @Override
    protected IElementType getTemplateTextElementType() {
        return PhpElementTypes.HTML;
    }


    /**
     * A TOP_GROUP_STATEMENT whose only child is HTML gets no block of its own.
     */
    @Override
    protected boolean shouldBuildBlockFor(@NotNull ASTNode childNode) {
        if (childNode.getElementType() == PhpElementTypes.TOP_GROUP_STATEMENT) {
            ASTNode grandChildNode = childNode.getFirstChildNode();
            if (grandChildNode != null && grandChildNode.getElementType() == PhpElementTypes.HTML && grandChildNode.getTreeNext() == null) {
                return false;
            }
        }
        return super.shouldBuildBlockFor(childNode);
    }


    @Nullable
    @Override
    protected Indent getChildIndent() {
        return myIndentProcessor.getChildIndent(myNode);
    }


    @Override
    protected Wrap createChildWrap(ASTNode node) {
        // The superclass's wrap and the wrap stored on the parent PhpBlock both go to the wrapping
        // processor, which decides the final wrap.
        Wrap defaultWrap = super.createChildWrap(node);

        IElementType childType = node.getElementType();

        BlockWithParent parent = getParent();
        Wrap childWrap = (parent instanceof PhpBlock) ? ((PhpBlock) parent).getChildWrap() : null;

        Wrap wrap = myWrappingProcessor.createChildWrap(node, defaultWrap, childWrap);

        // The last matching child seen wins, and children that match none of these branches leave
        // the stored wrap unchanged.
        if (childType == PhpTokenTypes.ARROW) {
            if (PhpFormatterUtil.isAtChainedCall(node)) {
                myChildWrap = wrap;
            }
        } else if (PhpFormatterUtil.isAssignmentOperator(childType)) {
            myChildWrap = wrap;
        } else if (PhpElementTypes.tsARRAY_EXPRESSIONS.contains(childType) &&
                (myCommonPhpSettings.ARRAY_INITIALIZER_WRAP & 4) != 0) {
            myChildWrap = Wrap.createWrap(WrapType.CHOP_DOWN_IF_LONG, true);
        }
        return wrap;
    }


    @Nullable
    @Override
    protected Alignment createChildAlignment(ASTNode node) {
        return myAlignmentProcessor.createChildAlignment(node);
    }


    /**
     * Package-private access to the same processor used for child alignments.
     */
    PhpAlignmentProcessor getAlignmentProcessor() {
        return myAlignmentProcessor;
    }


}

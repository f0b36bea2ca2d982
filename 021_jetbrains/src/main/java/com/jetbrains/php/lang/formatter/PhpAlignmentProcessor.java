/*
 * Chooses the formatter Alignment for each child of one PHP or PHPDoc AST node, based on the
 * common and PHP code style settings. Each instance belongs to one PhpBlock. It holds a base
 * alignment for children that should line up with each other, plus a lazily created map of
 * alignments keyed by Role. Child blocks find those role alignments by walking up to the nearest
 * enclosing PhpBlock and asking its processor. Assignment grouping relies on call order: a
 * statement's processor installs a fresh ASSIGNMENT alignment in its parent block, and later `=`
 * tokens read whatever alignment is set there at that moment.
 */
package com.jetbrains.php.lang.formatter;

import com.intellij.formatting.Alignment;
import com.intellij.formatting.templateLanguages.BlockWithParent;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.containers.HashMap;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpAlignmentProcessor extends PhpFormatterUtil {
    @NotNull
    private final ASTNode myNode;
    /**
     * One alignment object shared by every child that gets it back. All parameters of a multiline
     * list, or all operands of a binary expression, therefore line up on one column.
     */
    @NotNull
    private final Alignment myBaseAlignment;
    /**
     * Null until the first put. getAlignment treats that state as "no role alignments".
     */
    @Nullable
    private Map<Role, Alignment> myChildAlignments;

    private final CommonCodeStyleSettings mySettings;
    private final PhpCodeStyleSettings myPhpSettings;
    /**
     * Starting point for the walks up the block tree that find the block whose processor owns a
     * role alignment.
     */
    private PhpBlock myContainingBlock;

    
    /**
     * Keys for the alignments one processor hands to its descendants. A descendant looks them up
     * on the nearest enclosing PhpBlock, not on its own block.
     */
    public enum Role {
        ARRAY_ELEMENT,
        ARRAY_HASH_SIGN,
        ASSIGNMENT,
        PHP_DOC_PARAM_NAME,
        PHP_DOC_PARAM_COMMENT,
        PHP_DOC_COMMENT
    }

    
    /**
     * Role alignments are created here, once, from the settings given at construction.
     */
    PhpAlignmentProcessor(@NotNull final PhpBlock containingBlock, final ASTNode node, final CommonCodeStyleSettings settings, final PhpCodeStyleSettings phpSettings) {
        myNode = node;
        myBaseAlignment = Alignment.createAlignment();
        mySettings = settings;
        myPhpSettings = phpSettings;
        myContainingBlock = containingBlock;
        initChildAlignments();
    }

    @Nullable
    public Alignment getAlignment(final Role role) {
        if (myChildAlignments == null) {
            return null;
        }
        return myChildAlignments.get(role);
    }


    /**
     * Array nodes get ARRAY_ELEMENT as a child of the base alignment, and ARRAY_HASH_SIGN with
     * backward shift allowed. PHPDoc comments get the doc roles. PHP_DOC_PARAM_NAME exists only
     * when its setting is on, so lookups of it otherwise return null.
     */
    public void initChildAlignments() {
        final IElementType nodeType = myNode.getElementType();

        if (PhpElementTypes.tsARRAY_EXPRESSIONS.contains(nodeType) &&
                (mySettings.ALIGN_MULTILINE_ARRAY_INITIALIZER_EXPRESSION || myPhpSettings.ALIGN_KEY_VALUE_PAIRS)) {
            getAlignmentMap().put(Role.ARRAY_ELEMENT, Alignment.createChildAlignment(myBaseAlignment));
            getAlignmentMap().put(Role.ARRAY_HASH_SIGN, Alignment.createAlignment(true));
        }
        else if (nodeType == PhpDocElementTypes.DOC_COMMENT) {
            if (myPhpSettings.ALIGN_PHPDOC_PARAM_NAMES) {
                getAlignmentMap().put(Role.PHP_DOC_PARAM_NAME, Alignment.createAlignment(true));
            }
            getAlignmentMap().put(Role.PHP_DOC_PARAM_COMMENT, Alignment.createAlignment(true));
            getAlignmentMap().put(Role.PHP_DOC_COMMENT, Alignment.createAlignment(true));
        }
    }

    /**
     * Replaces any alignment already stored for the role. Assignment grouping uses this to start a
     * new group in the parent block.
     */
    public void setChildAlignment(final Role role, final Alignment alignment) {
        getAlignmentMap().put(role, alignment);
    }

    @NotNull
    private Map<Role, Alignment> getAlignmentMap() {
        if (myChildAlignments == null) {
            myChildAlignments = new HashMap<>();
        }
        return myChildAlignments;
    }

    /**
     * Applies the rules in order and returns the first one that matches. Null means the child is
     * not aligned.
     */
    @Nullable
    Alignment createChildAlignment(final ASTNode child) {
        final IElementType parentType = myNode.getElementType();
        final IElementType childType = child.getElementType();

        // The `<?=` tag itself never takes part in alignment.
        if (childType == PhpTokenTypes.PHP_ECHO_OPENING_TAG) {
            return null;
        }
        // An ECHO that directly follows `<?=`, with at most one whitespace node between them, is
        // left unaligned.
        if (childType == PhpElementTypes.ECHO) {
            ASTNode prevChild = child.getTreePrev();
            if (prevChild != null && prevChild.getPsi() instanceof PsiWhiteSpace) {
                prevChild = prevChild.getTreePrev();

                if (prevChild != null && prevChild.getElementType() == PhpTokenTypes.PHP_ECHO_OPENING_TAG) {
                    // don't format first element in one-line PHP_ECHO_OPENING_TAGs
                    return null;
                }
            }
        }

        // When the array is an argument in a parameter list, every path below returns. Only arrays
        // elsewhere reach the element checks after this block.
        if (PhpElementTypes.tsARRAY_EXPRESSIONS.contains(parentType)) {

            if (mySettings.ALIGN_MULTILINE_ARRAY_INITIALIZER_EXPRESSION) {
                final ASTNode superParent = myNode.getTreeParent();
                if (superParent != null) {
                    if (superParent.getElementType() == PhpElementTypes.PARAMETER_LIST) {
                        // The `(` aligns with the elements only if a kept line break follows it or
                        // ARRAY_INITIALIZER_LBRACE_ON_NEXT_LINE is set. Otherwise the paren stays
                        // where it is.
                        if (childType == PhpTokenTypes.chLPAREN) {
                            final ASTNode nextNode = child.getTreeNext();
                            if ((nextNode.getPsi() instanceof PsiWhiteSpace && nextNode.textContains('\n') &&
                                    mySettings.KEEP_LINE_BREAKS) || mySettings.ARRAY_INITIALIZER_LBRACE_ON_NEXT_LINE) {
                                return getAlignment(Role.ARRAY_ELEMENT);
                            }
                            return null;
                        }
                        // The `array` keyword and `)` share the base alignment, so the closing
                        // paren lines up under the keyword.
                        if (childType == PhpTokenTypes.kwARRAY || childType == PhpTokenTypes.chRPAREN) {
                            return myBaseAlignment;
                        }

                        return getAlignment(Role.ARRAY_ELEMENT);
                    }
                }
                if (childType == PhpElementTypes.HASH_ARRAY_ELEMENT || childType == PhpElementTypes.ARRAY_VALUE) {
                    return myBaseAlignment;
                }
            }
            // With ALIGN_KEY_VALUE_PAIRS on, key-value elements still line up even when multiline
            // initializer alignment is off.
            if (myPhpSettings.ALIGN_KEY_VALUE_PAIRS) {
                if (childType == PhpElementTypes.HASH_ARRAY_ELEMENT) {
                    return myBaseAlignment;
                }
            }
        }

        // Every `=>` in one array reads the same ARRAY_HASH_SIGN from the array's block. In ['a'
        // => 1, 'long' => 2], both arrows land at the column after 'long'.
        if (parentType == PhpElementTypes.HASH_ARRAY_ELEMENT && childType == PhpTokenTypes.opHASH_ARRAY) {
            if (myPhpSettings.ALIGN_KEY_VALUE_PAIRS) {
                return getParentAlignment(myContainingBlock, Role.ARRAY_HASH_SIGN);
            }
            return null;
        }

        if (PhpElementTypes.BINARY_EXPRESSIONS.contains(parentType)) {
            if (mySettings.ALIGN_MULTILINE_BINARY_OPERATION) {
                return myBaseAlignment;
            }
        }

        // Assignment handling runs before the PHPDoc and generic rules, and a non-null result
        // wins. It may also replace the parent block's ASSIGNMENT alignment as a side effect.
        final Alignment assignmentAlignment = processAssignmentAlignment(childType);
        if (assignmentAlignment != null) {
            return assignmentAlignment;
        }

        // Children of a doc tag go to the PHPDoc rules, unless the tag is directly preceded by a
        // DOC_LBRACE token. Whatever those rules return is final, even null.
        if (parentType == PhpDocElementTypes.phpDocTag) {
            final ASTNode prevNode = myNode.getTreePrev();
            if (!(prevNode.getElementType() == PhpDocTokenTypes.DOC_LBRACE)) {
                return getPhpDocAlignment(child);
            }
        }

        if (childType == PhpDocTokenTypes.DOC_IDENTIFIER) {
            return getPhpDocAlignment(child);
        }

        // Children that isAlignable rejects skip the parameter, extends and loop rules below.
        if (!isAlignable(childType)) {
            return null;
        }

        // Declarations and calls use different settings. Any other owner of a parameter list
        // leaves doAlign false and falls through.
        if (parentType == PhpElementTypes.PARAMETER_LIST) {
            final ASTNode boundParent = myNode.getTreeParent();
            final IElementType boundElType = boundParent.getElementType();
            boolean doAlign = false;
            if (boundElType == PhpStubElementTypes.FUNCTION || boundElType == PhpStubElementTypes.CLASS_METHOD) {
                doAlign = mySettings.ALIGN_MULTILINE_PARAMETERS;
            }
            else if (boundElType == PhpElementTypes.FUNCTION_CALL || boundElType ==
                    PhpElementTypes.METHOD_REFERENCE || boundElType == PhpElementTypes.NEW_EXPRESSION) {
                doAlign = mySettings.ALIGN_MULTILINE_PARAMETERS_IN_CALLS;
            }
            if (doAlign) {
                return myBaseAlignment;
            }
        }
        if ((parentType == PhpElementTypes.IMPLEMENTS_LIST || parentType == PhpElementTypes.EXTENDS_LIST) &&
                mySettings.ALIGN_MULTILINE_EXTENDS_LIST) {
            return myBaseAlignment;
        }

        if (parentType == PhpElementTypes.FOR || parentType == PhpElementTypes.FOREACH) {
            if (mySettings.ALIGN_MULTILINE_FOR) {
                return myBaseAlignment;
            }
        }
        return null;
    }

    /**
     * The search starts above the given block, so a block never reads its own processor here. The
     * result is null if no PhpBlock ancestor exists or that ancestor has no alignment for the
     * role.
     */
    @Nullable
    private static Alignment getParentAlignment(final PhpBlock block, final Role role) {
        if (block == null) {
            return null;
        }
        final PhpBlock parentBlock = findSurroundingPhpBlock(block);

        if (parentBlock != null) {
            return parentBlock.getAlignmentProcessor().getAlignment(role);
        }
        return null;
    }

    @Nullable
    private Alignment getPhpDocAlignment(final ASTNode child) {
        final IElementType childType = child.getElementType();
        // Variable and property names in tags share one column. That role exists only when the
        // same setting is on, as initChildAlignments ensures.
        if ((childType == PhpDocElementTypes.phpDocVariable || childType == PhpDocElementTypes.phpDocProperty)
                && myPhpSettings.ALIGN_PHPDOC_PARAM_NAMES) {
            return getParentAlignment(myContainingBlock, Role.PHP_DOC_PARAM_NAME);
        }

        // Looks at the node before the value, skipping one whitespace node. A value that starts
        // the tag or follows a type is not aligned. A value after a name uses the description
        // column for param names. A value after a reference is not aligned. Any other non-type
        // value uses the general doc comment column.
        if ((childType == PhpDocElementTypes.phpDocTagValue || childType == PhpDocElementTypes.phpDocType)
                && myPhpSettings.ALIGN_PHPDOC_COMMENTS) {
            ASTNode prevNode = child.getTreePrev();
            if (prevNode != null && prevNode.getPsi() instanceof PsiWhiteSpace) {
                prevNode = prevNode.getTreePrev();
            }
            if (prevNode == null || prevNode.getElementType() == PhpDocElementTypes.phpDocType) {
                return null;
            }

            if (prevNode.getElementType() == PhpDocElementTypes.phpDocVariable
                    || prevNode.getElementType() == PhpDocElementTypes.phpDocProperty) {
                return getParentAlignment(myContainingBlock, Role.PHP_DOC_PARAM_COMMENT);
            }

            if (prevNode.getElementType() == PhpDocElementTypes.phpDocRef) {
                return null;
            }

            if (childType != PhpDocElementTypes.phpDocType) {
                return getParentAlignment(myContainingBlock, Role.PHP_DOC_COMMENT);
            }
        }
        else if (childType == PhpDocElementTypes.phpDocRef) {
            // A reference that comes right after the tag name aligns to the general doc comment
            // column.
            ASTNode prevNode = child.getTreePrev();
            if (prevNode != null && prevNode.getPsi() instanceof PsiWhiteSpace) {
                prevNode = prevNode.getTreePrev();
            }
            if (prevNode == null) {
                return null;
            }
            if (prevNode.getElementType() == PhpDocTokenTypes.DOC_TAG_NAME) {
                return getParentAlignment(myContainingBlock, Role.PHP_DOC_COMMENT);
            }
        }
        // Handles words that start a continuation line of a description. A word with other text
        // before it on the same line gets null on the first pass. The loop then moves back line by
        // line through leading asterisks. It stops with null at a blank doc line, and at a tag
        // line it picks a column.
        if (childType == PhpDocTokenTypes.DOC_IDENTIFIER && myPhpSettings.ALIGN_PHPDOC_COMMENTS) {
            ASTNode prevNode = child.getTreePrev();
            boolean atCurrElement = true;
            for (; prevNode != null; prevNode = prevNode.getTreePrev()) {
                if (prevNode instanceof PsiWhiteSpace) {
                    prevNode = prevNode.getTreePrev();
                }
                if (prevNode == null) {
                    return null;
                }
                if (prevNode.getElementType() == PhpDocTokenTypes.DOC_LEADING_ASTERISK) {
                    prevNode = prevNode.getTreePrev();
                    if (prevNode instanceof PsiWhiteSpace) {
                        prevNode = prevNode.getTreePrev();
                    }
                    if (prevNode.getElementType() == PhpDocTokenTypes.DOC_LEADING_ASTERISK) {
                        return null;
                    }
                    if (prevNode.getElementType() == PhpDocElementTypes.phpDocTag) {
                        // Continuation lines of @param tags follow the param description column.
                        // This lookup uses the containing block's own processor, not its parent's.
                        if (prevNode.getText().startsWith("@param")) {
                            return myContainingBlock.getAlignmentProcessor().getAlignment(Role.PHP_DOC_PARAM_COMMENT);
                        }
                        prevNode = prevNode.getTreePrev();
                        if (prevNode.getElementType() != PhpDocTokenTypes.DOC_LBRACE &&
                                prevNode.getElementType() != PhpDocTokenTypes.DOC_IDENTIFIER) {
                            return myContainingBlock.getAlignmentProcessor().getAlignment(Role.PHP_DOC_COMMENT);
                        }
                    }
                }
                else if (atCurrElement) {
                    return null;
                }
                atCurrElement = false;
            }
        }

        return null;
    }

    /**
     * Statement and constant nodes use this only for its side effect. The first node of a group
     * puts a new ASSIGNMENT alignment into the parent block, and the method returns null for them.
     * A `=` token under an assignment, class constant or define returns that shared alignment.
     */
    @Nullable
    private Alignment processAssignmentAlignment(final IElementType childType) {
        if (!myPhpSettings.ALIGN_ASSIGNMENTS) {
            return null;
        }

        final IElementType nodeType = myNode.getElementType();
        // A preceding whitespace node with at most one newline is stepped over. With "\n\n" (count
        // 2), prevNode stays on the whitespace and the blank line starts a new group.
        if (nodeType == PhpElementTypes.STATEMENT && isAssignmentStatement(myNode)) {
            ASTNode prevNode = myNode.getTreePrev();
            int spaceLineCount = 0;
            if (prevNode != null && prevNode.getPsi() instanceof PsiWhiteSpace) {
                spaceLineCount = StringUtil.countChars(prevNode.getText(), '\n');
                if (spaceLineCount <= 1) {
                    prevNode = prevNode.getTreePrev();
                }
            }
            boolean isBreakingComment = false;
            // One comment between statements is stepped over. It breaks the group if its own text
            // contains a line break, or if the whitespace before it does. So only a comment at the
            // end of the previous statement's line keeps the group together.
            if (spaceLineCount < 2 && prevNode != null &&
                    (prevNode.getElementType() == PhpTokenTypes.C_STYLE_COMMENT || prevNode.getElementType() == PhpTokenTypes.LINE_COMMENT)) {
                if (prevNode.textContains('\n')) {
                    isBreakingComment = true; // No extra alignment multi-line /*..*/ or //.. comments
                }
                prevNode = prevNode.getTreePrev();
                if (prevNode.getPsi() instanceof PsiWhiteSpace) {
                    if (prevNode.textContains('\n')) {
                        isBreakingComment = true;
                    }
                    prevNode = prevNode.getTreePrev();
                }
            }
            if (prevNode == null || !isAssignmentStatement(prevNode) || spaceLineCount >= 2 || isBreakingComment) {
                // we are at the beginning of group of assignment or use statements
                final PhpBlock parent = findSurroundingPhpBlock(myContainingBlock);
                if (parent != null) {
                    parent.getAlignmentProcessor().setChildAlignment(Role.ASSIGNMENT, Alignment.createAlignment(true));
                }
            }
        }
        else if (nodeType == PhpElementTypes.CONSTANTS || nodeType == PhpElementTypes.CLASS_CONSTANTS &&
                mySettings.BLANK_LINES_AROUND_FIELD == 0) {
            ASTNode prevNode = myNode.getTreePrev();
            int spaceLineCount = 0;
            if (prevNode != null && prevNode.getPsi() instanceof PsiWhiteSpace) {
                spaceLineCount = StringUtil.countChars(prevNode.getText(), '\n');
                if (spaceLineCount <= 1) {
                    prevNode = prevNode.getTreePrev();
                }
            }
            if (prevNode == null || prevNode.getElementType() != PhpElementTypes.CLASS_CONSTANTS &&
                    prevNode.getElementType() != PhpElementTypes.CONSTANTS) {
                // we are at the beginning of group of constant declarations
                final PhpBlock parent = findSurroundingPhpBlock(myContainingBlock);
                if (parent != null) {
                    parent.getAlignmentProcessor().setChildAlignment(Role.ASSIGNMENT, Alignment.createAlignment(true));
                }
            }
        }
        else if (nodeType == PhpElementTypes.ASSIGNMENT_EXPRESSION && childType == PhpTokenTypes.opASGN) {
            // The lookup goes from the expression block up to the statement block, then to that
            // block's nearest PhpBlock ancestor. That is the same block the statement branch wrote
            // ASSIGNMENT into. The cast assumes the statement block is a PhpBlock.
            final ASTNode parentNode = myNode.getTreeParent();
            if (parentNode != null && parentNode.getElementType() == PhpElementTypes.STATEMENT) {
                return getParentAlignment((PhpBlock)myContainingBlock.getParent(), Role.ASSIGNMENT);
            }
        }
        else if (nodeType == PhpStubElementTypes.CLASS_FIELD && childType == PhpTokenTypes.opASGN) {
            // A class constant's `=` reads ASSIGNMENT two PhpBlock levels up, from the block of
            // the CLASS_CONSTANTS node's parent.
            final ASTNode parentNode = myNode.getTreeParent();
            if (parentNode != null && parentNode.getElementType() == PhpElementTypes.CLASS_CONSTANTS) {
                return getParentAlignment((PhpBlock)myContainingBlock.getParent(), Role.ASSIGNMENT);
            }
        }
        else if (nodeType == PhpStubElementTypes.DEFINE && childType == PhpTokenTypes.opASGN) {
            // Same path for `=` inside a define that is a child of a CONSTANTS node.
            final ASTNode parentNode = myNode.getTreeParent();
            if (parentNode != null && parentNode.getElementType() == PhpElementTypes.CONSTANTS) {
                return getParentAlignment((PhpBlock)myContainingBlock.getParent(), Role.ASSIGNMENT);
            }
        }
        return null;
    }

    /**
     * Skips parents that are not PhpBlock instances. It never returns currBlock itself, and
     * returns null when no PhpBlock ancestor exists.
     */
    @Nullable
    private static PhpBlock findSurroundingPhpBlock(final PhpBlock currBlock) {
        BlockWithParent parent = currBlock.getParent();
        while (parent != null) {
            if (parent instanceof PhpBlock) {
                return (PhpBlock) parent;
            }
            parent = parent.getParent();
        }
        return null;
    }
}

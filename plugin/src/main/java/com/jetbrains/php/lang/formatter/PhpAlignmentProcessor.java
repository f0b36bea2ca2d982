/*
 * Computes IntelliJ formatter alignments for PHP blocks. Each processor belongs to one block (a
 * ProcessorContainer). It holds a base alignment plus a map of role-keyed alignments, built at
 * construction from the node type and the code style settings. For each child of the block,
 * createChildAlignment picks one of three: the base alignment, an entry from this map, or an entry
 * found by walking up the parent blocks to the nearest processor that holds the role. Group rules
 * for fields, constants, enum cases, assignments, comments and array hash signs replace an
 * ancestor's role entry with a fresh instance when a group break is seen. Children queried before
 * a restart keep the old instance, so the grouping depends on children being queried in source
 * order.
 */
package com.jetbrains.php.lang.formatter;

import com.intellij.formatting.Alignment;
import com.intellij.formatting.templateLanguages.BlockWithParent;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.TokenType;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.documentation.phpdoc.BasicPhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocStubElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.parser.parsing.TypeDeclaration;
import com.jetbrains.php.lang.psi.BasicPhpPsiUtil;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpAlignmentProcessor extends PhpFormatterUtil {

  /**
   * Both parameter element types; createChildAlignment uses this set to find the name node inside
   * a parameter declaration.
   */
  public static final TokenSet PARAMETER = TokenSet.create(NOT_PROMOTED_PARAMETER, PROMOTED_FIELD_PARAMETER);
  private final ASTNode myNode;
  /**
   * Created once per processor. It is returned for binary operands, declaration parameters,
   * extends/implements lists and for/foreach parts, and it is also the parent of the ARRAY_ELEMENT
   * child alignment.
   */
  private final Alignment myBaseAlignment;
  /**
   * Created lazily by getAlignmentMap and stays null until some role is stored, in which case
   * getAlignment answers null for every role.
   */
  private Map<Role, Alignment> myChildAlignments;
  private final CommonCodeStyleSettings mySettings;
  private final PhpCodeStyleSettings myPhpSettings;
  /**
   * The block that owns this processor; every upward search for an ancestor processor starts from
   * here.
   */
  private final ProcessorContainer myContainingBlock;

  /**
   * Keys of the alignment map. Each role names one column that several descendant blocks share.
   */
  public enum Role {
    ARRAY_ELEMENT,
    ARRAY_HASH_SIGN,
    ASSIGNMENT, PHP_DOC_PARAM_NAME,
    PHP_DOC_PARAM_COMMENT,
    PHP_DOC_COMMENT,
    CHAINED_CALL, FIELD_NAME, FIELD_VALUE,
    CONST_NAME, CONST_VALUE, ENUM_CASE_NAME, ENUM_CASE_VALUE, NAMED_ARGUMENT_COLON, NAMED_ARGUMENT_IDENTIFIER,
    ARGUMENT_PART, MATCH_ARM_HASH, PARAMETER_PART, COMMENT
  }

  /**
   * The child alignments are initialised here, so descendants that search upward for a role find
   * it already present.
   */
  PhpAlignmentProcessor(@NotNull ProcessorContainer containingBlock, ASTNode node, CommonCodeStyleSettings settings,
                        PhpCodeStyleSettings phpSettings) {
    myNode = node;
    myBaseAlignment = Alignment.createAlignment();
    mySettings = settings;
    myPhpSettings = phpSettings;
    myContainingBlock = containingBlock;
    initChildAlignments();
  }

  @Nullable
  public Alignment getAlignment(Role role) {
    if (myChildAlignments == null) {
      return null;
    }
    return myChildAlignments.get(role);
  }

  /**
   * The first if/else chain adds roles for at most one node kind. The later independent checks add
   * comment, named argument, parameter, argument and match arm roles to every processor whose
   * setting is enabled, whatever its node type. Alignment.createAlignment(true) allows backward
   * shift, so a block aligned earlier can be moved right to match a later, wider one.
   */
  public void initChildAlignments() {
    IElementType nodeType = myNode.getElementType();
    if (tsARRAY_EXPRESSIONS.contains(nodeType) && (mySettings.ALIGN_MULTILINE_ARRAY_INITIALIZER_EXPRESSION || myPhpSettings.ALIGN_KEY_VALUE_PAIRS)) {
      // ARRAY_ELEMENT is a child of the base alignment; ARRAY_HASH_SIGN is independent and can
      // later be replaced by restartAlignment when a blank line splits the pairs.
      getAlignmentMap().put(Role.ARRAY_ELEMENT, Alignment.createChildAlignment(myBaseAlignment));
      getAlignmentMap().put(Role.ARRAY_HASH_SIGN, Alignment.createAlignment(true));
    }
    else if (nodeType == PhpDocStubElementTypes.DOC_COMMENT) {
      if (myPhpSettings.ALIGN_PHPDOC_PARAM_NAMES) {
        getAlignmentMap().put(Role.PHP_DOC_PARAM_NAME, Alignment.createAlignment(true));
      }
      getAlignmentMap().put(Role.PHP_DOC_PARAM_COMMENT, Alignment.createAlignment(true));
      getAlignmentMap().put(Role.PHP_DOC_COMMENT, Alignment.createAlignment(true));
    }
    else if (nodeType == PhpElementTypes.METHOD_REFERENCE && mySettings.ALIGN_MULTILINE_CHAINED_METHODS && isTopMethodReference(myNode)) {
      // Nested method references in the same chain do not get their own entry; they fetch
      // CHAINED_CALL from the top reference through getParentAlignment.
      getAlignmentMap().put(Role.CHAINED_CALL, Alignment.createAlignment()); //only for first method reference in the chain
    }
    else if (nodeType == PhpStubElementTypes.CLASS) {
      if (mySettings.ALIGN_GROUP_FIELD_DECLARATIONS) {
        getAlignmentMap().put(Role.FIELD_NAME, Alignment.createAlignment(true));
        getAlignmentMap().put(Role.FIELD_VALUE, Alignment.createAlignment(true));
      }
      if (myPhpSettings.ALIGN_CLASS_CONSTANTS) {
        getAlignmentMap().put(Role.CONST_NAME, Alignment.createAlignment(true));
        getAlignmentMap().put(Role.CONST_VALUE, Alignment.createAlignment(true));
      }
      if (myPhpSettings.ALIGN_ENUM_CASES) {
        getAlignmentMap().put(Role.ENUM_CASE_NAME, Alignment.createAlignment(true));
        getAlignmentMap().put(Role.ENUM_CASE_VALUE, Alignment.createAlignment(true));
      }
    }
    if (myPhpSettings.ALIGN_INLINE_COMMENTS) {
      getAlignmentMap().put(Role.COMMENT, Alignment.createAlignment(true));
    }
    if (myPhpSettings.ALIGN_NAMED_ARGUMENTS) {
      getAlignmentMap().put(Role.NAMED_ARGUMENT_COLON, Alignment.createAlignment(true));
      getAlignmentMap().put(Role.NAMED_ARGUMENT_IDENTIFIER, Alignment.createAlignment(true));
    }
    if (mySettings.ALIGN_MULTILINE_PARAMETERS) {
      getAlignmentMap().put(Role.PARAMETER_PART, Alignment.createAlignment(true));
    }
    if (mySettings.ALIGN_MULTILINE_PARAMETERS_IN_CALLS) {
      getAlignmentMap().put(Role.ARGUMENT_PART, Alignment.createAlignment(true));
    }
    if (myPhpSettings.ALIGN_MATCH_ARM_BODIES) {
      getAlignmentMap().put(Role.MATCH_ARM_HASH, Alignment.createAlignment(true));
    }
  }

  /**
   * Replaces the role with a new instance instead of clearing it. Children already holding the old
   * alignment keep it, and later children start a new column.
   */
  public void restartAlignment(Role role) {
    getAlignmentMap().put(role, Alignment.createAlignment(true));
  }

  @NotNull
  private Map<Role, Alignment> getAlignmentMap() {
    if (myChildAlignments == null) {
      myChildAlignments = new HashMap<>();
    }
    return myChildAlignments;
  }

  /**
   * Cares about inner blocks alignments that shouldn't be aligned to the currently processed block, e.g. block contained
   * or belongs to array literal should always be aligned to the array literal start skipping upper level assignments/key-based
   * pairs alignment policies;
   *
   * @param child child node to check
   * @return alignment instance that indicates how given child should be aligned within the current block;
   * {@code null} if given child should not be aligned;
   */
  @Nullable
  Alignment createChildAlignment(ASTNode child) {
    IElementType parentType = myNode.getElementType();
    IElementType childType = child.getElementType();
    // The short echo opening tag is never aligned, and neither is an echo statement separated from
    // that tag by one whitespace node.
    if (childType == PhpTokenTypes.PHP_ECHO_OPENING_TAG) {
      return null;
    }
    if (childType == PhpElementTypes.ECHO) {
      ASTNode prevChild = child.getTreePrev();
      if (prevChild != null && prevChild.getPsi() instanceof PsiWhiteSpace) {
        prevChild = prevChild.getTreePrev();
        if (prevChild != null && prevChild.getElementType() == PhpTokenTypes.PHP_ECHO_OPENING_TAG) {
          return null;
        }
      }
    }
    // With array initializer alignment on, every child except ARRAY_SURROUNDING_ELEMENTS shares
    // ARRAY_ELEMENT. With only key-value alignment on, only hash elements do. Any other case falls
    // through to the assignment and later rules.
    if (tsARRAY_EXPRESSIONS.contains(parentType)) {
      if (mySettings.ALIGN_MULTILINE_ARRAY_INITIALIZER_EXPRESSION) {
        return ARRAY_SURROUNDING_ELEMENTS.contains(childType) ? null : getAlignment(Role.ARRAY_ELEMENT);
      }
      else if (myPhpSettings.ALIGN_KEY_VALUE_PAIRS && childType == PhpElementTypes.HASH_ARRAY_ELEMENT) {
        return getAlignment(Role.ARRAY_ELEMENT);
      }
    }
    else if (parentType == PhpElementTypes.HASH_ARRAY_ELEMENT && childType == PhpTokenTypes.opHASH_ARRAY) {
      if (myPhpSettings.ALIGN_KEY_VALUE_PAIRS) {
        return getKeyValueAlignment(child);
      }
      return null;
    }
    else if (BINARY_EXPRESSIONS.contains(parentType) && mySettings.ALIGN_MULTILINE_BINARY_OPERATION) {
      return myBaseAlignment;
    }
    else if (parentType == PhpElementTypes.METHOD_REFERENCE && mySettings.ALIGN_MULTILINE_CHAINED_METHODS) {
      if (isArrowOrNullsafeQuestOp(child) || childType == PhpTokenTypes.SCOPE_RESOLUTION) {
        if (PhpFormatterUtil.isTopMethodReference(myNode)) {
          return getAlignmentMap().get(Role.CHAINED_CALL);
        }
        return getParentAlignment(myContainingBlock, Role.CHAINED_CALL);
      }
    }
    else {
      // Group alignment processing.
      ASTNode superParent = myNode.getTreeParent();

      // The node above a field or constant is its declaration list. Two lists count as one group
      // when they are separated only by the allowed blank lines. A null group alignment, for a
      // child that is neither a name nor `=`, falls through.
      if (parentType == PhpStubElementTypes.CLASS_FIELD || parentType == PhpStubElementTypes.CLASS_CONST) {
        if (superParent != null) {
          IElementType superType = superParent.getElementType();
          Alignment groupAlignment = null;
          if ((superType == CLASS_FIELDS) && mySettings.ALIGN_GROUP_FIELD_DECLARATIONS) {
            groupAlignment =
              createFieldGroupAlignment(superParent, childType, CLASS_FIELDS, Role.FIELD_NAME, Role.FIELD_VALUE,
                                        mySettings.BLANK_LINES_AROUND_FIELD);
          }
          else if (superType == CLASS_CONSTANTS && myPhpSettings.ALIGN_CLASS_CONSTANTS) {
            groupAlignment =
              createFieldGroupAlignment(superParent, childType, CLASS_CONSTANTS, Role.CONST_NAME, Role.CONST_VALUE,
                                        myPhpSettings.BLANK_LINES_AROUND_CONSTANTS);
          }
          if (groupAlignment != null) {
            return groupAlignment;
          }
        }
      }
      else if (parentType == PhpStubElementTypes.ENUM_CASE && myPhpSettings.ALIGN_ENUM_CASES) {
        Alignment groupAlignment =
          createFieldGroupAlignment(myNode, childType, PhpStubElementTypes.ENUM_CASE, Role.ENUM_CASE_NAME, Role.ENUM_CASE_VALUE,
                                    myPhpSettings.BLANK_LINES_AROUND_ENUM_CASES);

        if (groupAlignment != null) {
          return groupAlignment;
        }
      }
    }

    // Evaluated for every child that reaches this point. Besides returning an alignment, it may
    // restart ASSIGNMENT on an ancestor, so it must run before the children that look that
    // alignment up.
    Alignment assignmentAlignment = processAssignmentAlignment(childType);
    if (assignmentAlignment != null) {
      return assignmentAlignment;
    }

    // Children of a simple doc tag use phpdoc alignment, except for an inline tag whose previous
    // node is `{`.
    if (BasicPhpDocUtil.isSimpleTag(myNode.getPsi())) {
      ASTNode prevNode = myNode.getTreePrev();
      if (prevNode.getElementType() != PhpDocTokenTypes.DOC_LBRACE) {                           // {@operator on a new line
        return getPhpDocAlignment(child);
      }
    }

    if (mayHavePhpDocAlignment(child)) {
      return getPhpDocAlignment(child);
    }

    // Line comments that trail code are aligned within a group. A comment that starts its own line
    // is left unaligned. Comments inside a method chain use the top reference's COMMENT or an
    // ancestor's, the same way CHAINED_CALL works.
    if (childType == PhpTokenTypes.LINE_COMMENT && myPhpSettings.ALIGN_INLINE_COMMENTS) {
      if (isAtChainedCall(child)) {
        return isTopMethodReference(myNode) ? getAlignmentMap().get(Role.COMMENT) : getParentAlignment(myContainingBlock, Role.COMMENT);
      }
      ASTNode prevNode = child.getTreePrev();
      if (prevNode instanceof PsiWhiteSpace && StringUtil.containsChar(prevNode.getText(), '\n')) {
        //alignment works individually within separate groups
        return null;
      }
      // allowedBlankLines 1: if more than one newline lies between the previous line comment and
      // this one, a new comment column starts.
      restartCommentAlignmentIfNeeded(child, 1);
      return myContainingBlock.getAlignmentProcessor().getAlignment(Role.COMMENT);
    }

    // The `=>` of a match arm aligns across arms through the nearest ancestor holding
    // MATCH_ARM_HASH. When the setting is off, null is returned directly so the generic rules
    // below cannot align it.
    if ((parentType == PhpElementTypes.MATCH_ARM || parentType == PhpElementTypes.DEFAULT_MATCH_ARM) &&
        childType == PhpTokenTypes.opHASH_ARRAY) {
      if (myPhpSettings.ALIGN_MATCH_ARM_BODIES) {
        return getParentAlignment(myContainingBlock, Role.MATCH_ARM_HASH);
      }
      return null;
    }

    // In declarations, parameters share the list's base alignment. In calls and `new` expressions,
    // arguments use the container's ARGUMENT_PART. For named arguments, the colon and the
    // identifier directly before it get their own columns.
    if (parentType == PhpElementTypes.PARAMETER_LIST) {
      if (isAlignable(childType)) {
        ASTNode boundParent = myNode.getTreeParent();
        IElementType boundElType = boundParent.getElementType();
        if (boundElType == PhpStubElementTypes.FUNCTION || boundElType == PhpStubElementTypes.CLASS_METHOD) {
          if (mySettings.ALIGN_MULTILINE_PARAMETERS) {
            return myBaseAlignment;
          }
        }
        else if (boundElType == FUNCTION_CALL || boundElType == METHOD_REFERENCE || boundElType == NEW_EXPRESSION) {
          return myContainingBlock.getAlignmentProcessor().getAlignment(Role.ARGUMENT_PART);
        }
      }
      else if (childType == PhpTokenTypes.opCOLON) {
        return myContainingBlock.getAlignmentProcessor().getAlignment(Role.NAMED_ARGUMENT_COLON);
      }
      else if (childType == PhpTokenTypes.IDENTIFIER) {
        if (BasicPhpPsiUtil.isOfType(getNextSkippingWhitespace(child), PhpTokenTypes.opCOLON)) {
          return myContainingBlock.getAlignmentProcessor().getAlignment(Role.NAMED_ARGUMENT_IDENTIFIER);
        }
      }
    }

    // Inside one parameter, the first node after attributes, visibility, asymmetric set, type and
    // readonly gets PARAMETER_PART. In `private readonly int $a`, that node is `$a`, so names line
    // up across parameters.
    if (mySettings.ALIGN_MULTILINE_PARAMETERS && PARAMETER.contains(parentType) &&
        getFirstParameterNodeSkippingAttributesVisibilityAndType(myNode) == child) {
      return getParentAlignment(myContainingBlock, Role.PARAMETER_PART);
    }

    // The extends/implements and for/foreach rules below apply only to alignable children.
    if (!isAlignable(childType)) {
      return null;
    }

    if ((parentType == IMPLEMENTS_LIST || parentType == EXTENDS_LIST) && mySettings.ALIGN_MULTILINE_EXTENDS_LIST) {
      return myBaseAlignment;
    }

    if ((parentType == FOR || parentType == FOREACH) && mySettings.ALIGN_MULTILINE_FOR) {
      return myBaseAlignment;
    }

    return null;
  }

  /**
   * For `?->` only the `?` answers true, because an arrow directly preceded by `?` is rejected. A
   * plain `->` answers true. Only the immediately preceding tree node is checked.
   */
  public static boolean isArrowOrNullsafeQuestOp(@NotNull ASTNode child) {
    IElementType type = child.getElementType();
    if (type == PhpTokenTypes.ARROW) {
      ASTNode prev = child.getTreePrev();
      return prev == null || prev.getElementType() != PhpTokenTypes.opQUEST;
    }
    ASTNode next = child.getTreeNext();
    return type == PhpTokenTypes.opQUEST && next != null && next.getElementType() == PhpTokenTypes.ARROW;
  }

  @Nullable
  private static ASTNode getNextSkippingWhitespace(ASTNode child) {
    ASTNode next = child.getTreeNext();
    while (next != null && next.getElementType() == TokenType.WHITE_SPACE) {
      next = next.getTreeNext();
    }
    return next;
  }

  @Nullable
  private static ASTNode getFirstParameterNodeSkippingAttributesVisibilityAndType(ASTNode node) {
    ASTNode child = node.getFirstChildNode();
    while (child != null && (PhpTokenTypes.tsVISIBILITY_MODIFIERS.contains(child.getElementType()) ||
                             isAsymmetricSetToken(child) ||
                             TypeDeclaration.isTypeDeclaration(child.getElementType()) || BasicPhpPsiUtil.isReadonlyKeyword(child) ||
                             child.getElementType() == ATTRIBUTES_LIST ||
                             child.getElementType() == TokenType.WHITE_SPACE)) {
      child = child.getTreeNext();
    }
    return child;
  }

  /**
   * Recognises the `(`, `set` and `)` of an asymmetric visibility modifier. It walks back over
   * whitespace, `(` and `set` and checks whether the node reached is a set-operation modifier. For
   * `)` the walk goes `)` → `set` → `(` → modifier.
   */
  private static boolean isAsymmetricSetToken(@NotNull ASTNode node) {
    IElementType type = node.getElementType();

    if (type != PhpTokenTypes.chLPAREN && type != PhpTokenTypes.kwSET && type != PhpTokenTypes.chRPAREN) {
      return false;
    }
    ASTNode prev = node.getTreePrev();
    if (prev == null) {
      return false;
    }
    while (prev.getElementType() == WHITE_SPACE ||
           prev.getElementType() == PhpTokenTypes.chLPAREN ||
           prev.getElementType() == PhpTokenTypes.kwSET) {
      prev = prev.getTreePrev();
    }
    return BasicPhpPsiUtil.isSetOperationModifier(prev);
  }

  /**
   * Sums the newline characters of every element from the previous line comment up to this child.
   * A sum above allowedBlankLines restarts this processor's COMMENT role, so comments separated by
   * a gap form separate columns.
   */
  private void restartCommentAlignmentIfNeeded(ASTNode child, int allowedBlankLines) {
    PsiElement prevComment = BasicPhpPsiUtil.findPrevSiblingOfAnyType(child.getPsi(), PhpTokenTypes.LINE_COMMENT);
    if (prevComment == null) {
      return;
    }
    int blankLines = PsiTreeUtil.getElementsOfRange(prevComment, child.getPsi())
      .stream()
      .mapToInt(e -> StringUtil.countChars(e.getText(), '\n'))
      .sum();
    if (blankLines > allowedBlankLines) {
      restartAlignment(Role.COMMENT);
    }
  }

  @Nullable
  private Alignment getKeyValueAlignment(@NotNull ASTNode hashSign) {
    PhpAlignmentProcessor parentProcessor = findParentAlignmentProcessor(myContainingBlock, Role.ARRAY_HASH_SIGN);
    if (parentProcessor == null) return null;
    ASTNode arrayElement = hashSign.getTreeParent();
    if (arrayElement == null) return null;
    ASTNode prev = arrayElement.getTreePrev();
    if (prev instanceof PsiWhiteSpace && StringUtil.countChars(prev.getChars(), '\n') > 1) {
      parentProcessor.restartAlignment(Role.ARRAY_HASH_SIGN);
    }
    return parentProcessor.getAlignment(Role.ARRAY_HASH_SIGN);
  }

  @Nullable
  private static Alignment getParentAlignment(BlockWithParent block, @Nullable Role role) {
    if (block == null) {
      return null;
    }
    PhpAlignmentProcessor parentProcessor = findParentAlignmentProcessor(block, role);
    return parentProcessor != null ? parentProcessor.getAlignment(role) : null;
  }

  @Nullable
  private Alignment getPhpDocAlignment(ASTNode child) {
    IElementType childType = child.getElementType();
    if ((childType == PhpDocElementTypes.phpDocVariable || childType == PhpDocStubElementTypes.phpDocProperty) &&
        myPhpSettings.ALIGN_PHPDOC_PARAM_NAMES) {
      return getParentAlignment(myContainingBlock, Role.PHP_DOC_PARAM_NAME);
    }

    if ((childType == PhpDocElementTypes.phpDocTagValue || childType == PhpDocElementTypes.phpDocType) &&
        myPhpSettings.ALIGN_PHPDOC_COMMENTS) {
      ASTNode prevNode = child.getTreePrev();
      if (prevNode != null && prevNode.getPsi() instanceof PsiWhiteSpace) {
        prevNode = prevNode.getTreePrev();
      }
      if (prevNode == null) {
        return null;
      }
      else {
        if (prevNode.getElementType() == PhpDocElementTypes.phpDocType) { //phpdoc inline marker, proceed with parent block alignment
          return null;
        }

        // phpdoc parameter values alignment
        if (prevNode.getElementType() == PhpDocElementTypes.phpDocVariable || prevNode.getElementType() == PhpDocStubElementTypes.phpDocProperty) {
          return getParentAlignment(myContainingBlock, Role.PHP_DOC_PARAM_COMMENT);
        }
        else if (prevNode.getElementType() == PhpDocElementTypes.phpDocRef) {
          return null;
        }
        else if (childType != PhpDocElementTypes.phpDocType) {
          return getParentAlignment(myContainingBlock, Role.PHP_DOC_COMMENT);
        }
      }
    }
    else if (childType == PhpDocElementTypes.phpDocRef) { // phpdoc inheritdoc value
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

    if (!mayHavePhpDocAlignment(child) || !myPhpSettings.ALIGN_PHPDOC_COMMENTS) {
      return null;
    }

    // Handles continuation lines. The child must directly follow a leading asterisk, otherwise
    // null. The scan then moves back through earlier lines: a param line yields the
    // parameter-comment column, a simple tag line yields the doc-comment column, and an empty line
    // stops the alignment.
    boolean atCurrElement = true;
    ASTNode prevNode = child.getTreePrev();
    while (prevNode != null) { //check current and previous phpdoc lines
      if (prevNode instanceof PsiWhiteSpace) { //skip whitespace
        prevNode = prevNode.getTreePrev();
        if (prevNode == null) {
          return null;
        }
      }
      if (prevNode.getElementType() == PhpDocTokenTypes.DOC_LEADING_ASTERISK) {
        prevNode = prevNode.getTreePrev();
        if (prevNode instanceof PsiWhiteSpace) { //skip whitespace
          prevNode = prevNode.getTreePrev();
        }
        IElementType prevType = prevNode.getElementType();

        if (prevType == PhpDocTokenTypes.DOC_LEADING_ASTERISK) {
          return null; //alignment within current phpdoc stops when we found at least 2 consecutive empty lines within it
        }
        if (prevType == PhpDocStubElementTypes.phpDocParam) {
          return myContainingBlock.getAlignmentProcessor().getAlignment(Role.PHP_DOC_PARAM_COMMENT);
        }
        if (prevType == PhpDocStubElementTypes.phpDocTag) {
          prevNode = prevNode.getTreePrev(); //let's check whether current phpdoc contains only simple tag
          if (!mayHavePhpDocAlignment(prevNode)) {
            return myContainingBlock.getAlignmentProcessor().getAlignment(Role.PHP_DOC_COMMENT);
          }
        }
      }
      else if (atCurrElement) {
        //the child doesn't start its phpdoc line
        return null;
      }
      atCurrElement = false;
      prevNode = prevNode.getTreePrev();
    }
    return null;
  }

  /**
   * Creates and stores alignment for assignment operator at given node.
   *
   * @param childType type of the node which might contain assignment operator;
   * @return alignment to use with the assignment-related document lines;
   */
  @Nullable
  private Alignment processAssignmentAlignment(final IElementType childType) {
    // Statement and constant-list nodes only restart ASSIGNMENT on the nearest ancestor processor;
    // that role is never created by initChildAlignments. Assignment operators then look the role
    // up starting two levels above their own block. With `$a = 1;` on one line and `$bb = 2;` on
    // the next, both `=` share one column. A blank line between them gives "\n\n", which reaches
    // the limit of 0 + 2 and starts a new group.
    if (!myPhpSettings.ALIGN_ASSIGNMENTS) {
      return null;
    }

    IElementType nodeType = myNode.getElementType();
    if (nodeType == PhpElementTypes.STATEMENT && isAssignmentStatement(myNode)) {
      ASTNode prevGroupNodeCandidate = findPrevAlignmentGroupNodeCandidate(myNode, 0);
      if (prevGroupNodeCandidate == null || !isAssignmentStatement(prevGroupNodeCandidate)) {
        PhpAlignmentProcessor parentProcessor = findParentAlignmentProcessor(myContainingBlock, null);
        if (parentProcessor != null) {
          parentProcessor.restartAlignment(Role.ASSIGNMENT);
        }
      }
    }
    else if (nodeType == CONSTANTS) {
      ASTNode prevNode = findPrevAlignmentGroupNodeCandidate(myNode, 0);
      if (prevNode == null || (prevNode.getElementType() != CLASS_CONSTANTS && prevNode.getElementType() != CONSTANTS)) {
        PhpAlignmentProcessor parentProcessor = findParentAlignmentProcessor(myContainingBlock, null);
        if (parentProcessor != null) {
          parentProcessor.restartAlignment(Role.ASSIGNMENT);
        }
      }
    }
    else if ((nodeType == ASSIGNMENT_EXPRESSION || nodeType == SELF_ASSIGNMENT_EXPRESSION) &&
             PhpTokenTypes.tsASGN_OPS.contains(childType)) {
      ASTNode parentNode = myNode.getTreeParent();
      if (parentNode != null && parentNode.getElementType() == PhpElementTypes.STATEMENT) {
        return getParentAlignment(myContainingBlock.getParent(), Role.ASSIGNMENT);
      }
    }
    else if (nodeType == PhpStubElementTypes.CONST && childType == PhpTokenTypes.opASGN) {
      ASTNode parentNode = myNode.getTreeParent();
      if (parentNode != null && parentNode.getElementType() == CONSTANTS) {
        return getParentAlignment(myContainingBlock.getParent(), Role.ASSIGNMENT);
      }
    }
    return null;
  }

  /**
   * Creates alignment for multiple class field/constant from the same group, e.g.:
   * <pre>
   * class Test {
   * <b>    private     $test1</b> = 1;
   * <b>    protected   $test22</b> = 2;
   * }
   * </pre>
   * <p>
   * Delegate parent block alignment to the class fields/constants (in general, to any lower level
   * see
   * {@link PhpAlignmentProcessor#getParentAlignment(BlockWithParent, Role)} implementation for details)
   * for anything outside of the group;
   *
   * @param superParent    class fields or constants as a parent of the current field/const;
   * @param childType      child node type of the {@code CLASS_FIELD} or {@code CLASS_CONST} node that is currently being processed;
   * @param nameRole       alignment role for field/const name;
   * @param valueRole      alignment role for field/const value;
   * @param blankLineCount maximum number of blank lines that don't split the field/const group;
   * @return alignment for current field/const group
   */
  @Nullable
  private Alignment createFieldGroupAlignment(@NotNull ASTNode superParent,
                                              @NotNull IElementType childType,
                                              @NotNull IElementType groupType,
                                              @NotNull Role nameRole,
                                              @NotNull Role valueRole,
                                              int blankLineCount) {
    // A name token starts a new group when the previous sibling of the group node, allowing
    // blankLineCount blank lines, is not of groupType. In that case both roles are restarted on
    // the nearest processor holding nameRole. For example, with blankLineCount 1, "\n\n\n" counts
    // 3 ≥ 3 and splits the group. The `=` gets the value column.
    if (childType == PhpTokenTypes.VARIABLE || childType == PhpTokenTypes.IDENTIFIER) {
      ASTNode prevGroupCandidate = findPrevAlignmentGroupNodeCandidate(superParent, blankLineCount);
      if (prevGroupCandidate == null || prevGroupCandidate.getElementType() != groupType) {
        PhpAlignmentProcessor parentProcessor = findParentAlignmentProcessor(myContainingBlock, nameRole);
        if (parentProcessor != null) {
          parentProcessor.restartAlignment(nameRole);
          parentProcessor.restartAlignment(valueRole);
        }
      }
      return getParentAlignment(myContainingBlock, nameRole);
    }
    else if (childType == PhpTokenTypes.opASGN) {
      return getParentAlignment(myContainingBlock, valueRole);
    }
    return null;
  }

  @Nullable
  private static ASTNode findPrevAlignmentGroupNodeCandidate(@NotNull ASTNode currNode, int maxIgnoredBlankLines) {
    ASTNode prevNode = currNode.getTreePrev();
    if (prevNode != null && prevNode.getPsi() instanceof PsiWhiteSpace) {
      if (StringUtil.countChars(prevNode.getText(), '\n') >= maxIgnoredBlankLines + 2) {
        return null;
      }
      prevNode = prevNode.getTreePrev();
    }

    if (prevNode != null && (prevNode.getElementType() == PhpTokenTypes.C_STYLE_COMMENT || prevNode.getElementType() == PhpTokenTypes.LINE_COMMENT)) {
      if (prevNode.textContains('\n')) {
        // don't ignore multiline comments for field/constant alignment
        return null;
      }
      prevNode = prevNode.getTreePrev();
      if (prevNode != null && prevNode.getPsi() instanceof PsiWhiteSpace) {
        if (prevNode.textContains('\n')) {
          return null;
        }
        prevNode = prevNode.getTreePrev();
      }
    }

    return prevNode;
  }

  @Nullable
  private static PhpAlignmentProcessor findParentAlignmentProcessor(BlockWithParent currBlock, @Nullable Role role) {
    BlockWithParent parent = currBlock.getParent();
    while (parent != null) {
      if (parent instanceof ProcessorContainer) {
        final PhpAlignmentProcessor parentProcessor = ((ProcessorContainer)parent).getAlignmentProcessor();
        if (role == null || parentProcessor.getAlignment(role) != null) {
          return parentProcessor;
        }
      }
      parent = parent.getParent();
    }
    return null;
  }

  /**
   * True for nodes directly under a doc comment or a tag value, except tags, special tags, leading
   * asterisks and the comment end. Null input gives false.
   */
  private static boolean mayHavePhpDocAlignment(@Nullable ASTNode node) {
    if (node != null) {
      IElementType nodeType = node.getElementType();
      ASTNode parent = node.getTreeParent();
      return parent != null &&
             (parent.getPsi() instanceof PhpDocComment || parent.getElementType() == PhpDocElementTypes.phpDocTagValue) &&
             !(node.getPsi() instanceof PhpDocTag) &&
             node.getElementType() != PhpDocStubElementTypes.phpDocSpecialTag &&
             nodeType != PhpDocTokenTypes.DOC_LEADING_ASTERISK &&
             nodeType != PhpDocTokenTypes.DOC_COMMENT_END;
    }
    else {
      return false;
    }
  }

  /**
   * Blocks that carry a processor implement this; they are the only stops the upward searches
   * check.
   */
  interface ProcessorContainer extends BlockWithParent {
    PhpAlignmentProcessor getAlignmentProcessor();
  }
}

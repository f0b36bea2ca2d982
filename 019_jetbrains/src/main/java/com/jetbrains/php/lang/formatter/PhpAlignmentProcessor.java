/*
 * Picks the formatter Alignment for each child of one PHP or PHPDoc AST node, so that arrays,
 * parameters, chained calls, assignments, fields, constants, doc tags and trailing comments line
 * up in columns. The constructor fills a Role-to-Alignment map that depends on the node type and
 * the code style settings. createChildAlignment then runs an ordered series of checks for each
 * child, and many of them climb the ProcessorContainer block chain to reach the ancestor processor
 * that owns the role. Children that share one ancestor Alignment line up with each other.
 * restartAlignment swaps in a fresh Alignment, so children asked after that call form a new column
 * group, while earlier children keep the old one. Because of this, the grouping depends on
 * children being asked in source order.
 */
package com.jetbrains.php.lang.formatter;

import com.intellij.formatting.Alignment;
import com.intellij.formatting.templateLanguages.BlockWithParent;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * All alignments are only for this and child elements!
 */
public class PhpAlignmentProcessor extends PhpFormatterUtil {

  private final ASTNode myNode;
  /**
   * Several cases hand this one instance to every child (binary operands, parameters, extends
   * lists, for headers), so those children share a column. It is also the parent of the
   * ARRAY_ELEMENT child alignment.
   */
  private final Alignment myBaseAlignment;
  /**
   * Stays null until getAlignmentMap first creates it; getAlignment returns null in that state.
   */
  private Map<Role, Alignment> myChildAlignments;
  private final CommonCodeStyleSettings mySettings;
  private final PhpCodeStyleSettings myPhpSettings;
  /**
   * The block that owns this processor; parent lookups start from its parent, never from this
   * block itself.
   */
  private final ProcessorContainer myContainingBlock;

  PhpAlignmentProcessor(@NotNull ProcessorContainer containingBlock, ASTNode node, CommonCodeStyleSettings settings, PhpCodeStyleSettings phpSettings) {
    myNode = node;
    myBaseAlignment = Alignment.createAlignment();
    mySettings = settings;
    myPhpSettings = phpSettings;
    myContainingBlock = containingBlock;
    // Roles are registered eagerly so that descendant processors can find this one by role as soon
    // as they climb the block chain.
    initChildAlignments();
  }


  @Nullable
  public Alignment getAlignment(Role role) {
    // A lazily created map that was never filled means no role is owned here, so null is returned.
    if (myChildAlignments == null) {
      return null;
    }
    return myChildAlignments.get(role);
  }

  /**
   * At most one branch of the type chain applies to a node, and COMMENT is added on top whenever
   * inline comment alignment is on. Calling this again replaces every entry with a fresh
   * Alignment.
   */
  public void initChildAlignments() {
    final IElementType nodeType = myNode.getElementType();

    // Both array roles are registered if either array setting is on; createChildAlignment decides
    // which one children actually use.
    if (PhpElementTypes.tsARRAY_EXPRESSIONS.contains(nodeType) &&
        (mySettings.ALIGN_MULTILINE_ARRAY_INITIALIZER_EXPRESSION || myPhpSettings.ALIGN_KEY_VALUE_PAIRS))
    {
      getAlignmentMap().put(Role.ARRAY_ELEMENT, Alignment.createChildAlignment(myBaseAlignment));
      getAlignmentMap().put(Role.ARRAY_HASH_SIGN, Alignment.createAlignment(true));
    }
    else if (nodeType == PhpDocElementTypes.DOC_COMMENT) {
      if (myPhpSettings.ALIGN_PHPDOC_PARAM_NAMES) {
        // Without this setting the doc comment does not own PHP_DOC_PARAM_NAME, so a role-based
        // parent search skips it.
        getAlignmentMap().put(Role.PHP_DOC_PARAM_NAME, Alignment.createAlignment(true));
      }
      getAlignmentMap().put(Role.PHP_DOC_PARAM_COMMENT, Alignment.createAlignment(true));
      getAlignmentMap().put(Role.PHP_DOC_COMMENT, Alignment.createAlignment(true));
    }
    else if (nodeType == PhpElementTypes.METHOD_REFERENCE && mySettings.ALIGN_MULTILINE_CHAINED_METHODS && isTopMethodReference(myNode)) {
      // Only the outermost reference of a call chain owns CHAINED_CALL; inner references reach it
      // through getParentAlignment.
      getAlignmentMap().put(Role.CHAINED_CALL, Alignment.createAlignment());
    } else if (nodeType == PhpStubElementTypes.CLASS) {
      // The class node owns the field and constant roles; createFieldGroupAlignment finds this
      // processor by searching upward for the name role.
      if (mySettings.ALIGN_GROUP_FIELD_DECLARATIONS) {
        getAlignmentMap().put(Role.FIELD_NAME, Alignment.createAlignment(true));
        getAlignmentMap().put(Role.FIELD_VALUE, Alignment.createAlignment(true));
      }

      if (myPhpSettings.ALIGN_CLASS_CONSTANTS) {
        getAlignmentMap().put(Role.CONST_NAME, Alignment.createAlignment(true));
        getAlignmentMap().put(Role.CONST_VALUE, Alignment.createAlignment(true));
      }
    }

    if (myPhpSettings.ALIGN_INLINE_COMMENTS) {
      getAlignmentMap().put(Role.COMMENT, Alignment.createAlignment(true));
    }
  }

  /**
   * Also adds the role if it was absent. After that, a role-based search from below matches this
   * processor, and this is how ASSIGNMENT comes to exist at all.
   */
  public void restartAlignment(Role role) {
    getAlignmentMap().put(role, Alignment.createAlignment(true));
  }

  private @NotNull Map<Role, Alignment> getAlignmentMap() {
    // Created only when a role is first stored.
    if (myChildAlignments == null) myChildAlignments = new HashMap<>();
    return myChildAlignments;
  }

  /**
   * Checks run in a fixed order and the first match wins. processAssignmentAlignment may restart a
   * group even when it returns null, and isAlignable only filters the parameter, extends and for
   * checks that come after it.
   */
  @Nullable
  Alignment createChildAlignment(ASTNode child) {
    IElementType parentType = myNode.getElementType();
    final IElementType childType = child.getElementType();

    if (childType == PhpTokenTypes.PHP_ECHO_OPENING_TAG) {
      return null;
    }
    if (childType == PhpElementTypes.ECHO) {
      // If echo follows opening tag after whitespace, don't create alignment
      ASTNode prevChild = child.getTreePrev();
      if (prevChild != null && prevChild.getPsi() instanceof PsiWhiteSpace) {
        prevChild = prevChild.getTreePrev();
        if (prevChild != null && prevChild.getElementType() == PhpTokenTypes.PHP_ECHO_OPENING_TAG) {
          return null;
        }
      }
    }

    // With multiline array alignment on, every child outside ARRAY_SURROUNDING_ELEMENTS shares one
    // column. With only key/value alignment on, just HASH_ARRAY_ELEMENT children do; other
    // children fall through to the later checks.
    if (PhpElementTypes.tsARRAY_EXPRESSIONS.contains(parentType)) {
      if (mySettings.ALIGN_MULTILINE_ARRAY_INITIALIZER_EXPRESSION) {
        return PhpFormatterUtil.ARRAY_SURROUNDING_ELEMENTS.contains(childType) ? null : getAlignment(Role.ARRAY_ELEMENT);
      }
      else if (myPhpSettings.ALIGN_KEY_VALUE_PAIRS) {
        if (childType == PhpElementTypes.HASH_ARRAY_ELEMENT) {
          return getAlignment(Role.ARRAY_ELEMENT);
        }
      }
    }

    // The => token of a key/value element returns null explicitly when key/value alignment is off,
    // so that it never reaches the later checks.
    if (parentType == PhpElementTypes.HASH_ARRAY_ELEMENT && childType == PhpTokenTypes.opHASH_ARRAY) {
      if (myPhpSettings.ALIGN_KEY_VALUE_PAIRS) {
        return getKeyValueAlignment(child);
      }
      else {
        return null;
      }
    }

    // Every child, operators included, gets the base alignment.
    if (PhpElementTypes.BINARY_EXPRESSIONS.contains(parentType) && mySettings.ALIGN_MULTILINE_BINARY_OPERATION) {
      return myBaseAlignment;
    }

    if (parentType == PhpElementTypes.METHOD_REFERENCE && mySettings.ALIGN_MULTILINE_CHAINED_METHODS &&
        (childType == PhpTokenTypes.ARROW || childType == PhpTokenTypes.SCOPE_RESOLUTION))
    {
      // An inner reference of a chain climbs to the processor that owns CHAINED_CALL, so every
      // arrow and :: in the chain shares one column.
      if (isTopMethodReference(myNode)) {
        return getAlignmentMap().get(Role.CHAINED_CALL);
      }
      else {
        return getParentAlignment(myContainingBlock, Role.CHAINED_CALL);
      }
    }

    if (parentType == PhpStubElementTypes.CLASS_FIELD || parentType == PhpStubElementTypes.CLASS_CONST) {
      // myNode is one field or constant, and its parent is the group node that
      // createFieldGroupAlignment compares with the previous group.
      ASTNode superParent = myNode.getTreeParent();
      if (superParent != null) {
        IElementType superType = superParent.getElementType();

        Alignment groupAlignment = null;

        if (superType == PhpElementTypes.CLASS_FIELDS && mySettings.ALIGN_GROUP_FIELD_DECLARATIONS) {
          groupAlignment =
            createFieldGroupAlignment(superParent, childType, PhpElementTypes.CLASS_FIELDS, Role.FIELD_NAME, Role.FIELD_VALUE,
                                      mySettings.BLANK_LINES_AROUND_FIELD);
        }
        else if (superType == PhpElementTypes.CLASS_CONSTANTS && myPhpSettings.ALIGN_CLASS_CONSTANTS) {
          groupAlignment =
            createFieldGroupAlignment(superParent, childType, PhpElementTypes.CLASS_CONSTANTS, Role.CONST_NAME, Role.CONST_VALUE,
                                      myPhpSettings.BLANK_LINES_AROUND_CONSTANTS);
        }

        // Children other than the name and = tokens get null here and continue to the later
        // checks.
        if (groupAlignment != null) {
          return groupAlignment;
        }
      }
    }

    final Alignment assignmentAlignment = processAssignmentAlignment(childType);
    if (assignmentAlignment != null) {
      return assignmentAlignment;
    }

    // A simple tag that is not preceded by { sends its children to getPhpDocAlignment.
    if (PhpDocUtil.isSimpleTag(myNode.getPsi())) {
      // simple tag that is not enclosed in braces
      final ASTNode prevNode = myNode.getTreePrev();
      if (prevNode.getElementType() != PhpDocTokenTypes.DOC_LBRACE) {
        return getPhpDocAlignment(child);
      }
    }

    if (mayHavePhpDocAlignment(child)) {
      return getPhpDocAlignment(child);
    }

    if (childType == PhpTokenTypes.LINE_COMMENT && myPhpSettings.ALIGN_INLINE_COMMENTS) {
      // A comment inside a call chain aligns with the chain's COMMENT column, which the topmost
      // reference owns.
      if (isAtChainedCall(child)) {
        return isTopMethodReference(myNode) ? getAlignmentMap().get(Role.COMMENT)
                                            : getParentAlignment(myContainingBlock, Role.COMMENT);
      }
      else {
        final ASTNode prevNode = child.getTreePrev();
        // A comment that starts its own line is not aligned.
        if (prevNode instanceof PsiWhiteSpace && StringUtil.containsChar(prevNode.getText(), '\n')) {
          return null;
        }
        // A run of trailing comments is broken into a new group when more than one line break
        // separates a comment from the previous one.
        restartCommentAlignmentIfNeeded(child, 1);
        return myContainingBlock.getAlignmentProcessor().getAlignment(Role.COMMENT);
      }
    }

    if (!isAlignable(childType)) {
      return null;
    }

    // Whether parameters align depends on what owns the list: declarations follow one setting and
    // calls or new expressions follow another.
    if (parentType == PhpElementTypes.PARAMETER_LIST) {
      ASTNode boundParent = myNode.getTreeParent();
      IElementType boundElType = boundParent.getElementType();
      boolean doAlign = false;

      if (boundElType == PhpStubElementTypes.FUNCTION || boundElType == PhpStubElementTypes.CLASS_METHOD) {
        doAlign = mySettings.ALIGN_MULTILINE_PARAMETERS;
      }
      else if (boundElType == PhpElementTypes.FUNCTION_CALL || boundElType == PhpElementTypes.METHOD_REFERENCE ||
               boundElType == PhpElementTypes.NEW_EXPRESSION)
      {
        doAlign = mySettings.ALIGN_MULTILINE_PARAMETERS_IN_CALLS;
      }

      if (doAlign) {
        return myBaseAlignment;
      }
    }

    if ((parentType == PhpElementTypes.IMPLEMENTS_LIST || parentType == PhpElementTypes.EXTENDS_LIST) &&
        mySettings.ALIGN_MULTILINE_EXTENDS_LIST)
    {
      return myBaseAlignment;
    }

    if ((parentType == PhpElementTypes.FOR || parentType == PhpElementTypes.FOREACH) && mySettings.ALIGN_MULTILINE_FOR) {
      return myBaseAlignment;
    }

    return null;
  }

  /**
   * Sums the '\n' characters in every element from the previous LINE_COMMENT sibling through this
   * one. For example, with "$a = 1; // x" on one line and "$b = 2; // y" on the next, the count is
   * 1, which is not above 1, so the group is kept. A blank line between them raises the count to 2
   * and restarts the group.
   */
  private void restartCommentAlignmentIfNeeded(final ASTNode child, int allowedBlankLines) {
    final PsiElement prevComment = PhpPsiUtil.findPrevSiblingOfAnyType(child.getPsi(), PhpTokenTypes.LINE_COMMENT);
    if (prevComment == null) {
      return;
    }

    final int blankLines = PsiTreeUtil.getElementsOfRange(prevComment, child.getPsi()).stream()
      .mapToInt(e -> StringUtil.countChars(e.getText(), '\n')).sum();
    if (blankLines > allowedBlankLines) {
      restartAlignment(Role.COMMENT);
    }
  }

  @Nullable
  private Alignment getKeyValueAlignment(@NotNull ASTNode hashSign) {
    // The nearest ancestor that owns ARRAY_HASH_SIGN is the array expression, so every => token in
    // that array shares its column.
    PhpAlignmentProcessor parentProcessor = findParentAlignmentProcessor(myContainingBlock, Role.ARRAY_HASH_SIGN);
    if (parentProcessor != null) {
      final ASTNode arrayElement = hashSign.getTreeParent();
      if (arrayElement != null) {
        final ASTNode prev = arrayElement.getTreePrev();
        // Whitespace of "\n\n" before the element (a blank line) counts 2, which is above 1, so a
        // new => column starts with this element.
        if (prev instanceof PsiWhiteSpace && StringUtil.countChars(prev.getChars(), '\n') > 1) {
          parentProcessor.restartAlignment(Role.ARRAY_HASH_SIGN);
        }

        return parentProcessor.getAlignment(Role.ARRAY_HASH_SIGN);
      }
    }

    return null;
  }

  @Nullable
  private static Alignment getParentAlignment(BlockWithParent block, @Nullable Role role) {
    if(block == null) return null;
    PhpAlignmentProcessor parentProcessor = findParentAlignmentProcessor(block, role);
    return parentProcessor != null ? parentProcessor.getAlignment(role) : null;
  }

  @Nullable
  private Alignment getPhpDocAlignment(ASTNode child) {
    IElementType childType = child.getElementType();


    if ((childType == PhpDocElementTypes.phpDocVariable || childType == PhpDocElementTypes.phpDocProperty) &&
        myPhpSettings.ALIGN_PHPDOC_PARAM_NAMES)
    {
      return getParentAlignment(myContainingBlock, Role.PHP_DOC_PARAM_NAME);
    }
    else if ((childType == PhpDocElementTypes.phpDocTagValue || childType == PhpDocElementTypes.phpDocType) &&
             myPhpSettings.ALIGN_PHPDOC_COMMENTS)
    {
      // One whitespace node is skipped so that the check sees the preceding meaningful element.
      ASTNode prevNode = child.getTreePrev();
      if (prevNode != null && prevNode.getPsi() instanceof PsiWhiteSpace) prevNode = prevNode.getTreePrev();
      if (prevNode == null) {
        return null;
      }
      else if (prevNode.getElementType() == PhpDocElementTypes.phpDocType) {
        return null;
      }
      else if (prevNode.getElementType() == PhpDocElementTypes.phpDocVariable ||
               prevNode.getElementType() == PhpDocElementTypes.phpDocProperty)
      {
        return getParentAlignment(myContainingBlock, Role.PHP_DOC_PARAM_COMMENT);
      }
      else if (prevNode.getElementType() == PhpDocElementTypes.phpDocRef) {
        return null;
      }
      else if (childType != PhpDocElementTypes.phpDocType) {
        return getParentAlignment(myContainingBlock, Role.PHP_DOC_COMMENT);
      }
    }
    else if (childType == PhpDocElementTypes.phpDocRef) {
      ASTNode prevNode = child.getTreePrev();
      if (prevNode != null && prevNode.getPsi() instanceof PsiWhiteSpace) prevNode = prevNode.getTreePrev();
      if (prevNode == null) return null;
      if (prevNode.getElementType() == PhpDocTokenTypes.DOC_TAG_NAME) {
        return getParentAlignment(myContainingBlock, Role.PHP_DOC_COMMENT);
      }
    }

    // compare previous tags
    if (mayHavePhpDocAlignment(child) && myPhpSettings.ALIGN_PHPDOC_COMMENTS) {
      ASTNode prevNode = child.getTreePrev();
      boolean atCurrElement = true;

      while (prevNode != null) {
        if (prevNode instanceof PsiWhiteSpace) {
          prevNode = prevNode.getTreePrev();
        }

        if (prevNode == null) {
          return null;
        }
        else if (prevNode.getElementType() == PhpDocTokenTypes.DOC_LEADING_ASTERISK) {
          prevNode = prevNode.getTreePrev();
          if (prevNode instanceof PsiWhiteSpace) {
            prevNode = prevNode.getTreePrev();
          }

          IElementType prevType = prevNode.getElementType();
          if (prevType == PhpDocTokenTypes.DOC_LEADING_ASTERISK) {
            return null;
          }
          else if (prevType == PhpDocElementTypes.phpDocParam) {
            return myContainingBlock.getAlignmentProcessor().getAlignment(Role.PHP_DOC_PARAM_COMMENT);
          }
          else if (prevType == PhpDocElementTypes.phpDocTag) {
            prevNode = prevNode.getTreePrev();
            if (!mayHavePhpDocAlignment(prevNode)) {
              return myContainingBlock.getAlignmentProcessor().getAlignment(Role.PHP_DOC_COMMENT);
            }
          }
        }
        else if (atCurrElement) {
          return null;
        }

        prevNode = prevNode.getTreePrev();
        atCurrElement = false;
      }
    }

    return null;
  }

  /**
   * Statement and constants nodes only restart ASSIGNMENT on the nearest ancestor processor and
   * then return null. Assignment expressions and constant definitions fetch that column.
   */
  @Nullable
  private Alignment processAssignmentAlignment(IElementType childType) {
    if (!myPhpSettings.ALIGN_ASSIGNMENTS) {
      return null;
    }
    final IElementType nodeType = myNode.getElementType();

    if (nodeType == PhpElementTypes.STATEMENT && isAssignmentStatement(myNode)) {
      // With 0 ignored blank lines, one blank line (two newlines in the whitespace) ends the
      // assignment group.
      ASTNode prevGroupNodeCandidate = findPrevAlignmentGroupNodeCandidate(myNode, 0);
      if (prevGroupNodeCandidate == null || !isAssignmentStatement(prevGroupNodeCandidate)) {
        final PhpAlignmentProcessor parentProcessor = findParentAlignmentProcessor(myContainingBlock, null);
        if (parentProcessor != null) {
          parentProcessor.restartAlignment(Role.ASSIGNMENT);
        }
      }
    }
    // constant statements
    else if (nodeType == PhpElementTypes.CONSTANTS) {
      ASTNode prevNode = findPrevAlignmentGroupNodeCandidate(myNode, 0);
      // A constants statement continues the group after class constants or other constants; any
      // other predecessor starts a new group.
      if (prevNode == null || (prevNode.getElementType() != PhpElementTypes.CLASS_CONSTANTS && prevNode.getElementType() != PhpElementTypes.CONSTANTS)) {
        final PhpAlignmentProcessor parentProcessor = findParentAlignmentProcessor(myContainingBlock, null);
        if (parentProcessor != null) {
          parentProcessor.restartAlignment(Role.ASSIGNMENT);
        }
      }
    }
    else if ((nodeType == ASSIGNMENT_EXPRESSION || nodeType == PhpElementTypes.SELF_ASSIGNMENT_EXPRESSION) && PhpTokenTypes.tsASGN_OPS
      .contains(childType))
    {
      final ASTNode parentNode = myNode.getTreeParent();
      if (parentNode != null && parentNode.getElementType() == PhpElementTypes.STATEMENT) {
        // The search starts two blocks up from the expression. Its containing block's parent is
        // the statement, so it reaches the same processor that the statement restarted.
        return getParentAlignment(myContainingBlock.getParent(), Role.ASSIGNMENT);
      }
    }
    else if (nodeType == PhpStubElementTypes.CONST && childType == PhpTokenTypes.opASGN) {
      final ASTNode parentNode = myNode.getTreeParent();
      if (parentNode != null && parentNode.getElementType() == PhpElementTypes.CONSTANTS) {
        return getParentAlignment(myContainingBlock.getParent(), Role.ASSIGNMENT);
      }
    }

    return null;
  }

  /**
   * The name token restarts both columns on the class processor when the group node before this
   * one is not of the same kind, and then takes the name column. The = token takes the value
   * column.
   */
  @Nullable
  private Alignment createFieldGroupAlignment(final @NotNull ASTNode superParent,
                                              final @NotNull IElementType childType,
                                              final @NotNull IElementType groupType,
                                              @NotNull Role nameRole,
                                              @NotNull Role valueRole,
                                              int maxIgnoredBlankLines
  ) {
    if (childType == PhpTokenTypes.VARIABLE || childType == PhpTokenTypes.IDENTIFIER) {
      // For example, with maxIgnoredBlankLines of 1, groups split by one blank line still share
      // columns, but two blank lines start new ones.
      ASTNode prevGroupCandidate = findPrevAlignmentGroupNodeCandidate(superParent, maxIgnoredBlankLines);

      if (prevGroupCandidate == null || prevGroupCandidate.getElementType() != groupType) {
        final PhpAlignmentProcessor parentProcessor = findParentAlignmentProcessor(myContainingBlock, nameRole);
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
    else {
      return null;
    }
  }

  /**
   * Returns the node before currNode after skipping one whitespace node and one comment that
   * shares a line with that node. Null means the group ends: whitespace holds at least
   * maxIgnoredBlankLines + 2 newlines, a comment spans lines, or a comment stands on its own line.
   */
  @Nullable
  private static ASTNode findPrevAlignmentGroupNodeCandidate(@NotNull ASTNode currNode, int maxIgnoredBlankLines) {
    ASTNode prevNode = currNode.getTreePrev();

    if (prevNode != null && prevNode.getPsi() instanceof PsiWhiteSpace) {
      if (StringUtil.countChars(prevNode.getText(), '\n') >= maxIgnoredBlankLines + 2) {
        return null;
      }
      prevNode = prevNode.getTreePrev();
    }

    // For example, "$a = 1; // note" followed by a newline skips the trailing comment and yields
    // the $a statement. A comment preceded by a newline yields null instead.
    if (prevNode != null && (prevNode.getElementType() == PhpTokenTypes.C_STYLE_COMMENT || prevNode.getElementType() == PhpTokenTypes.LINE_COMMENT)) {
      if (prevNode.textContains('\n')) {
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
        PhpAlignmentProcessor parentProcessor = ((ProcessorContainer)parent).getAlignmentProcessor();
        if (role == null || parentProcessor.getAlignment(role) != null) {
          return parentProcessor;
        }
      }
      parent = parent.getParent();
    }

    return null;
  }

  /**
   * Keys into each processor's map; each processor holds at most one Alignment per role at any
   * time.
   */
  public enum Role {
    ARRAY_ELEMENT,
    ARRAY_HASH_SIGN,
    ASSIGNMENT,
    PHP_DOC_PARAM_NAME,
    PHP_DOC_PARAM_COMMENT,
    PHP_DOC_COMMENT,
    CHAINED_CALL,

    FIELD_NAME,
    FIELD_VALUE,

    CONST_NAME,
    CONST_VALUE,

    COMMENT
  }

  /**
   * True only for nodes whose parent is a doc comment or a tag value, other than tags, special
   * tags, leading asterisks and the comment end. A null or parentless node gives false.
   */
  private static boolean mayHavePhpDocAlignment(@Nullable ASTNode node) {
    if (node != null) {
      final IElementType nodeType = node.getElementType();
      final ASTNode parent = node.getTreeParent();

      if (parent != null) {
        return (parent.getPsi() instanceof PhpDocComment || parent.getElementType() == PhpDocElementTypes.phpDocTagValue) &&
               !(node.getPsi() instanceof PhpDocTag) &&
               node.getElementType() != PhpDocElementTypes.phpDocSpecialTag &&
               nodeType != PhpDocTokenTypes.DOC_LEADING_ASTERISK &&
               nodeType != PhpDocTokenTypes.DOC_COMMENT_END;
      }
    }

    return false;
  }

  /**
   * Blocks that carry a processor; the parent searches in this class only stop at blocks of this
   * kind.
   */
  interface ProcessorContainer extends BlockWithParent {
    PhpAlignmentProcessor getAlignmentProcessor();
  }
}

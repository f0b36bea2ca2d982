/*
 * Static helpers for the PHP formatter. They classify element and token types through fixed token
 * sets, and walk ASTNode and PSI trees through parents, previous siblings and first or last
 * children to decide alignment, spacing, body membership and file headers. No member keeps mutable
 * state; every method works only on the nodes, elements or blocks passed in. Several walks share
 * one pattern: step backward over whitespace (and in isImmediatelyAfter also comments), then test
 * the type of the first remaining sibling. isAfterLeftBrace builds on isPrecededBy, belongsToBody
 * on isClassMemberMember, isControlStatement and isImmediatelyAfter, and endsWith on
 * getEndingNodeOfType.
 */
package com.jetbrains.php.lang.formatter;

import com.intellij.formatting.Block;
import com.intellij.formatting.DependentSpacingRule;
import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.openapi.fileTypes.StdFileTypes;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.TokenType;
import com.intellij.psi.formatter.FormatterUtil;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.Statement;
import org.jetbrains.annotations.Contract;
import static com.jetbrains.php.lang.psi.BasicPhpPsiUtil.getPrevSiblingIgnoreWhitespace;
import static com.jetbrains.php.lang.psi.BasicPhpPsiUtil.isOfType;

/**
 * Implementing PhpElementTypes lets the inherited element types and sets such as IF, STATEMENTS,
 * ASSIGNMENTS, tsCOMMENTS and ANY_GROUP_STATEMENT be used without qualification.
 */
public class PhpFormatterUtil implements PhpElementTypes {

  // Requires at least one line feed when the dependent range has no line feeds
  static final DependentSpacingRule LINE_BREAK_IF_NO_OTHER_LINE_BREAK =
    new DependentSpacingRule(DependentSpacingRule.Trigger.DOES_NOT_HAVE_LINE_FEEDS).
      registerData(DependentSpacingRule.Anchor.MIN_LINE_FEEDS, 1);

  /**
   * Statement element types, not keyword tokens, tested by isControlStatement; belongsToBody
   * applies it to the parent of a child.
   */
  private static final TokenSet CONTROL_STATEMENTS =
    TokenSet.create(IF, ELSE, ELSE_IF, DO_WHILE, SWITCH, WHILE, FOR, FOREACH, TRY, CATCH, FINALLY, CASE, CASE_DEFAULT);

  /**
   * Besides keyword tokens this set also holds the CATCH and FINALLY statement types, so
   * belongsToBody reports a catch or finally child as not part of a body.
   */
  public static final TokenSet CONTROL_STATEMENTS_KEYWORDS = TokenSet.create(PhpTokenTypes.kwIF, PhpTokenTypes.kwELSE, PhpTokenTypes.kwELSEIF,
                                                                             PhpTokenTypes.kwWHILE, PhpTokenTypes.kwDO, PhpTokenTypes.kwSWITCH,
                                                                             PhpTokenTypes.kwCASE, PhpTokenTypes.kwDEFAULT, PhpTokenTypes.kwFOR,
                                                                             PhpTokenTypes.kwFOREACH, PhpTokenTypes.kwTRY, PhpTokenTypes.kwCATCH,
                                                                             PhpTokenTypes.kwFINALLY, CATCH, FINALLY);

  public static final TokenSet ASSIGNMENT_OPERATORS =
    TokenSet.create(PhpTokenTypes.opASGN, PhpTokenTypes.opAND_ASGN, PhpTokenTypes.opBIT_AND_ASGN, PhpTokenTypes.opBIT_OR_ASGN,
                    PhpTokenTypes.opBIT_XOR_ASGN, PhpTokenTypes.opCONCAT_ASGN, PhpTokenTypes.opDIV_ASGN, PhpTokenTypes.opMINUS_ASGN,
                    PhpTokenTypes.opMUL_ASGN, PhpTokenTypes.opEXP_ASGN, PhpTokenTypes.opOR_ASGN, PhpTokenTypes.opPLUS_ASGN,
                    PhpTokenTypes.opREM_ASGN, PhpTokenTypes.opSHIFT_LEFT_ASGN, PhpTokenTypes.opSHIFT_RIGHT_ASGN);

  /**
   * Mixes composite element types with the kwAS and kwNEW tokens; isAlignable joins it with the
   * unary and binary expression sets and the ternary type.
   */
  private static final TokenSet ALIGNABLE_ELEMENTS =
    TokenSet.create(SELF_ASSIGNMENT_EXPRESSION, ASSIGNMENT_EXPRESSION, POSTFIX_EXPRESSION, VARIABLE, ARRAY_CREATION_EXPRESSION,
                    ARRAY_ACCESS_EXPRESSION, HASH_ARRAY_ELEMENT, ARRAY_VALUE, PhpTokenTypes.kwAS, PARAMETER, NUMBER, STRING,
                    FUNCTION_CALL, METHOD_REFERENCE, CLASS_REFERENCE, FIELD_REFERENCE, CONSTANT_REF, CLASS_CONSTANT_REFERENCE,
                    NEW_EXPRESSION, PhpTokenTypes.kwNEW);

  /**
   * Closing keywords of the colon-based alternative syntax, tested by isAltSyntaxEndKeyword.
   */
  private static final TokenSet ALTSYNTAX_END_KEYWORDS =
    TokenSet.create(PhpTokenTypes.kwENDFOREACH, PhpTokenTypes.kwENDIF, PhpTokenTypes.kwENDDECLARE, PhpTokenTypes.kwENDFOR,
                    PhpTokenTypes.kwENDSWITCH, PhpTokenTypes.kwENDWHILE);

  /**
   * Operator tokens only; assignment operators sit in ASSIGNMENT_OPERATORS instead.
   */
  static public final TokenSet BINARY_OPERATORS =
    TokenSet.create(PhpTokenTypes.opAND, PhpTokenTypes.opBIT_AND, PhpTokenTypes.opBIT_OR, PhpTokenTypes.opBIT_XOR, PhpTokenTypes.opCONCAT,
                    PhpTokenTypes.opDIV, PhpTokenTypes.opEQUAL, PhpTokenTypes.opGREATER, PhpTokenTypes.opGREATER_OR_EQUAL,
                    PhpTokenTypes.opIDENTICAL, PhpTokenTypes.opLESS, PhpTokenTypes.opLESS_OR_EQUAL, PhpTokenTypes.opLIT_AND,
                    PhpTokenTypes.opLIT_OR, PhpTokenTypes.opLIT_XOR, PhpTokenTypes.opMINUS, PhpTokenTypes.opMUL, PhpTokenTypes.opEXP,
                    PhpTokenTypes.opNOT_EQUAL, PhpTokenTypes.opNOT_IDENTICAL, PhpTokenTypes.opOR, PhpTokenTypes.opPLUS,
                    PhpTokenTypes.opREM, PhpTokenTypes.opSHIFT_LEFT, PhpTokenTypes.opSHIFT_RIGHT);

  static public final TokenSet MODIFIERS =
    TokenSet.create(PhpTokenTypes.kwPRIVATE, PhpTokenTypes.kwPUBLIC, PhpTokenTypes.kwPROTECTED, PhpTokenTypes.kwSTATIC,
                    PhpTokenTypes.kwABSTACT);

  /**
   * The array keyword plus opening and closing parentheses and square brackets, in both
   * directions.
   */
  static public final TokenSet ARRAY_SURROUNDING_ELEMENTS =
    TokenSet.create(PhpTokenTypes.kwARRAY, PhpTokenTypes.chLPAREN, PhpTokenTypes.chLBRACKET, PhpTokenTypes.chRPAREN,
                    PhpTokenTypes.chRBRACKET);

  /** A group statement that is the body of a namespace declaration without braces. */
  public static boolean isInNamespaceDeclaration(ASTNode node) {
    final ASTNode parent = node.getTreeParent();
    // The parent must be the namespace element itself; a group whose first child is '{' is the
    // braced form and is excluded.
    return parent != null && parent.getElementType() == PhpStubElementTypes.NAMESPACE && !isBracedGroup(node);
  }

  public static boolean isAssignment(IElementType elType) {
    return ASSIGNMENTS.contains(elType);
  }

  public static boolean isControlStatement(IElementType myType) {
    return CONTROL_STATEMENTS.contains(myType);
  }

  public static boolean isAssignmentOperator(IElementType childType) {
    return ASSIGNMENT_OPERATORS.contains(childType);
  }

  public static boolean isAlignable(IElementType childType) {
    return UNARY_EXPRESSIONS.contains(childType) || BINARY_EXPRESSIONS.contains(childType) ||
           ALIGNABLE_ELEMENTS.contains(childType) || childType == TERNARY_EXPRESSION;
  }

  public static boolean isClassField(IElementType childType) {
    return childType == CLASS_FIELDS;
  }

  public static boolean isCastOperator(IElementType childType) {
    return PhpTokenTypes.CAST_OPERATORS.contains(childType);
  }

  public static boolean isLogicalOperator(IElementType childType) {
    // Only the symbolic opAND and opOR count; the opLIT_AND, opLIT_OR and opLIT_XOR tokens do not.
    return childType == PhpTokenTypes.opAND || childType == PhpTokenTypes.opOR;
  }

  public static boolean isEqualityOperator(IElementType childType) {
    return childType == PhpTokenTypes.opEQUAL || childType == PhpTokenTypes.opNOT_EQUAL || childType == PhpTokenTypes.opIDENTICAL ||
           childType == PhpTokenTypes.opNOT_IDENTICAL;
  }

  public static boolean isComparisonOperator(IElementType childType) {
    return childType == PhpTokenTypes.opGREATER || childType == PhpTokenTypes.opGREATER_OR_EQUAL || childType == PhpTokenTypes.opLESS ||
           childType == PhpTokenTypes.opLESS_OR_EQUAL;
  }

  public static boolean isBitwiseOperator(IElementType childType) {
    // Includes the unary opBIT_NOT, which BINARY_OPERATORS does not contain.
    return childType == PhpTokenTypes.opBIT_AND || childType == PhpTokenTypes.opBIT_NOT || childType == PhpTokenTypes.opBIT_OR ||
           childType == PhpTokenTypes.opBIT_XOR;
  }

  public static boolean isAdditiveOperator(IElementType childType) {
    return childType == PhpTokenTypes.opPLUS || childType == PhpTokenTypes.opMINUS;
  }

  public static boolean isMultiplicativeOperator(IElementType childType) {
    // Exponentiation (opEXP) is grouped with multiplication, division and remainder here.
    return childType == PhpTokenTypes.opDIV || childType == PhpTokenTypes.opMUL || childType == PhpTokenTypes.opEXP ||
           childType == PhpTokenTypes.opREM;
  }

  public static boolean isShiftOperator(IElementType childType) {
    return childType == PhpTokenTypes.opSHIFT_LEFT || childType == PhpTokenTypes.opSHIFT_RIGHT;
  }

  public static boolean someStatementLevel(IElementType child1Type) {
    // FUNCTION is added to the statement set so function declarations are also treated as
    // statement level.
    return STATEMENTS.contains(child1Type) || child1Type == FUNCTION;
  }

  public static boolean isClassMemberMember(IElementType child1Type) {
    // belongsToBody uses this set to decide which children of a class element count as its body.
    return child1Type == CLASS_METHOD || child1Type == CLASS_FIELDS || child1Type == ENUM_CASE || child1Type == CLASS_CONSTANTS ||
           child1Type == FUNCTION ||
           child1Type == VARIABLE || child1Type == USE_LIST;
  }

  public static boolean isGlobalDeclaration(IElementType child1Type) {
    return child1Type == CLASS || child1Type == FUNCTION || child1Type == VARIABLE;
  }

  static boolean isCaseBlock(IElementType elType) {
    return elType == CASE || elType == CASE_DEFAULT;
  }

  static boolean isAltSyntaxEndKeyword(IElementType elType) {
    return ALTSYNTAX_END_KEYWORDS.contains(elType);
  }

  static ASTNode getTopmostNode(ASTNode node) {
    // Climbs parent links until none is left; a node that already has no parent is returned as is.
    // The node must not be null.
    ASTNode currNode = node;
    while (currNode.getTreeParent() != null) {
      currNode = currNode.getTreeParent();
    }

    return currNode;
  }

  @Nullable
  static ASTNode findAssociatedNode(@NotNull ASTNode node, int nChars, Language lang) {
    PsiElement element;
    PsiFile currFile;
    int startOffset;
    int endOffset;

    // The assertion only fires when Java assertions are enabled; otherwise a null PSI would fail
    // at the next call.
    element = node.getPsi();
    assert element != null : "node PSI cannot be null";
    currFile = element.getContainingFile();
    if (currFile == null) {
      return null;
    }

    // A positive nChars gives a window starting at the node start, a negative one a window ending
    // at the node end; for a node spanning 10..20, nChars 3 gives 10..13 and nChars -3 gives
    // 17..20. With nChars 0 the else branch yields an empty window at the node end.
    if (nChars > 0) {
      startOffset = node.getStartOffset();
      endOffset = startOffset + nChars;
    }
    else {
      endOffset = node.getTextRange().getEndOffset();
      startOffset = endOffset + nChars;
    }

    // Looks up the element in the requested language at the window start and returns it only when
    // its range covers the whole window; an element that ends before the window ends yields null.
    element = currFile.getViewProvider().findElementAt(startOffset, lang);
    if (element != null) {
      if (element.getTextRange().containsRange(startOffset, endOffset)) {
        return element.getNode();
      }
    }

    return null;
  }

  static boolean isNodeAtOrAfter(ASTNode node, IElementType elType) {
    // Starts with the node itself, so a node of elType matches; then only earlier siblings are
    // checked, never parents.
    ASTNode currNode = node;
    while (currNode != null) {
      if (currNode.getElementType() == elType) {
        return true;
      }
      currNode = currNode.getTreePrev();
    }

    return false;
  }

  @Nullable
  static ASTNode getTopExpression(ASTNode node) {
    // Scans only direct children of the nearest enclosing statement and returns the first binary
    // expression among them, or null when there is none or no statement encloses the node.
    ASTNode boundStatement = getBoundStatement(node);

    if (boundStatement != null) {
      ASTNode child = boundStatement.getFirstChildNode();

      while (child != null) {
        if (BINARY_EXPRESSIONS.contains(child.getElementType())) {
          return child;
        }
        child = child.getTreeNext();
      }
    }

    return null;
  }

  @Nullable
  public static ASTNode getBoundStatement(ASTNode node) {
    // Starts at the parent, so the node itself is never returned even when it is a statement;
    // class field declarations also count as a bound.
    ASTNode parent = node.getTreeParent();

    while (parent != null) {
      if (STATEMENTS.contains(parent.getElementType()) || parent.getElementType() == CLASS_FIELDS) {
        return parent;
      }
      parent = parent.getTreeParent();
    }

    return null;
  }

  static boolean isBinaryOperator(IElementType eType) {
    return BINARY_OPERATORS.contains(eType);
  }

  static boolean isPrecededBy(ASTNode node, IElementType eType) {
    // Skips whitespace siblings only; a comment in between stops the walk and is the node that
    // gets compared.
    ASTNode prevNode = node.getTreePrev();

    while (prevNode != null && (prevNode.getPsi() instanceof PsiWhiteSpace)) {
      prevNode = prevNode.getTreePrev();
    }

    if (prevNode == null) {
      return false;
    }

    return prevNode.getElementType() == eType;
  }

  static boolean isPrecededBy(ASTNode node, TokenSet tokens) {
    // Same walk as the single-type overload, with a set membership test at the end.
    ASTNode prevNode = node.getTreePrev();

    while (prevNode != null && (prevNode.getPsi() instanceof PsiWhiteSpace)) {
      prevNode = prevNode.getTreePrev();
    }

    if (prevNode == null) {
      return false;
    }

    return tokens.contains(prevNode.getElementType());
  }

  static boolean isAfterLeftBrace(ASTNode node) {
    // Checks for the '(' token. If the node is the first child of its parent and is not a group
    // statement, the question is passed up. For example, a variable that is the first child of an
    // expression directly following '(' yields true.
    if (isPrecededBy(node, PhpTokenTypes.chLPAREN)) {
      return true;
    }

    ASTNode parent = node.getTreeParent();
    if (parent != null && !ANY_GROUP_STATEMENT.contains(node.getElementType()) && parent.getFirstChildNode() == node) {
      return isAfterLeftBrace(parent);
    }

    return false;
  }

  public static boolean containsIncompleteElement(ASTNode node) {
    // Only direct children are checked for incompleteness, not deeper descendants; a null node
    // yields false.
    if (node == null) {
      return false;
    }

    ASTNode currChild = node.getFirstChildNode();
    while (currChild != null) {
      if (FormatterUtil.isIncomplete(currChild)) {
        return true;
      }
      currChild = currChild.getTreeNext();
    }

    return false;
  }

  static boolean isSimpleGroup(ASTNode groupNode) {
    // Any line break in the group text, even one inside a string or comment, makes it not simple.
    if (groupNode == null || groupNode.textContains('\n')) {
      return false;
    }

    ASTNode childNode = groupNode.getFirstChildNode();
    int statementCount = 0;
    while (childNode != null) {
      IElementType childType = childNode.getElementType();
      // Counts every child except braces and whitespace, comments included. "{}" counts 0 and "{
      // $a = 1; }" counts 1, both simple, while "{ $a; $b; }" stops at the second.
      if (childType != PhpTokenTypes.chLBRACE && childType != PhpTokenTypes.chRBRACE && !(childNode.getPsi() instanceof PsiWhiteSpace)) {
        statementCount++;
        if (statementCount > 1) {
          return false;
        }
      }
      childNode = childNode.getTreeNext();
    }

    return true;
  }

  static boolean isModifier(IElementType elType) {
    return MODIFIERS.contains(elType);
  }

  static boolean isUnmatchedPhpTag(ASTNode node) {
    IElementType thisType = node.getElementType();
    // Only opening tags are considered; any other node type yields false.
    if (thisType != PhpTokenTypes.PHP_OPENING_TAG) {
      return false;
    }

    ASTNode nextNode = node.getTreeNext();
    // A closing tag among later siblings matches this opening tag.
    while (nextNode != null) {
      if (nextNode.getElementType() == PhpTokenTypes.PHP_CLOSING_TAG) {
        return false;
      }

      nextNode = nextNode.getTreeNext();
    }

    ASTNode prevNode = node.getTreePrev();
    // A closing tag, then HTML, then this tag means PHP is being re-entered after an earlier
    // block, which is also not unmatched. Whitespace is not skipped in this check.
    if (prevNode != null && prevNode.getElementType() == HTML) {
      prevNode = prevNode.getTreePrev();
      if (prevNode != null && prevNode.getElementType() == PhpTokenTypes.PHP_CLOSING_TAG) {
        return false;
      }
    }

    return true;
  }

  static boolean isUnderTemplateRoot(PsiElement phpElement) {
    PsiFile file = phpElement.getContainingFile();
    List<PsiFile> rootFiles = file.getViewProvider().getAllFiles();

    // Only HTML-typed files in the view provider are checked. In each, the last top-level child is
    // tried first, then each child of the first top-level child, for an outer PHP element whose
    // range contains the given element.
    for (PsiFile rootFile : rootFiles) {
      if (rootFile.getFileType() == StdFileTypes.HTML) {
        PsiElement child = rootFile.getLastChild();
        assert child != null : "lastChild() is NULL on file type StdFileTypes.HTML!";
        if (child.getNode().getElementType() == PHP_OUTER_TYPE && child.getTextRange().contains(phpElement.getTextRange())) {
          return true;
        }

        child = rootFile.getFirstChild();
        if (child != null) {
          child = child.getFirstChild();
        }

        while (child != null) {
          if (child.getNode().getElementType() == PHP_OUTER_TYPE && child.getTextRange().contains(phpElement.getTextRange())) {
            return true;
          }

          child = child.getNextSibling();
        }
      }
    }

    return false;
  }

  static boolean isAtChainedCall(ASTNode arrowNode) {
    if (arrowNode == null) {
      return false;
    }

    ASTNode parentNode = arrowNode.getTreeParent();
    // Steps over at most one whitespace node; a comment before the node stops the look-back.
    ASTNode methodRef = arrowNode.getTreePrev();
    if (methodRef != null && methodRef.getPsi() instanceof PsiWhiteSpace) {
      methodRef = methodRef.getTreePrev();
    }

    if (methodRef != null && methodRef.getElementType() == METHOD_REFERENCE) {
      return true;
    }

    if (parentNode == null) {
      return false;
    }

    // Besides a directly preceding method reference, a method reference two levels up also marks
    // the node as part of a chained call.
    methodRef = parentNode.getTreeParent();
    if (methodRef != null && methodRef.getElementType() == METHOD_REFERENCE) {
      return true;
    }

    return false;
  }

  static boolean belongsToBody(ASTNode child) {
    IElementType childType = child.getElementType();
    // Rule order matters: braces and group statements are always body, and control keywords and
    // parentheses never are, before the parent is even looked at.
    if (childType == PhpTokenTypes.chRBRACE || childType == PhpTokenTypes.chLBRACE) {
      return true;
    }
    if (ANY_GROUP_STATEMENT.contains(childType)) {
      return true;
    }
    if (CONTROL_STATEMENTS_KEYWORDS.contains(childType)) {
      return false;
    }
    if (childType == PhpTokenTypes.chLPAREN || childType == PhpTokenTypes.chRPAREN) {
      return false;
    }

    // A node without a parent cannot be placed in any body.
    ASTNode treeParent = child.getTreeParent();
    if (treeParent == null) {
      return false;
    }
    IElementType type = treeParent.getElementType();
    if (type == PhpStubElementTypes.CLASS && isClassMemberMember(childType)) {
      return true;
    }
    // Under a control statement only a child right after ')' or else counts, skipping whitespace
    // and comments. In "if ($x) foo();" the call follows ')' and is body, while the condition
    // follows '(' and is not.
    if (isControlStatement(type)) {
      return isImmediatelyAfter(child, PhpTokenTypes.chRPAREN, PhpTokenTypes.kwELSE);
    }
    // Any other child of a group statement is inside the braces or statement list and so is body.
    if (ANY_GROUP_STATEMENT.contains(type)) {
      return true;
    }
    if (type == IF) {
      // A child of an if statement that directly follows the closing parenthesis is its body
      if (childType != PhpTokenTypes.chRPAREN) {
        ASTNode treePrev = child.getTreePrev();
        while (treePrev != null && treePrev.getElementType() == TokenType.WHITE_SPACE) {
          treePrev = treePrev.getTreePrev();
        }
        if (treePrev != null && treePrev.getElementType() == PhpTokenTypes.chRPAREN) {
          return true;
        }
      }
    }
    // A comment whose next non-whitespace sibling is a group statement is kept with that body.
    if (tsCOMMENTS.contains(childType)) {
      ASTNode treeNext = child.getTreeNext();
      while (treeNext != null && treeNext.getElementType() == TokenType.WHITE_SPACE) {
        treeNext = treeNext.getTreeNext();
      }
      if (treeNext!=null && ANY_GROUP_STATEMENT.contains(treeNext.getElementType())) {
        return true;
      }
    }
    return false;
  }

  static boolean isComment(IElementType myType) {
    return myType == PhpTokenTypes.C_STYLE_COMMENT ||
           myType == PhpTokenTypes.LINE_COMMENT ||
           myType == PhpDocElementTypes.DOC_COMMENT;
  }

  static boolean isUnixScriptDefinition(@Nullable ASTNode node) {
    if (node == null) return false;
    String text = node.getText();
    // The trimmed text must be a single line, so a trailing line break is allowed. The "#!/"
    // prefix is tested on the untrimmed text, so leading whitespace fails. "#!/usr/bin/env php\n"
    // passes.
    return !text.trim().contains("\n") && node.getText().startsWith("#!/");
  }

  static boolean isPlusMinusUnaryOperator(IElementType elementType) {
    // Increment and decrement are included alongside unary plus and minus.
    return elementType == PhpTokenTypes.opMINUS || elementType == PhpTokenTypes.opPLUS || elementType == PhpTokenTypes.opINCREMENT ||
           elementType == PhpTokenTypes.opDECREMENT;
  }

  static boolean isAssignmentStatement(ASTNode statement) {
    ASTNode assignmentNode = statement.getFirstChildNode();
    // The statement's first child must be a plain assignment expression.
    if (assignmentNode == null || !(assignmentNode.getElementType() == ASSIGNMENT_EXPRESSION)) {
      return false;
    }

    ASTNode child = assignmentNode.getFirstChildNode();
    while (child != null) {
      // Only the simple '=' token among its direct children counts; the compound operators listed
      // in ASSIGNMENT_OPERATORS do not.
      if (child.getElementType() == PhpTokenTypes.opASGN) {
        return true;
      }

      child = child.getTreeNext();
    }

    return false;
  }

  static boolean isBlockGroupStatement(ASTNode node) {
    // Unlike isBracedGroup, the node type must also be GROUP_STATEMENT.
    if (node.getElementType() != GROUP_STATEMENT) {
      return false;
    }

    ASTNode firstChild = node.getFirstChildNode();
    return firstChild != null && firstChild.getElementType() == PhpTokenTypes.chLBRACE;
  }

  static Block getLastInternalBlock(Block block) {
    // Follows the last sub-block down to a leaf; a block without sub-blocks is returned itself,
    // and recursion depth equals the nesting depth.
    final List<Block> childBlocks = block.getSubBlocks();

    if (childBlocks.size() > 0) {
      Block lastBlock = childBlocks.get(childBlocks.size() - 1);
      return getLastInternalBlock(lastBlock);
    }

    return block;
  }

  static boolean isImmediatelyAfter(ASTNode node, IElementType... types) {
    ASTNode prevNode = node.getTreePrev();
    // Unlike isPrecededBy, comments are skipped as well as whitespace. With no types given the
    // result is always false.
    while (prevNode != null && (prevNode.getPsi() instanceof PsiWhiteSpace || prevNode.getPsi() instanceof PsiComment)) {
      prevNode = prevNode.getTreePrev();
    }

    if (prevNode != null) {
      IElementType prevType = prevNode.getElementType();
      for (IElementType type : types) {
        if (type == prevType) {
          return true;
        }
      }
    }

    return false;
  }

  static boolean startsWith(@Nullable ASTNode node, @NotNull IElementType type) {
    if (node == null) {
      return false;
    }

    // The node itself is tested before the chain of first children, so a match can be the node or
    // any leftmost descendant.
    if (node.getElementType() == type) {
      return true;
    }

    return startsWith(node.getFirstChildNode(), type);
  }

  static boolean endsWith(@Nullable ASTNode node, @NotNull IElementType... types) {
    return getEndingNodeOfType(node, types) != null;
  }

  @Nullable
  static ASTNode getEndingNodeOfType(@Nullable ASTNode node, @NotNull IElementType... types) {
    if (node == null) {
      return null;
    }

    IElementType nodeType = node.getElementType();
    for (final IElementType expectedType : types) {
      if (nodeType == expectedType) {
        return node;
      }
    }

    // Descends the last-child chain and returns the outermost match, so for a node whose type is
    // listed the node itself comes back.
    return getEndingNodeOfType(node.getLastChildNode(), types);
  }

  static boolean isAtFirstMethodReference(ASTNode node) {
    // With strict set to false the node's own PSI is tested too, so the nearest method reference
    // may be the node itself.
    PsiElement methodRefHead =
      PsiTreeUtil.findFirstParent(node.getPsi(), false, new Condition<PsiElement>() {
        public boolean value(PsiElement psiElement) {
          return psiElement instanceof MethodReference;
        }
      });

    if (methodRefHead instanceof MethodReference) {
      PsiElement firstChild = methodRefHead.getFirstChild();
      // A reference with a method or function call among its direct children sits further out in a
      // chain; only the innermost call, with no such child, yields true.
      while (firstChild != null) {
        if (firstChild instanceof MethodReference || firstChild instanceof FunctionReference) {
          return false;
        }
        firstChild = firstChild.getNextSibling();
      }
      return true;
    }
    else {
      return false;
    }
  }

  static boolean isTopMethodReference(@NotNull ASTNode node) {
    ASTNode parent = node.getTreeParent();
    // A root node with no parent yields false; the node's own type is not checked.
    return parent != null && parent.getElementType() != METHOD_REFERENCE;
  }

  static boolean isUnderParentOfType(@NotNull ASTNode node, @NotNull IElementType stopAt, IElementType... types) {
    ASTNode parent = node.getTreeParent();
    // Only strict ancestors below stopAt are tested; reaching stopAt ends the search with false,
    // even when stopAt is one of the types.
    while (parent != null && parent.getElementType() != stopAt) {
      for (IElementType expectedType : types) {
        if (parent.getElementType() == expectedType) {
          return true;
        }
      }
      parent = parent.getTreeParent();
    }

    return false;
  }

  static boolean isBracedGroup(@NotNull ASTNode groupNode) {
    // No type check is made: any node whose first child is '{' counts as braced.
    ASTNode firstChild = groupNode.getFirstChildNode();
    return firstChild != null && firstChild.getElementType() == PhpTokenTypes.chLBRACE;
  }


  @Contract(value = "null -> false", pure = true)
  public static boolean isFileHeader(@Nullable PsiElement comment) {
    if (comment instanceof PsiComment) {
      // The comment must come directly after the opening tag, whitespace aside, inside the first
      // group statement of its parent.
      PsiElement prev = getPrevSiblingIgnoreWhitespace(comment, true);
      if (isOfType(prev, PhpTokenTypes.PHP_OPENING_TAG)) {
        PsiElement parent = comment.getParent();
        if (isOfType(parent, ANY_GROUP_STATEMENT.getTypes())) {
          if (parent.getPrevSibling() == null) {
            PsiElement next = comment.getNextSibling();
            // Without whitespace after it the comment is not taken as a header.
            if (next instanceof PsiWhiteSpace) {
              // Exactly one line break followed by a class, function, constant or statement means
              // the comment documents that declaration. A blank line, two or more breaks, or any
              // other next element keeps it a header.
              if (StringUtil.getLineBreakCount(next.getText()) == 1) {
                next = next.getNextSibling();
                if (next instanceof PhpClass ||
                    next instanceof Function ||
                    next instanceof Constant ||
                    next instanceof Statement) {
                  return false;
                }
              }
              return true;
            }
          }
        }
      }
    }
    return false;
  }
}

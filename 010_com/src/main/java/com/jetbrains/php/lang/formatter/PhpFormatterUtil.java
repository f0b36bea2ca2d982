/*
 * Static helpers for the PHP formatter that classify element types and inspect AST nodes around a
 * given node, by walking previous and next siblings, ancestors, and first or last child chains.
 * All fields are immutable token sets plus one spacing rule, so the methods share no mutable state
 * and can be called in any order. Several helpers build on one another: belongsToBody uses
 * isImmediatelyAfter, isControlStatement and isClassMemberMember, endsWith and getEndingMethodRef
 * use getEndingNodeOfType, isShortMultilineClosure uses isMultilineClosure, and
 * isMultilineChainedCall uses willChainedCallBeWrapped and getArrowOrQuestBeforeMethodRef.
 */
package com.jetbrains.php.lang.formatter;

import com.intellij.formatting.Block;
import com.intellij.formatting.DependentSpacingRule;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocStubElementTypes;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.Statement;

import java.util.List;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.jetbrains.php.lang.lexer.PhpTokenTypes.*;
import static com.jetbrains.php.lang.psi.BasicPhpPsiUtil.getPrevSiblingIgnoreWhitespace;
import static com.jetbrains.php.lang.psi.BasicPhpPsiUtil.isOfType;

/**
 * Implementing PhpElementTypes brings its element type constants into scope, so they can be
 * written without qualification below.
 */
public class PhpFormatterUtil implements PhpElementTypes {

  /**
   * When the dependent text range contains no line feed, this rule asks for at least one line
   * feed.
   */
  public static final DependentSpacingRule LINE_BREAK_IF_NO_OTHER_LINE_BREAK =
    new DependentSpacingRule(DependentSpacingRule.Trigger.DOES_NOT_HAVE_LINE_FEEDS).registerData(DependentSpacingRule.Anchor.MIN_LINE_FEEDS, 1);

  /**
   * Holds statement node types, while CONTROL_STATEMENTS_KEYWORDS below holds keyword tokens;
   * isControlStatement tests a parent's type against this set.
   */
  private static final TokenSet CONTROL_STATEMENTS = TokenSet.create(
    IF, ELSE, ELSE_IF, DO_WHILE, SWITCH, WHILE, FOR, FOREACH, TRY, CATCH, FINALLY, CASE, CASE_DEFAULT);

  /**
   * Besides keyword tokens, this set also holds the CATCH and FINALLY element types, so
   * belongsToBody returns false for those nodes unless an earlier check in it has already matched.
   */
  public static final TokenSet CONTROL_STATEMENTS_KEYWORDS = TokenSet.create(
    kwIF, kwELSE, kwELSEIF, kwWHILE, kwDO, kwSWITCH, kwCASE, kwDEFAULT, kwFOR, kwFOREACH, kwTRY, kwCATCH, kwFINALLY, CATCH, FINALLY);

  /**
   * Used by isAlignable together with the unary and binary expression sets and the ternary type.
   */
  private static final TokenSet ALIGNABLE_ELEMENTS = TokenSet.create(
    SELF_ASSIGNMENT_EXPRESSION, ASSIGNMENT_EXPRESSION, POSTFIX_EXPRESSION, VARIABLE, ARRAY_CREATION_EXPRESSION, ARRAY_ACCESS_EXPRESSION,
    HASH_ARRAY_ELEMENT, ARRAY_VALUE, kwAS, NOT_PROMOTED_PARAMETER, PROMOTED_FIELD_PARAMETER, NUMBER, STRING, FUNCTION_CALL, METHOD_REFERENCE,
    CLASS_REFERENCE, FIELD_REFERENCE, CONSTANT_REF, CLASS_CONSTANT_REFERENCE, NEW_EXPRESSION, kwNEW
  );
  private static final TokenSet ALTSYNTAX_END_KEYWORDS = TokenSet.create(kwENDFOREACH, kwENDIF, kwENDDECLARE, kwENDFOR, kwENDSWITCH, kwENDWHILE);
  /**
   * Backs isBinaryOperator. opBIT_NOT is absent here although isBitwiseOperator accepts it.
   */
  public static final TokenSet BINARY_OPERATORS = TokenSet.create(
    opAND, opBIT_AND, opBIT_OR, opBIT_XOR, opCONCAT, opDIV, opEQUAL, opGREATER, opGREATER_OR_EQUAL, opIDENTICAL, opLESS, opLESS_OR_EQUAL,
    opLIT_AND, opLIT_OR, opLIT_XOR, opMINUS, opMUL, opEXP, opNOT_EQUAL, opNOT_IDENTICAL, opOR, opPLUS,
    opREM, opSHIFT_LEFT, opSHIFT_RIGHT);
  public static final TokenSet MODIFIERS = TokenSet.create(kwPRIVATE, kwPUBLIC, kwPROTECTED, kwSTATIC, kwABSTRACT);
  public static final TokenSet ARRAY_SURROUNDING_ELEMENTS =
    TokenSet.create(kwARRAY, chLPAREN, chLBRACKET, chRPAREN, chRBRACKET);

  public static final TokenSet BUILT_IN_FUNCTIONS = TokenSet.create(EXIT_EXPRESSION, EMPTY_EXPRESSION, MULTIASSIGNMENT_EXPRESSION, UNSET,
                                                                    EVAL_EXPRESSION, ISSET_EXPRESSION);

  public static boolean isAssignment(IElementType elType) {
    return ASSIGNMENTS.contains(elType);
  }

  public static boolean isControlStatement(IElementType myType) {
    return CONTROL_STATEMENTS.contains(myType);
  }

  public static boolean isAssignmentOperator(IElementType childType) {
    return PhpTokenTypes.tsASGN_OPS.contains(childType);
  }

  public static boolean isAlignable(IElementType childType) {
    return UNARY_EXPRESSIONS.contains(childType)
      || BINARY_EXPRESSIONS.contains(childType)
      || ALIGNABLE_ELEMENTS.contains(childType)
      || childType == TERNARY_EXPRESSION;
  }

  public static boolean isClassField(IElementType childType) {
    return childType == CLASS_FIELDS;
  }

  public static boolean isCastOperator(IElementType childType) {
    return PhpTokenTypes.CAST_OPERATORS.contains(childType);
  }

  /**
   * Covers only the symbolic operators; the word forms (opLIT_AND, opLIT_OR) are not matched.
   */
  public static boolean isLogicalOperator(IElementType childType) {
    return childType == PhpTokenTypes.opAND || childType == PhpTokenTypes.opOR;
  }

  public static boolean isEqualityOperator(IElementType childType) {
    return childType == PhpTokenTypes.opEQUAL
      || childType == PhpTokenTypes.opNOT_EQUAL
      || childType == PhpTokenTypes.opIDENTICAL
      || childType == PhpTokenTypes.opNOT_IDENTICAL;
  }

  public static boolean isComparisonOperator(IElementType childType) {
    return childType == PhpTokenTypes.opGREATER
      || childType == PhpTokenTypes.opGREATER_OR_EQUAL
      || childType == PhpTokenTypes.opLESS
      || childType == PhpTokenTypes.opLESS_OR_EQUAL;
  }

  public static boolean isBitwiseOperator(IElementType childType) {
    return childType == PhpTokenTypes.opBIT_AND
      || childType == PhpTokenTypes.opBIT_NOT
      || childType == PhpTokenTypes.opBIT_OR
      || childType == PhpTokenTypes.opBIT_XOR;
  }

  public static boolean isAdditiveOperator(IElementType childType) {
    return childType == PhpTokenTypes.opPLUS || childType == PhpTokenTypes.opMINUS;
  }

  public static boolean isMultiplicativeOperator(IElementType childType) {
    return childType == PhpTokenTypes.opDIV
      || childType == PhpTokenTypes.opMUL
      || childType == PhpTokenTypes.opEXP
      || childType == PhpTokenTypes.opREM;
  }

  public static boolean isShiftOperator(IElementType childType) {
    return childType == PhpTokenTypes.opSHIFT_LEFT || childType == PhpTokenTypes.opSHIFT_RIGHT;
  }

  /**
   * Accepts any statement type and also FUNCTION declarations.
   */
  public static boolean someStatementLevel(IElementType child1Type) {
    return STATEMENTS.contains(child1Type) || child1Type == FUNCTION;
  }

  /**
   * belongsToBody uses this to decide which direct children of a class node lie inside the class
   * body.
   */
  public static boolean isClassMemberMember(IElementType child1Type) {
    return child1Type == CLASS_METHOD
      || child1Type == CLASS_FIELDS
      || child1Type == ENUM_CASE
      || child1Type == CLASS_CONSTANTS
      || child1Type == FUNCTION
      || child1Type == VARIABLE
      || child1Type == USE_LIST;
  }

  public static boolean isGlobalDeclaration(IElementType child1Type) {
    return child1Type == CLASS || child1Type == FUNCTION || child1Type == VARIABLE;
  }

  public static boolean isCaseBlock(IElementType elType) {
    return elType == CASE || elType == CASE_DEFAULT;
  }

  public static boolean isAltSyntaxEndKeyword(IElementType elType) {
    return ALTSYNTAX_END_KEYWORDS.contains(elType);
  }

  /**
   * Scans the node itself and then its earlier siblings under the same parent, without descending
   * into children. For siblings `a b c`, calling it on c with b's type returns true, while calling
   * it on a returns false.
   */
  public static boolean isNodeAtOrAfter(ASTNode node, IElementType elType) {
    for (ASTNode currNode = node; currNode != null; currNode = currNode.getTreePrev()) {
      if (currNode.getElementType() == elType) return true;
    }
    return false;
  }

  @Nullable
  public static ASTNode getBoundStatement(ASTNode node) {
    // Starts at the parent, so the node itself is never returned even when it is a statement. The
    // result is null when no ancestor is a statement or a CLASS_FIELDS node.
    for (ASTNode parent = node.getTreeParent(); parent != null; parent = parent.getTreeParent()) {
      if (STATEMENTS.contains(parent.getElementType()) || parent.getElementType() == CLASS_FIELDS) {
        return parent;
      }
    }
    return null;
  }

  @Contract(value = "null -> false", pure = true)
  public static boolean isBinaryOperator(IElementType eType) {
    return BINARY_OPERATORS.contains(eType);
  }

  /**
   * Skips only whitespace; a comment just before the node is compared as it stands.
   * isImmediatelyAfter skips comments as well.
   */
  public static boolean isPrecededBy(ASTNode node, IElementType eType) {
    ASTNode prevNode = node.getTreePrev();
    while (prevNode != null && prevNode.getPsi() instanceof PsiWhiteSpace) {
      prevNode = prevNode.getTreePrev();
    }
    if (prevNode == null) {
      return false;
    }
    else {
      return prevNode.getElementType() == eType;
    }
  }

  public static boolean isAfter(ASTNode node, IElementType eType) {
    // Compares every earlier sibling without skipping anything, and returns true on the first
    // match anywhere before the node.
    ASTNode prevNode = node;
    do {
      prevNode = prevNode.getTreePrev();
      if (prevNode != null && prevNode.getElementType() == eType) {
        return true;
      }
    }
    while (prevNode != null);
    return false;
  }

  // skips white space
  public static boolean isPrecededBy(ASTNode node, TokenSet tokens) {
    ASTNode prevNode = node.getTreePrev();
    while (prevNode != null && prevNode.getPsi() instanceof PsiWhiteSpace) {
      prevNode = prevNode.getTreePrev();
    }
    if (prevNode == null) {
      return false;
    }
    else {
      return tokens.contains(prevNode.getElementType());
    }
  }

  /**
   * Returns true when the node directly follows `(`, or when it is the first child of a parent
   * that itself qualifies, found by recursing upward. In `($a + $b)`, `$a` is the first child of
   * the binary expression, which follows `(`, so the result is true. The climb stops at group
   * statements, so a brace block is never looked through.
   */
  public static boolean isAfterLeftBrace(ASTNode node) {
    if (isPrecededBy(node, PhpTokenTypes.chLPAREN)) return true;
    ASTNode parent = node.getTreeParent();
    if (parent != null && !ANY_GROUP_STATEMENT.contains(node.getElementType()) && parent.getFirstChildNode() == node) {
      return isAfterLeftBrace(parent);
    }
    else {
      return false;
    }
  }

  public static boolean isSimpleGroup(ASTNode groupNode) {
    // Any line break in the group's text rules it out before children are counted.
    if (groupNode == null || groupNode.textContains('\n')) return false;
    int statementCount = 0;
    // For a class, counting starts at `{`, so the name, modifiers and extends list do not count.
    // If no `{` exists, the loop never runs and the result is true.
    ASTNode childNode = groupNode.getElementType() == PhpStubElementTypes.CLASS ? groupNode.findChildByType(PhpTokenTypes.chLBRACE)
                                                                                : groupNode.getFirstChildNode();
    while (childNode != null) {
      IElementType childType = childNode.getElementType();
      if (childType != PhpTokenTypes.chLBRACE &&
          childType != PhpTokenTypes.chRBRACE &&
          !(childNode.getPsi() instanceof PsiWhiteSpace)) {
        if (++statementCount > 1) {
          return false;
        }
      }
      childNode = childNode.getTreeNext();
    }
    return true;
  }

  /**
   * Steps past the first child, normally `{`, and over any whitespace after it. The group is empty
   * when the next node reached is its last child: `{ }` yields true. A group with no children also
   * yields true, because null equals null. A group with a single child yields false, because the
   * walk reaches null while the last child is not null.
   */
  public static boolean isEmptyGroup(ASTNode groupNode) {
    if (groupNode != null) {
      ASTNode node = groupNode.getFirstChildNode();
      while (node != null) {
        node = node.getTreeNext();
        if (node == null || !(node.getPsi() instanceof PsiWhiteSpace)) {
          break;
        }
      }
      return node == groupNode.getLastChildNode();
    }
    else {
      return false;
    }
  }

  public static boolean isEmptyClass(ASTNode clazz) {
    if (clazz != null) {
      // The class must end in `}`. The walk then goes backward over whitespace and `}` tokens and
      // succeeds only if it lands on `{`.
      ASTNode node = clazz.getLastChildNode();
      if (!isOfType(node, chRBRACE)) return false;
      while (isOfType(node, WHITE_SPACE) || isOfType(node, chRBRACE)) {
        node = node.getTreePrev();
      }
      return isOfType(node, chLBRACE);
    }
    return false;
  }

  public static boolean isModifier(IElementType elType) {
    return MODIFIERS.contains(elType);
  }

  public static boolean isAtChainedCall(ASTNode arrowNode) {
    if (arrowNode == null) {
      return false;
    }
    // The first check covers an arrow whose previous sibling is the method reference the call is
    // made on; one whitespace node in between is skipped. In `$a->b()->c()`, the second arrow
    // follows the inner reference `$a->b()`.
    ASTNode parentNode = arrowNode.getTreeParent();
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
    // Otherwise the arrow counts as chained when its grandparent is a method reference.
    methodRef = parentNode.getTreeParent();
    return methodRef != null && methodRef.getElementType() == METHOD_REFERENCE;
  }

  public static boolean belongsToBody(ASTNode child) {
    IElementType childType = child.getElementType();
    // The order of checks matters: braces and group statements are accepted before keywords and
    // parentheses are rejected, and only then is the parent's type consulted.
    if (childType == PhpTokenTypes.chRBRACE || childType == PhpTokenTypes.chLBRACE) return true;
    if (ANY_GROUP_STATEMENT.contains(childType)) return true;
    if (CONTROL_STATEMENTS_KEYWORDS.contains(childType)) return false;
    if (childType == PhpTokenTypes.chLPAREN || childType == PhpTokenTypes.chRPAREN) return false;

    ASTNode treeParent = child.getTreeParent();
    if (treeParent == null) return false;
    IElementType type = treeParent.getElementType();
    if (type == PhpStubElementTypes.CLASS && isClassMemberMember(childType)) return true;
    // Under a control statement, only a child that follows `)` or `else` counts as body, skipping
    // whitespace and comments, as in the statement after `if ($x)`.
    if (isControlStatement(type)) {
      return isImmediatelyAfter(child, PhpTokenTypes.chRPAREN, PhpTokenTypes.kwELSE);
    }
    if (ANY_GROUP_STATEMENT.contains(type)) return true;
    if (type == IF) {
      ASTNode treePrev = child.getTreePrev();
      while (treePrev != null && treePrev.getElementType() == WHITE_SPACE) {
        treePrev = treePrev.getTreePrev();
      }
      if (treePrev != null && treePrev.getElementType() == PhpTokenTypes.chRPAREN) return true;
    }
    // a comment directly followed by a group statement is part of the body
    if (tsCOMMENTS.contains(childType)) {
      ASTNode treeNext = child.getTreeNext();
      while (treeNext != null && treeNext.getElementType() == WHITE_SPACE) {
        treeNext = treeNext.getTreeNext();
      }
      if (treeNext != null && ANY_GROUP_STATEMENT.contains(treeNext.getElementType())) return true;
    }
    return false;
  }

  public static boolean isComment(IElementType myType) {
    return myType == PhpTokenTypes.C_STYLE_COMMENT
      || myType == PhpTokenTypes.LINE_COMMENT
      || myType == PhpDocStubElementTypes.DOC_COMMENT;
  }

  /**
   * Matches a single-line node (line breaks at its ends are trimmed first) whose text begins with
   * a shebang `#!/`.
   */
  public static boolean isUnixScriptDefinition(@Nullable ASTNode node) {
    if (node == null) return false;
    String text = node.getText();
    return !text.trim().contains("\n") && node.getText().startsWith("#!/");
  }

  public static boolean isPlusMinusUnaryOperator(IElementType elementType) {
    return elementType == PhpTokenTypes.opMINUS
      || elementType == PhpTokenTypes.opPLUS
      || elementType == PhpTokenTypes.opINCREMENT
      || elementType == PhpTokenTypes.opDECREMENT;
  }

  /**
   * Both conditions are required: the statement's first child must be an assignment or
   * self-assignment expression, and that expression must directly contain an assignment operator
   * token.
   */
  public static boolean isAssignmentStatement(ASTNode statement) {
    ASTNode assignmentNode = statement.getFirstChildNode();
    if (assignmentNode != null && isOfType(assignmentNode, ASSIGNMENT_EXPRESSION, SELF_ASSIGNMENT_EXPRESSION)) {
      for (ASTNode child = assignmentNode.getFirstChildNode(); child != null; child = child.getTreeNext()) {
        if (PhpTokenTypes.tsASGN_OPS.contains(child.getElementType())) return true;
      }
      return false;
    }
    return false;
  }

  public static boolean isBlockGroupStatement(ASTNode node) {
    // Requires both a group statement type and `{` as the group's first child.
    return isOfType(node, ANY_GROUP_STATEMENT) && isBracedGroup(node);
  }

  /**
   * Recursively follows the last sub-block down to a leaf; a block without sub-blocks is returned
   * as it is.
   */
  public static Block getLastInternalBlock(Block block) {
    List<Block> childBlocks = block.getSubBlocks();
    if (!childBlocks.isEmpty()) {
      Block lastBlock = childBlocks.get(childBlocks.size() - 1);
      return getLastInternalBlock(lastBlock);
    }
    return block;
  }

  /**
   * Checks whether the node is preceded by any of the given {@code types}, skipping white space and comments.
   */
  public static boolean isImmediatelyAfter(ASTNode node, IElementType... types) {
    ASTNode prevNode = node.getTreePrev();
    while (prevNode != null && (prevNode.getPsi() instanceof PsiWhiteSpace || prevNode.getPsi() instanceof PsiComment)) {
      prevNode = prevNode.getTreePrev();
    }
    if (prevNode != null) {
      IElementType prevType = prevNode.getElementType();
      for (IElementType type : types) {
        if (type == prevType) return true;
      }
    }
    return false;
  }

  /**
   * Follows the chain of first children, so the type may be found at any depth of the node's
   * leftmost path, including the node itself.
   */
  public static boolean startsWith(@Nullable ASTNode node, @NotNull IElementType type) {
    if (node == null) return false;
    if (node.getElementType() == type) return true;
    return startsWith(node.getFirstChildNode(), type);
  }

  public static boolean isMultilineClosure(@Nullable ASTNode function) {
    if (function == null) return false;

    // Scans the function's direct children, but once it meets a child that is a PhpExpression, it
    // moves down to that expression's first child. From there the scan continues among that
    // expression's children, not among the remaining function children.
    for (ASTNode node = function.getFirstChildNode(); node != null; node = node.getTreeNext()) {
      // A line break inside whitespace directly within the parameter list marks the closure as
      // multiline.
      if (node.getElementType() == PARAMETER_LIST &&
          ContainerUtil.exists(node.getChildren(TokenSet.WHITE_SPACE), it -> it.textContains('\n'))) {
        return true;
      }

      if (node.getPsi() instanceof PhpExpression) {
        node = node.getFirstChildNode();
      }

      // Any scanned whitespace node that contains a line break also marks it as multiline.
      if (isOfType(node, WHITE_SPACE) && node.textContains('\n')) {
        return true;
      }
    }

    return false;
  }

  public static boolean isShortMultilineClosure(@Nullable ASTNode node) {
    if (node == null) return false;

    // The node's parent must be a FUNCTION whose own parent is a CLOSURE; only then is the
    // function checked with isMultilineClosure.
    ASTNode function = node.getTreeParent();
    if (!isOfType(function, FUNCTION)) return false;

    ASTNode closure = function.getTreeParent();
    return isOfType(closure, CLOSURE) && isMultilineClosure(function);
  }

  public static boolean endsWith(@Nullable ASTNode node, IElementType @NotNull ... types) {
    return getEndingNodeOfType(node, types) != null;
  }

  @Nullable
  public static ASTNode getEndingNodeOfType(@Nullable ASTNode node, IElementType @NotNull ... types) {
    if (node == null) return null;
    IElementType nodeType = node.getElementType();
    for (IElementType expectedType : types) {
      if (nodeType == expectedType) return node;
    }
    return getEndingNodeOfType(node.getLastChildNode(), types);
  }

  public static boolean isAtFirstMethodReference(ASTNode node) {
    // The search is not strict, so the node itself counts if it is a MethodReference. The result
    // is false when any direct child of the nearest enclosing reference is a FunctionReference,
    // and false when no MethodReference encloses the node.
    PsiElement refParent = PsiTreeUtil.findFirstParent(node.getPsi(), false, element -> element instanceof MethodReference);
    if (refParent instanceof MethodReference) {
      for (PsiElement child = refParent.getFirstChild(); child != null; child = child.getNextSibling()) {
        if (child instanceof FunctionReference) {
          return false;
        }
      }
      return true;
    }
    return false;
  }

  @Nullable
  public static ASTNode getEndingMethodRef(@NotNull ASTNode node) {
    // Only one whitespace node before the given node is skipped; the outermost method reference on
    // the last-child path of the preceding node is then returned.
    ASTNode refNode = node.getTreePrev();
    if (refNode != null && refNode.getElementType() == WHITE_SPACE) {
      refNode = refNode.getTreePrev();
    }
    if (refNode == null) return null;
    return getEndingNodeOfType(refNode, METHOD_REFERENCE);
  }

  public static boolean isMultilineChainedCall(@Nullable ASTNode methodRef, @NotNull CommonCodeStyleSettings settings) {
    if (methodRef == null) {
      return false;
    }

    // A chain that the wrap setting will wrap counts as multiline even if it is currently written
    // on one line.
    if (willChainedCallBeWrapped(methodRef, settings)) {
      return true;
    }

    // Walks inward through nested METHOD_REFERENCE children and returns true as soon as an arrow,
    // or the `?` before a `?->`, sits directly after whitespace containing a line break. The
    // result is false once a reference has no arrow or the innermost reference is passed.
    ASTNode currentMethodRef = methodRef;
    while (currentMethodRef != null) {
      ASTNode arrowOrQuest = getArrowOrQuestBeforeMethodRef(currentMethodRef);
      if (arrowOrQuest == null) return false;
      ASTNode whiteSpace = arrowOrQuest.getTreePrev();
      if (whiteSpace != null && whiteSpace.getElementType() == WHITE_SPACE && whiteSpace.textContains('\n')) {
        return true;
      }
      currentMethodRef = currentMethodRef.findChildByType(METHOD_REFERENCE);
    }

    return false;
  }

  @Nullable
  public static ASTNode getLastMethodCall(@Nullable ASTNode arrow) {
    if (arrow == null) return null;

    // The arrow must belong to the innermost call of a chain, meaning a reference with no nested
    // reference, and that call must sit inside another reference. For `$a->b()->c()->d()`, the
    // arrow of `$a->b()` yields the outermost `...->d()`. A single call yields null.
    ASTNode ref = arrow.getTreeParent();
    if (!isOfType(ref, METHOD_REFERENCE)) return null;
    if (ref.getChildren(TokenSet.create(METHOD_REFERENCE)).length != 0) return null;

    ASTNode parent = ref.getTreeParent();
    if (!isOfType(parent, METHOD_REFERENCE)) return null;

    while (isOfType(parent.getTreeParent(), METHOD_REFERENCE)) {
      parent = parent.getTreeParent();
    }

    return parent;
  }

  @Nullable
  public static ASTNode getArrowOrQuestBeforeMethodRef(@Nullable ASTNode methodRef) {
    if (methodRef == null) return null;
    // For a nullsafe `?->`, the `?` token directly before the arrow is returned, so callers look
    // at whitespace ahead of the whole operator.
    ASTNode arrow = methodRef.findChildByType(ARROW);
    if (arrow == null) return null;
    ASTNode quest = arrow.getTreePrev();
    if (quest != null && quest.getElementType() == opQUEST) {
      return quest;
    }
    return arrow;
  }

  public static boolean willChainedCallBeWrapped(@NotNull ASTNode node, @NotNull CommonCodeStyleSettings settings) {
    // Bit value 2 is CommonCodeStyleSettings.WRAP_ALWAYS. Without it, nothing is forced to wrap.
    // With it, only a reference that contains a nested reference, meaning a second or later call
    // in a chain, is wrapped.
    if ((settings.METHOD_CALL_CHAIN_WRAP & 2) == 0) {
      return false;
    }
    return node.findChildByType(METHOD_REFERENCE) != null;
  }

  public static boolean isTopMethodReference(@NotNull ASTNode node) {
    // A root node with no parent is not treated as a top reference.
    ASTNode parent = node.getTreeParent();
    return parent != null && parent.getElementType() != METHOD_REFERENCE;
  }

  public static boolean isBracedGroup(@NotNull ASTNode groupNode) {
    ASTNode firstChild = groupNode.getFirstChildNode();
    if (firstChild == null) return false;
    return firstChild.getElementType() == PhpTokenTypes.chLBRACE;
  }

  public static boolean isUnderParentOfType(@NotNull ASTNode node, @NotNull IElementType stopAt, IElementType... types) {
    // Checks strict ancestors only and stops before a node of type stopAt, so stopAt itself is
    // never compared with types.
    for (ASTNode parent = node.getTreeParent(); parent != null && parent.getElementType() != stopAt; parent = parent.getTreeParent()) {
      for (IElementType expectedType : types) {
        if (parent.getElementType() == expectedType) return true;
      }
    }
    return false;
  }

  @Nullable
  public static ASTNode findOuterNextSiblingNoLineFeedsBetween(@NotNull ASTNode node) {
    // Skips at most one whitespace node, and gives up with null if it holds a line break. If the
    // node is last among its siblings, the search repeats from the parent, stopping with null at
    // the file level. For `foo(); // c`, called on `;` inside a statement, it climbs to the
    // statement and returns the comment.
    ASTNode next = node.getTreeNext();
    if (next != null && next.getPsi() instanceof PsiWhiteSpace) {
      if (next.textContains('\n')) return null;
      next = next.getTreeNext();
    }
    if (next == null) {
      ASTNode parent = node.getTreeParent();
      if (parent == null || parent.getPsi() instanceof PsiFile) return null;
      return findOuterNextSiblingNoLineFeedsBetween(parent);
    }
    return next;
  }

  @Contract(value = "null -> false", pure = true)
  public static boolean isFileHeader(@Nullable PsiElement comment) {
    if (comment instanceof PsiComment) {
      // A header comment must follow the opening tag, ignoring whitespace, and lie in a group
      // statement that has no previous sibling.
      PsiElement prev = getPrevSiblingIgnoreWhitespace(comment, true);
      if (isOfType(prev, PhpTokenTypes.PHP_OPENING_TAG)) {
        PsiElement parent = comment.getParent();
        if (isOfType(parent, ANY_GROUP_STATEMENT.getTypes())) {
          if (parent.getPrevSibling() == null) {
            PsiElement next = comment.getNextSibling();
            // If no whitespace follows the comment, the result is false.
            if (next instanceof PsiWhiteSpace) {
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

/*
 * Computes the IntelliJ formatter Spacing between each pair of adjacent child blocks of one PHP
 * AST node, driven by the common and PHP code style settings. getSpacing runs an ordered chain of
 * checks on the parent type and the two child types, and the first match returns, so the order of
 * the checks sets precedence. The helpers build the Spacing objects. addSingleSpaceIf keeps
 * existing breaks, forceSingleSpaceIf joins the pair, addLineFeedsAfter and
 * getDeclarationBlankLines require line breaks, and addConditionalLFSpacing inserts a break only
 * when a computed text range spans lines. Each instance serves one parent node, and its
 * isIncomplete flag carries over between calls.
 */
package com.jetbrains.php.lang.formatter;

import com.intellij.formatting.ASTBlock;
import com.intellij.formatting.Block;
import com.intellij.formatting.Spacing;
import com.intellij.lang.ASTNode;
import com.intellij.lang.html.HTMLLanguage;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.formatter.FormatterUtil;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;

import org.jetbrains.annotations.Nullable;

/**
 * Inherits from PhpFormatterUtil, so its static helpers such as isLogicalOperator,
 * isUnaryOperator, isAssignment and findAssociatedNode are called unqualified here as well as
 * qualified.
 */
public class PhpSpacingProcessor extends PhpFormatterUtil {
  /**
   * General options (spaces, blank lines, brace styles, keep-break flags) read by nearly every
   * rule.
   */
  private final CommonCodeStyleSettings mySettings;
  /**
   * PHP-specific options; only CONCAT_SPACES and ALIGN_KEY_VALUE_PAIRS are read here.
   */
  private final PhpCodeStyleSettings myPhpSettings;
  /**
   * The parent node whose adjacent children are being spaced; its element type selects most rules.
   */
  private final ASTNode myNode;
  /**
   * When true, every line-feed minimum built by addLineFeedsAfter drops to zero, so only breaks
   * kept by the keep settings remain; set only in the constructor.
   */
  private boolean myDoNotAddChildLFs;

  /**
   * Once any pair of children is found incomplete, every later call on this instance also returns
   * read-only spacing, even for complete pairs.
   */
  private boolean isIncomplete;

  PhpSpacingProcessor(ASTNode node, CommonCodeStyleSettings settings, PhpCodeStyleSettings phpSettings) {
    mySettings = settings;
    myPhpSettings = phpSettings;
    myNode = node;

    // For the given element only node child spacing (lines feeds, spaces etc) shouldn't be applied
    myDoNotAddChildLFs = node.getElementType() == PhpElementTypes.HEREDOC;
  }

  /**
   * Rules are tested top to bottom and the first match returns, so moving a block changes which
   * setting wins for a pair.
   */
  public Spacing getSpacing(Block child1, Block child2) {
    IElementType type = myNode.getElementType();

    ASTNode parent = myNode.getTreeParent();
    IElementType parentType;
    parentType = parent != null ? parent.getElementType() : null;

    // Both blocks are cast to ASTBlock; if either has no node the text between them is left as it
    // is.
    ASTNode astNode = ((ASTBlock)child1).getNode();
    ASTNode nextNode = ((ASTBlock)child2).getNode();
    if (astNode == null || nextNode == null) {
      return Spacing.getReadOnlySpacing();
    }
    IElementType child1Type = astNode.getElementType();
    IElementType child2Type = nextNode.getElementType();

    // Rule #1. If incomplete code occurs, keep all the whitespaces untouched.
    if (isIncomplete || FormatterUtil.isIncomplete(astNode) || FormatterUtil.isIncomplete(nextNode)) {
      // Recorded on the instance so the remaining pairs of this node are also left untouched.
      isIncomplete = true;
      return Spacing.getReadOnlySpacing();
    }

    //Rule #2. '<?php[ [spaces] [newline]' -> [newline] rule
    ASTNode phpTagNode = null;
    // The closing tag may be the right block itself or the first child of a composite right block.
    if (child2Type == PhpTokenTypes.PHP_CLOSING_TAG) {
      phpTagNode = nextNode;
    }
    else {
      final ASTNode firstNode = nextNode.getFirstChildNode();
      if (firstNode != null && firstNode.getElementType() == PhpTokenTypes.PHP_CLOSING_TAG) {
        phpTagNode = nextNode.getFirstChildNode();
      }
    }

    // An opening tag on the left replaces a closing tag found on the right.
    if (child1Type == PhpTokenTypes.PHP_OPENING_TAG || child1Type == PhpTokenTypes.PHP_ECHO_OPENING_TAG) {
      phpTagNode = astNode;
    }
    else if (astNode.getLastChildNode() != null && astNode.getLastChildNode().getElementType() == PhpTokenTypes.PHP_OPENING_TAG) {
      phpTagNode = astNode.getLastChildNode();
    }

    if (phpTagNode != null) {
      // The signed length goes to findAssociatedNode: positive for an opening tag, negated for a
      // closing tag, e.g. a two-character closing tag passes -2.
      int nChars = phpTagNode.getTextLength();
      if (phpTagNode.getElementType() == PhpTokenTypes.PHP_CLOSING_TAG) {
        nChars = -nChars;
      }
      final ASTNode associatedHTMLNode = findAssociatedNode(phpTagNode, nChars, HTMLLanguage.INSTANCE);

      // The tag stays inline only if the associated HTML text, trimmed, has no line break: no
      // space if the tag text already ends with a space or the left block is a line comment,
      // otherwise one space; if not, the pair falls through to the rules below.
      if (associatedHTMLNode != null && !associatedHTMLNode.getText().trim().contains("\n")) {
        return phpTagNode.getText().endsWith(" ") || child1Type == PhpTokenTypes.LINE_COMMENT ? addSingleSpaceIf(false) : addSingleSpaceIf(true);
      }
    }

    // A line comment runs to the end of its line, so whatever follows must start on a new line.
    if (child1Type == PhpTokenTypes.LINE_COMMENT) {
      return addLineFeedsAfter(astNode, 1);
    }

    // Only a semicolon that is the direct tree-next node of the heredoc is joined to it;
    // whitespace or anything else in between leads to a line feed.
    if (child1Type == PhpElementTypes.HEREDOC) {
      ASTNode next = astNode.getTreeNext();
      if (next != null && next.getElementType() == PhpTokenTypes.opSEMICOLON) {
        return addSingleSpaceIf(false);
      }

      return addLineFeedsAfter(astNode, 1);
    }

    if (child1Type == PhpTokenTypes.DOLLAR) {
      return addSingleSpaceIf(false);
    }

    //Ignore comment if set is brace style
    if (PhpFormatterUtil.isComment(child2Type)) {
      // A non-PhpDoc comment whose preceding tree node has no line break is a trailing comment and
      // gets one space; that node may be whitespace, so a break inside it sends the comment on to
      // the steps below.
      if (!(nextNode.getPsi() instanceof PhpDocComment)) {
        ASTNode prevNode = nextNode.getTreePrev();
        if (prevNode != null && !prevNode.getText().contains("\n")) {
          return addSingleSpaceIf(true);
        }
      }
      // Continue with the type of the next non-comment sibling
      ASTNode nextSibling = getNonCommentSibling(astNode, true);
      if (nextSibling != null) {
        child2Type = nextSibling.getElementType();
      }
    }

    if (child1Type == PhpTokenTypes.kwGLOBAL && child2Type == PhpElementTypes.GLOBAL) {
      return addSingleSpaceIf(true);
    }

    // In a class body, the blank lines after '{', between consecutive fields and around methods
    // all come from the declaration blank-line settings.
    if (type == PhpStubElementTypes.CLASS) {
      if (child1Type == PhpTokenTypes.chLBRACE) {
        return getDeclarationBlankLines(mySettings.BLANK_LINES_AFTER_CLASS_HEADER);
      }
      else if (PhpFormatterUtil.isClassField(child1Type) && PhpFormatterUtil.isClassField(child2Type)) {
        return getDeclarationBlankLines(mySettings.BLANK_LINES_AROUND_FIELD);
      }
      else if (child1Type == PhpStubElementTypes.CLASS_METHOD && PhpFormatterUtil.isClassMemberMember(child2Type) ||
               child2Type == PhpStubElementTypes.CLASS_METHOD && PhpFormatterUtil.isClassMemberMember(child1Type)) {
        return getDeclarationBlankLines(mySettings.BLANK_LINES_AROUND_METHOD);
      }
    }

    // Add line feed after { of method
    int blankLinesBeforeMethodBody = getBlankLinesBeforeMethodBody(parentType, type, child1Type, child2Type);
    if (blankLinesBeforeMethodBody > 0) {
      return addLineFeedsAfter(astNode, blankLinesBeforeMethodBody);
    }

    // Rule #3. If left element is { or right element is }, then keep start/end line feeds spacing
    if (child1Type != PhpTokenTypes.chLBRACE && child2Type != PhpTokenTypes.chRBRACE) {

      // Rule #4. If at least one of the elements is CONSTANTS and has line feeds between, keep then
      if (child1Type == PhpElementTypes.CONSTANTS || child2Type == PhpElementTypes.CONSTANTS) {
        // Reached only when the left block is not '{' and the right block is not '}'.
        return addLineFeedsAfter(astNode, 1);
      }

      // Parentheses spacing
      if (child1Type == PhpTokenTypes.chLPAREN) {
        if (child2Type == PhpTokenTypes.chRPAREN) {
          return addSingleSpaceIf(false);
        }
        return getParenSpacing(myNode, type, child1Type);
      }
      else if (child2Type == PhpTokenTypes.chRPAREN) {
        return getParenSpacing(myNode, type, child2Type);
      }

      // A '?' or ':' on the left gets plain spacing; on the right it moves to the next line when
      // the option is set and the range from the last ':' to the end of the ternary spans lines.
      if (type == PhpElementTypes.TERNARY_EXPRESSION) {

        // spacing before or after ? and :
        if (child1Type == PhpTokenTypes.opQUEST) {
          return addSingleSpaceIf(mySettings.SPACE_AFTER_QUEST);
        }
        else if (child2Type == PhpTokenTypes.opQUEST) {
          return addConditionalLFSpacing(myNode, mySettings.SPACE_BEFORE_QUEST, mySettings.TERNARY_OPERATION_SIGNS_ON_NEXT_LINE);
        }
        else if (child1Type == PhpTokenTypes.opCOLON) {
          return addSingleSpaceIf(mySettings.SPACE_AFTER_COLON);
        }
        else if (child2Type == PhpTokenTypes.opCOLON) {
          return addConditionalLFSpacing(myNode, mySettings.SPACE_BEFORE_COLON, mySettings.TERNARY_OPERATION_SIGNS_ON_NEXT_LINE);
        }
      }

      if (type == PhpStubElementTypes.NAMESPACE && child1Type == PhpTokenTypes.kwNAMESPACE) {
        return addSingleSpaceIf(true);
      }

      // Use list items should be placed on a new line
      if (child1Type == PhpElementTypes.USE_LIST && type != PhpStubElementTypes.FUNCTION) {
        // Outside FUNCTION nodes each use group ends with one line feed, or two (one blank line)
        // when the next sibling after one whitespace node is not another use group, e.g. after the
        // last use statement.
        int lines = 1;
        ASTNode next = astNode.getTreeNext();

        if (next.getPsi() instanceof PsiWhiteSpace) {
          next = next.getTreeNext();
        }
        if (next.getElementType() != PhpElementTypes.USE_LIST) {
          ++lines;
        }

        return addLineFeedsAfter(astNode, lines);
      }
      else if (child2Type == PhpElementTypes.USE_LIST) {
        // Inside a FUNCTION node the use list follows after one space on the same line; elsewhere
        // it starts on a new line.
        return type == PhpStubElementTypes.FUNCTION ? addSingleSpaceIf(true) : addLineFeedsAfter(astNode, 1);
      }

      // The space before '(' is chosen by what precedes it: a declared function or method name, a
      // called name, or a control keyword; other cases fall through.
      if (child2Type == PhpTokenTypes.chLPAREN) {
        if ((type == PhpStubElementTypes.FUNCTION || type == PhpStubElementTypes.CLASS_METHOD) && child1Type == PhpTokenTypes.IDENTIFIER) {
          return addSingleSpaceIf(mySettings.SPACE_BEFORE_METHOD_PARENTHESES);
        }
        else if ((type == PhpElementTypes.FUNCTION_CALL || type == PhpElementTypes.METHOD_REFERENCE) && child1Type == PhpTokenTypes.IDENTIFIER) {
          return addSingleSpaceIf(mySettings.SPACE_BEFORE_METHOD_CALL_PARENTHESES);
        }
        else if (child1Type == PhpTokenTypes.kwIF || child1Type == PhpTokenTypes.kwELSEIF) {
          return addSingleSpaceIf(mySettings.SPACE_BEFORE_IF_PARENTHESES);
        }
        else if (child1Type == PhpTokenTypes.kwWHILE) {
          return addSingleSpaceIf(mySettings.SPACE_BEFORE_WHILE_PARENTHESES);
        }
        else if (child1Type == PhpTokenTypes.kwFOR || child1Type == PhpTokenTypes.kwFOREACH) {
          return addSingleSpaceIf(mySettings.SPACE_BEFORE_FOR_PARENTHESES);
        }
        else if (child1Type == PhpTokenTypes.kwSWITCH) {
          return addSingleSpaceIf(mySettings.SPACE_BEFORE_SWITCH_PARENTHESES);
        }
        else if (child1Type == PhpTokenTypes.kwCATCH) {
          return addSingleSpaceIf(mySettings.SPACE_BEFORE_CATCH_PARENTHESES);
        }
      }

      // Align => keys
      if (child1Type == PhpTokenTypes.opHASH_ARRAY || (child2Type == PhpTokenTypes.opHASH_ARRAY && !myPhpSettings.ALIGN_KEY_VALUE_PAIRS)) {
        // After '=>' the assignment setting always applies; before '=>' it applies only when
        // key-value alignment is off, otherwise that pair goes on to the later rules.
        return addSingleSpaceIf(mySettings.SPACE_AROUND_ASSIGNMENT_OPERATORS);
      }

      // Every pair that does not touch an assignment operator is handled in this branch;
      // assignment operators are handled in the else branch further down.
      if (!PhpFormatterUtil.isAssignmentOperator(child1Type) && !PhpFormatterUtil.isAssignmentOperator(child2Type)) {
        if (child1Type == PhpTokenTypes.kwAS || child2Type == PhpTokenTypes.kwAS) {
          return addSingleSpaceIf(true);
        }

        // First we check for binary operation
        if (PhpElementTypes.BINARY_EXPRESSIONS.contains(type)) {
          // Operator families are tested in this order, and a pair matching several takes the
          // first: logical, equality, comparison, bitwise, additive, concatenation,
          // multiplicative, shift.
          if (PhpFormatterUtil.isLogicalOperator(child1Type) || PhpFormatterUtil.isLogicalOperator(child2Type)) {
            // With signs on the next line, the space before a logical operator in a
            // LOGICAL_EXPRESSION becomes a break when the expression spans lines; any other side
            // of the operator is forced onto one line.
            if (mySettings.BINARY_OPERATION_SIGN_ON_NEXT_LINE) {
              if (isLogicalOperator(child2Type) && type == PhpElementTypes.LOGICAL_EXPRESSION) {
                return addConditionalLFSpacing(myNode, mySettings.SPACE_AROUND_LOGICAL_OPERATORS, true);
              }
              return forceSingleSpaceIf(mySettings.SPACE_AROUND_LOGICAL_OPERATORS);
            }
            return addSingleSpaceIf(mySettings.SPACE_AROUND_LOGICAL_OPERATORS);
          }

          else if (PhpFormatterUtil.isEqualityOperator(child1Type) || PhpFormatterUtil.isEqualityOperator(child2Type)) {
            return addSingleSpaceIf(mySettings.SPACE_AROUND_EQUALITY_OPERATORS);
          }

          else if (PhpFormatterUtil.isComparisonOperator(child1Type) || PhpFormatterUtil.isComparisonOperator(child2Type)) {
            return addSingleSpaceIf(mySettings.SPACE_AROUND_RELATIONAL_OPERATORS);
          }

          else if (PhpFormatterUtil.isBitwiseOperator(child1Type) || PhpFormatterUtil.isBitwiseOperator(child2Type)) {
            return addSingleSpaceIf(mySettings.SPACE_AROUND_BITWISE_OPERATORS);
          }

          else if (PhpFormatterUtil.isAdditiveOperator(child1Type) || PhpFormatterUtil.isAdditiveOperator(child2Type)) {
            return addSingleSpaceIf(mySettings.SPACE_AROUND_ADDITIVE_OPERATORS);
          }

          else if (child1Type == PhpTokenTypes.opCONCAT || child2Type == PhpTokenTypes.opCONCAT) {
            return addSingleSpaceIf(myPhpSettings.CONCAT_SPACES);
          }

          else if (PhpFormatterUtil.isMultiplicativeOperator(child1Type) || PhpFormatterUtil.isMultiplicativeOperator(child2Type)) {
            return addSingleSpaceIf(mySettings.SPACE_AROUND_MULTIPLICATIVE_OPERATORS);
          }

          else if (PhpFormatterUtil.isShiftOperator(child1Type) || PhpFormatterUtil.isShiftOperator(child2Type)) {
            return addSingleSpaceIf(mySettings.SPACE_AROUND_SHIFT_OPERATORS);
          }
        }

        // A unary operator on the left of an infix node or on the right of a postfix node uses the
        // unary setting; all other pairs in these nodes are joined with no space.
        if (type == PhpElementTypes.INFIX_EXPRESSION && isUnaryOperator(child1Type)) {
          return addSingleSpaceIf(mySettings.SPACE_AROUND_UNARY_OPERATOR);
        }
        // Rule #5: if unary operation occurs
        else if (type == PhpElementTypes.POSTFIX_EXPRESSION && isUnaryOperator(child2Type)) {
          return addSingleSpaceIf(mySettings.SPACE_AROUND_UNARY_OPERATOR);
        }
        // instanceof and incrementors spacing (object-operation-spacing)
        else if (type == PhpElementTypes.INFIX_EXPRESSION || type == PhpElementTypes.INFIX_WRITE_EXPRESSION || type == PhpElementTypes.POSTFIX_EXPRESSION) {
          return addSingleSpaceIf(false);
        }
        // Brace spacing
        else if ((isBlockGroupStatement(nextNode)) && child1Type != PhpTokenTypes.opCOLON || child2Type == PhpTokenTypes.chLBRACE) {
          // Reached when the right node is a block group statement not after ':', or the right
          // token is '{'; a null result lets the rules below decide.
          Spacing spacing = getSpacingBeforeLeftBrace(astNode, type);
          if (spacing != null) {
            return spacing;
          }
        }

        if (child1Type == PhpTokenTypes.kwARRAY && child2Type == PhpTokenTypes.chLPAREN) {
          return addSingleSpaceIf(mySettings.SPACE_BEFORE_ARRAY_INITIALIZER_LBRACE);
        }
        else if (child2Type == PhpElementTypes.ELSE || child2Type == PhpElementTypes.ELSE_IF) {
          // else and elseif blocks, catch blocks and the while of a do-while all go through
          // createSpacingBeforeKeyword with their own new-line option.
          return createSpacingBeforeKeyword(astNode, mySettings.ELSE_ON_NEW_LINE);
        }
        // Reformat catch
        else if (child2Type == PhpElementTypes.CATCH) {
          return createSpacingBeforeKeyword(astNode, mySettings.CATCH_ON_NEW_LINE);
        }
        // Reformat WHILE
        else if (type == PhpElementTypes.DO_WHILE && child2Type == PhpTokenTypes.kwWHILE) {
          return createSpacingBeforeKeyword(astNode, mySettings.WHILE_ON_NEW_LINE);
        }
        else if (child1Type == PhpTokenTypes.chLBRACKET || child2Type == PhpTokenTypes.chRBRACKET) {
          // In array creation, '[' and ']' may move to their own lines when the array spans lines;
          // any other brackets are joined onto one line using SPACE_WITHIN_BRACKETS.
          if (type == PhpElementTypes.ARRAY_CREATION_EXPRESSION) {
            if (child1Type == PhpTokenTypes.chLBRACKET) {
              return addConditionalLFSpacing(myNode, mySettings.SPACE_WITHIN_ARRAY_INITIALIZER_BRACES,
                                             mySettings.ARRAY_INITIALIZER_LBRACE_ON_NEXT_LINE);
            }
            else {
              return addConditionalLFSpacing(myNode, mySettings.SPACE_WITHIN_ARRAY_INITIALIZER_BRACES,
                                             mySettings.ARRAY_INITIALIZER_RBRACE_ON_NEXT_LINE);
            }
          }
          return forceSingleSpaceIf(mySettings.SPACE_WITHIN_BRACKETS);
        }
        // Spaces around commas
        else if (child1Type == PhpTokenTypes.opCOMMA) {
          return addSingleSpaceIf(mySettings.SPACE_AFTER_COMMA);
        }
        else if (child2Type == PhpTokenTypes.opCOMMA) {
          return addSingleSpaceIf(mySettings.SPACE_BEFORE_COMMA);
        }
        // Spaces around ;
        else if (type == PhpElementTypes.FOR) {
          // Semicolons between for-loop clauses use the semicolon options; outside FOR nodes,
          // semicolons reach the later rules.
          if (child1Type == PhpTokenTypes.opSEMICOLON) {
            return addSingleSpaceIf(mySettings.SPACE_AFTER_SEMICOLON);
          }
          else if (child2Type == PhpTokenTypes.opSEMICOLON) {
            return addSingleSpaceIf(mySettings.SPACE_BEFORE_SEMICOLON);
          }
        }

        // Space after type cast
        if (PhpFormatterUtil.isCastOperator(child1Type)) {
          return addSingleSpaceIf(mySettings.SPACE_AFTER_TYPE_CAST);
        }
        // New lines processing
        else if (PhpElementTypes.ANY_GROUP_STATEMENT.contains(type)) {

          // A class next to another global declaration gets BLANK_LINES_AROUND_CLASS + 1 line
          // feeds; after any other global declaration, two line feeds leave one blank line.
          if (child1Type == PhpStubElementTypes.CLASS && PhpFormatterUtil.isGlobalDeclaration(child2Type) ||
              child2Type == PhpStubElementTypes.CLASS && PhpFormatterUtil.isGlobalDeclaration(child1Type)) {
            return getDeclarationBlankLines(mySettings.BLANK_LINES_AROUND_CLASS);
          }
          else if (PhpFormatterUtil.isGlobalDeclaration(child1Type)) {
            return addLineFeedsAfter(astNode, 2);
          }
          else if ((PhpFormatterUtil.someStatementLevel(child1Type) || child1Type == PhpTokenTypes.opSEMICOLON) &&
                   child2Type != PhpTokenTypes.PHP_CLOSING_TAG ||
                   PhpFormatterUtil.someStatementLevel(child2Type) && child1Type != PhpTokenTypes.PHP_OPENING_TAG) {
            // Reached when the left block is a statement or ';' and the right is not a closing
            // tag, or when the right is a statement that does not follow an opening tag.
            return addLineFeedsAfter(astNode, 1);
          }
        }

        // Any comment on the left that reaches this point is followed by a new line.
        if (PhpFormatterUtil.isComment(child1Type)) {
          return addLineFeedsAfter(astNode, 1);
        }
        else if (child1Type == PhpTokenTypes.kwRETURN && child2Type != PhpTokenTypes.opSEMICOLON) {
          return addSingleSpaceIf(true);
        }
        else if (PhpFormatterUtil.isCaseBlock(type) && child1Type == PhpTokenTypes.opCOLON || PhpFormatterUtil.isCaseBlock(child1Type) && PhpFormatterUtil.isCaseBlock(child2Type)) {
          // A new line starts after the ':' of a case block and between two adjacent case blocks.
          return addLineFeedsAfter(astNode, 1);
        }
        else if (child2Type == PhpElementTypes.EXTENDS_LIST || child2Type == PhpElementTypes.IMPLEMENTS_LIST ||
                 child1Type == PhpTokenTypes.kwIMPLEMENTS || child1Type == PhpTokenTypes.kwEXTENDS) {
          return addSingleSpaceIf(true);
        }
        else if (child2Type == PhpTokenTypes.opSEMICOLON) {
          // Nothing may come before a semicolon, and any existing break before it is removed.
          return forceSingleSpaceIf(false);
        }
        else if (child1Type == PhpTokenTypes.opSEMICOLON) {
          // A semicolon outside a FOR node ends the line.
          return addLineFeedsAfter(astNode, 1);
        }

        else if (child1Type == PhpElementTypes.MODIFIER_LIST || PhpFormatterUtil.isModifier(child1Type)) {
          // A modifier list or a single modifier is followed by one space.
          return addSingleSpaceIf(true);
        }
        else if (child1Type == PhpTokenTypes.ARROW || child2Type == PhpTokenTypes.ARROW) {
          return addSingleSpaceIf(false);
        }

        // PhpDoc
        else if (child1Type == PhpDocTokenTypes.DOC_LEADING_ASTERISK && child2Type == PhpDocElementTypes.phpDocTag) {
          return addSingleSpaceIf(true);
        }
        else if (child1Type == PhpTokenTypes.chRPAREN && (child2Type == PhpElementTypes.STATEMENT || PhpElementTypes.STATEMENTS.contains(child2Type))) {
          // An unbraced control-statement body after ')' stays on the same line only when
          // KEEP_CONTROL_STATEMENT_IN_ONE_LINE is set.
          if (mySettings.KEEP_CONTROL_STATEMENT_IN_ONE_LINE) {
            return addSingleSpaceIf(true);
          }
          return addLineFeedsAfter(astNode, 1);
        }
        else if (child1Type == PhpTokenTypes.kwELSE && child2Type == PhpElementTypes.IF) {
          // With special else-if treatment, 'else if' is joined on one line; otherwise one space
          // is used and existing breaks are kept.
          if (mySettings.SPECIAL_ELSE_IF_TREATMENT) {
            return forceSingleSpaceIf(true);
          }
          return addSingleSpaceIf(true);
        }
        else if (child2Type == PhpDocTokenTypes.DOC_LEADING_ASTERISK) {
          // Exactly one line break before each leading asterisk of a doc comment, with no spaces
          // and no blank lines kept.
          return Spacing.createSpacing(0, 0, 1, false, 0);
        }
        else if (child1Type == PhpElementTypes.CLASS_REFERENCE && child2Type == PhpTokenTypes.VARIABLE) {
          // A class reference followed by a variable is joined on one line with exactly one space.
          return forceSingleSpaceIf(true);
        }
      }
      // Assignment operation processing
      else {
        // With signs on the next line, the space before an assignment operator becomes a break
        // when the bound range computed by addConditionalLFSpacing spans lines; after the operator
        // the pair is joined.
        if (mySettings.PLACE_ASSIGNMENT_SIGN_ON_NEXT_LINE) {
          if (isAssignmentOperator(child2Type)) {
            return addConditionalLFSpacing(myNode, mySettings.SPACE_AROUND_ASSIGNMENT_OPERATORS, true);
          }
          return forceSingleSpaceIf(mySettings.SPACE_AROUND_ASSIGNMENT_OPERATORS);
        }
        return addSingleSpaceIf(mySettings.SPACE_AROUND_ASSIGNMENT_OPERATORS);
      }
    }
    else {
      // If element is accessing some class field then there should be no spaces (->, ::, \)
      if (type == PhpElementTypes.METHOD_REFERENCE ||
          type == PhpElementTypes.FIELD_REFERENCE ||
          type == PhpElementTypes.HEREDOC ||
          type == PhpStubElementTypes.VARIABLE ||
          PhpElementTypes.tsARRAY_EXPRESSIONS.contains(type)) {
        // Where '{' or '}' borders the inside of a member or field reference, heredoc, variable or
        // array expression, the brace touches its neighbour with no space.
        return addSingleSpaceIf(false);
      }
      else if (child2Type == PhpTokenTypes.chRBRACE) {
        // Before a closing brace, blank lines are kept up to KEEP_BLANK_LINES_BEFORE_RBRACE
        // instead of the general code limit.
        return addLineFeedsAfter(astNode, 1, mySettings.KEEP_BLANK_LINES_BEFORE_RBRACE);
      }
      else {
        return addLineFeedsAfter(astNode, 1);
      }
    }
    // No rule matched, so no spacing constraint is given for this pair.
    return null;
  }

  /**
   * For the pair right after '{' of a function or method body, returns
   * BLANK_LINES_BEFORE_METHOD_BODY + 1 line feeds, e.g. a setting of 1 gives 2. An empty body ('{'
   * then '}') and every other pair give -1, which getSpacing ignores.
   */
  private int getBlankLinesBeforeMethodBody(IElementType parentType, IElementType type,
                                            IElementType child1Type, IElementType child2Type) {
    if ((parentType == PhpStubElementTypes.CLASS_METHOD || parentType == PhpStubElementTypes.FUNCTION) && type == PhpElementTypes.GROUP_STATEMENT && child1Type == PhpTokenTypes.chLBRACE && child2Type != PhpTokenTypes.chRBRACE) {
      return mySettings.BLANK_LINES_BEFORE_METHOD_BODY + 1;
    }
    return -1;
  }

  /**
   * Requires lineFeeds breaks and keeps up to blankLinesToKeep blank lines. The exception is a
   * node inside a group statement that isSimpleGroup accepts, directly under a function or method:
   * with KEEP_SIMPLE_METHODS_IN_ONE_LINE set, it is joined with one forced space instead.
   */
  private Spacing addLineFeedsAfter(ASTNode astNode, int lineFeeds, int blankLinesToKeep) {
    // don't want one-line methods to be extended on +1 line
    ASTNode parent = astNode.getTreeParent();
    if (parent != null && parent.getElementType() == PhpElementTypes.GROUP_STATEMENT) {
      if (PhpFormatterUtil.isSimpleGroup(parent)) {
        ASTNode statementNode = parent.getTreeParent();
        if (statementNode != null) {
          IElementType statementType = statementNode.getElementType();
          if (statementType == PhpStubElementTypes.FUNCTION || statementType == PhpStubElementTypes.CLASS_METHOD) {
            if (mySettings.KEEP_SIMPLE_METHODS_IN_ONE_LINE) {
              return forceSingleSpaceIf(true);
            }
          }
        }
      }
    }

    // Inside a heredoc parent no line feeds are required.
    int minLF = myDoNotAddChildLFs ? 0 : lineFeeds;
    return Spacing.createSpacing(0, 0, minLF, mySettings.KEEP_LINE_BREAKS, blankLinesToKeep);
  }

  /**
   * Same as the three-argument form, with KEEP_BLANK_LINES_IN_CODE as the blank-line limit.
   */
  private Spacing addLineFeedsAfter(ASTNode astNode, int lineFeeds) {
    int minLF = myDoNotAddChildLFs ? 0 : lineFeeds;
    return addLineFeedsAfter(astNode, minLF, mySettings.KEEP_BLANK_LINES_IN_CODE);
  }

  /**
   * The line-feed count is blank lines plus one, e.g. a setting of 0 gives one break and 1 gives
   * two; blank lines are kept up to KEEP_BLANK_LINES_IN_DECLARATIONS.
   */
  private Spacing getDeclarationBlankLines(int blankLines) {
    return Spacing.createSpacing(0, 0, blankLines + 1, mySettings.KEEP_LINE_BREAKS, mySettings.KEEP_BLANK_LINES_IN_DECLARATIONS);
  }

  /**
   * Exactly one space or none, but an existing line break survives when KEEP_LINE_BREAKS is set,
   * with blank lines capped by KEEP_BLANK_LINES_IN_CODE.
   */
  private Spacing addSingleSpaceIf(boolean isOptionSet) {
    int spaces = isOptionSet ? 1 : 0;
    return Spacing.createSpacing(spaces, spaces, 0, mySettings.KEEP_LINE_BREAKS, mySettings.KEEP_BLANK_LINES_IN_CODE);
  }

  /**
   * Like addSingleSpaceIf, but keepLineBreaks is false and no blank lines are kept, so the pair is
   * joined on one line.
   */
  private static Spacing forceSingleSpaceIf(boolean isOptionSet) {
    final int spaces = isOptionSet ? 1 : 0;
    return Spacing.createSpacing(spaces, spaces, 0, false, 0);
  }

  /**
   * Calculate next element which is neither a comment nor whitespace
   *
   * @param astNode a node to start the search from
   * @param isNext  if true search a next node to astNode otherwise previous
   * @return the nearest such sibling, or null if there is none
   */
  @Nullable
  private static ASTNode getNonCommentSibling(ASTNode astNode, boolean isNext) {
    // Takes one recursive call per skipped comment or whitespace node, and returns null once the
    // siblings run out.
    if (astNode != null) {
      ASTNode siblingNode;
      if (isNext) {
        siblingNode = astNode.getTreeNext();
      }
      else {
        siblingNode = astNode.getTreePrev();
      }
      if (siblingNode != null && !PhpFormatterUtil.isComment(siblingNode.getElementType()) && !(siblingNode.getPsi() instanceof PsiWhiteSpace)) {
        return siblingNode;
      }
      return getNonCommentSibling(siblingNode, isNext);

    }
    return null;
  }

  /**
   * Chooses the space just inside '(' or ')' by the owning construct; with assertions enabled, any
   * other token fails the assert.
   */
  private Spacing getParenSpacing(ASTNode parent, IElementType type, IElementType childType) {
    assert childType == PhpTokenTypes.chLPAREN || childType == PhpTokenTypes.chRPAREN;

    // For if and elseif only ')' may move to its own line, and it does so whenever the header up
    // to the body spans lines; '(' gets plain spacing.
    if (type == PhpElementTypes.IF || type == PhpElementTypes.ELSE_IF) {
      if (childType == PhpTokenTypes.chLPAREN) {
        return addSingleSpaceIf(mySettings.SPACE_WITHIN_IF_PARENTHESES);
      }
      boolean newLine = true;
      return addConditionalLFSpacing(parent, mySettings.SPACE_WITHIN_IF_PARENTHESES, newLine);
    }
    else if (type == PhpElementTypes.WHILE || type == PhpElementTypes.DO_WHILE) {
      return addSingleSpaceIf(mySettings.SPACE_WITHIN_WHILE_PARENTHESES);
    }
    else if (type == PhpElementTypes.FOR || type == PhpElementTypes.FOREACH) {
      // For, foreach, declarations, calls and arrays pick the LPAREN or RPAREN next-line option
      // according to which parenthesis was passed.
      boolean newLine = childType == PhpTokenTypes.chLPAREN ? mySettings.FOR_STATEMENT_LPAREN_ON_NEXT_LINE : mySettings.FOR_STATEMENT_RPAREN_ON_NEXT_LINE;
      return addConditionalLFSpacing(parent, mySettings.SPACE_WITHIN_FOR_PARENTHESES, newLine);
    }
    else if (type == PhpElementTypes.CATCH) {
      return addSingleSpaceIf(mySettings.SPACE_WITHIN_CATCH_PARENTHESES);
    }
    else if (type == PhpElementTypes.SWITCH) {
      return addSingleSpaceIf(mySettings.SPACE_WITHIN_SWITCH_PARENTHESES);
    }
    else if (type == PhpStubElementTypes.FUNCTION || type == PhpStubElementTypes.CLASS_METHOD) {
      boolean newLine = childType == PhpTokenTypes.chLPAREN ? mySettings.METHOD_PARAMETERS_LPAREN_ON_NEXT_LINE : mySettings.METHOD_PARAMETERS_RPAREN_ON_NEXT_LINE;
      return addConditionalLFSpacing(parent, mySettings.SPACE_WITHIN_METHOD_PARENTHESES, newLine);
    }
    else if (type == PhpElementTypes.FUNCTION_CALL || type == PhpElementTypes.METHOD_REFERENCE) {
      boolean newLine = childType == PhpTokenTypes.chLPAREN ? mySettings.CALL_PARAMETERS_LPAREN_ON_NEXT_LINE : mySettings.CALL_PARAMETERS_RPAREN_ON_NEXT_LINE;
      return addConditionalLFSpacing(parent, mySettings.SPACE_WITHIN_METHOD_CALL_PARENTHESES, newLine);
    }
    else if (PhpElementTypes.tsARRAY_EXPRESSIONS.contains(type)) {
      boolean newLine = childType == PhpTokenTypes.chLPAREN ? mySettings.ARRAY_INITIALIZER_LBRACE_ON_NEXT_LINE : mySettings.ARRAY_INITIALIZER_RBRACE_ON_NEXT_LINE;
      return addConditionalLFSpacing(parent, mySettings.SPACE_WITHIN_ARRAY_INITIALIZER_BRACES, newLine);
    }
    // Any other construct uses the generic SPACE_WITHIN_PARENTHESES option.
    return addSingleSpaceIf(mySettings.SPACE_WITHIN_PARENTHESES);
  }

  /**
   * Builds a dependent line-feed spacing, where a break is inserted only if the bound range spans
   * lines. The range runs from the parent's start to its end and is narrowed per construct below.
   * If addNewLine is false or the end offset is 0 or -1, plain addSingleSpaceIf spacing is used
   * instead.
   */
  private Spacing addConditionalLFSpacing(ASTNode parent, boolean addSpace, boolean addNewLine) {
    int startOffset = parent.getTextRange().getStartOffset();
    int endOffset = parent.getTextRange().getEndOffset();

    IElementType parentType = parent.getElementType();
    // For a method reference the range starts at the method name, so breaks earlier in the
    // receiver chain do not count.
    if (parentType == PhpElementTypes.METHOD_REFERENCE) {
      ASTNode child = parent.getFirstChildNode();

      while (child != null) {
        IElementType childType = child.getElementType();
        if (childType == PhpTokenTypes.IDENTIFIER) {
          startOffset = child.getTextRange().getStartOffset();
          break;
        }
        child = child.getTreeNext();
      }
    }
    else if (parentType == PhpStubElementTypes.FUNCTION || parentType == PhpStubElementTypes.CLASS_METHOD
             || parentType == PhpElementTypes.IF || parentType == PhpElementTypes.ELSE_IF
             || parentType == PhpElementTypes.FOR || parentType == PhpElementTypes.FOREACH) {
      // For declarations and if/for headers the range ends at the node before the first group,
      // statement or line comment child, skipping one whitespace node, so breaks inside the body
      // are ignored. With no such child the end is -1.
      ASTNode child = parent.getFirstChildNode();
      ASTNode endNode = null;
      while (child != null) {
        IElementType childType = child.getElementType();
        if (PhpElementTypes.ANY_GROUP_STATEMENT.contains(childType)
            || PhpElementTypes.STATEMENTS.contains(childType)
            || childType == PhpTokenTypes.LINE_COMMENT) {
          endNode = child.getTreePrev();
          if (endNode.getPsi() instanceof PsiWhiteSpace) {
            endNode = endNode.getTreePrev();
          }
          break;
        }
        child = child.getTreeNext();
      }
      endOffset = endNode != null ? endNode.getTextRange().getEndOffset() : -1;
    }
    else if (isAssignment(parentType)) {
      // For an assignment the range ends at the first leaf of the last child, e.g. in '$a = foo('
      // + break + '1)' it ends after 'foo', so breaks in the arguments do not count.
      ASTNode lastChild = parent.getLastChildNode();
      ASTNode deepestFirstNode = getDeepestFirstNode(lastChild);
      if (deepestFirstNode != null) {
        endOffset = deepestFirstNode.getTextRange().getEndOffset();
      }
    }
    else if (parentType == PhpElementTypes.TERNARY_EXPRESSION) {
      // The loop never stops early, so the range starts at the last ':' child and runs to the end
      // of the ternary.
      ASTNode child = parent.getFirstChildNode();
      while (child != null) {
        if (child.getElementType() == PhpTokenTypes.opCOLON) {
          startOffset = child.getTextRange().getStartOffset();
        }
        child = child.getTreeNext();
      }
    }

    TextRange boundRange = new TextRange(startOffset, endOffset);
    // The endOffset > 0 test also catches the -1 set when no body was found.
    if (addNewLine && endOffset > 0) {
      int spaces = addSpace ? 1 : 0;
      return Spacing.createDependentLFSpacing(spaces, spaces, boundRange, mySettings.KEEP_LINE_BREAKS, mySettings.KEEP_BLANK_LINES_IN_CODE);
    }
    else {
      return addSingleSpaceIf(addSpace);
    }
  }

  /**
   * Follows first children down to a leaf; returns the node itself if it has no children, and null
   * for null.
   */
  @Nullable
  private static ASTNode getDeepestFirstNode(ASTNode node) {
    if (node == null) return null;
    ASTNode firstChild = node.getFirstChildNode();
    if (firstChild == null) {
      return node;
    }
    return getDeepestFirstNode(firstChild);
  }

  @Nullable
  private Spacing getSpacingBeforeLeftBrace(ASTNode prevNode, IElementType parentType) {
    // Member and field references join the brace without a space.
    if (parentType == PhpElementTypes.METHOD_REFERENCE || parentType == PhpElementTypes.FIELD_REFERENCE) {
      // Identifiers are processing here
      return addSingleSpaceIf(false);
    }
    // Processing rules for class, function and method braces
    if (parentType == PhpStubElementTypes.CLASS) {
      // END_OF_LINE keeps the class brace on the header line with the class-brace space setting;
      // any other style puts it on a new line.
      if (mySettings.CLASS_BRACE_STYLE == CommonCodeStyleSettings.END_OF_LINE) {
        return forceSingleSpaceIf(mySettings.SPACE_BEFORE_CLASS_LBRACE);
      }
      // NEXT LINE
      else {
        return addLineFeedsAfter(prevNode, 1);
      }
    }
    else if (parentType == PhpStubElementTypes.FUNCTION || parentType == PhpStubElementTypes.CLASS_METHOD) {
      // When simple methods may stay on one line, the brace breaks only if the whole declaration
      // spans lines; METHOD_BRACE_STYLE is not consulted then, and existing breaks are not kept.
      if (mySettings.KEEP_SIMPLE_METHODS_IN_ONE_LINE) {
        ASTNode parent = prevNode.getTreeParent();
        if (parent != null) {
          final int spaces = mySettings.SPACE_BEFORE_METHOD_LBRACE ? 1 : 0;
          return Spacing.createDependentLFSpacing(spaces, spaces, parent.getTextRange(), false, 0);
        }
      }
      if (mySettings.METHOD_BRACE_STYLE == CommonCodeStyleSettings.END_OF_LINE) {
        return forceSingleSpaceIf(mySettings.SPACE_BEFORE_METHOD_LBRACE);
      }
      // NEXT LINE
      else {
        return addLineFeedsAfter(prevNode, 1);
      }
    }
    else if (PhpElementTypes.tsARRAY_EXPRESSIONS.contains(parentType)) {
      // Array expressions join the brace with no space.
      return addSingleSpaceIf(false);
    }
    else {
      // Processing other constructions
      if (mySettings.BRACE_STYLE != CommonCodeStyleSettings.END_OF_LINE) {
        // Any brace style other than END_OF_LINE puts '{' on a new line for every remaining
        // construct, namespaces included.
        return addLineFeedsAfter(prevNode, 1);
      }

      // With END_OF_LINE the brace joins the header using each construct's own space option; a
      // namespace brace gets one space and keeps breaks, and unknown constructs fall through to
      // null.
      if (parentType == PhpElementTypes.IF) {
        return forceSingleSpaceIf(mySettings.SPACE_BEFORE_IF_LBRACE);
      }
      else if (parentType == PhpElementTypes.ELSE || parentType == PhpElementTypes.ELSE_IF) {
        return forceSingleSpaceIf(mySettings.SPACE_BEFORE_ELSE_LBRACE);
      }
      else if (parentType == PhpElementTypes.WHILE) {
        return forceSingleSpaceIf(mySettings.SPACE_BEFORE_WHILE_LBRACE);
      }
      else if (parentType == PhpElementTypes.FOR || parentType == PhpElementTypes.FOREACH) {
        return forceSingleSpaceIf(mySettings.SPACE_BEFORE_FOR_LBRACE);
      }
      else if (parentType == PhpElementTypes.DO_WHILE) {
        return forceSingleSpaceIf(mySettings.SPACE_BEFORE_DO_LBRACE);
      }
      else if (parentType == PhpElementTypes.SWITCH) {
        return forceSingleSpaceIf(mySettings.SPACE_BEFORE_SWITCH_LBRACE);
      }
      else if (parentType == PhpElementTypes.TRY) {
        return forceSingleSpaceIf(mySettings.SPACE_BEFORE_TRY_LBRACE);
      }
      else if (parentType == PhpElementTypes.CATCH) {
        return forceSingleSpaceIf(mySettings.SPACE_BEFORE_CATCH_LBRACE);
      }
      else if (parentType == PhpStubElementTypes.NAMESPACE) {
        return addSingleSpaceIf(true);
      }
    }
    return null;
  }

  /**
   * Places else, elseif, catch or the while of a do-while. It goes on a new line when the option
   * is set; otherwise after a braced group it joins the closing brace's line with one space, and
   * after anything else one space keeps existing breaks.
   */
  private Spacing createSpacingBeforeKeyword(ASTNode leftNode, boolean keywordOnNewLine) {
    if (keywordOnNewLine) {
      return addLineFeedsAfter(leftNode, 1);
    }
    else {
      if (leftNode != null && leftNode.getElementType() == PhpElementTypes.GROUP_STATEMENT) {
        return forceSingleSpaceIf(true);
      }
      return addSingleSpaceIf(true);
    }
  }
}

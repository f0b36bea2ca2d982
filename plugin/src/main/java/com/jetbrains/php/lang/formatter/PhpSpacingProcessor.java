/*
 * Decides the whitespace between each pair of adjacent child blocks of one PHP syntax node for the
 * IntelliJ formatter. getSpacing receives two sibling blocks and reads their node types, the type
 * of the node that owns them and that node's parent's type. It then runs a long ordered chain of
 * cases, and the first case that matches returns a Spacing. Small helpers build these Spacing
 * objects, turning code style options into minimum and maximum spaces, line feeds and kept blank
 * lines. Template XML siblings follow the XML formatting policy, and string-like nodes are left
 * read-only. After one incomplete node is met, every later pair asked of the same instance is
 * read-only too; dependent line-feed spacings make a break depend on whether a given text range
 * spans several lines.
 */
package com.jetbrains.php.lang.formatter;

import com.intellij.formatting.ASTBlock;
import com.intellij.formatting.Block;
import com.intellij.formatting.Spacing;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.formatter.FormatterUtil;
import com.intellij.psi.formatter.xml.XmlFormattingPolicy;
import com.intellij.psi.tree.IElementType;
import com.intellij.webcore.formatter.SpacingStrategy;
import com.intellij.webcore.template.formatter.TemplateXmlBlock;
import com.intellij.webcore.template.formatter.TemplateXmlTagBlock;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One instance serves the children of a single node. It holds that node, the common and the
 * PHP-specific settings, and the flag that marks the node as incomplete, which persists across
 * calls.
 */
public class PhpSpacingProcessor extends PhpFormatterUtil implements SpacingStrategy {
  private final CommonCodeStyleSettings mySettings;
  private final PhpCodeStyleSettings myPhpSettings;
  /**
   * The node whose children are being spaced. Its element type, and its parent's, select most
   * cases in getSpacing and decide which text ranges the dependent line feeds measure.
   */
  private final ASTNode myNode;

  /**
   * Read only for template XML siblings and for a closing tag directly followed by an opening tag.
   * The public constructor passes null here.
   */
  private XmlFormattingPolicy myXmlFormattingPolicy;

  /**
   * True only when the node is a heredoc. It makes every line feed count requested through
   * addLineFeedsAfter zero, so no breaks are added inside heredoc content.
   */
  private boolean myDoNotAddChildLFs = false;
  /**
   * Set by getSpacing when the left child is incomplete, and never cleared. From then on every
   * later call on this instance returns read-only spacing, whatever the children are.
   */
  private boolean isIncomplete;

  /** For the legacy template block, whose children are no template XML blocks: no XML policy. */
  public PhpSpacingProcessor(@NotNull ASTNode node, CommonCodeStyleSettings settings, PhpCodeStyleSettings phpSettings) {
    this(node, settings, phpSettings, null);
  }

  /**
   * The heredoc test runs once here, so myDoNotAddChildLFs stays the same for the instance's whole
   * life.
   */
  PhpSpacingProcessor(@NotNull ASTNode node, CommonCodeStyleSettings settings, PhpCodeStyleSettings phpSettings, XmlFormattingPolicy xmlFormattingPolicy) {
    mySettings = settings;
    myPhpSettings = phpSettings;
    myNode = node;
    myXmlFormattingPolicy = xmlFormattingPolicy;
    myDoNotAddChildLFs = node.getElementType() == PhpElementTypes.HEREDOC;
  }

  /**
   * Returns the spacing between two adjacent children of myNode. Cases are tried in a fixed order
   * and the first that matches wins, so moving a check changes the result for every pair it also
   * matches. For example, the keyword case for 'as' runs before the paren and assignment cases. A
   * null result specifies no spacing for the pair.
   */
  public Spacing getSpacing(@Nullable Block child1, @NotNull Block child2) {
    // Nothing lies to the left of the first child, so there is no gap to space.
    if (child1 == null) return null;
    // A chain block is glued to its left neighbour with zero spaces and no added line feed.
    // Existing breaks stay only when KEEP_LINE_BREAKS is on.
    if (child2 instanceof PhpChainBlock) {
      return Spacing.createSpacing(0, 0, 0, mySettings.KEEP_LINE_BREAKS, 0);
    }
    // When either side is template markup, the XML policy decides. Zero to Integer.MAX_VALUE
    // spaces means the existing run of spaces is left as typed.
    if(child1 instanceof TemplateXmlTagBlock || child1 instanceof TemplateXmlBlock || child2 instanceof TemplateXmlTagBlock || child2 instanceof TemplateXmlBlock) {
      // Line breaks next to a PHP block are kept even when the XML policy would drop them.
      boolean keepLineBreaks = child1 instanceof PhpBlock || child2 instanceof PhpBlock || myXmlFormattingPolicy.getShouldKeepLineBreaks();
      return Spacing.createSpacing(0, Integer.MAX_VALUE, 0, keepLineBreaks, myXmlFormattingPolicy.getKeepBlankLines());
    }

    IElementType type = myNode.getElementType();
    ASTNode parent = myNode.getTreeParent();
    // The grandparent type is needed to tell a namespace's braced body and a function or method
    // body apart from other group statements.
    final IElementType parentType = parent != null ? parent.getElementType() : null;
    if (child1 instanceof ASTBlock && child2 instanceof ASTBlock) {
      ASTNode astNode = ((ASTBlock)child1).getNode();
      ASTNode astNode2 = ((ASTBlock)child2).getNode();
      if (astNode != null && astNode2 != null) {
        IElementType elementTypeLeft = astNode.getElementType();
        IElementType elementTypeRight = astNode2.getElementType();
        // FormatterUtil.isIncomplete marks a node that has a parse error inside it. Setting the
        // field keeps all later pairs of this node read-only as well, not just this one.
        if (isIncomplete || FormatterUtil.isIncomplete(astNode)) {
          isIncomplete = true;
          return Spacing.getReadOnlySpacing();
        }
        // string must be formatted as is; so must a heredoc's text, whose first line follows the line break that ends "<<<EOT"
        if (type == PhpElementTypes.STRING || type == PhpElementTypes.SHELL_COMMAND || type == PhpElementTypes.HEREDOC) {
          return Spacing.getReadOnlySpacing();
        }
        // In 'declare(strict_types=1);' the empty statement made of a lone ';' is glued to the
        // ')'.
        if (type == PhpElementTypes.DECLARE && elementTypeLeft == PhpTokenTypes.chRPAREN && elementTypeRight == PhpElementTypes.STATEMENT) {
          ASTNode firstChild = astNode2.getFirstChildNode();
          if (firstChild != null && firstChild.getElementType() == PhpTokenTypes.opSEMICOLON) {
            return addSingleSpaceIf(false);
          }
        }
        // Both inner sides of a short echo tag pair, '<?=' ... '?>', use the
        // SPACES_WITHIN_SHORT_ECHO_TAGS option. isEchoClosingTag decides whether a '?>' belongs to
        // such a pair.
        if (elementTypeLeft == PhpTokenTypes.PHP_ECHO_OPENING_TAG || isEchoClosingTag(astNode2)) {
          return createEchoTagSpacing();
        }
        // '?><?php' stays joined with zero spaces. Only the line breaks and blank lines that the
        // XML policy keeps survive.
        if (elementTypeLeft == PhpTokenTypes.PHP_CLOSING_TAG && elementTypeRight == PhpTokenTypes.PHP_OPENING_TAG) {
          return Spacing.createSpacing(0, 0, 0, myXmlFormattingPolicy.getShouldKeepLineBreaks(), myXmlFormattingPolicy.getKeepBlankLines());
        }
        // An opening tag followed by code on the same line gets exactly one space after it, as in
        // '<?php echo $a'. When a line break follows the tag, the later tag case keeps that break.
        if (PhpFormatterUtil.endsWith(astNode, PhpTokenTypes.PHP_OPENING_TAG) && !isBeforeLineBreak(astNode)) {
          return addSingleSpaceIf(true);
        }
        // A closing tag on the same line as the code before it gets one space. If a line comment
        // precedes it, the whitespace is left untouched, because in PHP a '?>' ends a line
        // comment.
        if (PhpFormatterUtil.startsWith(astNode2, PhpTokenTypes.PHP_CLOSING_TAG) && !isAfterLineBreak(astNode2)) {
          if (PhpFormatterUtil.isPrecededBy(astNode2, PhpTokenTypes.LINE_COMMENT)) {
            return Spacing.getReadOnlySpacing();
          }
          return addSingleSpaceIf(true);
        }

        // instanceof, and, or, xor and as always get one space on both sides. Since this check
        // comes before all operator and paren cases, 'foreach ($a as $b)' gets ' as ' whatever the
        // other options say.
        Spacing spaceAroundKeywordSpacing =
          keepSpaceAround(elementTypeLeft, elementTypeRight, PhpTokenTypes.kwINSTANCEOF, PhpTokenTypes.opLIT_AND, PhpTokenTypes.opLIT_OR,
                          PhpTokenTypes.opLIT_XOR, PhpTokenTypes.kwAS);
        if (spaceAroundKeywordSpacing != null) {
          return spaceAroundKeywordSpacing;
        }

        // A line comment runs to the end of its line, so whatever follows it must start on a new
        // line. Inside a class, the class-member rules below handle it instead.
        if (elementTypeLeft == PhpTokenTypes.LINE_COMMENT && type != PhpStubElementTypes.CLASS) {
          return addLineFeedsAfter(astNode, 1);
        }

        // After a heredoc only a ';' may stay on the terminator's line, glued to it. Any other
        // element starts a new line.
        if (elementTypeLeft == PhpElementTypes.HEREDOC) {
          ASTNode next = astNode.getTreeNext();
          if (next != null && next.getElementType() == PhpTokenTypes.opSEMICOLON) {
            return addSingleSpaceIf(false);
          }
          else {
            return addLineFeedsAfter(astNode, 1);
          }
        }
        // The '$' of a variable variable is glued to what follows, giving '$$name'.
        if (elementTypeLeft == PhpTokenTypes.DOLLAR) {
          return addSingleSpaceIf(false);
        }
        // A comment that is not a doc comment and sits on the same line as the code before it
        // keeps any number of spaces. For every other comment, the right side is swapped for the
        // next non-comment sibling, so the rules below space the left node against the code after
        // the comment. If a second comment follows, getNonCommentSibling returns null and no swap
        // happens.
        if (PhpFormatterUtil.isComment(elementTypeRight)) {
          if (!(astNode2.getPsi() instanceof PhpDocComment)) {
            ASTNode prevNode = astNode2.getTreePrev();
            if (prevNode != null && (!(prevNode.getPsi() instanceof PsiWhiteSpace) || !prevNode.textContains('\n'))) {
              return Spacing.createSpacing(0, Integer.MAX_VALUE, 0, mySettings.KEEP_LINE_BREAKS, mySettings.KEEP_BLANK_LINES_IN_CODE);
            }
          }
          ASTNode nextSibling = getNonCommentSibling(astNode2, true);
          if (nextSibling != null) {
            astNode2 = nextSibling;
            elementTypeRight = nextSibling.getElementType();
          }
        }
        // 'global $a, $b': the keyword is followed by exactly one space.
        if (elementTypeLeft == PhpTokenTypes.kwGLOBAL && elementTypeRight == PhpElementTypes.GLOBAL) {
          return addSingleSpaceIf(true);
        }
        // Inside a class, a doc comment, a block comment or a line comment on its own line is
        // followed by one line feed. Otherwise getBlankLinesBetweenClassMembers decides, and -1
        // from it means no member rule fits, so the checks below continue.
        if (type == PhpStubElementTypes.CLASS) {
          if (elementTypeLeft == PhpDocElementTypes.DOC_COMMENT || elementTypeLeft == PhpTokenTypes.C_STYLE_COMMENT ||
              (elementTypeLeft == PhpTokenTypes.LINE_COMMENT && !isEndOfLineComment(astNode))) {
            return addLineFeedsAfter(astNode, 1);
          }

          int minBlankLines = getBlankLinesBetweenClassMembers(astNode, astNode2);
          if (minBlankLines >= 0) {
            return getDeclarationBlankLines(minBlankLines);
          }
        }
        // 'namespace Foo' keeps exactly one space. After the ';' of 'namespace Foo;', the first
        // child of the node that follows is checked for a use list, which can raise the number of
        // blank lines.
        if (type == PhpStubElementTypes.NAMESPACE) {
          if (elementTypeLeft == PhpTokenTypes.kwNAMESPACE && (elementTypeRight == PhpTokenTypes.IDENTIFIER || elementTypeRight == PhpElementTypes.NS_REFERENCE)) {
            return addSingleSpaceIf(true);
          }
          if (elementTypeLeft == PhpTokenTypes.opSEMICOLON) {
            return getSpacingAfterNamespaceDeclaration(astNode, astNode2.getFirstChildNode());
          }
        }
        // For a braced 'namespace Foo {', the same blank-line rule applies after the '{'. Here the
        // right node itself is checked for a use list.
        if (type == PhpElementTypes.GROUP_STATEMENT && parentType == PhpStubElementTypes.NAMESPACE &&
            elementTypeLeft == PhpTokenTypes.chLBRACE) {
          return getSpacingAfterNamespaceDeclaration(astNode, astNode2);
        }

        // Positive only after the '{' of a function or method body that is not empty. For example,
        // BLANK_LINES_BEFORE_METHOD_BODY = 1 yields 2 line feeds, which is one blank line.
        int blankLines = getBlankLinesBeforeMethodBody(parentType, type, elementTypeLeft, elementTypeRight);
        if (blankLines > 0) {
          return addLineFeedsAfter(astNode, blankLines);
        }
        if (elementTypeLeft == PhpTokenTypes.chLBRACE || elementTypeRight == PhpTokenTypes.chRBRACE) {
          // Braces in member access, variable-variable and array syntax such as $obj->{'name'} or
          // ${'x'} stay inline, as do those of a group use "use A\{B, C};"; all other braces get their own lines.
          if (type != PhpElementTypes.METHOD_REFERENCE && type != PhpElementTypes.FIELD_REFERENCE && type != PhpElementTypes.USE_BRACES &&
              type != PhpElementTypes.HEREDOC && type != PhpStubElementTypes.VARIABLE &&
              !PhpElementTypes.tsARRAY_EXPRESSIONS.contains(type)) {
            // Before '}', the number of kept blank lines comes from KEEP_BLANK_LINES_BEFORE_RBRACE
            // instead of the code setting.
            if (elementTypeRight == PhpTokenTypes.chRBRACE) {
              return addLineFeedsAfter(astNode, 1, mySettings.KEEP_BLANK_LINES_BEFORE_RBRACE);
            }
            return addLineFeedsAfter(astNode, 1);
          }
          return addSingleSpaceIf(false);
        }
        // Constant declarations always start and end on their own lines.
        if (elementTypeLeft == PhpElementTypes.CONSTANTS || elementTypeRight == PhpElementTypes.CONSTANTS) {
          return addLineFeedsAfter(astNode, 1);
        }
        // When the right operand is an expression that starts with '!', one space goes before it
        // if SPACE_BEFORE_UNARY_NOT is set.
        if ((PhpElementTypes.BINARY_EXPRESSIONS.contains(elementTypeRight) || PhpElementTypes.UNARY_EXPRESSIONS.contains(elementTypeRight)) &&
            PhpFormatterUtil.startsWith(astNode2, PhpTokenTypes.opNOT) && myPhpSettings.SPACE_BEFORE_UNARY_NOT) {
          return addSingleSpaceIf(true);
        }

        // An empty '()' is always closed up, and line breaks inside it are removed. Otherwise the
        // spacing after '(' depends on the construct type through getParenSpacing.
        if (elementTypeLeft == PhpTokenTypes.chLPAREN) {
          if (elementTypeRight == PhpTokenTypes.chRPAREN) {
            return forceSingleSpaceIf(false);
          }
          return getParenSpacing(myNode, type, elementTypeLeft);
        }
        if (elementTypeRight == PhpTokenTypes.chRPAREN) {
          // If the left side ends with a heredoc, the ')' moves to the next line. Otherwise the
          // construct's inside-paren option applies.
          return endsWith(astNode, PhpElementTypes.HEREDOC) ? addLineFeedsAfter(astNode, 1) : getParenSpacing(myNode, type, elementTypeRight);
        }

        // In a ternary, '?:' with nothing between uses the quest-colon option, and existing breaks
        // are removed. Before '?' and before ':', a break is added only when
        // TERNARY_OPERATION_SIGNS_ON_NEXT_LINE is on and the range measured by
        // addConditionalLFSpacing spans lines.
        if (type == PhpElementTypes.TERNARY_EXPRESSION) {
          if (elementTypeLeft == PhpTokenTypes.opQUEST) {
            if (elementTypeRight == PhpTokenTypes.opCOLON) {
              return forceSingleSpaceIf(myPhpSettings.SPACE_BETWEEN_TERNARY_QUEST_AND_COLON);
            }
            return addSingleSpaceIf(mySettings.SPACE_AFTER_QUEST);
          }
          if (elementTypeRight == PhpTokenTypes.opQUEST) {
            return addConditionalLFSpacing(myNode, mySettings.SPACE_BEFORE_QUEST, mySettings.TERNARY_OPERATION_SIGNS_ON_NEXT_LINE);
          }
          if (elementTypeLeft == PhpTokenTypes.opCOLON) {
            return addSingleSpaceIf(mySettings.SPACE_AFTER_COLON);
          }
          if (elementTypeRight == PhpTokenTypes.opCOLON) {
            return addConditionalLFSpacing(myNode, mySettings.SPACE_BEFORE_COLON, mySettings.TERNARY_OPERATION_SIGNS_ON_NEXT_LINE);
          }
        }

        // After a use list outside a function, another use list comes on the next line. Anything
        // else gets BLANK_LINES_AFTER_IMPORTS blank lines, so a setting of 1 yields 2 line feeds.
        // Inside a function node, a use list is the closure's 'use (...)' clause, which is handled
        // next.
        if (elementTypeLeft == PhpElementTypes.USE_LIST && type != PhpStubElementTypes.FUNCTION) {
          return addLineFeedsAfter(astNode, elementTypeRight == PhpElementTypes.USE_LIST ? 1 : mySettings.BLANK_LINES_AFTER_IMPORTS + 1);
        }
        // A closure's 'use (...)' clause keeps one space before it.
        if (elementTypeRight == PhpElementTypes.USE_LIST) {
          if (type == PhpStubElementTypes.FUNCTION) {
            return addSingleSpaceIf(true);
          }
          // Right after the opening tag the use list takes the next line, with no blank line before it.
          return addLineFeedsAfter(astNode, elementTypeLeft == PhpElementTypes.USE_LIST || elementTypeLeft == PhpTokenTypes.PHP_OPENING_TAG
                                            ? 1 : mySettings.BLANK_LINES_BEFORE_IMPORTS + 1);
        }

        // The colon before a function's return type, as in "function f(): int".
        if ((type == PhpStubElementTypes.FUNCTION || type == PhpStubElementTypes.CLASS_METHOD) &&
            (elementTypeLeft == PhpTokenTypes.opCOLON || elementTypeRight == PhpTokenTypes.opCOLON)) {
          // Each side of the return-type colon has its own option, and line breaks are kept.
          return addSingleSpaceIf(elementTypeLeft == PhpTokenTypes.opCOLON ? myPhpSettings.SPACE_AFTER_COLON_IN_RETURN_TYPE
                                                                          : myPhpSettings.SPACE_BEFORE_COLON_IN_RETURN_TYPE);
        }
        // A property's hooks: "{" after a space, each hook on a line of its own.
        if (elementTypeRight == PhpElementTypes.PROPERTY_HOOKS) {
          return addSingleSpaceIf(true);
        }
        if (type == PhpElementTypes.PROPERTY_HOOKS && elementTypeLeft == PhpStubElementTypes.PROPERTY_HOOK) {
          return addLineFeedsAfter(astNode, 1);
        }
        // The colon before an enum's backing type, as in "enum E: string".
        if (type == PhpStubElementTypes.CLASS && (elementTypeLeft == PhpTokenTypes.opCOLON || elementTypeRight == PhpTokenTypes.opCOLON)) {
          return addSingleSpaceIf(elementTypeLeft == PhpTokenTypes.opCOLON ? myPhpSettings.SPACE_AFTER_COLON_IN_ENUM_BACKED_TYPE
                                                                          : myPhpSettings.SPACE_BEFORE_COLON_IN_ENUM_BACKED_TYPE);
        }
        // The space before '(' depends on what precedes it: a declared name, a closure keyword, a
        // called name, or a control keyword.
        if (elementTypeRight == PhpTokenTypes.chLPAREN) {
          if (type == PhpStubElementTypes.FUNCTION || type == PhpStubElementTypes.CLASS_METHOD) {
            if (elementTypeLeft == PhpTokenTypes.IDENTIFIER) {
              return addSingleSpaceIf(mySettings.SPACE_BEFORE_METHOD_PARENTHESES);
            }
            else if (elementTypeLeft == PhpTokenTypes.kwFUNCTION) {  // closure
              // Forced spacing: any break between 'function' and '(' of a closure is removed.
              return forceSingleSpaceIf(myPhpSettings.SPACE_BEFORE_CLOSURE_LEFT_PARENTHESIS);
            }
            else if (elementTypeLeft == PhpTokenTypes.kwFN) {  // short closure
              return forceSingleSpaceIf(myPhpSettings.SPACE_BEFORE_SHORT_CLOSURE_LEFT_PARENTHESIS);
            }
          }
          // define(...) is treated as a call, so it uses the method-call option.
          if ((type == PhpElementTypes.FUNCTION_CALL || type == PhpElementTypes.METHOD_REFERENCE || type == PhpStubElementTypes.DEFINE) &&
              elementTypeLeft == PhpTokenTypes.IDENTIFIER) {
            return addSingleSpaceIf(mySettings.SPACE_BEFORE_METHOD_CALL_PARENTHESES);
          }
          if (elementTypeLeft == PhpTokenTypes.kwIF || elementTypeLeft == PhpTokenTypes.kwELSEIF) {
            return addSingleSpaceIf(mySettings.SPACE_BEFORE_IF_PARENTHESES);
          }
          if (elementTypeLeft == PhpTokenTypes.kwWHILE) {
            return addSingleSpaceIf(mySettings.SPACE_BEFORE_WHILE_PARENTHESES);
          }
          if (elementTypeLeft == PhpTokenTypes.kwFOR || elementTypeLeft == PhpTokenTypes.kwFOREACH) {
            return addSingleSpaceIf(mySettings.SPACE_BEFORE_FOR_PARENTHESES);
          }
          if (elementTypeLeft == PhpTokenTypes.kwSWITCH || elementTypeLeft == PhpTokenTypes.kwMATCH) {
            return addSingleSpaceIf(mySettings.SPACE_BEFORE_SWITCH_PARENTHESES);
          }
          if (elementTypeLeft == PhpTokenTypes.kwCATCH) {
            return addSingleSpaceIf(mySettings.SPACE_BEFORE_CATCH_PARENTHESES);
          }
          if (elementTypeLeft == PhpTokenTypes.kwUSE) {
            // The '(' after a closure's 'use' always gets exactly one space, and breaks there are
            // removed.
            return forceSingleSpaceIf(true);
          }
        }

        // The hash-array operator token follows the assignment-operator space option on both
        // sides.
        if (elementTypeLeft == PhpTokenTypes.opHASH_ARRAY || elementTypeRight == PhpTokenTypes.opHASH_ARRAY) {
          return addSingleSpaceIf(mySettings.SPACE_AROUND_ASSIGNMENT_OPERATORS);
        }

        if (PhpFormatterUtil.isAssignmentOperator(elementTypeLeft) || PhpFormatterUtil.isAssignmentOperator(elementTypeRight)) {
          // The left token is a by-reference assignment written with a space inside, such as '=
          // &'. Nothing is put after it, so no second space appears before the operand.
          if (isAssignmentByRefOperatorWithSpaceInside(astNode)) {
            return forceSingleSpaceIf(false);
          }
          // With PLACE_ASSIGNMENT_SIGN_ON_NEXT_LINE, a break can appear only before the operator,
          // and only when the range measured by addConditionalLFSpacing spans lines. The gap after
          // the operator is forced onto the same line.
          if (mySettings.PLACE_ASSIGNMENT_SIGN_ON_NEXT_LINE) {
            if (isAssignmentOperator(elementTypeRight)) {
              return addConditionalLFSpacing(myNode, mySettings.SPACE_AROUND_ASSIGNMENT_OPERATORS, true);
            }
            else {
              return forceSingleSpaceIf(mySettings.SPACE_AROUND_ASSIGNMENT_OPERATORS);
            }
          }
          return addSingleSpaceIf(mySettings.SPACE_AROUND_ASSIGNMENT_OPERATORS);
        }

        // Inside a binary expression, the first operator family that either neighbour belongs to
        // chooses the option. The order of these checks therefore matters for any token that more
        // than one family test accepts.
        if (PhpElementTypes.BINARY_EXPRESSIONS.contains(type)) {
          if (PhpFormatterUtil.isLogicalOperator(elementTypeLeft) || PhpFormatterUtil.isLogicalOperator(elementTypeRight)) {
            if (mySettings.BINARY_OPERATION_SIGN_ON_NEXT_LINE) {
              // Logical operators are moved to the next line only when the right neighbour is the
              // operator and the node is a LOGICAL_EXPRESSION. Every other gap around a logical
              // operator is forced onto one line.
              if (isLogicalOperator(elementTypeRight) && type == PhpElementTypes.LOGICAL_EXPRESSION) {
                return addConditionalLFSpacing(myNode, mySettings.SPACE_AROUND_LOGICAL_OPERATORS, true);
              }
              else {
                return forceSingleSpaceIf(mySettings.SPACE_AROUND_LOGICAL_OPERATORS);
              }
            }
            return addSingleSpaceIf(mySettings.SPACE_AROUND_LOGICAL_OPERATORS);
          }
          if (PhpFormatterUtil.isEqualityOperator(elementTypeLeft) || PhpFormatterUtil.isEqualityOperator(elementTypeRight)) {
            return addSingleSpaceIf(mySettings.SPACE_AROUND_EQUALITY_OPERATORS);
          }
          if (PhpFormatterUtil.isComparisonOperator(elementTypeLeft) || PhpFormatterUtil.isComparisonOperator(elementTypeRight)) {
            return addSingleSpaceIf(mySettings.SPACE_AROUND_RELATIONAL_OPERATORS);
          }
          if (PhpFormatterUtil.isBitwiseOperator(elementTypeLeft) || PhpFormatterUtil.isBitwiseOperator(elementTypeRight)) {
            return addSingleSpaceIf(mySettings.SPACE_AROUND_BITWISE_OPERATORS);
          }
          if (PhpFormatterUtil.isAdditiveOperator(elementTypeLeft) || PhpFormatterUtil.isAdditiveOperator(elementTypeRight)) {
            return addSingleSpaceIf(mySettings.SPACE_AROUND_ADDITIVE_OPERATORS);
          }
          if (elementTypeLeft == PhpTokenTypes.opCONCAT || elementTypeRight == PhpTokenTypes.opCONCAT) {
            // A space is needed next to a number even when CONCAT_SPACES is off, because '1 . 2'
            // written as '1.2' would be read as a float.
            boolean isSpaceNeeded = myPhpSettings.CONCAT_SPACES || endsWith(astNode, PhpElementTypes.NUMBER) || startsWith(astNode2, PhpElementTypes.NUMBER);
            return addSingleSpaceIf(isSpaceNeeded);
          }
          if (PhpFormatterUtil.isMultiplicativeOperator(elementTypeLeft) || PhpFormatterUtil.isMultiplicativeOperator(elementTypeRight)) {
            return addSingleSpaceIf(mySettings.SPACE_AROUND_MULTIPLICATIVE_OPERATORS);
          }
          if (PhpFormatterUtil.isShiftOperator(elementTypeLeft) || PhpFormatterUtil.isShiftOperator(elementTypeRight)) {
            return addSingleSpaceIf(mySettings.SPACE_AROUND_SHIFT_OPERATORS);
          }
          if (elementTypeLeft == PhpTokenTypes.opCOALESCE || elementTypeRight == PhpTokenTypes.opCOALESCE) {
            return addSingleSpaceIf(myPhpSettings.SPACES_AROUND_NULL_COALESCE_OPERATOR);
          }
        }

        // Prefix expressions: the operators accepted by isPlusMinusUnaryOperator use
        // SPACE_AROUND_UNARY_OPERATOR, and '!' uses SPACE_AFTER_UNARY_NOT. Every other prefix is
        // glued to its operand.
        if (type == PhpElementTypes.INFIX_EXPRESSION || type == PhpElementTypes.INFIX_WRITE_EXPRESSION) {
          if (isPlusMinusUnaryOperator(elementTypeLeft)) {
            return addSingleSpaceIf(mySettings.SPACE_AROUND_UNARY_OPERATOR);
          }
          if (elementTypeLeft == PhpTokenTypes.opNOT) {
            return addSingleSpaceIf(myPhpSettings.SPACE_AFTER_UNARY_NOT);
          }
          return addSingleSpaceIf(false);
        }

        // Postfix expressions such as '$i++' are glued unless the operator passes
        // isPlusMinusUnaryOperator and the unary spacing option is on.
        if (type == PhpElementTypes.POSTFIX_EXPRESSION) {
          if (isPlusMinusUnaryOperator(elementTypeRight)) {
            return addSingleSpaceIf(mySettings.SPACE_AROUND_UNARY_OPERATOR);
          }
          return addSingleSpaceIf(false);
        }

        // Before a '{' or a braced group statement, getSpacingBeforeLeftBrace chooses by
        // construct. A null from it means no brace rule for this node type, and the checks below
        // continue.
        if (isBlockGroupStatement(astNode2) || elementTypeRight == PhpTokenTypes.chLBRACE) {
          Spacing spacingBeforeLBrace = getSpacingBeforeLeftBrace(astNode, type);
          if (spacingBeforeLBrace != null) {
            return spacingBeforeLBrace;
          }
        }
        if (elementTypeLeft == PhpTokenTypes.kwARRAY && elementTypeRight == PhpTokenTypes.chLPAREN) {
          return addSingleSpaceIf(mySettings.SPACE_BEFORE_ARRAY_INITIALIZER_LBRACE);
        }

        // else, elseif, catch, finally and the 'while' of do-while go on a new line when their
        // on-new-line option is set. Otherwise createSpacingBeforeKeyword decides whether they can
        // follow the '}' on the same line.
        if (elementTypeRight == PhpElementTypes.ELSE || elementTypeRight == PhpElementTypes.ELSE_IF) {
          return createSpacingBeforeKeyword(astNode, mySettings.ELSE_ON_NEW_LINE, mySettings.SPACE_BEFORE_ELSE_KEYWORD);
        }
        if (elementTypeRight == PhpElementTypes.CATCH) {
          return createSpacingBeforeKeyword(astNode, mySettings.CATCH_ON_NEW_LINE, mySettings.SPACE_BEFORE_CATCH_KEYWORD);
        }
        if (elementTypeRight == PhpElementTypes.FINALLY) {
          return createSpacingBeforeKeyword(astNode, mySettings.FINALLY_ON_NEW_LINE, mySettings.SPACE_BEFORE_FINALLY_KEYWORD);
        }
        if (type == PhpElementTypes.DO_WHILE && elementTypeRight == PhpTokenTypes.kwWHILE) {
          return createSpacingBeforeKeyword(astNode, mySettings.WHILE_ON_NEW_LINE, mySettings.SPACE_BEFORE_WHILE_KEYWORD);
        }

        if (elementTypeLeft == PhpTokenTypes.chLBRACKET || elementTypeRight == PhpTokenTypes.chRBRACKET) {
          // In an array literal, the space inside '[' and ']' is
          // SPACE_WITHIN_ARRAY_INITIALIZER_BRACES. A break is added only when the
          // brace-on-next-line option is on and the literal spans lines.
          if (type == PhpElementTypes.ARRAY_CREATION_EXPRESSION) {
            if (elementTypeLeft  == PhpTokenTypes.chLBRACKET) {
              return addConditionalLFSpacing(myNode, mySettings.SPACE_WITHIN_ARRAY_INITIALIZER_BRACES, mySettings.ARRAY_INITIALIZER_LBRACE_ON_NEXT_LINE);
            } else {
              return addConditionalLFSpacing(myNode, mySettings.SPACE_WITHIN_ARRAY_INITIALIZER_BRACES, mySettings.ARRAY_INITIALIZER_RBRACE_ON_NEXT_LINE);
            }
          }
          // '[]' is always closed up. Other brackets are padded with one space, with breaks
          // removed, when shouldAddSpacesWithinBrackets allows it.
          return forceSingleSpaceIf(!(elementTypeLeft == PhpTokenTypes.chLBRACKET && elementTypeRight == PhpTokenTypes.chRBRACKET) && shouldAddSpacesWithinBrackets(myNode, type));
        }
        if (elementTypeLeft == PhpTokenTypes.opCOMMA) {
          // createSpaceAfterComma can turn the gap after a comma into a dependent break when
          // wrapping on every item is set.
          return createSpaceAfterComma(myNode);
        }
        if (elementTypeRight == PhpTokenTypes.opCOMMA) {
          return addSingleSpaceIf(mySettings.SPACE_BEFORE_COMMA);
        }
        // The two ';' inside 'for (...)' follow the before-semicolon and after-semicolon options
        // instead of ending statements.
        if (type == PhpElementTypes.FOR) {
          if (elementTypeLeft == PhpTokenTypes.opSEMICOLON) {
            return addSingleSpaceIf(mySettings.SPACE_AFTER_SEMICOLON);
          }
          if (elementTypeRight == PhpTokenTypes.opSEMICOLON) {
            return addSingleSpaceIf(mySettings.SPACE_BEFORE_SEMICOLON);
          }
        }
        if (PhpFormatterUtil.isCastOperator(elementTypeLeft)) {
          return addSingleSpaceIf(mySettings.SPACE_AFTER_TYPE_CAST);
        }
        // Inside any group statement, a class gets BLANK_LINES_AROUND_CLASS blank lines. The
        // exception is the class's own doc comment, which stays directly above it with no blank
        // lines kept.
        if (PhpElementTypes.ANY_GROUP_STATEMENT.contains(type)) {
          if (elementTypeLeft == PhpStubElementTypes.CLASS || elementTypeRight == PhpStubElementTypes.CLASS) {
            if (elementTypeLeft == PhpDocElementTypes.DOC_COMMENT) {
              PsiElement classElement = astNode2.getPsi();
              if (classElement instanceof PhpPsiElement) {
                // getDocCommentFor confirms that this doc comment belongs to the class. A doc
                // comment that only happens to precede the class still gets the class blank lines.
                PhpDocComment docComment = PhpPsiUtil.getDocCommentFor((PhpPsiElement)classElement);
                if (docComment == astNode.getPsi()) {
                  return addLineFeedsAfter(astNode, 1, 0);
                }
              }
            }
            return getDeclarationBlankLines(mySettings.BLANK_LINES_AROUND_CLASS);
          }
          if (PhpFormatterUtil.isGlobalDeclaration(elementTypeLeft)) {
            // After a global declaration, 2 line feeds are used, which is one blank line.
            return addLineFeedsAfter(astNode, 2);
          }
          // Statements start on their own lines. The exceptions are a statement or ';' right
          // before a closing tag and a statement right after an opening tag, which the tag rules
          // handle.
          if (((PhpFormatterUtil.someStatementLevel(elementTypeLeft) ||
               (elementTypeLeft == PhpTokenTypes.opSEMICOLON)) && elementTypeRight != PhpTokenTypes.PHP_CLOSING_TAG) ||
              (PhpFormatterUtil.someStatementLevel(elementTypeRight) && elementTypeLeft != PhpTokenTypes.PHP_OPENING_TAG)) {
            if (elementTypeRight == PhpElementTypes.RETURN) {
              // A return statement can get a blank line before it; createSpacingBeforeReturn
              // decides.
              return createSpacingBeforeReturn(astNode, astNode2);
            }
            // An empty statement ";" is kept glued to the code right before it, not to a comment or to code before a comment.
            if (elementTypeRight == PhpElementTypes.STATEMENT && getNonCommentSibling(astNode2, false) == astNode) {
              ASTNode firstSubChild = astNode2.getFirstChildNode();
              if (firstSubChild != null && firstSubChild.getElementType() == PhpTokenTypes.opSEMICOLON) {
                return forceSingleSpaceIf(false);
              }
            }
            return addLineFeedsAfter(astNode, 1);
          }
        }
        // Any comment that reaches this point is followed by a line feed.
        if (PhpFormatterUtil.isComment(elementTypeLeft)) {
          return addLineFeedsAfter(astNode, 1);
        }
        // 'return $x' has exactly one space. A bare 'return;' is glued by the semicolon rule
        // below.
        if (elementTypeLeft == PhpTokenTypes.kwRETURN && elementTypeRight != PhpTokenTypes.opSEMICOLON) {
          return addSingleSpaceIf(true);
        }
        // Each case body starts after its ':' on a new line, and consecutive case blocks are each
        // on their own lines.
        if ((PhpFormatterUtil.isCaseBlock(type) && elementTypeLeft == PhpTokenTypes.opCOLON) ||
            (PhpFormatterUtil.isCaseBlock(elementTypeLeft) && PhpFormatterUtil.isCaseBlock(elementTypeRight))) {
          return addLineFeedsAfter(astNode, 1);
        }

        // 'extends' and 'implements' are separated from their neighbours by one space.
        if (elementTypeRight == PhpElementTypes.EXTENDS_LIST || elementTypeRight == PhpElementTypes.IMPLEMENTS_LIST ||
            elementTypeLeft == PhpTokenTypes.kwIMPLEMENTS || elementTypeLeft == PhpTokenTypes.kwEXTENDS) {
          return addSingleSpaceIf(true);
        }
        if (elementTypeRight == PhpTokenTypes.opSEMICOLON) {
          // With MULTILINE_CHAINED_CALLS_SEMICOLON_ON_NEW_LINE, the ';' after a chain whose last
          // reference has a method reference as its first child moves to its own line. This
          // happens only when the chain's text range spans lines; otherwise the ';' is glued.
          if (myPhpSettings.MULTILINE_CHAINED_CALLS_SEMICOLON_ON_NEW_LINE) {
            ASTNode lastChild = getEndingNodeOfType(astNode, PhpElementTypes.METHOD_REFERENCE, PhpElementTypes.FIELD_REFERENCE);
            if (lastChild != null) {
              ASTNode subChild = lastChild.getFirstChildNode();
              if (subChild != null && subChild.getElementType() == PhpElementTypes.METHOD_REFERENCE) {
                return Spacing.createDependentLFSpacing(0, 0, lastChild.getTextRange(), false, 0);
              }
            }
          }
          return forceSingleSpaceIf(false);
        }
        // After a ';' that no earlier rule handled, the next element starts on a new line.
        if (elementTypeLeft == PhpTokenTypes.opSEMICOLON) {
          return addLineFeedsAfter(astNode, 1);
        }
        // Past this test the left side is not a modifier. A modifier list or modifier on the left
        // falls to the end, where it gets one space, as in 'public static'.
        if (!(elementTypeLeft == PhpElementTypes.MODIFIER_LIST || PhpFormatterUtil.isModifier(elementTypeLeft))) {
          if (!(elementTypeLeft == PhpTokenTypes.ARROW || elementTypeRight == PhpTokenTypes.ARROW)) {
            // In a doc comment, ' * @param' gets exactly one space after the leading asterisk.
            // Inside a doc attribute list, the text is left untouched.
            if (elementTypeLeft == PhpDocTokenTypes.DOC_LEADING_ASTERISK && (astNode2.getPsi() instanceof PhpDocTag ||
                                                                             elementTypeRight == PhpDocElementTypes.phpDocSpecialTag)) {
              if (PhpDocUtil.isInsidePhpDocAttributeList(astNode.getPsi())) {
                return Spacing.getReadOnlySpacing();
              }
              return addSingleSpaceIf(true);
            }
            // A body without braces after ')' stays on the same line, after one space, when
            // KEEP_CONTROL_STATEMENT_IN_ONE_LINE is on. Otherwise it moves to the next line.
            if (elementTypeLeft == PhpTokenTypes.chRPAREN &&
                (elementTypeRight == PhpElementTypes.STATEMENT || PhpElementTypes.STATEMENTS.contains(elementTypeRight))) {
              if (mySettings.KEEP_CONTROL_STATEMENT_IN_ONE_LINE) {
                return addSingleSpaceIf(true);
              }
              return addLineFeedsAfter(astNode, 1);
            }
            if (elementTypeLeft == PhpTokenTypes.kwELSE && elementTypeRight == PhpElementTypes.IF) {
              // 'else if': with SPECIAL_ELSE_IF_TREATMENT, the two words are forced onto one line
              // with one space. Otherwise one space is used and existing breaks are kept.
              if (mySettings.SPECIAL_ELSE_IF_TREATMENT) {
                return forceSingleSpaceIf(true);
              }
              return addSingleSpaceIf(true);
            }
            if (elementTypeRight == PhpDocTokenTypes.DOC_LEADING_ASTERISK) {
              // A doc comment's leading '*' always starts a new line, and no blank lines are kept
              // before it.
              return Spacing.createSpacing(0, 0, 1, false, 0);
            }
            // A type and the parameter variable after it, as in 'Foo $x', are exactly one space
            // apart on the same line.
            if (elementTypeLeft == PhpElementTypes.CLASS_REFERENCE && elementTypeRight == PhpTokenTypes.VARIABLE) {
              return forceSingleSpaceIf(true);
            }
            if (type == PhpDocElementTypes.DOC_COMMENT && astNode.getPsi() instanceof PhpDocTag && elementTypeRight == PhpDocTokenTypes.DOC_COMMENT_END) {
              return Spacing.createDependentLFSpacing(1, 1, myNode.getTextRange(), false, 0);
            }
            if (myNode.getPsi() instanceof PhpDocTag &&
                elementTypeLeft == PhpDocElementTypes.phpDocVariable && elementTypeRight == PhpDocElementTypes.phpDocTagValue) {
              return addSingleSpaceIf(true);
            }
            if (elementTypeLeft == PhpStubElementTypes.NAMESPACE && elementTypeRight == PhpStubElementTypes.NAMESPACE) {
              return addLineFeedsAfter(astNode, 1);
            }
            if ((elementTypeLeft == PhpTokenTypes.kwECHO || elementTypeLeft == PhpTokenTypes.kwINCLUDE || elementTypeLeft == PhpTokenTypes.kwINCLUDE_ONCE
                 || elementTypeLeft == PhpTokenTypes.kwREQUIRE
                 || elementTypeLeft == PhpTokenTypes.kwREQUIRE_ONCE)) {
              if (elementTypeRight == PhpElementTypes.PARENTHESIZED_EXPRESSION) {
                return addSingleSpaceIf(mySettings.SPACE_BEFORE_METHOD_CALL_PARENTHESES);
              }
              return addSingleSpaceIf(true);
            }
            if (elementTypeLeft == PhpTokenTypes.kwFUNCTION && elementTypeRight == PhpTokenTypes.IDENTIFIER) {
              return addSingleSpaceIf(true);
            }
            if (elementTypeLeft == PhpDocElementTypes.phpDocType &&
                (elementTypeRight == PhpDocElementTypes.phpDocVariable || elementTypeRight == PhpDocElementTypes.phpDocProperty)) {
              return addSingleSpaceIf(true);
            }
            // In alternative syntax, after the ':' that opens a body or before an end keyword,
            // zero or one space is allowed and line breaks are kept.
            if (elementTypeLeft == PhpTokenTypes.opCOLON && PhpElementTypes.STATEMENTS.contains(type) || //alternative syntax
                PhpTokenTypes.ALT_SYNTAX_END_KEYWORDS.contains(elementTypeRight)) {
              return Spacing.createSpacing(0, 1, 0, true, mySettings.KEEP_BLANK_LINES_IN_CODE);
            }
            // Reached only when the opening tag has a line break after it, or the closing tag a
            // break before it, because the same-line cases returned earlier. The break is kept,
            // and one space applies if it is ever removed.
            if (elementTypeLeft == PhpTokenTypes.PHP_OPENING_TAG||
                elementTypeRight == PhpTokenTypes.PHP_CLOSING_TAG) {
              return Spacing.createSpacing(1, 1, 0, true, mySettings.KEEP_BLANK_LINES_IN_CODE);
            }

            // No rule matched, so no spacing is specified for the pair.
            return null;
          }
          // After '->', when chained calls may wrap, the gap is forced to zero and existing breaks
          // are removed. Otherwise zero spaces are used and breaks are kept.
          if (elementTypeLeft == PhpTokenTypes.ARROW && mySettings.METHOD_CALL_CHAIN_WRAP != CommonCodeStyleSettings.DO_NOT_WRAP) {
            return forceSingleSpaceIf(false);
          }
          return addSingleSpaceIf(false);
        }
        return addSingleSpaceIf(true);
      }
      // One of the blocks has no node, so the whitespace between them is left as it is.
      return Spacing.getReadOnlySpacing();
    }
    // Non-AST blocks get no spacing here.
    return null;
  }

  /**
   * Gives one space if either neighbour's type is in the list. Null lets getSpacing go on with its
   * other cases.
   */
  private Spacing keepSpaceAround(IElementType leftType, IElementType rightType, IElementType ... elementTypes) {
    for (IElementType elementType : elementTypes) {
      if (leftType == elementType || rightType == elementType) {
        return addSingleSpaceIf(true);
      }
    }

    return null;
  }

  /**
   * Returns BLANK_LINES_BEFORE_METHOD_BODY + 1 line feeds for the gap after a non-empty function
   * or method body's '{', and -1 otherwise. getSpacing only acts on positive values.
   */
  private int getBlankLinesBeforeMethodBody(IElementType parentType, IElementType type, IElementType child1Type, IElementType child2Type) {
    if ((parentType == PhpStubElementTypes.CLASS_METHOD || parentType == PhpStubElementTypes.FUNCTION) && type == PhpElementTypes.GROUP_STATEMENT &&
        child1Type == PhpTokenTypes.chLBRACE && child2Type != PhpTokenTypes.chRBRACE) {
      return mySettings.BLANK_LINES_BEFORE_METHOD_BODY + 1;
    }
    return -1;
  }

  /**
   * Inside a simple group body of a function or method, with KEEP_SIMPLE_METHODS_IN_ONE_LINE, the
   * requested count is ignored. The break then depends on the whole declaration: 'function f() {
   * return 1; }' stays on one line with single spaces, and a declaration that spans lines gets a
   * line feed.
   */
  private Spacing addLineFeedsAfter(ASTNode astNode, int lineFeeds, int blankLinesToKeep) {
    ASTNode parent = astNode.getTreeParent();
    if (parent != null && parent.getElementType() == PhpElementTypes.GROUP_STATEMENT && isSimpleGroup(parent)) {
      parent = parent.getTreeParent();
      if (parent != null) {
        IElementType parentType = parent.getElementType();
        if ((parentType == PhpStubElementTypes.FUNCTION || parentType == PhpStubElementTypes.CLASS_METHOD) &&
            mySettings.KEEP_SIMPLE_METHODS_IN_ONE_LINE) {
          TextRange range = parent.getTextRange();
          return Spacing.createDependentLFSpacing(1, 1, range, true, blankLinesToKeep);
        }
      }
    }
    // A heredoc owner never gains line feeds.
    lineFeeds = myDoNotAddChildLFs ? 0 : lineFeeds;
    return Spacing.createSpacing(0, 0, lineFeeds, mySettings.KEEP_LINE_BREAKS, blankLinesToKeep);
  }

  private Spacing addLineFeedsAfter(ASTNode astNode, int lineFeeds) {
    lineFeeds = myDoNotAddChildLFs ? 0 : lineFeeds;
    // The code blank-lines setting decides how many existing blank lines survive. The heredoc test
    // is repeated in the callee, so the count is zero either way for a heredoc.
    return addLineFeedsAfter(astNode, lineFeeds, mySettings.KEEP_BLANK_LINES_IN_CODE);
  }

  private Spacing getDeclarationBlankLines(int blankLines) {
    // blankLines + 1 line feeds: 0 gives only a new line, and 1 gives one blank line. Up to
    // KEEP_BLANK_LINES_IN_DECLARATIONS existing blank lines are kept.
    return Spacing.createSpacing(0, 0, blankLines + 1, mySettings.KEEP_LINE_BREAKS, mySettings.KEEP_BLANK_LINES_IN_DECLARATIONS);
  }

  private Spacing addSingleSpaceIf(boolean condition) {
    // Exactly 0 or 1 space when the neighbours share a line. Existing line breaks and blank lines
    // survive according to the settings, so this never joins lines.
    int spaces = condition ? 1 : 0;
    return Spacing.createSpacing(spaces, spaces, 0, mySettings.KEEP_LINE_BREAKS, mySettings.KEEP_BLANK_LINES_IN_CODE);
  }

  private static Spacing forceSingleSpaceIf(boolean isOptionSet) {
    // The same space counts, but line breaks are not kept, so the two neighbours are joined onto
    // one line.
    int spaces = isOptionSet ? 1 : 0;
    return Spacing.createSpacing(spaces, spaces, 0, false, 0);
  }

  @Nullable
  private static ASTNode getNonCommentSibling(ASTNode astNode, boolean isNext) {
    if (astNode != null) {
      ASTNode sibling;
      if (isNext) {
        sibling = astNode.getTreeNext();
      } else {
        sibling = astNode.getTreePrev();
      }
      if (sibling != null && !PhpFormatterUtil.isComment(sibling.getElementType())) {
        if (!(sibling.getPsi() instanceof PsiWhiteSpace)) {
          return sibling;
        } else {
          return getNonCommentSibling(sibling, isNext);
        }
      }
    }
    return null;
  }

  private Spacing getParenSpacing(ASTNode parent, IElementType type, IElementType childType) {
    // Spacing just inside '(' or ')' for the construct type. Only the two paren types are
    // accepted. Constructs with an on-next-line option go through addConditionalLFSpacing, and all
    // others use a plain 0 or 1 space.
    assert childType == PhpTokenTypes.chLPAREN || childType == PhpTokenTypes.chRPAREN;
    if (type == PhpElementTypes.IF || type == PhpElementTypes.ELSE_IF) {
      if (childType == PhpTokenTypes.chLPAREN) {
        return addSingleSpaceIf(mySettings.SPACE_WITHIN_IF_PARENTHESES);
      }
      // Before the ')' of an if or elseif, a break is added only when
      // shouldAddNewLineBeforeIfRightParen allows it and the measured condition range spans lines.
      return addConditionalLFSpacing(parent, mySettings.SPACE_WITHIN_IF_PARENTHESES, shouldAddNewLineBeforeIfRightParen(parent));
    }
    if (type == PhpElementTypes.WHILE || type == PhpElementTypes.DO_WHILE) {
      return addSingleSpaceIf(mySettings.SPACE_WITHIN_WHILE_PARENTHESES);
    }
    if (type == PhpElementTypes.FOR || type == PhpElementTypes.FOREACH) {
      boolean newLine;
      if (childType == PhpTokenTypes.chLPAREN) {
        newLine = mySettings.FOR_STATEMENT_LPAREN_ON_NEXT_LINE;
      } else {
        newLine = mySettings.FOR_STATEMENT_RPAREN_ON_NEXT_LINE;
      }
      return addConditionalLFSpacing(parent, mySettings.SPACE_WITHIN_FOR_PARENTHESES, newLine);
    }
    if (type == PhpElementTypes.CATCH) {
      return addSingleSpaceIf(mySettings.SPACE_WITHIN_CATCH_PARENTHESES);
    }
    if (type == PhpElementTypes.SWITCH || type == PhpElementTypes.MATCH_EXPRESSION) {
      return addSingleSpaceIf(mySettings.SPACE_WITHIN_SWITCH_PARENTHESES);
    }
    if (type == PhpStubElementTypes.FUNCTION || type == PhpStubElementTypes.CLASS_METHOD) {
      boolean newLine;
      if (childType == PhpTokenTypes.chLPAREN) {
        newLine = mySettings.METHOD_PARAMETERS_LPAREN_ON_NEXT_LINE;
      } else {
        newLine = mySettings.METHOD_PARAMETERS_RPAREN_ON_NEXT_LINE;
      }
      return addConditionalLFSpacing(parent, mySettings.SPACE_WITHIN_METHOD_PARENTHESES, newLine);
    }
    if (type == PhpElementTypes.USE_LIST) {
      // A closure's use list always asks for a conditional break. The break appears only when the
      // list, measured up to the element before ')', spans lines.
      return addConditionalLFSpacing(parent, mySettings.SPACE_WITHIN_METHOD_PARENTHESES, true);
    }
    if (type == PhpElementTypes.FUNCTION_CALL || type == PhpElementTypes.METHOD_REFERENCE || type == PhpElementTypes.NEW_EXPRESSION ||
        type == PhpStubElementTypes.DEFINE) {
      boolean newLine;
      if (childType == PhpTokenTypes.chLPAREN) {
        newLine = mySettings.CALL_PARAMETERS_LPAREN_ON_NEXT_LINE;
      }
      else {
        newLine = mySettings.CALL_PARAMETERS_RPAREN_ON_NEXT_LINE;
      }
      return addConditionalLFSpacing(parent, mySettings.SPACE_WITHIN_METHOD_CALL_PARENTHESES, newLine);
    }
    if (PhpElementTypes.tsARRAY_EXPRESSIONS.contains(type)) {
      boolean newLine;
      if (childType == PhpTokenTypes.chLPAREN) {
        newLine = mySettings.ARRAY_INITIALIZER_LBRACE_ON_NEXT_LINE;
      }
      else {
        newLine = mySettings.ARRAY_INITIALIZER_RBRACE_ON_NEXT_LINE;
      }
      return addConditionalLFSpacing(parent, mySettings.SPACE_WITHIN_ARRAY_INITIALIZER_BRACES, newLine);
    }
    // Any other parenthesised construct uses SPACE_WITHIN_PARENTHESES.
    return addSingleSpaceIf(mySettings.SPACE_WITHIN_PARENTHESES);
  }

  /**
   * True when a line break directly follows '('. Otherwise true unless the first element after '('
   * is a function call or an isset expression, so 'if (foo(...))' keeps its ')' with the call.
   * False when there is no '(' child or nothing after it.
   */
  private static boolean shouldAddNewLineBeforeIfRightParen(@NotNull ASTNode parent) {
    ASTNode child = parent.getFirstChildNode();
    while (child != null) {
      if (child.getElementType() == PhpTokenTypes.chLPAREN) {
        break;
      }
      child = child.getTreeNext();
    }
    if (child != null) {
      // we are on left paren, go next and check if it is line feed:
      child = child.getTreeNext();
      if (child != null && child.getPsi() instanceof PsiWhiteSpace) {
        if (child.textContains('\n')) return true;
        child = child.getTreeNext();
      }
      if (child != null) {
        IElementType childType = child.getElementType();
        return childType != PhpElementTypes.FUNCTION_CALL && childType != PhpElementTypes.ISSET_EXPRESSION; // no line break before the right paren for a function call or isset(...)
      }
    }
    return false;
  }

  /**
   * Builds a dependent break: the line feed appears only if the range from startOffset to
   * endOffset spans lines after formatting. For '$x = foo(...)', the range runs from '$x' to the
   * end of 'foo', so a break moves before '=' only when that stretch spans lines. With addNewLine
   * off or no usable end offset, it falls back to 0 or 1 space.
   */
  private Spacing addConditionalLFSpacing(ASTNode parent, boolean addSpace, boolean addNewLine) {
    int startOffset = parent.getTextRange().getStartOffset();
    int endOffset = parent.getTextRange().getEndOffset();
    IElementType parentType = parent.getElementType();
    // For a method reference, the range starts at the method name instead of the object, so a
    // multi-line receiver does not force breaks inside the argument parens.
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
    else if (parentType == PhpStubElementTypes.FUNCTION || parentType == PhpStubElementTypes.CLASS_METHOD ||
             parentType == PhpElementTypes.IF || parentType == PhpElementTypes.ELSE_IF ||
             parentType == PhpElementTypes.FOR || parentType == PhpElementTypes.FOREACH || parentType == PhpElementTypes.USE_LIST) {
      // For declarations, if, for and use lists, the range stops before the ')'. A break inside
      // the parens therefore counts, but one in the body after them does not.
      endOffset = getOffsetBeforeRightParen(parent);
    }
    else if (isAssignment(parentType)) {
      ASTNode lastChild = parent.getLastChildNode();
      ASTNode deepestFirstNode = getDeepestFirstNode(lastChild);
      if (deepestFirstNode != null) {
        endOffset = deepestFirstNode.getTextRange().getEndOffset();
      }
    }
    else if (parentType == PhpElementTypes.TERNARY_EXPRESSION) {
      ASTNode child = parent.getFirstChildNode();
      while (child != null) {
        if (child.getElementType() == PhpTokenTypes.opCOLON) {
          startOffset = child.getTextRange().getStartOffset();
        }
        child = child.getTreeNext();
      }
    }
    if (addNewLine && endOffset > 0) {
      TextRange range = new TextRange(startOffset, endOffset);
      int spaces = addSpace ? 1 : 0;
      return Spacing.createDependentLFSpacing(spaces, spaces, range, mySettings.KEEP_LINE_BREAKS, mySettings.KEEP_BLANK_LINES_IN_CODE);
    }
    return addSingleSpaceIf(addSpace);
  }

  /**
   * Returns the end offset of the child just before ')', stepping back over whitespace. If there
   * is no ')' child, or the whitespace has nothing before it, the result is -1, and
   * addConditionalLFSpacing then adds no break.
   */
  private static int getOffsetBeforeRightParen(@NotNull ASTNode parent) {
    ASTNode child = parent.getFirstChildNode();
    while (child != null) {
      ASTNode next = child.getTreeNext();
      if (next != null && next.getElementType() == PhpTokenTypes.chRPAREN) {
        if (child.getPsi() instanceof PsiWhiteSpace) { // take not whitespace to calculate before if ()\n instead of if (\n)
          child = child.getTreePrev();
        }
        break;
      }
      child = next;
    }
    return child != null ? child.getTextRange().getEndOffset() : -1;
  }

  @Nullable
  private static ASTNode getDeepestFirstNode(ASTNode node) {
    if (node == null) return null;
    ASTNode child = node.getFirstChildNode();
    if (child == null) return node;
    return getDeepestFirstNode(child);
  }

  @Nullable
  private Spacing getSpacingBeforeLeftBrace(ASTNode prevNode, IElementType parentType) {
    if (parentType == PhpElementTypes.METHOD_REFERENCE || parentType == PhpElementTypes.FIELD_REFERENCE) {
      return addSingleSpaceIf(false);
    }
    if (parentType == PhpStubElementTypes.CLASS) {
      if (mySettings.CLASS_BRACE_STYLE == CommonCodeStyleSettings.END_OF_LINE) {
        return forceSingleSpaceIf(mySettings.SPACE_BEFORE_CLASS_LBRACE);
      }
      return addLineFeedsAfter(prevNode, 1);
    }
    // prevNode's parent is the function or method node. When that node sits in a closure, the
    // general BRACE_STYLE replaces METHOD_BRACE_STYLE. Styles other than next-line and
    // end-of-line, or a missing parent, give a plain line feed.
    if (parentType == PhpStubElementTypes.FUNCTION || parentType == PhpStubElementTypes.CLASS_METHOD) {
      ASTNode parent = prevNode.getTreeParent();
      int methodBraceType = mySettings.METHOD_BRACE_STYLE;
      if (parent != null) {
        ASTNode closureNode = parent.getTreeParent();
        if (closureNode != null && closureNode.getElementType() == PhpElementTypes.CLOSURE) {
          methodBraceType = mySettings.BRACE_STYLE;
        }
        if (methodBraceType == CommonCodeStyleSettings.NEXT_LINE) {
          ASTNode groupStatement = parent.getLastChildNode();
          int spaces = mySettings.SPACE_BEFORE_METHOD_LBRACE ? 1 : 0;
          // A simple body stays on the declaration's line, with the before-brace spaces, while the
          // whole declaration is one line. Otherwise addNewLineBeforeLBraceConditionally decides.
          if (mySettings.KEEP_SIMPLE_METHODS_IN_ONE_LINE && isSimpleGroup(groupStatement)) {
            return Spacing.createDependentLFSpacing(spaces, spaces, parent.getTextRange(), false, 0);
          } else {
            return addNewLineBeforeLBraceConditionally(prevNode, spaces);
          }
        }
        else if (methodBraceType == CommonCodeStyleSettings.END_OF_LINE) {
          return forceSingleSpaceIf(mySettings.SPACE_BEFORE_METHOD_LBRACE);
        }
      }
      return addLineFeedsAfter(prevNode, 1);
    }
    if (PhpElementTypes.tsARRAY_EXPRESSIONS.contains(parentType)) {
      return addSingleSpaceIf(false);
    }
    if (parentType == PhpStubElementTypes.NAMESPACE) {
      // A namespace brace is either forced onto the header line with one space or moved to the
      // next line.
      return myPhpSettings.NAMESPACE_BRACE_STYLE == CommonCodeStyleSettings.END_OF_LINE ? forceSingleSpaceIf(true) :
             addLineFeedsAfter(prevNode, 1);
    }
    // For the remaining constructs, any brace style other than end-of-line puts '{' on a new line.
    // With end-of-line, each construct's before-brace space option is forced onto the same line.
    if (mySettings.BRACE_STYLE != CommonCodeStyleSettings.END_OF_LINE) {
      return addLineFeedsAfter(prevNode, 1);
    }
    if (parentType == PhpElementTypes.IF) {
      return forceSingleSpaceIf(mySettings.SPACE_BEFORE_IF_LBRACE);
    }
    if (parentType == PhpElementTypes.ELSE || parentType == PhpElementTypes.ELSE_IF) {
      return forceSingleSpaceIf(mySettings.SPACE_BEFORE_ELSE_LBRACE);
    }
    if (parentType == PhpElementTypes.WHILE) {
      return forceSingleSpaceIf(mySettings.SPACE_BEFORE_WHILE_LBRACE);
    }
    if (parentType == PhpElementTypes.FOR || parentType == PhpElementTypes.FOREACH) {
      return forceSingleSpaceIf(mySettings.SPACE_BEFORE_FOR_LBRACE);
    }
    if (parentType == PhpElementTypes.DO_WHILE) {
      return forceSingleSpaceIf(mySettings.SPACE_BEFORE_DO_LBRACE);
    }
    if (parentType == PhpElementTypes.SWITCH || parentType == PhpElementTypes.MATCH_EXPRESSION) {
      return forceSingleSpaceIf(mySettings.SPACE_BEFORE_SWITCH_LBRACE);
    }
    if (parentType == PhpElementTypes.TRY) {
      return forceSingleSpaceIf(mySettings.SPACE_BEFORE_TRY_LBRACE);
    }
    if (parentType == PhpElementTypes.CATCH) {
      return forceSingleSpaceIf(mySettings.SPACE_BEFORE_CATCH_LBRACE);
    }
    if (parentType == PhpElementTypes.FINALLY) {
      return forceSingleSpaceIf(mySettings.SPACE_BEFORE_FINALLY_LBRACE);
    }
    if (parentType == PhpElementTypes.USE_LIST || parentType == PhpElementTypes.CASE || parentType == PhpElementTypes.CASE_DEFAULT) {
      return forceSingleSpaceIf(true);
    }
    return null;
  }

  /**
   * With the on-new-line option set, a line feed is always used. Otherwise, after a group
   * statement, elseif or catch, the keyword joins the same line only if that block ends with '}',
   * looking through one nested group statement. For example, '} else' is joined, while an elseif
   * whose body has no braces pushes 'else' to a new line.
   */
  private Spacing createSpacingBeforeKeyword(ASTNode leftNode, boolean requiresLineBreak, boolean requiresSpace) {
    if (requiresLineBreak) {
      return addLineFeedsAfter(leftNode, 1);
    }

    final IElementType leftType = leftNode != null ? leftNode.getElementType() : null;
    if (leftType == PhpElementTypes.GROUP_STATEMENT || leftType == PhpElementTypes.ELSE_IF || leftType == PhpElementTypes.CATCH) {
      ASTNode lastChild = leftNode != null ? leftNode.getLastChildNode() : null;
      if (lastChild != null) {
        if (lastChild.getElementType() == PhpElementTypes.GROUP_STATEMENT) {
          lastChild = lastChild.getLastChildNode();
        }

        if (lastChild != null && lastChild.getElementType() == PhpTokenTypes.chRBRACE) {
          return forceSingleSpaceIf(requiresSpace);
        }
      }

      return addLineFeedsAfter(leftNode, 1);
    }
    // After the ':' of alternative syntax, one space is used and existing breaks are kept.
    if (leftType == PhpTokenTypes.opCOLON) { // alternative syntax
      return Spacing.createSpacing(1, 1, 0, true, mySettings.KEEP_BLANK_LINES_IN_CODE);
    }

    return addSingleSpaceIf(requiresSpace);
  }

  /**
   * After a comma in a declaration's parameter or use list, a call's argument list, or an array
   * literal, the matching wrap option is checked for the WRAP_ON_EVERY_ITEM bit. When that bit is
   * set, the break depends on the whole list's range, so one multi-line item puts every item on
   * its own line. Otherwise SPACE_AFTER_COMMA applies.
   */
  private Spacing createSpaceAfterComma(ASTNode parent) {
    IElementType parentType = parent.getElementType();
    int spaces = mySettings.SPACE_AFTER_COMMA ? 1 : 0;
    Spacing defaultSpacing = addSingleSpaceIf(mySettings.SPACE_AFTER_COMMA);
    ASTNode superParent = parent.getTreeParent();
    if (superParent == null) {
      return defaultSpacing;
    }
    IElementType superType = superParent.getElementType();
    if ((parentType == PhpElementTypes.USE_LIST || parentType == PhpElementTypes.PARAMETER_LIST) &&
        (superType == PhpStubElementTypes.FUNCTION || superType == PhpStubElementTypes.CLASS_METHOD) &&
        (mySettings.METHOD_PARAMETERS_WRAP & CommonCodeStyleSettings.WRAP_ON_EVERY_ITEM) != 0 ||
        parentType == PhpElementTypes.PARAMETER_LIST && (superType == PhpElementTypes.FUNCTION_CALL || superType == PhpElementTypes.METHOD_REFERENCE) &&
        (mySettings.CALL_PARAMETERS_WRAP & CommonCodeStyleSettings.WRAP_ON_EVERY_ITEM) != 0 ||
        parentType == PhpElementTypes.ARRAY_CREATION_EXPRESSION && (mySettings.ARRAY_INITIALIZER_WRAP & CommonCodeStyleSettings.WRAP_ON_EVERY_ITEM) != 0) {
      TextRange range = getOuterParenthesisRange(parent);
      if (range != null) {
        return Spacing.createDependentLFSpacing(spaces, spaces, range, mySettings.KEEP_LINE_BREAKS, mySettings.KEEP_BLANK_LINES_IN_CODE);
      }
    }
    return addSingleSpaceIf(mySettings.SPACE_AFTER_COMMA);
  }

  @Nullable
  private static TextRange getOuterParenthesisRange(ASTNode listNode) {
    if (listNode.getElementType() != PhpElementTypes.PARAMETER_LIST)
      return listNode.getTextRange();

    ASTNode prevChild = listNode;
    while (prevChild != null && prevChild.getElementType() != PhpTokenTypes.chLPAREN)
      prevChild = prevChild.getTreePrev();
    if (prevChild == null)
      return null;

    ASTNode nextChild = listNode;
    while (nextChild != null && nextChild.getElementType() != PhpTokenTypes.chRPAREN)
      nextChild = nextChild.getTreeNext();
    if (nextChild == null)
      return null;

    return new TextRange(prevChild.getTextRange().getStartOffset(), nextChild.getTextRange().getEndOffset());
  }

  /**
   * With BLANK_LINE_BEFORE_RETURN_STATEMENT, a return whose group statement holds any other
   * statement gets 2 line feeds, which is one blank line. A return alone in its group, one outside
   * a group, or one right after a doc comment gets a single line feed.
   */
  private Spacing createSpacingBeforeReturn(ASTNode leftNode, ASTNode retNode) {
    assert(retNode.getElementType() == PhpElementTypes.RETURN) : "Not a return node: " + retNode.getElementType();
    Spacing defaultSpacing = addLineFeedsAfter(leftNode, 1);
    if(myPhpSettings.BLANK_LINE_BEFORE_RETURN_STATEMENT && leftNode.getElementType() != PhpDocElementTypes.DOC_COMMENT) {
      ASTNode parent = retNode.getTreeParent();
      if (parent != null && parent.getElementType() == PhpElementTypes.GROUP_STATEMENT) {
        for (ASTNode childNode = parent.getFirstChildNode(); childNode != null; childNode = childNode.getTreeNext()) {
          IElementType childType = childNode.getElementType();
          if (!(childNode.getPsi() instanceof PsiWhiteSpace) && STATEMENTS.contains(childType) && childNode != retNode) {
            return Spacing.createSpacing(0, 0, 2, mySettings.KEEP_LINE_BREAKS, mySettings.KEEP_BLANK_LINES_IN_CODE);
          }
        }
        return defaultSpacing;
      }
      return defaultSpacing;
    }
    return defaultSpacing;
  }

  /**
   * With KEEP_RPAREN_AND_LBRACE_ON_ONE_LINE and ')' on the left, the dependent range runs from the
   * start of the parameter list's last child through the ')'. The +1 includes the paren character
   * itself. The LINE_BREAK_IF_NO_OTHER_LINE_BREAK rule is passed along, and any other case falls
   * back to a line feed.
   */
  private Spacing addNewLineBeforeLBraceConditionally(ASTNode prevNode, int spaces) {
    if (myPhpSettings.KEEP_RPAREN_AND_LBRACE_ON_ONE_LINE && prevNode.getElementType() == PhpTokenTypes.chRPAREN) {
      ASTNode paramNode = prevNode.getTreePrev();
      if (paramNode.getPsi() instanceof PsiWhiteSpace) {
        paramNode = paramNode.getTreePrev();
      }
      if (paramNode != null && paramNode.getElementType() == PhpElementTypes.PARAMETER_LIST) {
        paramNode = paramNode.getLastChildNode();
        if (paramNode != null) {
          TextRange range = new TextRange(paramNode.getTextRange().getStartOffset(), prevNode.getTextRange().getStartOffset() + 1);
          return Spacing.createDependentLFSpacing(spaces, spaces, range, false, 0,
                                                  LINE_BREAK_IF_NO_OTHER_LINE_BREAK);
        }
      }
    }
    return addLineFeedsAfter(prevNode, 1);
  }

  /**
   * isUnderParentOfType with the statement, string and heredoc types vetoes padding first.
   * SPACE_WITHIN_BRACKETS then pads everything. Without it, only array access is padded, when
   * SPACES_AROUND_VAR_WITHIN_BRACKETS is on and the index starts with a variable or with an
   * expression other than a string or a number. So '$a[$i]' becomes '$a[ $i ]', while '$a[0]'
   * stays as it is.
   */
  private boolean shouldAddSpacesWithinBrackets(ASTNode node, IElementType nodeType) {
    if (isUnderParentOfType(node, PhpElementTypes.STATEMENT, PhpElementTypes.STRING, PhpElementTypes.HEREDOC)) {
      return false;
    }
    if (mySettings.SPACE_WITHIN_BRACKETS) {
      return true;
    }
    else if (nodeType == PhpElementTypes.ARRAY_ACCESS_EXPRESSION && myPhpSettings.SPACES_AROUND_VAR_WITHIN_BRACKETS) {
      ASTNode child = node.getLastChildNode();
      if (child != null && child.getElementType() == PhpTokenTypes.chRBRACKET) {
        child = child.getTreePrev();
      }
      if (child instanceof PsiWhiteSpace) {
        child = child.getTreePrev();
      }
      if (child != null && child.getElementType() == PhpElementTypes.ARRAY_INDEX) {
        child = child.getFirstChildNode();
        IElementType childType = child != null ? child.getElementType() : null;
        if (childType == PhpStubElementTypes.VARIABLE || (tsEXPRESSIONS.contains(childType) && childType != PhpElementTypes.STRING && childType != PhpElementTypes.NUMBER)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Gives the minimum number of blank lines between two class children, or -1 when no rule fits.
   * '{' uses BLANK_LINES_AFTER_CLASS_HEADER and '}' gives 0. Each matching member rule can only
   * raise the result, so with BLANK_LINES_AROUND_CONSTANTS = 0 and BLANK_LINES_AROUND_ENUM_CASES =
   * 1, a constant next to an enum case gets at least 1.
   */
  private int getBlankLinesBetweenClassMembers(@NotNull ASTNode leftNode, @NotNull ASTNode rightNode) {
    IElementType child1Type = leftNode.getElementType();
    IElementType child2Type = rightNode.getElementType();
    int minBlankLines = -1;
    if (child1Type == PhpTokenTypes.LINE_COMMENT) {
      final ASTNode leftPrev = getNonCommentSibling(leftNode, false);
      // A line comment on the left is skipped back to the member before it. If a comment or
      // nothing comes first, the result is -1.
      return leftPrev != null ? getBlankLinesBetweenClassMembers(leftPrev, rightNode) : -1;
    }
    if (child1Type == PhpTokenTypes.chLBRACE) {
      return mySettings.BLANK_LINES_AFTER_CLASS_HEADER;
    }
    if (child2Type == PhpTokenTypes.chRBRACE) {
      return 0;
    }
    if (child1Type == PhpElementTypes.CLASS_CONSTANTS || child2Type == PhpElementTypes.CLASS_CONSTANTS) {
      minBlankLines = Math.max(minBlankLines, myPhpSettings.BLANK_LINES_AROUND_CONSTANTS);
    }
    if (isClassField(child1Type) || isClassField(child2Type)) {
      minBlankLines = Math.max(minBlankLines, mySettings.BLANK_LINES_AROUND_FIELD);
    }
    if (child1Type == PhpStubElementTypes.ENUM_CASE || child2Type == PhpStubElementTypes.ENUM_CASE) {
      minBlankLines = Math.max(minBlankLines, myPhpSettings.BLANK_LINES_AROUND_ENUM_CASES);
    }
    if ((child1Type == PhpStubElementTypes.CLASS_METHOD && isClassMemberMember(child2Type)) ||
        (child2Type == PhpStubElementTypes.CLASS_METHOD && isClassMemberMember(child1Type))) {
      minBlankLines = Math.max(minBlankLines, mySettings.BLANK_LINES_AROUND_METHOD);
    }
    return minBlankLines;
  }

  /**
   * True for a line comment that has a previous sibling which is either not whitespace or
   * whitespace without a newline, meaning it trails code on the same line. A comment with no
   * previous sibling is false.
   */
  private static boolean isEndOfLineComment(ASTNode node) {
    final IElementType nodeType = node.getElementType();
    if (nodeType == PhpTokenTypes.LINE_COMMENT) {
      final ASTNode prevNode = node.getTreePrev();
      if (prevNode != null && (!(prevNode.getPsi() instanceof PsiWhiteSpace) || !prevNode.textContains('\n'))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Scans back over siblings to the nearest opening tag. The result is true if that tag is the
   * echo opening tag, and false for a plain opening tag or when there is none.
   */
  private static boolean isEchoClosingTag(@NotNull ASTNode astNode) {
    if (astNode.getElementType() == PhpTokenTypes.PHP_CLOSING_TAG) {
      for (ASTNode prev = astNode.getTreePrev(); prev != null; prev = prev.getTreePrev()) {
        IElementType prevType = prev.getElementType();
        if (prevType == PhpTokenTypes.PHP_ECHO_OPENING_TAG) {
          return true;
        } else if (prevType == PhpTokenTypes.PHP_OPENING_TAG) {
          return false;
        }
      }
    }
    return false;
  }

  private Spacing createEchoTagSpacing() {
    int spaces = myPhpSettings.SPACES_WITHIN_SHORT_ECHO_TAGS ? 1 : 0;
    return Spacing.createSpacing(spaces, spaces, 0, mySettings.KEEP_LINE_BREAKS, mySettings.KEEP_BLANK_LINES_IN_CODE);
  }

  /**
   * The operator token text must end in '&' and be longer than two characters. '= &' gives true,
   * while '=&' (two characters) and '=' give false.
   */
  private static boolean isAssignmentByRefOperatorWithSpaceInside(@NotNull ASTNode node) {
    IElementType nodeType = node.getElementType();
    if (nodeType == PhpTokenTypes.opASGN) {
      final CharSequence chars = node.getChars();
      if (chars.length() > 1) {
        return chars.charAt(chars.length() - 1) == '&' && chars.length() > 2;
      }
    }
    return false;
  }

  /**
   * Checks the whitespace right before the node. When there is none, it climbs to the parent, so a
   * node that is first in its parent takes the parent's answer. Whitespace without a newline ends
   * the search with false.
   */
  private static boolean isAfterLineBreak(@NotNull ASTNode node) {
    ASTNode prev = node.getTreePrev();
    if (prev != null && prev.getPsi() instanceof PsiWhiteSpace) {
      return prev.textContains('\n');
    }
    ASTNode parent = node.getTreeParent();
    return parent != null && isAfterLineBreak(parent);
  }

  /**
   * The mirror of isAfterLineBreak, checking the whitespace after the node and climbing to the
   * parent when there is none.
   */
  private static boolean isBeforeLineBreak(@NotNull ASTNode node) {
    ASTNode next = node.getTreeNext();
    if (next != null && next.getPsi() instanceof PsiWhiteSpace) {
      return next.textContains('\n');
    }
    ASTNode parent = node.getTreeParent();
    return parent != null && isBeforeLineBreak(parent);
  }

  /**
   * The line feed count after a namespace header is BLANK_LINES_AFTER_PACKAGE + 1. When a use list
   * follows, the larger of that setting and BLANK_LINES_BEFORE_IMPORTS is used, so settings of 1
   * and 2 give 3 line feeds.
   */
  private Spacing getSpacingAfterNamespaceDeclaration(@NotNull final ASTNode namespaceNode, @Nullable ASTNode nodeAfter) {
    int minLines = mySettings.BLANK_LINES_AFTER_PACKAGE;
    if (nodeAfter != null && nodeAfter.getElementType() == PhpElementTypes.USE_LIST) {
      minLines = Math.max(mySettings.BLANK_LINES_AFTER_PACKAGE, mySettings.BLANK_LINES_BEFORE_IMPORTS);
    }
    return addLineFeedsAfter(namespaceNode, minLines + 1);
  }
}

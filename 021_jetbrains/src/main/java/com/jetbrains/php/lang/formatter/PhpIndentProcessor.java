/*
 * Computes the formatter indent for one child of a PHP syntax tree by running an ordered chain of
 * checks, where the first rule that matches returns. The chain starts with file-level nodes,
 * first-column comments and PHP tags. It then handles else/case keywords and the contents of
 * namespace, class, function and control-statement bodies, and finally expression continuations,
 * arrays, parameter lists, comments and ternaries. The parent is always read from the child
 * itself. The node given to the constructor is consulted only by the final incompleteness check.
 * getInternalIndent turns a brace-style setting into an indent, and shouldEnforceIndentIn inspects
 * the whitespace around a parameter list.
 */
package com.jetbrains.php.lang.formatter;

import com.intellij.formatting.Indent;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.formatter.FormatterUtil;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;

import org.jetbrains.annotations.Nullable;

class PhpIndentProcessor extends PhpFormatterUtil {

  private final ASTNode myNode;
  private final CommonCodeStyleSettings mySettings;
  private final PhpCodeStyleSettings myPhpSettings;
  private final int myIndentSize;

  PhpIndentProcessor(final ASTNode node, final CommonCodeStyleSettings settings, final PhpCodeStyleSettings phpSettings, int indetSize) {
    myNode = node;
    mySettings = settings;
    myPhpSettings = phpSettings;
    myIndentSize = indetSize;
  }

  Indent getChildIndent(final ASTNode child) {
    final IElementType myType = child.getElementType();
    final ASTNode parent = child.getTreeParent();
    final IElementType parentType = parent != null ? parent.getElementType() : null;

    if (parentType == PhpStubElementTypes.FILE) {
      return Indent.getNoneIndent();
    }

    if (myType == PhpTokenTypes.LINE_COMMENT) {
      // keep first column comment as is
      final ASTNode prevNode = child.getTreePrev();
      // A line comment counts as first-column only when the whitespace before it ends in a
      // newline, so nothing precedes it on its line.
      if (prevNode != null && prevNode.getPsi() instanceof PsiWhiteSpace && prevNode.getText().endsWith("\n")) {
        if (mySettings.KEEP_FIRST_COLUMN_COMMENT) {
          return Indent.getAbsoluteNoneIndent();
        }
      }
    }


    // Tags in a top group statement are excluded here so they can reach the tag rules below
    // instead of being indented with the code.
    if (parentType == PhpElementTypes.TOP_GROUP_STATEMENT && !(myType == PhpTokenTypes.PHP_OPENING_TAG || myType == PhpTokenTypes.PHP_CLOSING_TAG) && myPhpSettings.INDENT_CODE_IN_PHP_TAGS) {
      return Indent.getNormalIndent();
    }
    else {
      if (myType == PhpTokenTypes.PHP_OPENING_TAG) {
        if (isUnmatchedPhpTag(child)) {
          final ASTNode prev = child.getTreePrev();
          // An unmatched opening tag is left unindented only after a unix script definition; every
          // other unmatched tag gets null.
          if (isUnixScriptDefinition(prev)) {
            return Indent.getNoneIndent();
          }
          else {
            return null;
          }
        }
        else {
          // A matched tag nested inside other code shifts one level, but it stays at the margin
          // directly in a top group statement or under the template root.
          return parentType != PhpElementTypes.TOP_GROUP_STATEMENT && !isUnderTemplateRoot(child.getPsi())
            ? Indent.getNormalIndent()
            : Indent.getNoneIndent();
        }
      }
    }

    // class fields
    if (parentType == PhpStubElementTypes.CLASS_FIELD) {
      return Indent.getContinuationIndent();
    }

    // else
    if (myType == PhpElementTypes.ELSE || myType == PhpElementTypes.ELSE_IF ||
        parentType == PhpElementTypes.DO_WHILE && myType == PhpTokenTypes.kwWHILE) { //kwWHILE, FIXME: can use isAltSyntaxEndKeyword?
      return Indent.getNoneIndent();
    }

    if (parentType == PhpElementTypes.SWITCH && (myType == PhpElementTypes.CASE || myType == PhpElementTypes.CASE_DEFAULT)) {
      if (mySettings.INDENT_CASE_FROM_SWITCH) {
        return Indent.getNormalIndent();
      }
      return Indent.getNoneIndent();
    }

    // When the parent is a braced group, statementType becomes the grandparent's type, so braces
    // and body lines follow the style of the construct that owns the block.
    if (belongsToBody(child)) {
      // compound
      IElementType statementType = parentType;

      if (PhpElementTypes.ANY_GROUP_STATEMENT.contains(parentType)) {
        ASTNode statementNode = parent.getTreeParent();
        if (statementNode != null) {
          statementType = statementNode.getElementType();
        }

        if (myType == PhpElementTypes.GROUP_STATEMENT) {
          // A nested block directly at file level stays at the margin, while any deeper nested
          // block shifts one level.
          return statementType == PhpStubElementTypes.FILE ? Indent.getNoneIndent() : Indent.getNormalIndent();
        }
      }

      // namespace
      if (statementType == PhpStubElementTypes.NAMESPACE) {
        if (isBracedNamespace(parent)) {
          return getInternalIndent(child, mySettings.BRACE_STYLE);
        }
        else {
          return Indent.getNoneIndent();
        }
      }

      // class
      if (statementType == PhpStubElementTypes.CLASS) {
        if (mySettings.CLASS_BRACE_STYLE == CommonCodeStyleSettings.NEXT_LINE_SHIFTED) {
          return Indent.getNormalIndent();
        }
        else if (mySettings.CLASS_BRACE_STYLE == CommonCodeStyleSettings.NEXT_LINE_SHIFTED2) {
          if (myType == PhpTokenTypes.chLBRACE || myType == PhpTokenTypes.chRBRACE) {
            return Indent.getNormalIndent();
          }
          // Under this style the braces shift once and the members shift twice, as spaces; with
          // myIndentSize 4 that is 8 spaces.
          return Indent.getSpaceIndent(myIndentSize * 2);
        }
        return getInternalIndent(child, mySettings.CLASS_BRACE_STYLE);
      }
      // method / function
      else if (statementType == PhpStubElementTypes.FUNCTION || statementType == PhpStubElementTypes.CLASS_METHOD) {
        return getInternalIndent(child, mySettings.METHOD_BRACE_STYLE);
      }
      else if (isControlStatement(statementType) || PhpElementTypes.ANY_GROUP_STATEMENT.contains(statementType)) {
        // Alternative-syntax closing keywords line up with the statement that opened them rather
        // than with its body.
        if (PhpFormatterUtil.isAltSyntaxEndKeyword(myType)) {
          return Indent.getNoneIndent();
        }
        return getInternalIndent(child, mySettings.BRACE_STYLE);
      }
    }

    if (myType == PhpDocTokenTypes.DOC_LEADING_ASTERISK || myType == PhpDocTokenTypes.DOC_COMMENT_END) {
      // One space puts each asterisk of a doc comment under the first asterisk of the opening
      // delimiter.
      return Indent.getSpaceIndent(1);
    }
    else if (child.getTreePrev() != null) {
      // expressions
      if (parentType == PhpElementTypes.FUNCTION_CALL ||
          parentType == PhpElementTypes.METHOD_REFERENCE ||
          parentType == PhpElementTypes.FIELD_REFERENCE ||
          parentType == PhpElementTypes.NEW_EXPRESSION) {
        // Only the arrow and the member name of a call or reference continue; arguments and the
        // rest stay level with the expression.
        if (myType == PhpTokenTypes.ARROW || myType == PhpTokenTypes.IDENTIFIER) {
          return Indent.getContinuationIndent();
        }
        return Indent.getNoneIndent();
      }
      else if (parentType == PhpElementTypes.RETURN || parentType == PhpElementTypes.EXPRESSION) {
        return Indent.getContinuationIndent();
      }
      // expression / statement long wrapping
      else if (PhpElementTypes.BINARY_EXPRESSIONS.contains(parentType)) {
        final ASTNode topExpression = getTopExpression(child);
        if (topExpression != null) {
          final ASTNode prevNode = topExpression.getTreePrev();
          if (prevNode != null) {
            // When the outermost expression begins on a fresh line, its operands stay level with
            // it, because the expression is laid out like a statement.
            if (prevNode.getText().trim().length() == 0) {  // is whitespace
              if (prevNode.textContains('\n')) {  // and have a new line, ok - treat expression as statement
                return Indent.getNoneIndent();
              }
            }
          }
        }
        return Indent.getContinuationIndent();
      }
      else if (PhpElementTypes.BINARY_EXPRESSIONS.contains(myType)) {
        // A nested binary expression is continued, except inside for/foreach headers, where the
        // later rule indents alignable parts normally instead.
        if (parentType != PhpElementTypes.FOR && parentType != PhpElementTypes.FOREACH) {
          return Indent.getContinuationIndent();
        }
      }
      else if (parentType == PhpElementTypes.PRINT_EXPRESSION) {
        return Indent.getContinuationIndent();
      }
      // assignments
      else if (isAssignment(parentType)) {
        // In chained assignments such as $a = $b = 1, the inner assignment is not indented again.
        if (isAssignment(myType)) {
          return Indent.getNoneIndent();
        }
        return Indent.getContinuationWithoutFirstIndent();
      }
    }

    // array init
    if (PhpElementTypes.tsARRAY_EXPRESSIONS.contains(parentType)) {
      if (myType == PhpElementTypes.ARRAY_KEY || myType == PhpElementTypes.HASH_ARRAY_ELEMENT || myType == PhpElementTypes.ARRAY_VALUE) {
        return Indent.getNormalIndent();
      }
    }
    else if (parentType == PhpElementTypes.FOR || parentType == PhpElementTypes.FOREACH) {
      if (isAlignable(myType)) {
        return Indent.getNormalIndent();
      }
    }

    // method params
    else if (parentType == PhpElementTypes.PARAMETER_LIST) {
      // The third argument forces the indent onto the parameters only when shouldEnforceIndentIn
      // finds a line break in or around the list.
      return Indent.getIndent(Indent.Type.NORMAL, false, shouldEnforceIndentIn(parent));
    }

    // extends / implements
    else if (parentType == PhpElementTypes.IMPLEMENTS_LIST || parentType == PhpElementTypes.EXTENDS_LIST) {
      return Indent.getNormalIndent();
    }

    // group statement
    if (isComment(myType) && ! PhpElementTypes.ANY_GROUP_STATEMENT.contains(parentType)) {
      final ASTNode nextNonComment = findNextNonCommentSibling(child);
      if (nextNonComment != null) {
        IElementType nextType = nextNonComment.getElementType();

        // A comment just before else or elseif stays at that keyword's level instead of being
        // indented into the preceding body.
        if (nextType == PhpElementTypes.ELSE || nextType == PhpElementTypes.ELSE_IF) {
          return Indent.getNoneIndent();
        }
      }

      return Indent.getNormalIndent();
    }
    if (PhpElementTypes.ANY_GROUP_STATEMENT.contains(myType)) {
      return Indent.getNormalIndent();
    }

    // ternary
    if (parentType == PhpElementTypes.TERNARY_EXPRESSION) {
      // In a ternary, only the parts from the question mark onward continue, so the condition
      // keeps the indent of the expression itself.
      if (isNodeAtOrAfter(child, PhpTokenTypes.opQUEST)) {
        return Indent.getContinuationIndent();
      }
    }

    if (parentType == PhpElementTypes.GLOBAL) {
      return Indent.getIndent(Indent.Type.NONE, 0, true, false);
    }

    // Null is returned when either this processor's node or the parent is incomplete; complete
    // trees fall through to no indent.
    if (FormatterUtil.isIncomplete(myNode) || (parent != null && FormatterUtil.isIncomplete(parent))) {
      return null;
    }

    return Indent.getNoneIndent();
  }

  /**
   * Body lines get the inverse of the brace shift. When the braces are shifted
   * (NEXT_LINE_SHIFTED), a nested block is indented but other children are not. In the other
   * styles, braces, do and else stay level, and everything else gets one normal indent.
   */
  private static Indent getInternalIndent(final ASTNode child, final int braceStyle) {
    final IElementType childType = child.getElementType();
    if (childType == PhpElementTypes.GROUP_STATEMENT) {
      if (braceStyle == CommonCodeStyleSettings.NEXT_LINE_SHIFTED || braceStyle == CommonCodeStyleSettings.NEXT_LINE_SHIFTED2) {
        return Indent.getNormalIndent();
      }
      else {
        return Indent.getNoneIndent();
      }
    }

    else if (childType == PhpTokenTypes.chRBRACE || childType == PhpTokenTypes.chLBRACE || childType == PhpTokenTypes.kwDO ||
             childType == PhpTokenTypes.kwELSE) {
      return Indent.getNoneIndent();
    }
    else if (braceStyle == CommonCodeStyleSettings.NEXT_LINE_SHIFTED) {
      return Indent.getNoneIndent();
    }
    else {
      return Indent.getNormalIndent();
    }
  }

  /**
   * For a namespace written with the keyword, the braces are looked for at the start of its last
   * child, or inside that child if it is a group statement. Otherwise the first child itself must
   * be the opening brace.
   */
  private static boolean isBracedNamespace(ASTNode node) {
    ASTNode nsChild = node.getFirstChildNode();

    if (nsChild.getElementType() == PhpTokenTypes.kwNAMESPACE) {
      nsChild = node.getLastChildNode();
      if (PhpElementTypes.ANY_GROUP_STATEMENT.contains(nsChild.getElementType())) {
        nsChild = nsChild.getFirstChildNode();
      }
    }
    if (nsChild != null && nsChild.getElementType() == PhpTokenTypes.chLBRACE) {
      return true;
    }
    return false;
  }

  /**
   * Returns true when any whitespace inside the list, or right after it, holds a line break.
   * Otherwise, if the list is followed by the closing paren of a call or method reference, it
   * follows CALL_PARAMETERS_RPAREN_ON_NEXT_LINE. A non-parameter-list argument always yields
   * false.
   */
  private boolean shouldEnforceIndentIn(ASTNode parent) {
    if (parent.getElementType() != PhpElementTypes.PARAMETER_LIST) {
      return false;
    }
    // indent only if there is a new line between parameters etc.
    for (ASTNode child = parent.getFirstChildNode(); child != null; child = child.getTreeNext()) {
      if (child instanceof PsiWhiteSpace && child.textContains('\n')) {
        return true;
      }
    }
    ASTNode next = parent.getTreeNext();
    if (next instanceof PsiWhiteSpace) {
      if (next.textContains('\n')) {
        return true;
      }
      next = next.getTreeNext();
    }
    if (next != null && next.getElementType() == PhpTokenTypes.chRPAREN) {
      ASTNode superParent = parent.getTreeParent();
      if (superParent != null) {
        IElementType outerType = superParent.getElementType();
        if (outerType == PhpElementTypes.FUNCTION_CALL || outerType == PhpElementTypes.METHOD_REFERENCE) {
          return mySettings.CALL_PARAMETERS_RPAREN_ON_NEXT_LINE;
        }
      }
    }
    return false;
  }

  @Nullable
  private static ASTNode findNextNonCommentSibling(ASTNode node) {
    // Skips both whitespace and comments, so several stacked comments before an else are all
    // judged by that else; null is returned at the end of the siblings.
    for (ASTNode next = node.getTreeNext(); next != null; next = next.getTreeNext()) {
      if ((! (next.getPsi() instanceof PsiWhiteSpace)) && (! isComment(next.getElementType()))) {
        return next;
      }
    }

    return null;
  }
}

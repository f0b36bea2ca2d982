/*
 * Computes the formatter indent for each child of a PHP syntax tree node from the common and
 * PHP-specific code style settings. getChildIndent tests an ordered chain of cases on the child's
 * element type and its parent's type, and the first case that matches decides the result. When the
 * child belongs to a statement body, it finds the statement that owns the body, looking through
 * group statements, and passes the brace style for namespaces, classes, functions or control
 * statements to getInternalIndent. The helpers inspect neighbouring nodes, and myNode is read only
 * to compare its language with the child's.
 */
package com.jetbrains.php.lang.formatter;

import com.intellij.formatting.Indent;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class PhpIndentProcessor extends PhpFormatterUtil {
  /**
   * Node whose children are indented; only its PSI language is read, to detect embedded-language
   * children.
   */
  private final ASTNode myNode;
  private final CommonCodeStyleSettings mySettings;
  private final PhpCodeStyleSettings myPhpSettings;
  /**
   * Used only for NEXT_LINE_SHIFTED2 class bodies, where members get twice this many spaces, e.g.
   * 4 gives 8.
   */
  private final int myIndentSize;

  PhpIndentProcessor(ASTNode node, CommonCodeStyleSettings settings, PhpCodeStyleSettings phpSettings, int indentSize) {
    this.myNode = node;
    this.mySettings = settings;

    this.myPhpSettings = phpSettings;
    this.myIndentSize = indentSize;
  }

  /**
   * Cases are tested in order and the first match wins, so moving a branch changes which rule
   * applies; every path yields a non-null indent.
   */
  @NotNull Indent getChildIndent(@NotNull ASTNode child) {
    Indent result = null;
    IElementType myType = child.getElementType();
    ASTNode parent = child.getTreeParent();
    IElementType parentType = parent != null ? parent.getElementType() : null;

    // Direct children of the file are never indented, even when they are in another language.
    if (parentType == PhpStubElementTypes.FILE) {
      result = Indent.getNoneIndent();
    }
    else if (child.getPsi().getLanguage() != myNode.getPsi().getLanguage()) {
      // embedded language (e.g. HTML)
      result = Indent.getNormalIndent();
    }
    else if (myType == PhpTokenTypes.PHP_OPENING_TAG && parentType != PhpElementTypes.TOP_GROUP_STATEMENT) {
      // An opening tag outside a top group statement copies the indent of the node after it,
      // skipping at most one whitespace node, so the tag lines up with the code it opens; with
      // nothing after it, it gets no indent.
      ASTNode nextNode = child.getTreeNext();
      if (nextNode instanceof PsiWhiteSpace) nextNode = nextNode.getTreeNext();
      if (nextNode != null) {
        result = getChildIndent(nextNode);
      }
      else {
        result = Indent.getNoneIndent();
      }
    }
    else if (myType == PhpTokenTypes.LINE_COMMENT &&
             child.getTreePrev() != null &&
             (child.getTreePrev().getPsi() instanceof PsiWhiteSpace) &&
             child.getTreePrev().getText().endsWith("\n") &&
             mySettings.KEEP_FIRST_COLUMN_COMMENT) {
      // Requiring the preceding whitespace to end in a newline means the comment starts in column
      // zero; the absolute none indent keeps it there regardless of the enclosing indent.
      result = Indent.getAbsoluteNoneIndent();
    }
    else if (parentType == PhpElementTypes.TOP_GROUP_STATEMENT &&
             myType != PhpTokenTypes.PHP_OPENING_TAG &&
             myType != PhpTokenTypes.PHP_CLOSING_TAG &&
             myPhpSettings.INDENT_CODE_IN_PHP_TAGS) {
      // Both tags are excluded so they stay at the group's level while the code between them moves
      // one level in.
      result = Indent.getNormalIndent();
    }
    else if (myType == PhpTokenTypes.PHP_OPENING_TAG) {
      // Only opening tags whose parent is a top group statement reach this branch, because all
      // other opening tags were handled above.
      if (PhpFormatterUtil.isUnmatchedPhpTag(child)) {
        result = Indent.getNoneIndent();
      }
      else {
        if (parentType == PhpElementTypes.TOP_GROUP_STATEMENT || PhpFormatterUtil.isUnderTemplateRoot(child.getPsi())) {
          result = Indent.getNoneIndent();
        }
        else {
          result = Indent.getNormalIndent();
        }
      }
    }
    else if (parentType == PhpStubElementTypes.CLASS_FIELD) {
      // field initializer; a property's hooks block lines up with the property, its hooks one level in
      result = myType == PhpElementTypes.PROPERTY_HOOKS ? Indent.getNoneIndent() : Indent.getContinuationIndent();
    }
    else if (parentType == PhpElementTypes.PROPERTY_HOOKS && myType == PhpStubElementTypes.PROPERTY_HOOK) {
      // The hooks block itself lines up with the property (see the field case above), and each
      // hook inside it goes one level deeper.
      result = Indent.getNormalIndent();
    }
    else if (myType == PhpElementTypes.ELSE || myType == PhpElementTypes.ELSE_IF ||
             ((parentType == PhpElementTypes.DO_WHILE) && (myType == PhpTokenTypes.kwWHILE))) {
      // else, elseif and the trailing while of a do-while line up with the statement they
      // continue.
      result = Indent.getNoneIndent();
    }
    else if (parentType == PhpElementTypes.SWITCH && (myType == PhpElementTypes.CASE || myType == PhpElementTypes.CASE_DEFAULT)) {
      result = mySettings.INDENT_CASE_FROM_SWITCH ? Indent.getNormalIndent() : Indent.getNoneIndent();
    }
    else if (parentType == PhpElementTypes.MATCH_EXPRESSION && (myType == PhpElementTypes.MATCH_ARM || myType == PhpElementTypes.DEFAULT_MATCH_ARM)) {
      result = Indent.getNormalIndent();
    }
    else {
      // For a child of a group statement, the owning statement is the grandparent; e.g. a method
      // inside class braces has a group parent and a CLASS grandparent, so the class brace style
      // applies.
      if (PhpFormatterUtil.belongsToBody(child)) {
        IElementType statementType = parentType;
        if (PhpElementTypes.ANY_GROUP_STATEMENT.contains(parentType)) {
          ASTNode statementNode = parent.getTreeParent();
          if (statementNode != null) {
            statementType = statementNode.getElementType();
          }
          if (myType == PhpElementTypes.GROUP_STATEMENT) {
            // A nested block returns early: it gets no indent when it sits directly in the file
            // and one level otherwise.
            result = (statementType == PhpStubElementTypes.FILE) ? Indent.getNoneIndent() : Indent.getNormalIndent();
            return result;
          }
        }

        if (statementType == PhpStubElementTypes.NAMESPACE) {
          if (isBracedNamespace(parent)) {
            // Braced namespaces follow BRACE_STYLE, while a semicolon-style namespace body stays
            // at column level with no indent.
            return getInternalIndent(child, mySettings.BRACE_STYLE);
          }
          else {
            return Indent.getNoneIndent();
          }
        }
        else if (statementType == PhpStubElementTypes.CLASS) {
          // NEXT_LINE_SHIFTED moves braces and members one level together; NEXT_LINE_SHIFTED2
          // moves the braces one level and the members two levels in spaces.
          if (mySettings.CLASS_BRACE_STYLE == CommonCodeStyleSettings.NEXT_LINE_SHIFTED) {
            return Indent.getNormalIndent();
          }
          else if (mySettings.CLASS_BRACE_STYLE == CommonCodeStyleSettings.NEXT_LINE_SHIFTED2) {
            return (myType == PhpTokenTypes.chLBRACE || myType == PhpTokenTypes.chRBRACE) ?
              Indent.getNormalIndent() : Indent.getSpaceIndent(myIndentSize * 2);
          }
          else {
            return getInternalIndent(child, mySettings.CLASS_BRACE_STYLE);
          }
        }
        else if (statementType == PhpStubElementTypes.FUNCTION || statementType == PhpStubElementTypes.CLASS_METHOD ||
                 statementType == PhpStubElementTypes.PROPERTY_HOOK) {
          if (myType == PhpElementTypes.USE_LIST) {
            // A closure's use clause stays level with the function header instead of following
            // METHOD_BRACE_STYLE.
            return Indent.getNoneIndent();
          }
          else {
            return getInternalIndent(child, mySettings.METHOD_BRACE_STYLE);
          }
        }
        else if (isControlStatement(statementType) || PhpElementTypes.ANY_GROUP_STATEMENT.contains(statementType)) {
          // Body children of other statement types fall through to the generic rules below.
          if (isAltSyntaxEndKeyword(myType)) {
            return Indent.getNoneIndent();
          }
          return getInternalIndent(child, mySettings.BRACE_STYLE);
        }
      }
      if (myType == PhpDocTokenTypes.DOC_LEADING_ASTERISK || myType == PhpDocTokenTypes.DOC_COMMENT_END) {
        // Doc comment asterisks and the closing marker are shifted one space so they sit under the
        // first asterisk of the opening.
        result = Indent.getSpaceIndent(1);
      }
      else if (child.getTreePrev() != null &&
               (parentType == PhpElementTypes.FUNCTION_CALL || parentType == PhpElementTypes.NEW_EXPRESSION)) {
        // The first child keeps the call's own position; after it, only an identifier gets a
        // continuation indent.
        if (myType  == PhpTokenTypes.IDENTIFIER) {
          result = Indent.getContinuationIndent();
        }
        else {
          result = Indent.getNoneIndent();
        }
      }
      else if (child.getTreePrev() != null &&
               (parentType == PhpElementTypes.METHOD_REFERENCE || parentType == PhpElementTypes.FIELD_REFERENCE)) {
        if (myType == PhpTokenTypes.ARROW) {
          result = Indent.getContinuationIndent();
        }
        else {
          // Scans the siblings before the first '(' or to the end; e.g. for $a, newline, ->b( the
          // whitespace holds a newline, so the child gets a continuation indent that is also
          // enforced on its children.
          boolean isMultiline = false;
          ASTNode sibling = parent.getFirstChildNode();
          while (sibling != null && sibling.getElementType() != PhpTokenTypes.chLPAREN) {
            if (sibling.textContains('\n')) {
              isMultiline = true;
            }
            sibling = sibling.getTreeNext();
          }

          result = isMultiline ? Indent.getIndent(Indent.Type.CONTINUATION, false, true) : Indent.getNoneIndent();
        }
      }
      else if (child.getTreePrev() != null &&
               (parentType == PhpElementTypes.RETURN || parentType == PhpElementTypes.EXPRESSION)) {
        // Everything after the first child of a return or expression statement is a continuation.
        result = Indent.getContinuationIndent();
      }
      else if (child.getTreePrev() != null && PhpElementTypes.BINARY_EXPRESSIONS.contains(parentType)) {
        // Operands of a binary expression get no extra indent, so nested operators do not stack
        // continuation on top of the enclosing one.
        result = Indent.getNoneIndent();
      }
      else if (child.getTreePrev() != null &&
               PhpElementTypes.BINARY_EXPRESSIONS.contains(myType) &&
               parentType != PhpElementTypes.FOR &&
               parentType != PhpElementTypes.FOREACH) {
        // Binary expressions inside for and foreach headers are excluded so their clauses can be
        // aligned instead.
        result = Indent.getIndent(Indent.Type.CONTINUATION, false, true);
      }
      else if (child.getTreePrev() != null && parentType == PhpElementTypes.PRINT_EXPRESSION) {
        result = Indent.getContinuationIndent();
      }
      else if (child.getTreePrev() != null && PhpFormatterUtil.isAssignment(parentType)) {
        // In a chained assignment such as $a = $b = 1, the inner assignment gets no indent; other
        // right-hand sides continue without indenting the first line.
        if (PhpFormatterUtil.isAssignment(myType)) {
          result = Indent.getNoneIndent();
        }
        else {
          result = Indent.getContinuationWithoutFirstIndent();
        }
      }
      else if (PhpElementTypes.tsARRAY_EXPRESSIONS.contains(parentType) && (myType == PhpElementTypes.ARRAY_KEY ||
                                                                            myType == PhpElementTypes.HASH_ARRAY_ELEMENT ||
                                                                            myType == PhpElementTypes.ARRAY_VALUE)) {
        result = Indent.getNormalIndent();
      }
      else if (!((parentType == PhpElementTypes.FOR || parentType == PhpElementTypes.FOREACH) && PhpFormatterUtil.isAlignable(myType))) {
        if (parentType == PhpElementTypes.PARAMETER_LIST) {
          // Whether the indent is enforced on the parameters' own children depends on the list's
          // line breaks, see shouldEnforceIndentIn.
          result = Indent.getIndent(Indent.Type.NORMAL, false, shouldEnforceIndentIn(parent));
        }
        else if (parentType == PhpElementTypes.IMPLEMENTS_LIST || parentType == PhpElementTypes.EXTENDS_LIST) {
          result = Indent.getNormalIndent();
        }
        else if (isComment(myType) && !PhpElementTypes.ANY_GROUP_STATEMENT.contains(parentType)) {
          // A comment right before else or elseif stays at the statement's level so it reads with
          // that branch; other comments go one level in.
          ASTNode nextNonComment = findNextNonCommentSibling(child);
          if (nextNonComment != null) {
            IElementType nextType = nextNonComment.getElementType();
            if (nextType == PhpElementTypes.ELSE || nextType == PhpElementTypes.ELSE_IF) {
              result = Indent.getNoneIndent();
            }
            else {
              result = Indent.getNormalIndent();
            }
          }
          else {
            result = Indent.getNormalIndent();
          }
        }
        else if (PhpElementTypes.ANY_GROUP_STATEMENT.contains(myType)) {
          result = Indent.getNormalIndent();
        }
        else if (parentType == PhpElementTypes.TERNARY_EXPRESSION && PhpFormatterUtil.isNodeAtOrAfter(child, PhpTokenTypes.opQUEST)) {
          // From the '?' onwards, the branches of a ternary get a continuation indent.
          result = Indent.getContinuationIndent();
        }
        else if (parentType == PhpElementTypes.GLOBAL) {
          // No indent, counted from the direct parent and not enforced on children.
          result = Indent.getIndent(Indent.Type.NONE, 0, true, false);
        }
        else if (parentType == PhpElementTypes.USE_LIST) {
          ASTNode superParent = parent.getTreeParent();
          // In a closure's use list the parentheses and the use keyword stay level, and the
          // captured variables continue, enforced on their children.
          if (superParent != null && superParent.getElementType() == PhpStubElementTypes.FUNCTION) {
            result = myType == PhpTokenTypes.chLPAREN || myType == PhpTokenTypes.chRPAREN || myType == PhpTokenTypes.kwUSE
                     ? Indent.getNoneIndent()
                     : Indent.getIndent(Indent.Type.CONTINUATION, false, true);
          }
          else {
            if (myType == PhpTokenTypes.kwUSE || myType == PhpStubElementTypes.USE) {
              result = Indent.getNoneIndent();
            }
            else if (myType == PhpTokenTypes.chRBRACE || myType == PhpTokenTypes.chLBRACE) {
              boolean handled = false;
              // Only the shifted brace styles indent the group's braces; every other style leaves
              // them at no indent.
              if (mySettings.BRACE_STYLE == CommonCodeStyleSettings.NEXT_LINE_SHIFTED ||
                  mySettings.BRACE_STYLE == CommonCodeStyleSettings.NEXT_LINE_SHIFTED2) {
                result = Indent.getNormalIndent();
                handled = true;
              }

              if (!handled) {
                result = Indent.getNoneIndent();
              }
            }
            else {
              if (mySettings.BRACE_STYLE == CommonCodeStyleSettings.NEXT_LINE_SHIFTED2) {
                // With NEXT_LINE_SHIFTED2 the items get twice the file's INDENT_SIZE in spaces,
                // e.g. 4 gives 8, because the braces already sit one level in.
                result = Indent.getSpaceIndent(mySettings.getIndentOptions().INDENT_SIZE * 2);
              }
              else {
                result = Indent.getNormalIndent();
              }
            }
          }
        }
        else if (parentType == PhpStubElementTypes.USE) {
          result = Indent.getContinuationIndent();
        }
        else {
          if (parentType == PhpElementTypes.ARRAY_CREATION_EXPRESSION) {
            ASTNode firstChild;
            // For a short array such as [1, 2], the elements get one level while '[' and ']' stay
            // level; arrays whose first child is not '[' get no indent here.
            if ((firstChild = parent.getFirstChildNode()) != null && firstChild.getElementType() == PhpTokenTypes.chLBRACKET &&
                child != firstChild && child.getElementType() != PhpTokenTypes.chRBRACKET) {
              result = Indent.getNormalIndent();
            }
          }
          if (result == null) {
            result = Indent.getNoneIndent();
          }
        }
      }
      else {
        result = Indent.getNormalIndent();
      }
    }
    return result;
  }

  /**
   * Gives an indent for a statement-body child under the given brace style; e.g. with
   * NEXT_LINE_SHIFTED a block gets one level and other body children none, and with
   * NEXT_LINE_SHIFTED2 both get one level.
   */
  @NotNull
  private static Indent getInternalIndent(@NotNull ASTNode child, int braceStyle) {
    IElementType childType = child.getElementType();
    if (childType == PhpElementTypes.GROUP_STATEMENT) {
      if (braceStyle == CommonCodeStyleSettings.NEXT_LINE_SHIFTED || braceStyle == CommonCodeStyleSettings.NEXT_LINE_SHIFTED2) return Indent.getNormalIndent();
      return Indent.getNoneIndent();
    }
    else if (childType == PhpTokenTypes.chRBRACE || childType == PhpTokenTypes.chLBRACE ||
             childType == PhpTokenTypes.kwDO || childType == PhpTokenTypes.kwELSE) {
      // situation in DO_WHILE statement
      return Indent.getNoneIndent();
    }
    else {
      return braceStyle == CommonCodeStyleSettings.NEXT_LINE_SHIFTED ? Indent.getNoneIndent() : Indent.getNormalIndent();
    }
  }

  /**
   * Returns true when the namespace's first child is '{', or when its first child is the namespace
   * keyword and its last child, or that child's first child if it is a group, is '{'. The node is
   * expected to have at least one child.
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
   * Returns true when the parameter list holds a line break, when the single whitespace after it
   * does, or when it is followed by ')' in a function call or method reference and
   * CALL_PARAMETERS_RPAREN_ON_NEXT_LINE is set.
   */
  private boolean shouldEnforceIndentIn(ASTNode parent) {
    if (parent.getElementType() != PhpElementTypes.PARAMETER_LIST) {
      return false;
    }
    for (ASTNode child = parent.getFirstChildNode(); child != null; child = child.getTreeNext()) {
      if ((child instanceof PsiWhiteSpace) && child.textContains('\n')) {
        return true;
      }
    }

    // At most one whitespace node after the list is skipped before looking for ')'.
    ASTNode next = parent.getTreeNext();
    if (next instanceof PsiWhiteSpace) {
      if (next.textContains('\n')) {
        return true;
      }
      next = next.getTreeNext();
    }
    if (next == null || next.getElementType() != PhpTokenTypes.chRPAREN) {
      return false;
    }
    ASTNode superParent = parent.getTreeParent();
    if (superParent == null) {
      return false;
    }

    IElementType outerType = superParent.getElementType();
    if ((outerType == PhpElementTypes.FUNCTION_CALL || outerType == PhpElementTypes.METHOD_REFERENCE) &&
        mySettings.CALL_PARAMETERS_RPAREN_ON_NEXT_LINE) {
      return true;
    }

    return false;
  }

  @Nullable
  private static ASTNode findNextNonCommentSibling(ASTNode node) {
    // Skips whitespace and comment siblings and returns the first other sibling, or null when none
    // follows.
    for (ASTNode next = node.getTreeNext(); next != null; next = next.getTreeNext()) {
      if (!(next.getPsi() instanceof PsiWhiteSpace) && !isComment(next.getElementType())) {
        return next;
      }
    }
    return null;
  }
}

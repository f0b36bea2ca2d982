/*
 * Chooses, for a PHP PSI element, a complementor that returns the text needed to finish that
 * construct, such as a semicolon, parentheses, braces, a comma or an alternative-syntax end
 * keyword. getComplementor checks the element's node type in a fixed order and hands back one of
 * the shared instances held in the static fields. Each complementor inspects the element's
 * children and nearby siblings and returns only the missing tail, or an empty string when nothing
 * is missing. The helpers endsWith and completeAltSyntax are shared by several complementors, and
 * none of the nested complementors keeps any state of its own.
 */
package com.jetbrains.php.completion.smartEnter;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.Statement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpComplementorFactory {

  /**
   * The complementor classes declare no fields, so one shared instance of each serves every call.
   */
  private static final PhpComplementor SEMICOLON_COMPLEMENTOR = new SemicolonComplementor();
  private static final PhpComplementor PAREN_EXPR_COMPLEMENTOR = new ParenExprComplementor();
  private static final PhpComplementor CONTROL_STATEMENT_COMPLEMENTOR = new ControlStatementComplementor();
  private static final PhpComplementor ELSE_COMPLEMENTOR = new ElseComplementor();
  private static final PhpComplementor DO_WHILE_COMPLEMENTOR = new DoWhileComplementor();
  private static final PhpComplementor FUNCTION_CALL_COMPLEMENTOR = new FunctionCallComplementor();
  private static final PhpComplementor NEW_EXPRESSION_COMPLEMENTOR = new NewExpressionComplementor();
  private static final PhpComplementor CONST_FIELD_COMPLEMENTOR = new ClassConstFieldComplementor();
  private static final PhpComplementor FUNCTION_COMPLEMENTOR = new FunctionComplementor();
  private static final PhpComplementor ARRAY_ELEMENT_COMPLEMENTOR = new ArrayElementComplementor();
  private static final PhpComplementor CLASS_COMPLEMENTOR = new ClassComplementor();
  private static final PhpComplementor SWITCH_CASE_COMPLEMENTOR = new SwitchCaseComplementor();
  private static final PhpComplementor SWITCH_COMPLEMENTOR = new SwitchComplementor();
  private static final PhpComplementor TRY_CATCH_COMPLEMENTOR = new TryCatchComplementor();
  private static final PhpComplementor ARRAY_CREATION_COMPLEMENTOR = new ArrayCreationComplementor();

  private PhpComplementorFactory() {
  }

  /**
   * The order of checks matters: ELSE, DO_WHILE and SWITCH are also accepted by
   * isControlStatement, so they must be tested first or they would fall to the generic
   * control-statement complementor. Elements whose types are caught earlier never reach the final
   * isStatement fallback. Returns null when the element has no AST node or matches no case.
   */
  @Nullable
  public static PhpComplementor getComplementor(PsiElement element) {
    final ASTNode node = element.getNode();
    if (node == null) {
      return null;
    }

    final IElementType elType = node.getElementType();
    // Assignments are checked before any type test, so an assignment statement always gets the
    // semicolon complementor.
    if (isAssignmentStatement(element)) {
      return SEMICOLON_COMPLEMENTOR;
    }
    else if (elType == PhpElementTypes.PARENTHESIZED_EXPRESSION) {
      return PAREN_EXPR_COMPLEMENTOR;
    }
    else if (elType == PhpElementTypes.ELSE) {
      return ELSE_COMPLEMENTOR;
    }
    else if (elType == PhpElementTypes.DO_WHILE) {
      return DO_WHILE_COMPLEMENTOR;
    }
    else if (elType == PhpElementTypes.SWITCH) {
      return SWITCH_COMPLEMENTOR;
    }
    else if (isControlStatement(element)) {
      return CONTROL_STATEMENT_COMPLEMENTOR;
    }
    else if (elType == PhpElementTypes.FUNCTION_CALL || elType == PhpElementTypes.METHOD_REFERENCE) {
      return FUNCTION_CALL_COMPLEMENTOR;
    }
    else if (elType == PhpElementTypes.NEW_EXPRESSION) {
      return NEW_EXPRESSION_COMPLEMENTOR;
    }
    // STUBS
    else if (elType == PhpStubElementTypes.CLASS_CONST) {
      return CONST_FIELD_COMPLEMENTOR;
    }
    else if (elType == PhpStubElementTypes.DEFINE || elType == PhpStubElementTypes.CONST) {
      return SEMICOLON_COMPLEMENTOR;
    }
    else if (elType == PhpStubElementTypes.FUNCTION || elType == PhpStubElementTypes.CLASS_METHOD) {
      return FUNCTION_COMPLEMENTOR;
    }
    else if (elType == PhpStubElementTypes.CLASS) {
      return CLASS_COMPLEMENTOR;
    }
    else if (elType == PhpElementTypes.HASH_ARRAY_ELEMENT || isSimpleArrayValue(node)) {
      return ARRAY_ELEMENT_COMPLEMENTOR;
    }
    else if (elType == PhpElementTypes.CASE || elType == PhpElementTypes.CASE_DEFAULT) {
      return SWITCH_CASE_COMPLEMENTOR;
    }
    else if (elType == PhpElementTypes.TRY) {
      return TRY_CATCH_COMPLEMENTOR;
    }
    else if (elType == PhpElementTypes.ARRAY_CREATION_EXPRESSION) {
      return ARRAY_CREATION_COMPLEMENTOR;
    }
    else if (isStatement(element)) {
      return SEMICOLON_COMPLEMENTOR;
    }
    return null;
  }

  /**
   * True only for an ARRAY_VALUE whose direct parent is an array creation expression; a value with
   * no parent, or with any other parent, gives false.
   */
  static boolean isSimpleArrayValue(@NotNull final ASTNode node) {
    if (node.getElementType() == PhpElementTypes.ARRAY_VALUE) {
      final ASTNode parent = node.getTreeParent();
      return (parent != null) && parent.getElementType() == PhpElementTypes.ARRAY_CREATION_EXPRESSION;
    }
    return false;
  }

  /**
   * Public check that treats statements, class fields and constants, functions, methods, classes,
   * array elements, switch cases, try blocks and assignment statements as statements; an element
   * with no AST node is not one.
   */
  public static boolean isStatement(PsiElement element) {
    final ASTNode node = element.getNode();
    if (node != null) {
      final IElementType elType = node.getElementType();
      return PhpElementTypes.STATEMENTS.contains(elType) || elType == PhpElementTypes.CLASS_FIELDS ||
             elType == PhpElementTypes.CLASS_CONSTANTS || elType == PhpStubElementTypes.FUNCTION ||
             elType == PhpStubElementTypes.CLASS_METHOD || isAssignmentStatement(element) ||
             elType == PhpElementTypes.HASH_ARRAY_ELEMENT || isSimpleArrayValue(node) || elType == PhpStubElementTypes.CLASS ||
             elType == PhpElementTypes.CASE || elType == PhpElementTypes.CASE_DEFAULT || elType == PhpElementTypes.TRY;
    }
    return false;
  }

  /**
   * Lists the keyword-headed constructs, including ELSE, DO_WHILE and SWITCH, that getComplementor
   * may route to ControlStatementComplementor.
   */
  public static boolean isControlStatement(PsiElement element) {
    final ASTNode node = element.getNode();
    if (node != null) {
      final IElementType elType = node.getElementType();
      return elType == PhpElementTypes.IF || elType == PhpElementTypes.WHILE || elType == PhpElementTypes.ELSE_IF ||
             elType == PhpElementTypes.FOR || elType == PhpElementTypes.FOREACH ||
             elType == PhpElementTypes.DO_WHILE || elType == PhpElementTypes.ELSE ||
             elType == PhpElementTypes.SWITCH;
    }
    return false;
  }

  /**
   * Two shapes count: a Statement whose first child is an assignment node, or a bare
   * AssignmentExpression whose parent is a GroupStatement. A Statement with no first child gives
   * false.
   */
  private static boolean isAssignmentStatement(@NotNull final PsiElement element) {
    if (element instanceof Statement) {
      final PsiElement child = element.getFirstChild();
      if (child != null) {
        final ASTNode node = child.getNode();
        return node != null && PhpElementTypes.ASSIGNMENTS.contains(node.getElementType());
      }
    }
    else if (element instanceof AssignmentExpression) {
      final PsiElement parent = element.getParent();
      if (parent instanceof GroupStatement) {
        return true;
      }
    }
    return false;
  }

  /**
   * Looks first at the deepest last leaf inside the statement and then at the first visible leaf
   * after it, so a semicolon placed just outside the element still counts. If that last leaf has
   * no AST node the result is false without looking further.
   */
  private static boolean endsWith(final PsiElement statement, final IElementType elType) {
    final PsiElement lastChild = PsiTreeUtil.lastChild(statement);
    final ASTNode node = lastChild.getNode();
    if (node != null) {
      if (node.getElementType() == elType) {
        return true;
      }
      else {
        final PsiElement next = PsiTreeUtil.nextVisibleLeaf(statement);
        if (PhpPsiUtil.isOfType(next, elType)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Returns "\n" plus the end keyword plus ";" for colon-style blocks, or "" when the matching end
   * keyword already appears among the siblings after the colon. The keyword is "end" plus the text
   * of the first child, so a foreach with "foreach (...):" and no endforeach yields
   * "\nendforeach;".
   */
  private static String completeAltSyntax(final PsiElement element, @NotNull final PsiElement colonElement) {
    final String keywordText = element.getFirstChild().getText();
    final IElementType statementType = element.getNode().getElementType();
    final String endKeywordText;

    // An elseif always closes with endif; it gets nothing when an error element follows it as a
    // sibling.
    if (statementType == PhpElementTypes.ELSE_IF) {
      if (PhpPsiUtil.getNextSibling(element, PhpPsiUtil.PSI_ERROR_ELEMENT_INSTANCEOF) != null) {
        return "";
      }
      else {
        endKeywordText = "endif";
      }
    }
    else {
      endKeywordText = "end" + keywordText;
    }

    // One whitespace sibling right after the colon is skipped, then every later sibling is
    // scanned. ELSE_IF appears in none of the pairs below, so for it the scan never returns early.
    PsiElement child = colonElement.getNextSibling();
    if (child != null) {
      if (child instanceof PsiWhiteSpace) {
        child = child.getNextSibling();
      }
      while (child != null) {
        final IElementType childType = child.getNode().getElementType();
        if (statementType == PhpElementTypes.IF && childType == PhpTokenTypes.kwENDIF ||
            statementType == PhpElementTypes.FOR && childType == PhpTokenTypes.kwENDFOR ||
            statementType == PhpElementTypes.FOREACH && childType == PhpTokenTypes.kwENDFOREACH ||
            statementType == PhpElementTypes.SWITCH && childType == PhpTokenTypes.kwENDSWITCH ||
            statementType == PhpElementTypes.WHILE && childType == PhpTokenTypes.kwENDWHILE) {
          return "";
        }
        child = child.getNextSibling();
      }
    }
    return "\n" + endKeywordText + ";";
  }

  /**
   * Adds ";" unless endsWith finds a semicolon either as the element's last leaf or as the next
   * visible leaf.
   */
  private static class SemicolonComplementor implements PhpComplementor {
    @Override
    @NotNull
    public String getComplement(PsiElement element) {
      if (!endsWith(element, PhpTokenTypes.opSEMICOLON)) {
        return ";";
      } else {
        return "";
      }
    }
  }

  /**
   * Same pattern as the semicolon case, for a closing parenthesis.
   */
  private static class ParenExprComplementor implements PhpComplementor {
    @Override
    @NotNull
    public String getComplement(PsiElement element) {
      if (!endsWith(element, PhpTokenTypes.chRPAREN)) {
        return ")";
      } else {
        return "";
      }
    }
  }

  /**
   * Builds the tail piece by piece: "(" and ")" are added independently when missing, then either
   * a colon, a brace pair, or the alternative-syntax end keyword.
   */
  private static class ControlStatementComplementor implements PhpComplementor {
    @Override
    @NotNull
    public String getComplement(PsiElement element) {
      final StringBuilder buf = new StringBuilder();
      PsiElement lPar = PhpPsiUtil.getChildOfType(element, PhpTokenTypes.chLPAREN);
      if (lPar == null) {
        buf.append('(');
      }
      PsiElement rPar = PhpPsiUtil.getChildOfType(element, PhpTokenTypes.chRPAREN);
      if (rPar == null) {
        buf.append(')');
      }

      PsiElement colon = PhpPsiUtil.getChildOfType(element, PhpTokenTypes.opCOLON);
      // Without a colon on the element itself, the construct is treated as brace syntax unless its
      // parent carries a colon.
      if (colon == null) {

        // check if there is a colon in the parent element
        PsiElement parent = element.getParent();
        PsiElement parentColon = PhpPsiUtil.getChildOfType(parent, PhpTokenTypes.opCOLON);
        if (parentColon != null) {
          // When the parent has a colon, the tail stops at ":" and no braces are added.
          buf.append(':');
          return buf.toString();
        }

        PsiElement last = element.getLastChild();
        // An element with no children gets an empty tail, even though both parentheses were added
        // to the buffer above.
        if (last == null) {
          return "";
        }
        final IElementType lastType = last.getNode().getElementType();
        // Braces are added only when the body is missing: a last child that is a group statement,
        // else or elseif means the statement already has its part after the condition. For an "if"
        // ending at its closing parenthesis, the result is "{}".
        if (!PhpElementTypes.ANY_GROUP_STATEMENT.contains(lastType) && lastType != PhpElementTypes.ELSE && lastType != PhpElementTypes.ELSE_IF) {
          buf.append("{}");
        }
      }
      else {
        // In colon syntax only the end-keyword text is returned; parentheses collected in the
        // buffer are not included.
        return completeAltSyntax(element, colon);
      }
      
      return buf.toString();
    }
  }

  /**
   * Handles else in both syntaxes: inside a colon-style if it may add the else's own colon and
   * then the if's end keyword; otherwise it closes a brace body.
   */
  private static class ElseComplementor implements PhpComplementor {
    @Override
    @NotNull
    public String getComplement(PsiElement element) {
      final PsiElement parent = element.getParent();
      if (PhpPsiUtil.isOfType(parent, PhpElementTypes.IF)) {
        final PsiElement ifColon = PhpPsiUtil.getChildOfType(parent, PhpTokenTypes.opCOLON);
        if (ifColon != null) {
          String result = "";
          PsiElement elseColon = PhpPsiUtil.getChildOfType(element, PhpTokenTypes.opCOLON);
          if (elseColon == null) {
            // Example: "if ($a): ... else" with no endif yields ":" followed by "\nendif;" from
            // completeAltSyntax on the parent if.
            result = ":";
          }
          result += completeAltSyntax(parent, ifColon);
          return result;
        }
      }

      PsiElement lastChild = element.getLastChild();
      // An error element as last child means the body is missing altogether, so a full "{}" is
      // added; a group statement without a closing brace only needs "}".
      if (lastChild instanceof PsiErrorElement) {
        return "{}";
      }
      else if (lastChild instanceof GroupStatement) {
        lastChild = lastChild.getLastChild();
        if (!PhpPsiUtil.isOfType(lastChild, PhpTokenTypes.chRBRACE)) {
          return "}";
        }
      }
      return "";
    }
  }

  /**
   * Finds the while part as either a WHILE element or a bare while keyword, then checks "(", ")"
   * and ";" in order, returning the first missing piece together with everything after it.
   */
  private static class DoWhileComplementor implements PhpComplementor {
    @Override
    @NotNull
    public String getComplement(PsiElement element) {
      PsiElement whileEl = PhpPsiUtil.getChildOfType(element, PhpElementTypes.WHILE);
      if (whileEl == null) {
        whileEl = PhpPsiUtil.getChildOfType(element, PhpTokenTypes.kwWHILE);
        if (whileEl == null) {

          // With no while at all, the body braces are added only if no group statement exists, so
          // a bare "do" gives "{}while();".
          final StringBuilder buf = new StringBuilder();
          final PsiElement group = PhpPsiUtil.getChildOfType(element, PhpElementTypes.ANY_GROUP_STATEMENT);
          if (group == null) {
            buf.append("{}");
          }
          buf.append("while();");
          return buf.toString();
        }
      }
      // Example: "do {} while" has no "(" after the keyword and gets "();". The semicolon search
      // starts from the "(", not from the ")".
      PsiElement lPar = PhpPsiUtil.findNextSiblingOfAnyType(whileEl, PhpTokenTypes.chLPAREN);
      if (lPar == null) {
        return "();";
      }
      PsiElement rPar = PhpPsiUtil.findNextSiblingOfAnyType(lPar, PhpTokenTypes.chRPAREN);
      if (rPar == null) {
        return ");";
      }
      PsiElement semicolon = PhpPsiUtil.findNextSiblingOfAnyType(lPar, PhpTokenTypes.opSEMICOLON);
      if (semicolon == null) {
        return ";";
      }
      return "";
    }
  }

  /**
   * Adds "()" when both parentheses are missing and ")" when only the closing one is; any other
   * case gives "".
   */
  private static class FunctionCallComplementor implements PhpComplementor {
    @Override
    @NotNull
    public String getComplement(PsiElement element) {
      final PsiElement lPar = PhpPsiUtil.getChildOfType(element, PhpTokenTypes.chLPAREN);
      final PsiElement rPar = PhpPsiUtil.getChildOfType(element, PhpTokenTypes.chRPAREN);
      if (lPar == null && rPar == null) {
        return "()";
      }
      if (rPar == null) {
        return ")";
      }
      return "";
    }
  }


  /**
   * A new expression wrapped directly in parentheses gets nothing; elsewhere it is completed like
   * a call.
   */
  private static class NewExpressionComplementor extends FunctionCallComplementor {
    @Override
    @NotNull
    public String getComplement(PsiElement element) {
      if (!(element.getParent() instanceof ParenthesizedExpression)) {
        return super.getComplement(element);
      }
      return "";
    }
  }

  /**
   * A semicolon on the parent means the declaration is already finished; otherwise "=" is added
   * when the constant has no assignment, so "const A" gets "=".
   */
  private static class ClassConstFieldComplementor implements PhpComplementor {
    @Override
    @NotNull
    public String getComplement(PsiElement element) {
      final PsiElement assign = PhpPsiUtil.getChildOfType(element, PhpTokenTypes.opASGN);
      final PsiElement parent = element.getParent();
      if (parent != null && PhpPsiUtil.getChildOfType(parent, PhpTokenTypes.opSEMICOLON) != null) {
        return "";
      }
      else if (assign == null) {
        return "=";
      }
      return "";
    }
  }

  /**
   * Completes only a function or method that has no body group; with a body present the result is
   * "".
   */
  private static class FunctionComplementor implements PhpComplementor {
    @Override
    @NotNull
    public String getComplement(PsiElement element) {
      final StringBuilder buf = new StringBuilder();
      final PsiElement group = PhpPsiUtil.getChildOfType(element, PhpElementTypes.ANY_GROUP_STATEMENT);

      if (group == null) {
        final PsiElement lPar = PhpPsiUtil.getChildOfType(element, PhpTokenTypes.chLPAREN);
        if (lPar == null) {
          buf.append('(');
        }
        final PsiElement rPar = PhpPsiUtil.getChildOfType(element, PhpTokenTypes.chRPAREN);
        if (rPar == null) {
          buf.append(')');
        }

        // An abstract method ends with ";" rather than a body, so "abstract function f" yields
        // "();" while "function f(" yields "){\n}".
        if (element instanceof Method && ((Method)element).isAbstract()) {
          buf.append(';');
          return buf.toString();
        }
        else {
          buf.append("{\n}");
        }
      }
      return buf.toString();
    }
  }

  /**
   * Adds "," unless the next sibling, after at most one whitespace sibling, is a comma.
   */
  private static class ArrayElementComplementor implements PhpComplementor {
    @NotNull
    public String getComplement(PsiElement element) {
      PsiElement next = element.getNextSibling();
      if (next instanceof PsiWhiteSpace) {
        next = next.getNextSibling();
      }
      return (next != null && PhpPsiUtil.isOfType(next, PhpTokenTypes.opCOMMA)) ? "" : ",";
    }
  }

  /**
   * Acts only when the class ends in an error element: if the sibling before it is not "}", a body
   * "{\n}" is added. A class without a trailing error element gets nothing.
   */
  private static class ClassComplementor implements PhpComplementor {
    @Override
    @NotNull
    public String getComplement(PsiElement element) {
      PsiElement lastChild = element.getLastChild();
      if (lastChild instanceof PsiErrorElement) {
        lastChild = lastChild.getPrevSibling();
        if (!PhpPsiUtil.isOfType(lastChild, PhpTokenTypes.chRBRACE)) {
          return "{\n}";
        }
      }
      return "";
    }
  }

  /**
   * Colon syntax is handled first; then the first missing piece among "(", ")", "{" and "}" is
   * returned together with everything after it, so "switch" alone gets "(){}".
   */
  private static class SwitchComplementor implements PhpComplementor {
    @Override
    @NotNull
    public String getComplement(PsiElement element) {
      final PsiElement colon = PhpPsiUtil.getChildOfType(element, PhpTokenTypes.opCOLON);
      if (colon != null) {
        return completeAltSyntax(element, colon);
      }
      
      final PsiElement lPar = PhpPsiUtil.getChildOfType(element, PhpTokenTypes.chLPAREN);
      if (lPar == null) {
        return "(){}";
      }

      final PsiElement rPar = PhpPsiUtil.getChildOfType(element, PhpTokenTypes.chRPAREN);
      if (rPar == null) {
        return "){}";
      }

      final PsiElement lBrace = PhpPsiUtil.getChildOfType(element, PhpTokenTypes.chLBRACE);
      if (lBrace == null) {
        return "{}";
      }

      final PsiElement rBrace = PhpPsiUtil.getChildOfType(element, PhpTokenTypes.chRBRACE);
      if (rBrace == null) {
        return "}";
      }
      return "";
    }
  }

  /**
   * Adds the colon of a case whose last child is a group statement preceded, after at most one
   * whitespace, by an error element. If the token before that error is the case keyword itself, a
   * space goes in front, giving " :"; otherwise a plain ":".
   */
  private static class SwitchCaseComplementor implements PhpComplementor {
    @NotNull
    @Override
    public String getComplement(PsiElement element) {
      PsiElement child = element.getLastChild();
      if (child instanceof GroupStatement) {
        child = child.getPrevSibling();
        if (child instanceof PsiWhiteSpace) {
          child = child.getPrevSibling();
        }
        if (child instanceof PsiErrorElement) {
          child = child.getPrevSibling();
          IElementType childType = child != null ? child.getNode().getElementType() : null;
          return (childType == PhpTokenTypes.kwCASE) ? " :" : ":";
        }
      }
      return "";
    }
  }

  /**
   * Walks the try statement in source order: body, first catch, its parentheses and body, then a
   * finally. The first missing piece gets the rest of the skeleton, so "try" yields "{} catch()
   * {}" and "try {}" yields "catch() {}".
   */
  private static class TryCatchComplementor implements PhpComplementor {

    @NotNull
    @Override
    public String getComplement(PsiElement element) {
      // 'try'
      //
      PsiElement child = element.getFirstChild();
      // The first child must be the try keyword; with assertions disabled the walk simply
      // continues from whatever child is there.
      assert PhpPsiUtil.isOfType(child, PhpTokenTypes.kwTRY) : "'try' keyword is expected.";

      // '{...}'
      //
      child = child.getNextSibling();
      if (child instanceof PsiWhiteSpace) {
        child = child.getNextSibling();
      }
      // A try body without its closing brace gets "} catch() {}".
      if (child != null && PhpPsiUtil.isOfType(child, PhpElementTypes.ANY_GROUP_STATEMENT)) {
        PsiElement lastTryGroupChild = child.getLastChild();
        if (lastTryGroupChild != null && PhpPsiUtil.isOfType(lastTryGroupChild, PhpTokenTypes.chRBRACE)) {

          // 'catch'
          //
          child = child.getNextSibling();
          if (child instanceof PsiWhiteSpace) {
            child = child.getNextSibling();
          }
          // Only the clause right after the try body is checked for being a catch; later catch
          // clauses are not inspected.
          if (child != null && PhpPsiUtil.isOfType(child, PhpElementTypes.CATCH)) {

            // '('
            //
            PsiElement lPar = PhpPsiUtil.getChildOfType(child, PhpTokenTypes.chLPAREN);
            // A catch lacking "(" gets "() {}", and one lacking only ")" gets ") {}".
            if (lPar == null) {
              return "() {}";
            }

            // ')'
            //
            PsiElement rPar = PhpPsiUtil.getChildOfType(child, PhpTokenTypes.chRPAREN);
            if (rPar == null) {
              return ") {}";
            }

            // '{...}'
            //
            String catchCompletion = completeGroupOf(child);
            if (catchCompletion != null) {
              return catchCompletion;
            }

            // 'finally'
            //
            PsiElement finallyClause = element.getLastChild();
            // A finally is looked for only as the try's last child, and only after the catch is
            // complete.
            if (PhpPsiUtil.isOfType(finallyClause, PhpElementTypes.FINALLY)) {
              String finallyCompletion = completeGroupOf(finallyClause);
              if (finallyCompletion != null) {
                return finallyCompletion;
              }
            }
            return "";

          } else {
            return "catch() {}";
          }

        } else {
          return "} catch() {}";
        }

      } else {
        return "{} catch() {}";
      }
    }

    /**
     * Returns null when the clause's last child is a group ending in "}", "}" when such a group is
     * unclosed, and "{}" when the clause has no trailing group at all.
     */
    @Nullable
    private static String completeGroupOf(PsiElement clause) {
      // '{...}'
      //
      final PsiElement clauseGroup = clause.getLastChild();
      if (clauseGroup != null && PhpPsiUtil.isOfType(clauseGroup, PhpElementTypes.ANY_GROUP_STATEMENT)) {
        final PsiElement lastGroupChild = clauseGroup.getLastChild();
        return (lastGroupChild != null && PhpPsiUtil.isOfType(lastGroupChild, PhpTokenTypes.chRBRACE)) ? null : "}";
      }
      return "{}";
    }
  }

  /**
   * Long form "array(" needs "()" or ")", so "array(1" yields ")"; short form "[1" yields "]". Any
   * other first child, or no children, gives "".
   */
  private static class ArrayCreationComplementor implements PhpComplementor {
    @NotNull
    @Override
    public String getComplement(PsiElement element) {
      final PsiElement firstChild = element.getFirstChild();
      if (firstChild != null) {
        final IElementType startsWith = firstChild.getNode().getElementType();
        if (startsWith == PhpTokenTypes.kwARRAY) {
          PsiElement next = PhpPsiUtil.findNextSiblingOfAnyType(firstChild, PhpTokenTypes.chLPAREN);
          if (next == null) {
            return "()";
          }
          next = PhpPsiUtil.findNextSiblingOfAnyType(next, PhpTokenTypes.chRPAREN);
          if (next == null) {
            return ")";
          }
        } else if (startsWith == PhpTokenTypes.chLBRACKET) {
          // For the short form only the closing bracket is searched for among the siblings after
          // the opening one.
          PsiElement next = PhpPsiUtil.findNextSiblingOfAnyType(firstChild, PhpTokenTypes.chRBRACKET);
          if (next == null) {
            return "]";
          }
        }
      }
      return "";
    }
  }
}

/*
 * Maps a PSI element to a strategy that computes the text still missing at the end of an
 * incomplete PHP construct, such as a semicolon, a closing parenthesis, braces or a trailing while
 * clause. getComplementor tests the element's node type in a fixed order and returns one of eight
 * shared complementor instances, or null when nothing applies. isStatement and isControlStatement
 * classify nodes for this factory and for the smart-enter processor. Each complementor inspects
 * only the element's children or siblings and returns an empty string when nothing is missing.
 */
package com.jetbrains.php.completion.smartEnter;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Statement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpComplementorFactory {
  /**
   * The complementor classes have no fields, so a single instance of each is shared by every call.
   */
  private static final PhpComplementor SEMICOLON_COMPLEMENTOR = new SemicolonComplementor();
  private static final PhpComplementor PAREN_EXPR_COMPLEMENTOR = new ParenExprComplementor();
  private static final PhpComplementor CONTROL_STATEMENT_COMPLEMENTOR = new ControlStatementComplementor();
  private static final PhpComplementor BLOCK_COMPLEMENTOR = new BlockComplementor();
  private static final PhpComplementor DO_WHILE_COMPLEMENTOR = new DoWhileComplementor();
  private static final PhpComplementor FUNCTION_CALL_COMPLEMENTOR = new FunctionCallComplementor();
  private static final PhpComplementor CONST_FIELD_COMPLEMENTOR = new ClassConstFieldComplementor();
  private static final PhpComplementor FUNCTION_COMPLEMENTOR = new FunctionComplementor();

  private PhpComplementorFactory() {
  }

  @Nullable
  public static PhpComplementor getComplementor(PsiElement element) {
    ASTNode node = element.getNode();
    if (node == null) {
      return null;
    }
    IElementType elType = node.getElementType();
    // The first matching branch wins, so order matters: an assignment statement gets the semicolon
    // complementor before any type check is made.
    if (isAssignmentStatement(element)) {
      return SEMICOLON_COMPLEMENTOR;
    }    if (elType == PhpElementTypes.PARENTHESIZED_EXPRESSION) {     
      return PAREN_EXPR_COMPLEMENTOR;
    }    if (elType == PhpElementTypes.ELSE) {
      return BLOCK_COMPLEMENTOR;
    }    if (elType == PhpElementTypes.DO_WHILE) {
      return DO_WHILE_COMPLEMENTOR;
    }    if (isControlStatement(element)) {
      return CONTROL_STATEMENT_COMPLEMENTOR;
    }    if (elType == PhpElementTypes.FUNCTION_CALL || elType == PhpElementTypes.METHOD_REFERENCE) {
      return FUNCTION_CALL_COMPLEMENTOR;
    }    if (elType == PhpStubElementTypes.CLASS_FIELD) {
      ASTNode parent = node.getTreeParent();
      if (parent != null && parent.getElementType() == PhpElementTypes.CLASS_CONSTANTS) {
        return CONST_FIELD_COMPLEMENTOR;
      }
    }    if (elType == PhpStubElementTypes.DEFINE) {
      return null;
    }    if (elType == PhpStubElementTypes.FUNCTION || elType == PhpStubElementTypes.CLASS_METHOD) {
      return FUNCTION_COMPLEMENTOR;
    }    if (isStatement(element)) {
      return SEMICOLON_COMPLEMENTOR;
    }
    return null;
  }

  /**
   * Accepts node types in STATEMENTS plus class field and constant lists, functions and methods,
   * and returns false when there is no AST node; the processor uses it to find the enclosing
   * statement.
   */
  public static boolean isStatement(PsiElement element) {
    ASTNode node = element.getNode();
    if (node != null) {
      IElementType elType = node.getElementType();
      return PhpElementTypes.STATEMENTS.contains(elType) ||
             elType == PhpElementTypes.CLASS_FIELDS ||
             elType ==  PhpElementTypes.CLASS_CONSTANTS ||
             elType == PhpStubElementTypes.FUNCTION ||
             elType == PhpStubElementTypes.CLASS_METHOD;
    }
    return false;
  }

  /**
   * Besides choosing the control complementor, this test lets ControlStatementComplementor accept
   * a nested control statement as a body without adding braces.
   */
  public static boolean isControlStatement(PsiElement element) {
    ASTNode node = element.getNode();
    if (node != null) {
      IElementType elType = node.getElementType();
      return  elType == PhpElementTypes.IF ||
              elType ==  PhpElementTypes.WHILE ||
              elType ==  PhpElementTypes.ELSE_IF ||
              elType ==  PhpElementTypes.FOR ||
              elType ==  PhpElementTypes.FOREACH ||
              elType ==  PhpElementTypes.DO_WHILE ||
              elType ==  PhpElementTypes.ELSE;
    }
    return false;
  }

  /**
   * Only the first child is checked, so a Statement counts as an assignment only when it begins
   * with an assignment node.
   */
  private static boolean isAssignmentStatement(@NotNull PsiElement element) {
    if (!(element instanceof Statement)) {
      return false;
    }
    PsiElement child = element.getFirstChild();
    if (child == null) {
      return false;
    }
    ASTNode node = child.getNode();    
    if (node == null) {      
      return false;
    }   
    if (PhpElementTypes.ASSIGNMENTS.contains(node.getElementType())) {
      return true;
    }   
    return false;
  }

  /**
   * PsiTreeUtil.lastChild descends through last children to the deepest leaf, so the test sees the
   * final token even when it is nested inside sub-elements.
   */
  private static boolean endsWith(PsiElement statement, IElementType elType) {
    PsiElement lastChild = PsiTreeUtil.lastChild(statement);
    ASTNode node = lastChild.getNode();
    if (node != null) {
      if (node.getElementType() == elType) {
        return true;
      }
    }
    return false;
  }  

  private static class SemicolonComplementor implements PhpComplementor{
    @NotNull
    public String getComplement(PsiElement element) {
      // For example, "$a = 1" yields ";" and "$a = 1;" yields "".
      return endsWith(element, PhpTokenTypes.opSEMICOLON) ? "" : ";";
    }
  }

  private static class ParenExprComplementor implements PhpComplementor{
    @NotNull
    public String getComplement(PsiElement element) {
      return endsWith(element, PhpTokenTypes.chRPAREN) ? "" : ")";
    }
  }

  /**
   * Builds the missing parts in order: "(" when there is no left paren, ")" when there is no right
   * paren, then "{}" unless a body exists. For example, a bare "if" gives "(){}" and "if ($x)"
   * gives "{}".
   */
  private static class ControlStatementComplementor implements PhpComplementor {
    @NotNull
    public String getComplement(PsiElement element) {
      StringBuilder buf = new StringBuilder();
      PsiElement lPar = PhpPsiUtil.getChildOfType(element, PhpTokenTypes.chLPAREN);
      if (lPar == null) {
        buf.append('(');
      }     
      PsiElement rPar = PhpPsiUtil.getChildOfType(element, PhpTokenTypes.chRPAREN);
      if (rPar == null) {
        buf.append(')');
      }      
      PsiElement last = element.getLastChild();      
      // An element with no children returns "", which discards any parentheses collected above.
      if (last == null) return "";    
      // A group statement or a nested control statement as the last child, as in "else if", counts
      // as a body.
      if (!(last instanceof GroupStatement) && !isControlStatement(last)) {
        buf.append("{}");
      }  
      return buf.toString();
    }
  }

  private static class BlockComplementor implements PhpComplementor {
    @NotNull
    public String getComplement(PsiElement element) {
      // Looks for a closing-brace token as a direct child; when it is absent, the full "{}" pair
      // is returned.
      PsiElement lBrace = PhpPsiUtil.getChildOfType(element, PhpTokenTypes.chRBRACE);
      if (lBrace == null) {
        return "{}";
      }
      return "";
    }
  }

  private static class DoWhileComplementor implements PhpComplementor {
    @NotNull
    public String getComplement(PsiElement element) {     
      // The while part may be a WHILE element or a bare while keyword. When neither exists, a body
      // is added if there is no group, followed by the whole "while();", so "do" alone gives
      // "{}while();".
      PsiElement whileEl = PhpPsiUtil.getChildOfType(element, PhpElementTypes.WHILE);
      if (whileEl == null && (whileEl = PhpPsiUtil.getChildOfType(element, PhpTokenTypes.kwWHILE)) == null) {       
        StringBuilder buf = new StringBuilder();
        PsiElement group = PhpPsiUtil.getChildOfType(element, PhpElementTypes.GROUP_STATEMENT);
        if (group == null) {
          buf.append("{}");
        }
        buf.append("while();");
        return buf.toString();
      }    
      // Once while is found, each stage returns the whole remaining tail: no "(" gives "();", no
      // ")" gives ");", and no ";" gives ";". For example, "do {} while ($x" gives ");".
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
   * Returns "()" only when both parentheses are missing and ")" when only the closing one is
   * missing; a closing paren without an opening one yields "".
   */
  private static class FunctionCallComplementor implements PhpComplementor {
    @NotNull
    public String getComplement(PsiElement element) {
      PsiElement lPar = PhpPsiUtil.getChildOfType(element, PhpTokenTypes.chLPAREN);
      PsiElement rPar = PhpPsiUtil.getChildOfType(element, PhpTokenTypes.chRPAREN);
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
   * A semicolon on the parent constants list means the declaration is already terminated, so
   * nothing is added; otherwise "=" is added when there is no assignment, so "const A" gives "=".
   */
  private static class ClassConstFieldComplementor implements PhpComplementor {
    @NotNull
    public String getComplement(PsiElement element) {
      PsiElement assign = PhpPsiUtil.getChildOfType(element, PhpTokenTypes.opASGN);
      PsiElement parent = element.getParent();
      if (parent != null && PhpPsiUtil.getChildOfType(parent, PhpTokenTypes.opSEMICOLON) != null) {
        return "";
      }
      if (assign == null) {
        return "=";
      }
      return "";
    }
  }

  /**
   * Acts only when there is no body group; it then adds any missing parentheses and a body "{\n}",
   * so "function f" gives "(){\n}".
   */
  private static class FunctionComplementor implements PhpComplementor {
    @NotNull
    public String getComplement(PsiElement element) {
      StringBuilder buf = new StringBuilder();
      PsiElement group = PhpPsiUtil.getChildOfType(element, PhpElementTypes.GROUP_STATEMENT);
      if (group == null) {
        PsiElement lPar = PhpPsiUtil.getChildOfType(element, PhpTokenTypes.chLPAREN);
        if (lPar == null) {
          buf.append('(');
        }
        PsiElement rPar = PhpPsiUtil.getChildOfType(element, PhpTokenTypes.chRPAREN);
        if (rPar == null) {
          buf.append(')');
        }
        buf.append("{\n}");
      }
      return  buf.toString();
    }
  }
}

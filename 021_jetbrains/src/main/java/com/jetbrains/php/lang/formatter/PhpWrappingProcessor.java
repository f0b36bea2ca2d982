/*
 * Picks the wrap for each child of the node held by this processor, so parentType is always that
 * node's type. Rules are tried in order, and the first match returns. They cover commas and
 * semicolons, extends/implements lists, call and declaration parameter lists, closing parens and
 * chained arrows, for headers, binary and assignment operators, ternaries, array initializers and
 * modifier lists. Any child that matches no rule gets the caller's defaultWrap. Every wrap built
 * here passes true as the second argument of createWrap or createChildWrap.
 */
package com.jetbrains.php.lang.formatter;

import com.intellij.formatting.Wrap;
import com.intellij.formatting.WrapType;
import com.intellij.lang.ASTNode;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.formatter.FormatterUtil;
import com.intellij.psi.formatter.WrappingUtil;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;

public class PhpWrappingProcessor extends PhpFormatterUtil {

  private final CommonCodeStyleSettings mySettings;
  private ASTNode myNode;

  PhpWrappingProcessor(final ASTNode node, final CommonCodeStyleSettings settings) {
    myNode = node;
    mySettings = settings;
  }

  Wrap createChildWrap(ASTNode child, Wrap defaultWrap, Wrap childWrap) {

    final IElementType childType = child.getElementType();
    final IElementType parentType = myNode.getElementType();

    // Separators keep the caller's wrap, so they never start a line on their own.
    if (childType == PhpTokenTypes.opCOMMA || childType == PhpTokenTypes.opSEMICOLON) {
      return defaultWrap;
    }
    else if ((parentType == PhpElementTypes.EXTENDS_LIST || parentType == PhpElementTypes.IMPLEMENTS_LIST) &&
             childType != PhpTokenTypes.kwEXTENDS && childType != PhpTokenTypes.kwIMPLEMENTS) {
      return Wrap.createWrap(WrappingUtil.getWrapType(mySettings.EXTENDS_LIST_WRAP), true);
    }
    else if (childType == PhpElementTypes.IMPLEMENTS_LIST || childType == PhpElementTypes.EXTENDS_LIST) {
      return Wrap.createWrap(WrappingUtil.getWrapType(mySettings.EXTENDS_KEYWORD_WRAP), true);
    }
    // method params
    else if (parentType == PhpElementTypes.PARAMETER_LIST) {
      final ASTNode superParent = myNode.getTreeParent();
      if (superParent != null) {

        if ((superParent.getElementType() == PhpElementTypes.FUNCTION_CALL || superParent.getElementType() == PhpElementTypes.METHOD_REFERENCE) &&
            mySettings.CALL_PARAMETERS_WRAP !=  CommonCodeStyleSettings.DO_NOT_WRAP) {
          // The first node of the argument list wraps only when the left paren is set to go on the
          // next line.
          if (myNode.getFirstChildNode() == child) {
            if (mySettings.CALL_PARAMETERS_LPAREN_ON_NEXT_LINE) {
              return Wrap.createWrap(WrapType.NORMAL, true);
            }
            return Wrap.createWrap(WrapType.NONE, true);
          }
          // Without PREFER_PARAMETERS_WRAP and with a childWrap supplied, the argument's wrap is
          // chained to childWrap instead of standing alone.
          if (mySettings.PREFER_PARAMETERS_WRAP || childWrap == null) {
            return Wrap.createWrap(WrappingUtil.getWrapType(mySettings.CALL_PARAMETERS_WRAP), true);
          }

          return Wrap.createChildWrap(childWrap, WrappingUtil.getWrapType(mySettings.CALL_PARAMETERS_WRAP), true);
        }
        else if ((superParent.getElementType() == PhpStubElementTypes.FUNCTION || superParent.getElementType() == PhpStubElementTypes.CLASS_METHOD)
                 && mySettings.METHOD_PARAMETERS_WRAP !=  CommonCodeStyleSettings.DO_NOT_WRAP) {
          if (myNode.getFirstChildNode() == child) {
            if (mySettings.METHOD_PARAMETERS_LPAREN_ON_NEXT_LINE) {
              return Wrap.createWrap(WrapType.NORMAL, true);
            }
            return Wrap.createWrap(WrapType.NONE, true);
          }
          return Wrap.createWrap(WrappingUtil.getWrapType(mySettings.METHOD_PARAMETERS_WRAP), true);
        }
      }
    }
    // method call params
    if (parentType == PhpElementTypes.FUNCTION_CALL || parentType == PhpElementTypes.METHOD_REFERENCE) {
      if (mySettings.CALL_PARAMETERS_WRAP !=  CommonCodeStyleSettings.DO_NOT_WRAP) {
        if (childType == PhpTokenTypes.chRPAREN) {
          return Wrap.createWrap(
            mySettings.CALL_PARAMETERS_RPAREN_ON_NEXT_LINE
            ? WrapType.NORMAL
            : WrapType.NONE,
            true
          );
        }
      }
      if (childType == PhpTokenTypes.ARROW) {
        // Only an arrow in a call chain follows METHOD_CALL_CHAIN_WRAP; a single $obj->call()
        // never breaks before its arrow.
        if (PhpFormatterUtil.isAtChainedCall(child)) {
          return Wrap.createWrap(WrappingUtil.getWrapType(mySettings.METHOD_CALL_CHAIN_WRAP), true);
        }
        return Wrap.createWrap(WrapType.NONE, true);
      }
    }
    if ((parentType == PhpStubElementTypes.FUNCTION || parentType == PhpStubElementTypes.CLASS_METHOD) &&
        mySettings.METHOD_PARAMETERS_WRAP !=  CommonCodeStyleSettings.DO_NOT_WRAP) {
      if (childType == PhpTokenTypes.chRPAREN && mySettings.METHOD_PARAMETERS_RPAREN_ON_NEXT_LINE) {
        return Wrap.createWrap(WrapType.NORMAL, true);
      }
    }
    // for(;;)
    if ((parentType == PhpElementTypes.FOR || parentType == PhpElementTypes.FOREACH) &&
        mySettings.FOR_STATEMENT_WRAP !=  CommonCodeStyleSettings.DO_NOT_WRAP) {
      // In for/foreach headers, the parens and the first part after the open paren never wrap; in
      // for ($i = 0; ...), the $i = 0 stays on the header line.
      return createChildWrap(child, mySettings.FOR_STATEMENT_WRAP);
    }
    // expression / statement long wrapping
    if (mySettings.BINARY_OPERATION_WRAP !=  CommonCodeStyleSettings.DO_NOT_WRAP &&
        PhpElementTypes.BINARY_EXPRESSIONS.contains(parentType)) {
      // For operands, the wrap goes before the operand unless an operator precedes it and signs go
      // on the next line; in that case the operator carries the break. With $a + $b and signs on
      // the next line, + wraps and $b does not.
      if (! isBinaryOperator(childType)) {
        if (! isPrecededBy(child, BINARY_OPERATORS) || ! mySettings.BINARY_OPERATION_SIGN_ON_NEXT_LINE) {
          return Wrap.createWrap(WrappingUtil.getWrapType(mySettings.BINARY_OPERATION_WRAP), true);
        }
        return Wrap.createWrap(WrapType.NONE, true);
      }

      // When signs stay at line end, an operator matches neither rule here and falls through to
      // the later checks.
      if (mySettings.BINARY_OPERATION_SIGN_ON_NEXT_LINE) {
        return Wrap.createWrap(WrappingUtil.getWrapType(mySettings.BINARY_OPERATION_WRAP), true);
      }
    }
    // assignment long wrapping
    if (mySettings.ASSIGNMENT_WRAP !=  CommonCodeStyleSettings.DO_NOT_WRAP &&
        (parentType == PhpElementTypes.ASSIGNMENT_EXPRESSION || parentType == PhpElementTypes.MULTIASSIGNMENT_EXPRESSION)) {
      // Assignments follow the same scheme as binary operators: either the sign or the value after
      // it carries the wrap, never both.
      if (!isAssignmentOperator(childType)) {
        if (! isPrecededBy(child, ASSIGNMENT_OPERATORS) || ! mySettings.PLACE_ASSIGNMENT_SIGN_ON_NEXT_LINE) {
          return Wrap.createWrap(WrappingUtil.getWrapType(mySettings.ASSIGNMENT_WRAP), true);
        }
        return Wrap.createWrap(WrapType.NONE, true);
      }

      if (mySettings.PLACE_ASSIGNMENT_SIGN_ON_NEXT_LINE) {
        // The assignment sign wraps per ASSIGNMENT_WRAP.
        return Wrap.createWrap(WrappingUtil.getWrapType(mySettings.ASSIGNMENT_WRAP), true);
      }
    }
    // ternary expression
    if (parentType == PhpElementTypes.TERNARY_EXPRESSION) {
      // The condition never wraps. With signs on the next line, the operands after ? and : are
      // held so the signs wrap; otherwise the signs are held and the operands wrap.
      if (myNode.getFirstChildNode() == child || //condition expression
          (mySettings.TERNARY_OPERATION_SIGNS_ON_NEXT_LINE && (isPrecededBy(child, PhpTokenTypes.opQUEST) || isPrecededBy(child, PhpTokenTypes.opCOLON))) ||
          !mySettings.TERNARY_OPERATION_SIGNS_ON_NEXT_LINE && (childType == PhpTokenTypes.opQUEST || childType == PhpTokenTypes.opCOLON)) {
        return Wrap.createWrap(WrapType.NONE, true);
      }
      else {
        return Wrap.createWrap(WrappingUtil.getWrapType(mySettings.TERNARY_OPERATION_WRAP), true);
      }
    }
    // array
    if (parentType == PhpElementTypes.ARRAY_CREATION_EXPRESSION) {
      final ASTNode firstChild = myNode.getFirstChildNode();

      // Long-form array(...) skips the keyword and the open paren, while short-form [...] skips
      // only the open bracket.
      if (firstChild != null && firstChild.getElementType() == PhpTokenTypes.kwARRAY) {
        if (childType != PhpTokenTypes.kwARRAY && childType != PhpTokenTypes.chLPAREN) {
          final WrapType elementWrapType = getArrayInitializerWrapType(mySettings, child, PhpTokenTypes.chLPAREN, PhpTokenTypes.chRPAREN);
          // For chop-down, the caller's childWrap is reused so all elements share one wrap and
          // break together.
          if (elementWrapType == WrapType.CHOP_DOWN_IF_LONG) {
            return childWrap;
          }
          return Wrap.createWrap(elementWrapType, true);
        }
      }
      else {
        if (childType != PhpTokenTypes.chLBRACKET) {
          final WrapType elementWrapType = getArrayInitializerWrapType(mySettings, child, PhpTokenTypes.chLBRACKET, PhpTokenTypes.chRBRACKET);
          if (elementWrapType == WrapType.CHOP_DOWN_IF_LONG) {
            return childWrap;
          }
          return Wrap.createWrap(elementWrapType, true);
        }
      }
    }
    // Force line break after method/class modifier list
    if (((parentType == PhpStubElementTypes.CLASS_METHOD && childType == PhpTokenTypes.kwFUNCTION) ||
         (parentType == PhpStubElementTypes.CLASS && childType == PhpTokenTypes.kwCLASS)) && mySettings.MODIFIER_LIST_WRAP) {
      return Wrap.createWrap(WrapType.ALWAYS, true);
    }


    return defaultWrap;
  }

  private static Wrap createChildWrap(ASTNode child, int parentWrap) {
    final IElementType childType = child.getElementType();

    if (childType == PhpTokenTypes.chLPAREN || childType == PhpTokenTypes.chRPAREN || isPrecededBy(child, PhpTokenTypes.chLPAREN)) {
      return Wrap.createWrap(WrapType.NONE, true);
    }
    else {
      return Wrap.createWrap(WrappingUtil.getWrapType(parentWrap), true);
    }
  }

  /**
   * The closing bracket and the first element after the opening bracket get no wrap; every other
   * element follows ARRAY_INITIALIZER_WRAP.
   */
  public static WrapType getArrayInitializerWrapType(CommonCodeStyleSettings settings, ASTNode node, IElementType lBraceType, IElementType rBraceType) {
    WrapType wrapType;
    if (node.getElementType() == rBraceType || FormatterUtil.isPrecededBy(node, lBraceType)) {
      wrapType = WrapType.NONE;
    }
    else {
      wrapType = WrappingUtil.getWrapType(settings.ARRAY_INITIALIZER_WRAP);
    }
    return wrapType;
  }
}

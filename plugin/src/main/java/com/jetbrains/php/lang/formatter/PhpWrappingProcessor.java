/*
 * Decides how each child block of a PHP syntax node may wrap, based on the node's and the child's
 * element types and the common code style settings. The constructor stores the node, settings and
 * owning block, then builds one chop-down wrap to share when the node kind is set to wrap on every
 * item. createChildWrap runs an ordered chain of type checks and returns the first matching Wrap,
 * or null when no rule applies. getSharedWrap hands out that shared wrap, or, for a binary or
 * method-chain node nested directly in a node of the same type, the parent block's child wrap, so
 * a whole chain breaks as one.
 */
package com.jetbrains.php.lang.formatter;

import com.intellij.formatting.Wrap;
import com.intellij.formatting.WrapType;
import com.intellij.formatting.templateLanguages.BlockWithParent;
import com.intellij.lang.ASTNode;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.formatter.FormatterUtil;
import com.intellij.psi.formatter.WrappingUtil;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpWrappingProcessor extends PhpFormatterUtil {
  /**
   * Read by every wrap rule; the bit flag WRAP_ON_EVERY_ITEM inside the int wrap settings is what
   * selects chop-down sharing.
   */
  private final CommonCodeStyleSettings mySettings;
  private ASTNode myNode;
  /**
   * Null unless initSharedWrap found a wrap-on-every-item setting for this node kind.
   */
  private Wrap mySharedWrap;
  /**
   * Null when built through the public constructor, which turns off the parent-wrap lookup in
   * getSharedWrap.
   */
  private PhpBlock myOwner;

  /** For a block that is no PhpBlock (the legacy template block): no parent block's wrap to share. */
  public PhpWrappingProcessor(ASTNode node, CommonCodeStyleSettings settings) {
    this(null, node, settings);
  }

  PhpWrappingProcessor(PhpBlock owner, ASTNode node, CommonCodeStyleSettings settings) {
    myNode = node;
    mySettings = settings;
    myOwner = owner;
    // Must run after mySettings is assigned, because initSharedWrap reads the wrap settings.
    initSharedWrap(node);
  }

  /**
   * The checks run in a fixed order, and the first match wins, so a child matching an earlier rule
   * never reaches a later one; a null result leaves the child without a wrap of its own.
   */
  Wrap createChildWrap(final ASTNode child, @Nullable final Wrap preferredWrap, @Nullable final Wrap childWrap) {
    IElementType childType = child.getElementType();
    IElementType parentType = myNode.getElementType();

    // Separators never start a new line themselves; the line break goes after them, before the
    // next item.
    if (childType == PhpTokenTypes.opCOMMA || childType == PhpTokenTypes.opSEMICOLON) {
      return Wrap.createWrap(WrapType.NONE, false);
    } else if ((parentType == PhpElementTypes.IMPLEMENTS_LIST || parentType == PhpElementTypes.EXTENDS_LIST) && (childType != PhpTokenTypes.kwEXTENDS && childType != PhpTokenTypes.kwIMPLEMENTS)) {
      // Items of an extends/implements list use the list setting, while the keyword itself falls
      // through to later rules.
      return Wrap.createWrap(mySettings.EXTENDS_LIST_WRAP, true);
    } else if (childType == PhpElementTypes.IMPLEMENTS_LIST || childType == PhpElementTypes.EXTENDS_LIST) {
      return Wrap.createWrap(mySettings.EXTENDS_KEYWORD_WRAP, true);
    } else if (parentType == PhpElementTypes.PARAMETER_LIST) {
      // for function/method parameters
      ASTNode superParent = myNode.getTreeParent();

      if(superParent != null) {
        // Argument lists of calls, method references and new expressions are handled here only
        // when call wrapping is switched on; otherwise they fall through to the later checks.
        if ((superParent.getElementType() == PhpElementTypes.FUNCTION_CALL || superParent.getElementType() == PhpElementTypes.METHOD_REFERENCE || superParent.getElementType() == PhpElementTypes.NEW_EXPRESSION) && mySettings.CALL_PARAMETERS_WRAP != CommonCodeStyleSettings.DO_NOT_WRAP) {
          if (myNode.getFirstChildNode() == child) {
            // first parameter, right after "("
            return mySettings.CALL_PARAMETERS_LPAREN_ON_NEXT_LINE ? Wrap.createWrap(WrapType.NORMAL, true) : Wrap.createWrap(WrapType.NONE, true);
          }
          // Unless parameters are preferred, an argument wrap is made a child of the caller's
          // preferred wrap, so breaking the arguments also breaks that enclosing wrap.
          if (!mySettings.PREFER_PARAMETERS_WRAP && preferredWrap != null) {
            return Wrap.createChildWrap(preferredWrap, WrappingUtil.getWrapType(mySettings.CALL_PARAMETERS_WRAP), true);
          }
          // With wrap on every item, the caller's shared childWrap is returned so all arguments
          // chop down together instead of each wrapping on its own.
          if ((mySettings.CALL_PARAMETERS_WRAP & CommonCodeStyleSettings.WRAP_ON_EVERY_ITEM) != 0 && childWrap != null) {
            return childWrap;
          }
          return Wrap.createWrap(WrappingUtil.getWrapType(mySettings.CALL_PARAMETERS_WRAP), true);
        }

        if ((superParent.getElementType() == PhpStubElementTypes.FUNCTION || superParent.getElementType() == PhpStubElementTypes.CLASS_METHOD) && mySettings.METHOD_PARAMETERS_WRAP != CommonCodeStyleSettings.DO_NOT_WRAP) {
          if (myNode.getFirstChildNode() == child) {
            // first parameter, right after "("
            return mySettings.METHOD_PARAMETERS_LPAREN_ON_NEXT_LINE ? Wrap.createWrap(WrapType.NORMAL, true) : Wrap.createWrap(WrapType.NONE, true);
          }

          return Wrap.createWrap(WrappingUtil.getWrapType(mySettings.METHOD_PARAMETERS_WRAP), true);
        }
      }
    }

    // Covers children of the call node itself: the closing parenthesis and the arrow of a method
    // chain.
    if (parentType == PhpElementTypes.FUNCTION_CALL || parentType == PhpElementTypes.METHOD_REFERENCE || parentType == PhpElementTypes.NEW_EXPRESSION) {
      if (mySettings.CALL_PARAMETERS_WRAP != CommonCodeStyleSettings.DO_NOT_WRAP && childType == PhpTokenTypes.chRPAREN) {
        return Wrap.createWrap(mySettings.CALL_PARAMETERS_RPAREN_ON_NEXT_LINE ? WrapType.NORMAL : WrapType.NONE, true);
      } else if (childType == PhpTokenTypes.ARROW) {
        // Only arrows past the first method reference of a chain may wrap, so the receiver and its
        // first call stay together on one line.
        if (isAtChainedCall(child) && !isAtFirstMethodReference(child)) {
          return childWrap != null ? childWrap : Wrap.createWrap(WrappingUtil.getWrapType(mySettings.METHOD_CALL_CHAIN_WRAP), true);
        } else {
          return Wrap.createWrap(WrapType.NONE, true);
        }
      }
    }

    if ((parentType == PhpStubElementTypes.FUNCTION || parentType == PhpStubElementTypes.CLASS_METHOD) && mySettings.METHOD_PARAMETERS_WRAP != CommonCodeStyleSettings.DO_NOT_WRAP && childType == PhpTokenTypes.chRPAREN
        && mySettings.METHOD_PARAMETERS_RPAREN_ON_NEXT_LINE) {
      return Wrap.createWrap(WrapType.NORMAL, true);
    }

    // Items of a closure's use clause take the method-parameter setting; the keyword and the
    // braces get no wrap from this rule.
    if(parentType == PhpElementTypes.USE_LIST) {
      // "use($var)" construction
      ASTNode superParent = myNode.getTreeParent();
      if (superParent != null && superParent.getElementType() == PhpStubElementTypes.FUNCTION) {
        if(childType != PhpTokenTypes.kwUSE && childType != PhpTokenTypes.chLBRACE && childType != PhpTokenTypes.chRBRACE) {
          return Wrap.createWrap(mySettings.METHOD_PARAMETERS_WRAP, true);
        }
      }
    }

    if ((parentType == PhpElementTypes.FOR || parentType == PhpElementTypes.FOREACH) && mySettings.FOR_STATEMENT_WRAP != CommonCodeStyleSettings.DO_NOT_WRAP) {
      // The parentheses and the first expression right after "(" stay put; every later part of the
      // header may wrap.
      if (childType == PhpTokenTypes.chLPAREN || childType == PhpTokenTypes.chRPAREN || isPrecededBy(child, PhpTokenTypes.chLPAREN)) {
        return Wrap.createWrap(WrapType.NONE, true);
      } else {
        return Wrap.createWrap(WrappingUtil.getWrapType(mySettings.FOR_STATEMENT_WRAP), true);
      }
    }

    // With the sign on the next line, operators wrap and the operand that follows an operator
    // stays with it; otherwise only the operands wrap.
    if (mySettings.BINARY_OPERATION_WRAP != CommonCodeStyleSettings.DO_NOT_WRAP && PhpElementTypes.BINARY_EXPRESSIONS.contains(parentType)) {
      if (isBinaryOperator(childType)) {
        if (mySettings.BINARY_OPERATION_SIGN_ON_NEXT_LINE) {
          return childWrap != null ? childWrap : Wrap.createWrap(WrappingUtil.getWrapType(mySettings.BINARY_OPERATION_WRAP), true);
        }
      } else {
        // A child starting at the parent's own offset is the leftmost operand, e.g. $a in $a + $b;
        // giving it a wrap would put a second wrap on the same position.
        if (PhpElementTypes.BINARY_EXPRESSIONS.contains(parentType) && myNode.getTextRange().getStartOffset() == child.getTextRange().getStartOffset()) {
          return null; // duplicate blocks for the same element
        } else {
          // isAfterLeftBrace keeps an operand that directly follows an opening brace on the
          // brace's line.
          if ((isPrecededBy(child, BINARY_OPERATORS) && mySettings.BINARY_OPERATION_SIGN_ON_NEXT_LINE) || isAfterLeftBrace(child)) {
            return Wrap.createWrap(WrapType.NONE, true);
          }
          return childWrap == null ? Wrap.createWrap(WrappingUtil.getWrapType(mySettings.BINARY_OPERATION_WRAP), true) : childWrap;
        }
      }
    }

    // Mirrors the binary rule: the sign wraps only when it is set to go on the next line, and the
    // value after the sign then stays with it.
    if (mySettings.ASSIGNMENT_WRAP != CommonCodeStyleSettings.DO_NOT_WRAP && (parentType == PhpElementTypes.ASSIGNMENT_EXPRESSION || parentType == PhpElementTypes.MULTIASSIGNMENT_EXPRESSION)) {
      if (!isAssignmentOperator(childType)) {
        if (isPrecededBy(child, ASSIGNMENT_OPERATORS) && mySettings.PLACE_ASSIGNMENT_SIGN_ON_NEXT_LINE) {
          return Wrap.createWrap(WrapType.NONE, true);
        }
        return Wrap.createWrap(WrappingUtil.getWrapType(mySettings.ASSIGNMENT_WRAP), true);
      } else if (mySettings.PLACE_ASSIGNMENT_SIGN_ON_NEXT_LINE) {
        return Wrap.createWrap(WrappingUtil.getWrapType(mySettings.ASSIGNMENT_WRAP), true);
      }
    }

    // The condition never wraps; whether the "?" and ":" signs or the operands after them may wrap
    // depends on TERNARY_OPERATION_SIGNS_ON_NEXT_LINE.
    if (parentType == PhpElementTypes.TERNARY_EXPRESSION) {
      if (myNode.getFirstChildNode() == child) {
        return Wrap.createWrap(WrapType.NONE, true);
      }
      if (mySettings.TERNARY_OPERATION_SIGNS_ON_NEXT_LINE) {
        if (isPrecededBy(child, PhpTokenTypes.opQUEST) || isPrecededBy(child, PhpTokenTypes.opCOLON)) {
          return Wrap.createWrap(WrapType.NONE, true); // operand right after "?" or ":"
        }

        return Wrap.createWrap(WrappingUtil.getWrapType(mySettings.TERNARY_OPERATION_WRAP), true);
      }
      if (childType == PhpTokenTypes.opQUEST || childType == PhpTokenTypes.opCOLON) {
        return Wrap.createWrap(WrapType.NONE, true);
      }

      return Wrap.createWrap(WrappingUtil.getWrapType(mySettings.TERNARY_OPERATION_WRAP), true);
    }

    if (parentType == PhpElementTypes.ARRAY_CREATION_EXPRESSION) {
      ASTNode firstChild = myNode.getFirstChildNode();
      // For array(1, 2) the keyword and "(" get null, 1 follows "(" and gets NONE, ")" gets NONE,
      // and 2 gets the array initializer wrap type.
      if (firstChild != null && firstChild.getElementType() == PhpTokenTypes.kwARRAY) {
        if (childType == PhpTokenTypes.kwARRAY || childType == PhpTokenTypes.chLPAREN) {
          return null;
        }

        WrapType elementWrapType = getArrayInitializerWrapType(mySettings, child, PhpTokenTypes.chLPAREN, PhpTokenTypes.chRPAREN);
        // For a chop-down type the caller's childWrap is returned, so all elements share one wrap
        // and break together.
        return elementWrapType == WrapType.CHOP_DOWN_IF_LONG ? childWrap : Wrap.createWrap(elementWrapType, true);
      } else {
        // short array declaration ([])
        if (childType == PhpTokenTypes.chLBRACKET) {
          return null;
        }

        WrapType elementWrapType = getArrayInitializerWrapType(mySettings, child, PhpTokenTypes.chLBRACKET, PhpTokenTypes.chRBRACKET);
        return elementWrapType == WrapType.CHOP_DOWN_IF_LONG ? childWrap : Wrap.createWrap(elementWrapType, true);
      }
    }

    // With MODIFIER_LIST_WRAP on, the function or class keyword always starts a new line after its
    // modifiers.
    if ((parentType == PhpStubElementTypes.CLASS_METHOD && childType == PhpTokenTypes.kwFUNCTION || parentType == PhpStubElementTypes.CLASS && childType == PhpTokenTypes.kwCLASS) && mySettings.MODIFIER_LIST_WRAP) {
      return Wrap.createWrap(WrapType.ALWAYS, true);
    }

    return null;
  }

  /**
   * Returns NONE for the closing brace and for the element that directly follows the opening
   * brace, so both stay on the brace's line; every other element takes the type mapped from
   * ARRAY_INITIALIZER_WRAP.
   */
  public static WrapType getArrayInitializerWrapType(final CommonCodeStyleSettings settings,
                                                     final ASTNode node,
                                                     IElementType lBraceType,
                                                     IElementType rBraceType) {
    if (node.getElementType() == rBraceType || FormatterUtil.isPrecededBy(node, lBraceType)) {
      return WrapType.NONE;
    }
    return WrappingUtil.getWrapType(settings.ARRAY_INITIALIZER_WRAP);
  }

  private void initSharedWrap(final ASTNode node) {
    if (node == null) {
      return;
    }
    final IElementType nodeType = node.getElementType();

    // Each clause pairs a node kind with its own setting; only the WRAP_ON_EVERY_ITEM bit is
    // tested, so a node whose setting lacks that bit keeps no shared wrap.
    if ((isAssignmentOperator(nodeType) && (mySettings.ASSIGNMENT_WRAP & CommonCodeStyleSettings.WRAP_ON_EVERY_ITEM) != 0) ||
        (PhpElementTypes.tsARRAY_EXPRESSIONS.contains(nodeType) && (mySettings.ARRAY_INITIALIZER_WRAP & CommonCodeStyleSettings.WRAP_ON_EVERY_ITEM) != 0) ||
        (PhpElementTypes.BINARY_EXPRESSIONS.contains(nodeType) && (mySettings.BINARY_OPERATION_WRAP & CommonCodeStyleSettings.WRAP_ON_EVERY_ITEM) != 0) ||
        (nodeType == PhpElementTypes.PARAMETER_LIST && (mySettings.CALL_PARAMETERS_WRAP & CommonCodeStyleSettings.WRAP_ON_EVERY_ITEM) != 0) ||
        (nodeType == PhpElementTypes.METHOD_REFERENCE && (mySettings.METHOD_CALL_CHAIN_WRAP & CommonCodeStyleSettings.WRAP_ON_EVERY_ITEM) != 0)) {
      mySharedWrap = Wrap.createWrap(WrapType.CHOP_DOWN_IF_LONG, true);
    }
  }

  /**
   * Builds no wrap itself; it returns either a wrap that already exists on the parent block or the
   * one initSharedWrap created.
   */
  Wrap getSharedWrap() {
    final IElementType nodeType = myNode.getElementType();
    if ((PhpElementTypes.BINARY_EXPRESSIONS.contains(nodeType) && (mySettings.BINARY_OPERATION_WRAP & CommonCodeStyleSettings.WRAP_ON_EVERY_ITEM) != 0) ||
        (nodeType == PhpElementTypes.METHOD_REFERENCE && (mySettings.METHOD_CALL_CHAIN_WRAP & CommonCodeStyleSettings.WRAP_ON_EVERY_ITEM) != 0)) {
      final ASTNode parent = myNode.getTreeParent();
      // For $a + $b + $c the inner $a + $b node sits inside an outer node of the same type, so it
      // reuses the outer block's child wrap and every operator in the chain breaks together.
      if (parent != null && parent.getElementType() == myNode.getElementType()) {      // inside one tree part of binary/method_call expression
        // Without an owner there is no parent block to ask, so the node falls back to its own
        // shared wrap.
        BlockWithParent parentBlock = myOwner != null ? myOwner.getParent() : null;
        if (parentBlock instanceof PhpBlock) {
          return ((PhpBlock)parentBlock).getChildWrap();
        }
      }
    }
    return mySharedWrap;
  }
}

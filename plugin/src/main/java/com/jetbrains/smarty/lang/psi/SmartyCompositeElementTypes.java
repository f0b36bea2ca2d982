/*
 * Constants for the composite node kinds of the Smarty tree, each one a
 * SmartyCompositeElementType. Kinds that need their own behaviour override createPsiElement to map
 * to a dedicated PSI class, e.g. ATTRIBUTE to SmartyAttribute and CONFIG_VARIABLE_REFERENCE to
 * SmartyConfigReference. Every other kind yields a generic SmartyCompositeElement. The string
 * passed to each constructor is the debug name those elements print.
 */
package com.jetbrains.smarty.lang.psi;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.smarty.lang.SmartyConfigLoadTag;
import com.jetbrains.smarty.lang.SmartyIncludeTag;

public interface SmartyCompositeElementTypes {

  /**
   * Open and close tags have no dedicated class and become generic SmartyCompositeElement
   * instances.
   */
  IElementType OPEN_TAG = new SmartyCompositeElementType("OPEN_TAG");
  IElementType CLOSE_TAG = new SmartyCompositeElementType("CLOSE_TAG");
  /**
   * REFERENCE nodes become SmartyReference elements.
   */
  IElementType REFERENCE = new SmartyCompositeElementType("REFERENCE") {
    @Override
    public PsiElement createPsiElement(ASTNode node) {
      return new SmartyReference(node);
    }
  };
  IElementType CONFIG_VARIABLE = new SmartyCompositeElementType("CONFIG_VARIABLE") {
    @Override
    public PsiElement createPsiElement(ASTNode node) {
      return new SmartyConfigVariable(node);
    }
  };
  IElementType CONFIG_VARIABLE_REFERENCE = new SmartyCompositeElementType("CONFIG_VARIABLE_REFERENCE") {
    @Override
    public PsiElement createPsiElement(ASTNode node) {
      return new SmartyConfigReference(node);
    }
  };
  /**
   * DEFINITION nodes become SmartyLoopVariable, whose name is their whole text.
   */
  IElementType DEFINITION = new SmartyCompositeElementType("DEFINITION") {
    @Override
    public PsiElement createPsiElement(ASTNode node) {
      return new SmartyLoopVariable(node);
    }
  };
  /**
   * Expression and modifier nodes keep the generic element.
   */
  IElementType BINARY_EXPRESSION = new SmartyCompositeElementType("BINARY_EXPRESSION");
  IElementType UNARY_EXPRESSION = new SmartyCompositeElementType("UNARY_EXPRESSION");
  IElementType MODIFIER = new SmartyCompositeElementType("MODIFIER");
  /**
   * Config-load and include tags map to their own tag classes from the lang package.
   */
  IElementType CONFIG_LOAD_TAG = new SmartyCompositeElementType("CONFIG_LOAD_TAG") {
    @Override
    public PsiElement createPsiElement(ASTNode node) {
      return new SmartyConfigLoadTag(node);
    }
  };
  IElementType INCLUDE_TAG = new SmartyCompositeElementType("INCLUDE_TAG") {
    @Override
    public PsiElement createPsiElement(ASTNode node) {
      return new SmartyIncludeTag(node);
    }
  };
  IElementType TAG = new SmartyCompositeElementType("TAG") {
    @Override
    public PsiElement createPsiElement(ASTNode node) {
      return new SmartyTag(node);
    }
  };
  IElementType ATTRIBUTE = new SmartyCompositeElementType("ATTRIBUTE") {
    @Override
    public PsiElement createPsiElement(ASTNode node) {
      return new SmartyAttribute(node);
    }
  };
  /**
   * No dedicated class here: SmartyAttribute.getValue finds this child by type, and it appears as
   * a plain SmartyCompositeElement.
   */
  IElementType ATTRIBUTE_VALUE = new SmartyCompositeElementType("ATTRIBUTE_VALUE");

  IElementType ATTRIBUTE_NAME = new SmartyCompositeElementType("ATTRIBUTE_NAME") {
    @Override
    public PsiElement createPsiElement(ASTNode node) {
      return new SmartyAttributeName(node);
    }
  };
  /**
   * Function calls and their argument lists also use the generic element.
   */
  IElementType FUNCTION_CALL = new SmartyCompositeElementType("FUNCTION_CALL");
  IElementType ARGUMENT_LIST = new SmartyCompositeElementType("ARGUMENT_LIST");
}

package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpParameterType;

/**
 * The type written before a parameter's name (PARAMETER_TYPE); the parameter's @param tag documents it.
 */
public class PhpParameterTypeImpl extends PhpTypeDeclarationImpl implements PhpParameterType {
  public PhpParameterTypeImpl(ASTNode node) {
    super(node);
  }

  @Override
  public PhpDocTag getDocTag() {
    return getParent() instanceof Parameter ? ((Parameter)getParent()).getDocTag() : null;
  }
}

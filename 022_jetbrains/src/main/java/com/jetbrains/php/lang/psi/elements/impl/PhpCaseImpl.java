/*
 * Binds the PhpCase interface to the control-statement base class, adding only an AST-node
 * constructor.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.jetbrains.php.lang.psi.elements.PhpCase;

public class PhpCaseImpl extends ControlStatementImpl implements PhpCase {

  public PhpCaseImpl(ASTNode astNode) {
    super(astNode);
  }
}

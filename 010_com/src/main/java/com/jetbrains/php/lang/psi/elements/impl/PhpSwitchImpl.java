/*
 * Represents a PHP switch statement whose subject comes from StatementWithArgumentImpl, and gives
 * access to its case children either by class or by element type.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.elements.PhpCase;
import com.jetbrains.php.lang.psi.elements.PhpSwitch;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpSwitchImpl extends StatementWithArgumentImpl implements PhpSwitch {

  public PhpSwitchImpl(final ASTNode node) {
    super(node);
  }

  @Override
  protected void accept(@NotNull final PhpElementVisitor phpElementVisitor) {
    phpElementVisitor.visitPhpSwitch(this);
  }

  /**
   * Matches by class alone, so a CASE_DEFAULT child that is a PhpCase is included along with
   * ordinary cases.
   */
  public PhpCase @NotNull [] getAllCases() {
    return findChildrenByClass(PhpCase.class);
  }

  /**
   * Filters on the CASE element type, which leaves the default case out.
   */
  public PhpCase @NotNull [] getCases() {
    return findChildrenByType(PhpElementTypes.CASE, PhpCase.class);
  }

  @Nullable
  public PhpCase getDefaultCase() {
    return findChildByType(PhpElementTypes.CASE_DEFAULT);
  }
}

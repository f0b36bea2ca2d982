package com.jetbrains.php.dql.psi.impl;

import com.jetbrains.php.dql.psi.DqlElement;
import com.jetbrains.php.dql.psi.DqlVisitor;

import org.jetbrains.annotations.NotNull;

/**
 * Visits a DQL node and then its children, down to the tokens. A visit method that is overridden
 * without calling super does not descend below its node.
 */
public class DqlRecursiveVisitor extends DqlVisitor {
  @Override
  public void visitElement(@NotNull DqlElement o) {
    super.visitElement(o);
    o.acceptChildren(this);
  }
}

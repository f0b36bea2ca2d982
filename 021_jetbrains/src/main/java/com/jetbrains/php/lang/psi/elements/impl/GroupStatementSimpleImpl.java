/*
 * Represents a block of statements and feeds their declarations to a scope processor. When the
 * lookup enters from above, with no lastParent, every statement is walked from first to last and a
 * PHP_TREE_DOWN event goes out before each one. When the lookup climbs up from a child, only the
 * siblings before that child are walked, nearest first, each with a PHP_TREE_CONTINUE event. So
 * statements after the child are not walked. Either way the superclass runs last unless the
 * processor stopped the walk.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.resolve.PhpScopeProcessor;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class GroupStatementSimpleImpl extends StatementImpl implements GroupStatement {
  public GroupStatementSimpleImpl(ASTNode node) {
    super(node);
  }

  public PsiElement[] getStatements() {
    return getChildren();
  }

  public boolean processDeclarations(@NotNull PsiScopeProcessor processor, @NotNull ResolveState state, PsiElement lastParent, @NotNull PsiElement place) {
    if (lastParent == null) {
      PsiElement[] elements = getStatements();

      for (PsiElement statement : elements) {
        // The event is sent before the statement is processed, so the processor knows which
        // statement it is entering.
        processor.handleEvent(PhpScopeProcessor.PHP_TREE_DOWN, statement);
        if (!statement.processDeclarations(processor, state, null, place)) return false;
      }
    }
    else if (lastParent instanceof PhpPsiElement) {
      // Starts at the sibling just before the child the lookup came from.
      PhpPsiElement statement = ((PhpPsiElement) lastParent).getPrevPsiSibling();

      while (statement != null) {
        processor.handleEvent(PhpScopeProcessor.PHP_TREE_CONTINUE, statement);
        if (!statement.processDeclarations(processor, state, null, place)) return false;
        statement = statement.getPrevPsiSibling();
      }
    }

    // Also reached when lastParent is not a PhpPsiElement, in which case no statements are walked
    // here.
    return super.processDeclarations(processor, state, lastParent, place);
  }

  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof PhpElementVisitor) ((PhpElementVisitor) visitor).visitPhpGroupStatement(this);
    else visitor.visitElement(this);
  }
}

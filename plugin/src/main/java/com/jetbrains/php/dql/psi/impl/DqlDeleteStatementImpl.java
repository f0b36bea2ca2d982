/*
 * Tree node for a whole delete statement, combining a delete clause with an optional where clause.
 * The delete clause is fetched with the not-null lookup, while the where clause may be null.
 * accept routes a DqlVisitor to visitDeleteStatement and other visitors to the base handling.
 */
package com.jetbrains.php.dql.psi.impl;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.dql.psi.DqlDeleteClause;
import com.jetbrains.php.dql.psi.DqlDeleteStatement;
import com.jetbrains.php.dql.psi.DqlVisitor;
import com.jetbrains.php.dql.psi.DqlWhereClause;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DqlDeleteStatementImpl extends ASTWrapperPsiElement implements DqlDeleteStatement {
   public DqlDeleteStatementImpl(@NotNull ASTNode node) {
      super(node);
   }

   public void accept(@NotNull DqlVisitor visitor) {
      visitor.visitDeleteStatement(this);
   }

   public void accept(@NotNull PsiElementVisitor visitor) {
      // The instanceof test chooses the typed visit method; other visitors fall back to the
      // inherited accept.
      if (visitor instanceof DqlVisitor) {
         this.accept((DqlVisitor)visitor);
      } else {
         super.accept(visitor);
      }

   }

   @NotNull
   public DqlDeleteClause getDeleteClause() {
      // The delete clause is treated as required, so this getter is declared non-null and callers
      // skip the null check.
      DqlDeleteClause clause = this.findNotNullChildByClass(DqlDeleteClause.class);
      return clause;
   }

   @Nullable
   public DqlWhereClause getWhereClause() {
      // Null when no where clause is a direct child of the statement; callers must test before
      // reading its condition.
      return this.findChildByClass(DqlWhereClause.class);
   }
}

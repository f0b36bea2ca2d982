/*
 * Tree node for the clause naming the target of a delete: an abstract schema name and an alias
 * variable. Both getters return the first direct child of their type or null, so a clause lacking
 * either part gives null instead of an error. accept sends a DqlVisitor to visitDeleteClause and
 * other visitors to the base class.
 */
package com.jetbrains.php.dql.psi.impl;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.dql.psi.DqlAbstractSchemaName;
import com.jetbrains.php.dql.psi.DqlAliasIdentificationVariable;
import com.jetbrains.php.dql.psi.DqlDeleteClause;
import com.jetbrains.php.dql.psi.DqlVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DqlDeleteClauseImpl extends ASTWrapperPsiElement implements DqlDeleteClause {
   public DqlDeleteClauseImpl(@NotNull ASTNode node) {
      super(node);
   }

   public void accept(@NotNull DqlVisitor visitor) {
      visitor.visitDeleteClause(this);
   }

   public void accept(@NotNull PsiElementVisitor visitor) {
      // Typed dispatch for DqlVisitor; anything else uses the inherited accept so generic visitors
      // still reach this node.
      if (visitor instanceof DqlVisitor) {
         this.accept((DqlVisitor)visitor);
      } else {
         super.accept(visitor);
      }

   }

   @Nullable
   public DqlAbstractSchemaName getAbstractSchemaName() {
      // Nullable lookup; callers must handle a missing schema name.
      return this.findChildByClass(DqlAbstractSchemaName.class);
   }

   @Nullable
   public DqlAliasIdentificationVariable getAliasIdentificationVariable() {
      // Returns null when no alias child is present, so code using the alias must check before
      // resolving it.
      return this.findChildByClass(DqlAliasIdentificationVariable.class);
   }
}

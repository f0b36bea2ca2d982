/*
 * Tree node for the primary operand of a date/time expression, which may hold an aggregate, a
 * date/time function, an input parameter or a state-field path. Each getter returns the first
 * direct child of its type or null, so callers probe them in turn to find which form is present.
 * accept routes a DqlVisitor to visitDateTimePrimary and other visitors to the inherited
 * behaviour.
 */
package com.jetbrains.php.dql.psi.impl;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.dql.psi.DqlAggregateExpression;
import com.jetbrains.php.dql.psi.DqlDateTimePrimary;
import com.jetbrains.php.dql.psi.DqlFunctionsReturningDateTime;
import com.jetbrains.php.dql.psi.DqlInputParameter;
import com.jetbrains.php.dql.psi.DqlStateFieldPathExpression;
import com.jetbrains.php.dql.psi.DqlVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DqlDateTimePrimaryImpl extends ASTWrapperPsiElement implements DqlDateTimePrimary {
   public DqlDateTimePrimaryImpl(@NotNull ASTNode node) {
      super(node);
   }

   public void accept(@NotNull DqlVisitor visitor) {
      visitor.visitDateTimePrimary(this);
   }

   public void accept(@NotNull PsiElementVisitor visitor) {
      // Dispatches to the typed visit method only for DqlVisitor; other visitors keep the standard
      // element traversal.
      if (visitor instanceof DqlVisitor) {
         this.accept((DqlVisitor)visitor);
      } else {
         super.accept(visitor);
      }

   }

   @Nullable
   public DqlAggregateExpression getAggregateExpression() {
      // Only direct children are checked, so an aggregate nested inside another child is not found
      // by this getter.
      return this.findChildByClass(DqlAggregateExpression.class);
   }

   @Nullable
   public DqlFunctionsReturningDateTime getFunctionsReturningDateTime() {
      return this.findChildByClass(DqlFunctionsReturningDateTime.class);
   }

   @Nullable
   public DqlInputParameter getInputParameter() {
      // Returns null unless an input parameter is an immediate child of this node.
      return this.findChildByClass(DqlInputParameter.class);
   }

   @Nullable
   public DqlStateFieldPathExpression getStateFieldPathExpression() {
      // Like the other getters, this yields the first matching direct child and null when the
      // operand takes a different form.
      return this.findChildByClass(DqlStateFieldPathExpression.class);
   }
}

/*
 * Tree node for a date/time expression whose content is a date/time primary or a subselect child.
 * Each getter returns the first direct child of the asked type, or null when there is none. accept
 * sends a DqlVisitor to visitDateTimeExpression and other visitors to the base handling.
 */
package com.jetbrains.php.dql.psi.impl;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.dql.psi.DqlDateTimeExpression;
import com.jetbrains.php.dql.psi.DqlDateTimePrimary;
import com.jetbrains.php.dql.psi.DqlSubselect;
import com.jetbrains.php.dql.psi.DqlVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DqlDateTimeExpressionImpl extends ASTWrapperPsiElement implements DqlDateTimeExpression {
   public DqlDateTimeExpressionImpl(@NotNull ASTNode node) {
      super(node);
   }

   public void accept(@NotNull DqlVisitor visitor) {
      visitor.visitDateTimeExpression(this);
   }

   public void accept(@NotNull PsiElementVisitor visitor) {
      if (visitor instanceof DqlVisitor) {
         this.accept((DqlVisitor)visitor);
      } else {
         super.accept(visitor);
      }

   }

   @Nullable
   public DqlDateTimePrimary getDateTimePrimary() {
      // Nullable, so callers should test the result and try getSubselect when it is absent.
      return this.findChildByClass(DqlDateTimePrimary.class);
   }

   @Nullable
   public DqlSubselect getSubselect() {
      // Searches direct children only; a subselect buried inside the primary is not returned here.
      return this.findChildByClass(DqlSubselect.class);
   }
}

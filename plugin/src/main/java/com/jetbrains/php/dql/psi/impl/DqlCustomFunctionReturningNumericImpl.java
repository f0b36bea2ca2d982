/*
 * Wraps a parsed call to a custom function that yields a numeric value, and exposes the function
 * name and the list of argument expressions. accept routes a DqlVisitor to
 * visitCustomFunctionReturningNumeric and leaves other visitors to the base element handling.
 */
package com.jetbrains.php.dql.psi.impl;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.dql.psi.DqlCustomFunctionName;
import com.jetbrains.php.dql.psi.DqlCustomFunctionReturningNumeric;
import com.jetbrains.php.dql.psi.DqlScalarExpression;
import com.jetbrains.php.dql.psi.DqlVisitor;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class DqlCustomFunctionReturningNumericImpl extends ASTWrapperPsiElement implements DqlCustomFunctionReturningNumeric {
   public DqlCustomFunctionReturningNumericImpl(@NotNull ASTNode node) {
      super(node);
   }

   public void accept(@NotNull DqlVisitor visitor) {
      visitor.visitCustomFunctionReturningNumeric(this);
   }

   public void accept(@NotNull PsiElementVisitor visitor) {
      // The instanceof check picks the typed visit method when possible; without the else branch,
      // generic PSI visitors would skip this node.
      if (visitor instanceof DqlVisitor) {
         this.accept((DqlVisitor)visitor);
      } else {
         super.accept(visitor);
      }

   }

   @NotNull
   public List<DqlScalarExpression> getScalarExpressionList() {
      // Returns direct children only, in order; for a call written with two arguments the list has
      // two entries, and with none it is empty.
      return PsiTreeUtil.getChildrenOfTypeAsList(this, DqlScalarExpression.class);
   }

   @NotNull
   public DqlCustomFunctionName getCustomFunctionName() {
      // The name is treated as always present, so this getter is declared non-null rather than
      // returning an optional child.
      DqlCustomFunctionName name = this.findNotNullChildByClass(DqlCustomFunctionName.class);
      return name;
   }
}

/*
 * Represents a catch clause and exposes its caught class references and its exception variable,
 * each found among direct children only. PHP visitors are dispatched to visitPhpCatch; other
 * visitors see the clause as a generic element.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.psi.elements.Catch;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CatchImpl extends ControlStatementImpl implements Catch {
  public CatchImpl(ASTNode node) {
    super(node);
  }

  @Override
  @Nullable
  public ClassReference getExceptionType() {
    // Returns only the first direct class reference. For `catch (A | B $e)` it returns `A`, and
    // getExceptionTypes lists both.
    return PsiTreeUtil.getChildOfType(this, ClassReference.class);
  }

  /** Every caught class of a multi-catch; direct children only, as getExceptionType. */
  @Override
  public @NotNull java.util.List<ClassReference> getExceptionTypes() {
    return PsiTreeUtil.getChildrenOfTypeAsList(this, ClassReference.class);
  }

  @Override
  @Nullable
  public Variable getException() {
    // The first direct Variable child, `$e` in the example above. Returns null if the clause has
    // none.
    return PsiTreeUtil.getChildOfType(this, Variable.class);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof PhpElementVisitor){
      ((PhpElementVisitor)visitor).visitPhpCatch(this);
    } else {
      visitor.visitElement(this);
    }
  }
}

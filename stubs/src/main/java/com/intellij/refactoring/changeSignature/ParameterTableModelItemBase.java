// Stand-in for the IDE platform's ParameterTableModelItemBase: one row of the change-signature parameter table.
package com.intellij.refactoring.changeSignature;

import com.intellij.psi.PsiCodeFragment;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds one parameter table row: the parameter and its optional type and default-value code
 * fragments.
 */
public abstract class ParameterTableModelItemBase<P extends ParameterInfo> {
  public final @NotNull P parameter;
  public final PsiCodeFragment typeCodeFragment;
  public final PsiCodeFragment defaultValueCodeFragment;

  protected ParameterTableModelItemBase(@NotNull P parameter, @Nullable PsiCodeFragment typeCodeFragment,
                                        @Nullable PsiCodeFragment defaultValueCodeFragment) {
    this.parameter = parameter;
    this.typeCodeFragment = typeCodeFragment;
    this.defaultValueCodeFragment = defaultValueCodeFragment;
  }

  public abstract boolean isEllipsisType();
}

package com.jetbrains.php.lang.psi.elements;

import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayFactory;
import com.jetbrains.php.lang.psi.elements.PhpModifier.Access;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.List;

/**
 * A rule inside a trait use block: A::foo insteadof B, or foo as bar.
 */
public interface PhpTraitUseRule extends PhpNamedElement {
  @Nullable MethodReference getOriginalReference();

  /**
   * The alias given with 'as', or null.
   */
  @Nullable String getAlias();

  @Nullable ClassReference getOverride();

  /**
   * The traits named after 'insteadof'.
   */
  default Collection<ClassReference> getOverrides() {
    return PsiTreeUtil.getChildrenOfTypeAsList(this, ClassReference.class);
  }

  boolean isInsteadOf();

  Condition<PsiElement> INSTANCEOF = element -> element instanceof PhpTraitUseRule;

  String[] getTraitNames();

  List<Method> getMethods();

  default @Nullable Method getMethod() {
    List<Method> methods = getMethods();
    return methods.isEmpty() ? null : methods.get(0);
  }

  PhpModifier.@Nullable Access getAccess();

  PhpTraitUseRule[] EMPTY_ARRAY = new PhpTraitUseRule[0];
  ArrayFactory<PhpTraitUseRule> ARRAY_FACTORY = count -> count == 0 ? EMPTY_ARRAY : new PhpTraitUseRule[count];

  /**
   * The method that the rule renames or picks, or null when it can't be found.
   */
  @Nullable Method getOriginal();
}

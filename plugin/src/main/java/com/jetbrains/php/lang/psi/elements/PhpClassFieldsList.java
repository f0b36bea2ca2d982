package com.jetbrains.php.lang.psi.elements;

import com.intellij.util.ArrayFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

/**
 * A declaration of one or more fields or constants in a class, sharing modifiers and type.
 */
public interface PhpClassFieldsList extends PhpPsiElement, PhpAttributesOwner {
  PhpClassFieldsList[] EMPTY_ARRAY = new PhpClassFieldsList[0];
  ArrayFactory<PhpClassFieldsList> ARRAY_FACTORY = count -> count == 0 ? EMPTY_ARRAY : new PhpClassFieldsList[count];

  @NotNull List<Field> getFields();

  @Nullable PhpModifierList getModifierList();
}

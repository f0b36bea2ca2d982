package com.jetbrains.php.lang.inspections

import com.jetbrains.php.lang.lexer.PhpTokenTypes
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.Field
import com.jetbrains.php.lang.psi.elements.PhpModifier
import com.jetbrains.php.lang.psi.elements.impl.FieldImpl
import com.jetbrains.php.lang.psi.elements.impl.PhpModifierListImpl

/**
 * Whether the field's general (read) visibility is written, as "public" in "public private(set) $a"; in
 * "private(set) $a" it is not (the property is then public).
 */
fun getModifierIsDefined(field: Field): Boolean {
  val owner = if (field is FieldImpl) field.parentList?.modifierList ?: return false else field
  return PhpPsiUtil.getChildrenOfType(owner, PhpTokenTypes.tsVISIBILITY_MODIFIERS).any { !PhpModifierListImpl.isSetOperationModifier(it) }
}

/** Whether the field declares a set visibility of its own, as "private(set)". */
fun setOperationModifierAssigned(field: Field): Boolean = PhpModifierListImpl.getSetOperationModifierPsiElement(field) != null

/** The modifier that holds the field's general and set visibility. */
val Field.owner: PhpModifier get() = modifier

/**
 * Whether the set visibility is useless: written and the same as the general visibility, as in "private private(set)"
 * (what the inspection reports).
 */
val PhpModifier.isUseless: Boolean get() = setAccess != null && access === setAccess

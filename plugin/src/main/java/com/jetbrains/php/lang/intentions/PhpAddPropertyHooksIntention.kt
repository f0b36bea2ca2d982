/*
 * Offers to add the missing get and set property hooks to a PHP field, for projects at PHP 8.4 or
 * above. The missing hooks are all hook types, minus those the field already declares, minus those
 * covered by an existing getter or setter method. isElementApplicable shows the action only when
 * at least one hook is missing. invoke works out the same set again. If the field already has a
 * hook block, it adds the new hooks inside that block. If not, it builds a new block after the
 * field.
 */
package com.jetbrains.php.lang.intentions

import com.intellij.modcommand.ActionContext
import com.intellij.modcommand.ModPsiUpdater
import com.intellij.modcommand.PsiUpdateModCommandAction
import com.intellij.psi.PsiElement
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.config.PhpLanguageLevel
import com.jetbrains.php.lang.intentions.generators.PhpAccessorsGenerator
import com.jetbrains.php.lang.lexer.PhpTokenTypes
import com.jetbrains.php.lang.psi.PhpPsiElementFactory
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.Field
import com.jetbrains.php.lang.psi.elements.PhpPropertyHook
import com.jetbrains.php.lang.psi.elements.impl.FieldImpl

class PhpAddPropertyHooksIntention : PsiUpdateModCommandAction<Field>(Field::class.java) {

  override fun getFamilyName(): String = PhpBundle.message("add.property.hooks")

  /**
   * Uses the public overload, so callers without an ActionContext can check applicability the same
   * way.
   */
  override fun isElementApplicable(element: Field, context: ActionContext): Boolean = isElementApplicable(element)

  /**
   * The updater is not used; all edits go through the field's PSI directly.
   */
  override fun invoke(context: ActionContext, field: Field, updater: ModPsiUpdater) {
    invoke(field)
  }

  fun isElementApplicable(element: Field): Boolean {
    val phpLanguageLevel = PhpLanguageLevel.current(element.project)
    if (phpLanguageLevel.isLessThan(PhpLanguageLevel.PHP840)) return false
    // Abstract, constant, readonly and static properties never get hooks from this action.
    if (element.isAbstract || element.isConstant || element.isReadonly || element.modifier.isStatic) return false
    return collectMissingHooks(element).isNotEmpty()
  }

  fun invoke(field: Field) {
    val missingHooks = collectMissingHooks(field)
    // A null container means the field has no hook block yet.
    val propertyHooksBlock = FieldImpl.getPropertyHooksContainer(field)
    if (propertyHooksBlock != null) {
      extendHooks(propertyHooksBlock, field, missingHooks)
    }
    else {
      createHooks(field, missingHooks)
    }
  }

  fun createHooks(field: Field, hookTypes: Set<PhpPropertyHook.PhpPropertyHookType>) {
    // Each hook is built on its own and their texts are joined with newlines, so
    // createPropertyHooks parses them as a single block.
    val hooksText = hookTypes
      .joinToString(separator = "\n") { PhpPsiElementFactory.createPropertyHook(field.project, it, field.name).text }
    val hooks = PhpPsiElementFactory.createPropertyHooks(field.project, hooksText)
    // The semicolon must be removed first, since addAfter puts the hook block right after the
    // field, between the field and its terminating semicolon.
    attemptRemoveTrailingSemicolon(field)
    field.parent.addAfter(hooks, field)
  }

  fun extendHooks(propertyHooksBlock: PsiElement, field: Field, hookTypes: Set<PhpPropertyHook.PhpPropertyHookType>) {
    for (hookType in hookTypes) {
      val hook = PhpPsiElementFactory.createPropertyHook(field.project, hookType, field.name)
      // New hooks go before the block's closing brace, so existing hooks stay first and new ones
      // follow in set order.
      val hookClosingCurly = PhpPsiUtil.getChildOfType(propertyHooksBlock, PhpTokenTypes.chRBRACE)
      FieldImpl.getPropertyHooksContainer(field)?.addBefore(hook, hookClosingCurly)
    }
  }

  private fun collectMissingHooks(field: Field): MutableSet<PhpPropertyHook.PhpPropertyHookType> {
    // Example: a field that declares a get hook and has a setter method loses GET here and SET
    // below, leaving an empty set, so the action is not applicable.
    val hooks = PhpPropertyHook.PhpPropertyHookType.entries.toMutableSet()
    val propertyHooks = field.getPropertyHooksList().map { it.hookType }
    hooks.removeAll(propertyHooks)

    // an existing getter or setter method makes the matching hook unnecessary
    val getter = PhpAccessorsGenerator(field).findGetters()
    if (getter.isNotEmpty()) {
      hooks.remove(PhpPropertyHook.PhpPropertyHookType.GET)
    }

    val setter = PhpAccessorsGenerator(field).findSetters()
    if (setter.isNotEmpty()) {
      hooks.remove(PhpPropertyHook.PhpPropertyHookType.SET)
    }
    return hooks
  }

  private fun attemptRemoveTrailingSemicolon(field: Field) {
    val nextSibling = PhpPsiUtil.getNextSiblingIgnoreWhitespace(field, true)
    // Nothing is deleted unless the next sibling, skipping whitespace, is a semicolon.
    if (nextSibling != null && PhpPsiUtil.isOfType(nextSibling, PhpTokenTypes.opSEMICOLON)) {
      nextSibling.delete()
    }
  }
}

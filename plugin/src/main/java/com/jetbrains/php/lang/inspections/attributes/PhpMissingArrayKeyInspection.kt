/*
 * Reports array literals passed as call arguments that leave out required keys of the array shape
 * expected there, and offers quick fixes. The visitor keeps only outermost literals inside a
 * parameter list and outside attributes, then gets their shape entries from
 * PhpArrayShapeIndexCompletionProvider. validateKeys builds a key map with collectShapes, removes
 * each key that the literal contains, and recurses into nested literals with the matching child
 * entries. Keys still in the map that are not optional are reported on that literal, each under
 * its dotted path.
 */
package com.jetbrains.php.lang.inspections.attributes

import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.completion.PhpArrayShapeIndexCompletionProvider
import com.jetbrains.php.lang.inspections.PhpInspection
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression
import com.jetbrains.php.lang.psi.elements.ArrayHashElement
import com.jetbrains.php.lang.psi.elements.ParameterList
import com.jetbrains.php.lang.psi.elements.PhpAttributesList
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpShapeEntriesIndex.PhpShapeEntry
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor
import java.util.LinkedList

class PhpMissingArrayKeyInspection : PhpInspection() {

  // Keys are only validated down to this nesting depth.
  // If arrays are nested beyond this level, the deeper keys are not validated.
  private val maxRecursionDepth = 15

  override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor {
    return object : PhpElementVisitor() {
      override fun visitPhpArrayCreationExpression(arrayCreationExpression: ArrayCreationExpression) {
        asTopLevelParameterListElement(arrayCreationExpression)?.let { arrayElement ->
          val arrayShapes = PhpArrayShapeIndexCompletionProvider.getArrayShapes(arrayElement)
          validateKeys(arrayElement, arrayShapes)
        }
        super.visitPhpArrayCreationExpression(arrayCreationExpression)
      }

      private fun validateKeys(
        expression: ArrayCreationExpression,
        shapes: Collection<PhpShapeEntry>,
        path: LinkedList<String> = LinkedList()
      ) {
        // The root call has an empty path, so literals nested up to 15 levels deep are checked,
        // and deeper ones are skipped.
        if (path.size > maxRecursionDepth) return

        val missingShapes = collectShapes(shapes)

        for (hashElement in expression.hashElements) {
          // Elements with no key, such as positional list entries, never match a shape key.
          val key = normalizeKey(hashElement) ?: continue

          // Only keys declared in the shape are followed, and only when their value is itself an
          // array literal; the Boolean optional flag is ignored here.
          missingShapes[key]?.let { (nestedShapes, _) ->
            val value = hashElement.value

            if (value is ArrayCreationExpression) {
              val newPath = LinkedList(path).apply { add(key) }
              validateKeys(value, nestedShapes, newPath)
            }
          }

          // Removing a key that is not in the map does nothing, so extra keys in the literal are
          // not reported.
          missingShapes.remove(key)
        }

        // The pair's second value is isOptional, so only the required keys that are still missing
        // stay.
        val requiredMissing = missingShapes.filterValues { !it.second }.keys
        reportIssues(expression, requiredMissing, path)
      }

      private fun reportIssues(
        expression: ArrayCreationExpression,
        missingKeys: Set<String>,
        path: LinkedList<String>,
      ) {
        if (missingKeys.isEmpty()) return

        val quickFixes = mutableListOf<LocalQuickFix>()

        missingKeys.forEach { key ->
          val fullKey = (path.asSequence() + sequenceOf(key)).joinToString(".")

          quickFixes.add(MissingArrayElementInsertionQuickFix(fullKey))

          // The fix that makes the entry optional is offered only when a writable element that
          // declares the shape is found for that key.
          val hasDeclaringElements =
            MakeArrayShapeEntryOptionalQuickFix.resolveWritableShapeDeclaringElements(expression, fullKey).count() > 0

          if (hasDeclaringElements) {
            quickFixes.add(MakeArrayShapeEntryOptionalQuickFix(fullKey))
          }
        }

        val message = PhpBundle.message(
          "inspection.php.incomplete.array.shape.implementation",
          missingKeys.joinToString(", ")
        )

        holder.registerProblem(expression, message, *quickFixes.toTypedArray())
      }

    }
  }

  /**
   * Keeps only explicitly declared, non-object entries whose key does not parse as an integer, so
   * a key "0" is never required. When two entries normalize to the same key, associate keeps the
   * later one.
   */
  private fun collectShapes(
    shapes: Collection<PhpShapeEntry>,
  ): MutableMap<String, Pair<Collection<PhpShapeEntry>, Boolean>> =
    shapes
      .asSequence()
      .filterNotNull()
      .filter { it.isExplicitlyDeclared && !it.isObjectShape && it.key.value.toIntOrNull() == null }
      .associate { normalizeKey(it) to (it.children to it.isOptional) }
      .toMutableMap()

  /**
   * Returns null when the literal is inside an attribute list, nested in another array literal, or
   * not inside any parameter list.
   */
  private fun asTopLevelParameterListElement(expression: ArrayCreationExpression?): ArrayCreationExpression? =
    expression
      ?.takeUnless { PhpPsiUtil.getParentOfClass(it, PhpAttributesList::class.java) != null }
      ?.takeUnless { PhpPsiUtil.getParentOfClass(it, ArrayCreationExpression::class.java) != null }
      ?.takeUnless { PhpPsiUtil.getParentOfClass(it, ParameterList::class.java) == null }
}

/**
 * Strips the quotes from the declared key, so 'name' and name compare equal to the literal's keys.
 */
private fun normalizeKey(shape: PhpShapeEntry): String = StringUtil.unquoteString(shape.key.value)

internal fun normalizeKey(element: ArrayHashElement): String? =
  element.key?.let { normalizeAsKey(it) }

/**
 * For string literals, contents gives the text without quotes; other keys, such as numbers or
 * constants, use their text with any quotes stripped.
 */
internal fun normalizeAsKey(element: PsiElement): String =
  when (element) {
    is StringLiteralExpression -> element.contents ?: StringUtil.unquoteString(element.text)
    else -> StringUtil.unquoteString(element.text)
  }

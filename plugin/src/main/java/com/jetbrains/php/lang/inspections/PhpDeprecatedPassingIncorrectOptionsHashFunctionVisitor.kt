/*
 * Flags hash-function calls whose options array literal gives a "seed" or "secret" entry a value
 * of the wrong type. The call must match a known name and also resolve to a function with a known
 * fully qualified name. The options argument is fetched at the index mapped to that name, and each
 * string-keyed entry is checked against its required type, with problems registered on the
 * offending values.
 */
package com.jetbrains.php.lang.inspections

import com.intellij.codeInspection.ProblemsHolder
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression
import com.jetbrains.php.lang.psi.elements.Function
import com.jetbrains.php.lang.psi.elements.FunctionReference
import com.jetbrains.php.lang.psi.elements.PhpTypedElement
import com.jetbrains.php.lang.psi.elements.impl.StringLiteralExpressionImpl
import com.jetbrains.php.lang.psi.resolve.types.PhpType
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor

/**
 * Reports "seed" and "secret" entries of the options array passed to hash functions
 * whose value type differs from the required one.
 */
class PhpDeprecatedPassingIncorrectOptionsHashFunctionVisitor(private val holder: ProblemsHolder) : PhpElementVisitor() {
    override fun visitPhpFunctionCall(reference: FunctionReference) {
        val name = reference.name ?: return
        if (!HASH_FUNCTIONS_WITH_OPTIONS_TO_PARAM_INDEX.containsKey(name)) {
            return
        }

        val function = reference.multiResolveStrict(Function::class.java).firstOrNull() ?: return
        // Resolving guards against a same-named function from another namespace; the leading
        // backslash is trimmed so "\foo" matches the key "foo".
        if (!HASH_FUNCTIONS_WITH_OPTIONS_TO_PARAM_INDEX.containsKey(function.fqn.trimStart('\\'))) {
            return
        }

        val paramIndex = HASH_FUNCTIONS_WITH_OPTIONS_TO_PARAM_INDEX[name] ?: return
        val options = reference.getParameter("options", paramIndex) as? ArrayCreationExpression ?: return

        val optionNameToRequiredType = mapOf("seed" to PhpType.INT, "secret" to PhpType.STRING)
        for (hashElement in options.hashElements) {
            val key = hashElement.key as? StringLiteralExpressionImpl ?: continue
            if (optionNameToRequiredType.containsKey(key.contents)) {
                val value = (hashElement.value as? PhpTypedElement) ?: continue

                // This is equality, not assignability: a value typed as a union such as int|string
                // is still reported for "seed".
                if (value.globalType != optionNameToRequiredType[key.contents]) {
                    holder.registerProblem(
                        value, PhpBundle.message("inspection.php.passing.0.type.1.is.deprecated",
                                                 key.contents, optionNameToRequiredType[key.contents]!!))
                }
            }
        }
    }
}

/*
 * Finds, for a key path, the matching key inside the ArrayShape attribute array on each parameter
 * that the enclosing call's argument resolves to. resolve takes each resolved parameter's first
 * attribute argument when it is an array literal, and traversePath descends through it one key per
 * nested array.
 */
package com.jetbrains.php.lang.inspections.attributes

import com.intellij.psi.PsiElement
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression
import com.jetbrains.php.lang.psi.elements.ArrayHashElement
import java.util.LinkedList

internal class AttributeArrayShapeDeclarationResolver : ArrayShapeDeclarationResolver() {
    override fun resolve(expression: ArrayCreationExpression, path: LinkedList<String>): Sequence<PsiElement> {
        return sequence {
            resolveShapeDeclarationParameter(expression)
                .flatMap { it.getAttributes("\\JetBrains\\PhpStorm\\ArrayShape") }
                .mapNotNull { it.getParameter(0) as? ArrayCreationExpression }
                .forEach {
                    // traversePath consumes the list, so each attribute gets its own copy of the
                    // path.
                    traversePath(it, LinkedList(path))?.let { foundElement ->
                        yield(foundElement)
                    }
                }
        }
    }

    private fun traversePath(declarationExpression: ArrayCreationExpression, path: LinkedList<String>): PsiElement? {
        var expression: ArrayCreationExpression = declarationExpression
        while (true) {
            val currentKey = path.removeFirstOrNull() ?: return null
            val element = findAttributesElementByKey(expression, currentKey) ?: return null
            // For path ["a", "b"] and ['a' => ['b' => 'int']], the step for 'a' continues into the
            // nested array, and the step for 'b' returns that element's key.
            if (path.isEmpty()) return element.key

            expression = element.value?.let { it as? ArrayCreationExpression } ?: return null
        }
    }

    private fun findAttributesElementByKey(expression: ArrayCreationExpression, key: String): ArrayHashElement? {
        // If several elements normalize to the same key, the first one wins.
        return expression.hashElements.firstOrNull { normalizeKey(it) == key }
    }
}

/*
 * Finds, for a key path, the key declaration inside the PhpDoc array shape type of each parameter
 * that the enclosing call's argument resolves to. resolveTopLevelDeclarationType turns each
 * parameter's doc tag into an array doc type. getContainerForArrayType moves from a doc type to
 * the element holding its shape entries. traversePath then matches one key per level, descending
 * into nested array types until the path is used up.
 */
package com.jetbrains.php.lang.inspections.attributes

import com.intellij.psi.PsiElement
import com.intellij.psi.util.elementType
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType
import com.jetbrains.php.lang.parser.PhpElementTypes
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression
import com.jetbrains.php.lang.psi.resolve.types.PhpType
import com.jetbrains.php.lang.psi.resolve.types.shapes.PhpDocArrayShapeProvider
import java.util.LinkedList

internal class DocTagArrayShapeDeclarationResolver : ArrayShapeDeclarationResolver() {
    override fun resolve(expression: ArrayCreationExpression, path: LinkedList<String>): Sequence<PsiElement> {
        return sequence {
            resolveTopLevelDeclarationType(expression)
                .forEach { topLevelDeclaration ->
                    // in order to find a tag for a given path
                    // we need to simultaneously iterate both by array creation expression and its doc type correspondent
                    val nextContainer = getContainerForArrayType(topLevelDeclaration) ?: return@forEach
                    traversePath(nextContainer, LinkedList(path))?.let {
                        yield(it)
                    }
                }
        }
    }

    /**
     * Parameters without a doc tag or doc type are skipped, and aliases are resolved before the
     * array check, so only array types reach traversal.
     */
    private fun resolveTopLevelDeclarationType(expression: ArrayCreationExpression): Sequence<PhpDocType> {
        return resolveShapeDeclarationParameter(expression)
            .mapNotNull { it.docTag }
            .mapNotNull { PhpPsiUtil.getChildOfClass(it, PhpDocType::class.java) }
            .mapNotNull { PhpDocArrayShapeProvider.resolveDocTagAliasTypes(it) as? PhpDocType }
            .filter { PhpType.isArray(it.type) }
    }

    private fun traversePath(container: PsiElement, path: LinkedList<String>): PsiElement? {
        var element: PsiElement = container
        while (true) {
            // An empty path yields nothing, and so does a key that is not found at any level.
            val currentKey = path.removeFirstOrNull() ?: return null

            val (keyDeclaration, docType) = findDocTagElementDeclaration(element, currentKey) ?: return null
            if (path.isEmpty()) return keyDeclaration

            // A key that is not last must itself have an array type, so for path a.b with `a: int`
            // the search stops with null.
            if (!PhpType.isArray(docType.globalType)) return null
            element = getContainerForArrayType(docType) ?: return null
        }
    }

    private fun findDocTagElementDeclaration(container: PsiElement, key: String): Pair<PsiElement, PhpDocType>? {
        for (docType in PhpPsiUtil.getChildren<PhpDocType>(container, PhpDocType.INSTANCEOF).toList()) {
            // The key is the nearest previous sibling that is neither whitespace nor ":", so in
            // `a: int` the element found before the `int` doc type is `a`.
            val arrayKeyPsiElement = PhpPsiUtil.getPrevSiblingByCondition<PsiElement>(docType) {
                it.elementType != PhpElementTypes.WHITE_SPACE && it.text != ":"
            } ?: continue
            // Doc types with no such sibling are skipped, and the first matching key wins.
            if (normalizeAsKey(arrayKeyPsiElement) == key) return Pair(arrayKeyPsiElement, docType)
        }
        return null
    }

    /**
     * Returns null when the first child has no following sibling, which ends the search for that
     * declaration.
     */
    private fun getContainerForArrayType(docType: PhpDocType) = PhpPsiUtil.getNextSiblingIgnoreWhitespace(docType.firstChild, true)
}

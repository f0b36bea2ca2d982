/*
 * Turns the string argument of a Twig asset call into file references that resolve against the
 * project's assets directory. The argument is found among the call's direct children, then split
 * into path segments by a FileReferenceSet whose starting directory is replaced by the assets
 * directory. An empty argument, or a missing assets directory or its PSI directory, gives no
 * references.
 */
package com.intellij.symfony.asset.mapper

import com.intellij.lang.ASTNode
import com.intellij.openapi.util.SystemInfo
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileSystemItem
import com.intellij.psi.PsiReference
import com.intellij.psi.PsiReferenceProvider
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReferenceSet
import com.intellij.util.Function
import com.intellij.util.ProcessingContext

internal class SymfonyTwigAssetReferenceProvider : PsiReferenceProvider() {
    override fun getReferencesByElement(element: PsiElement, context: ProcessingContext): Array<PsiReference> {
        val assetArgument = findFunctionArgumentArgument(element.node, "STRING_TEXT") ?: return PsiReference.EMPTY_ARRAY
        val path = assetArgument.text
        if (path.isEmpty()) {
            return PsiReference.EMPTY_ARRAY
        }

        val assetsDir = SymfonyAssetMapperManager.getInstance(element.project).assetsDir ?: return PsiReference.EMPTY_ARRAY
        val assetsPsiDir = element.manager.findDirectory(assetsDir) ?: return PsiReference.EMPTY_ARRAY

        // The start offset is the argument's position inside the call element, so each reference's
        // range covers its part of the string. Case sensitivity follows the file system, and a
        // trailing slash is not allowed.
        val referenceSet = FileReferenceSet(
            path, element, assetArgument.textRangeInParent.startOffset, null,
            SystemInfo.isFileSystemCaseSensitive, true,
        )

        // Resolve paths relative to the assets directory
        referenceSet.addCustomization(
            FileReferenceSet.DEFAULT_PATH_EVALUATOR_OPTION,
            Function<PsiFile, Collection<PsiFileSystemItem>> { listOf(assetsPsiDir) },
        )

        // The file references are collected into a plain PsiReference array.
        return referenceSet.allReferences.filterIsInstance<PsiReference>().toTypedArray()
    }

    /**
     * Scans only direct children, not nested nodes, and returns the first child whose type name
     * matches; otherwise null.
     */
    private fun findFunctionArgumentArgument(node: ASTNode, typeName: String): PsiElement? {
        var child = node.firstChildNode

        while (child != null) {
            if (child.elementType.toString() == typeName) {
                return child.psi
            }

            child = child.treeNext
        }

        return null
    }
}

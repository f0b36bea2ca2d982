package com.jetbrains.php.lang

import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFileSystemItem
import com.intellij.util.ArrayUtilRt
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression
import com.jetbrains.php.lang.psi.elements.impl.PhpFileReferenceSet

/**
 * Soft file reference set rooted on the given file-system contexts and anchored to the
 * static path tail literal ([staticPathTail]).
 */
class PhpAttributeFileReferenceSet(
  private val staticPathTail: StringLiteralExpression,
  private val injectedContexts: Collection<PsiFileSystemItem>,
  private val isAbsolute: Boolean = false
) : PhpFileReferenceSet(staticPathTail, staticPathTail, null) {

  /**
   * Soft, so an unresolved path is not reported as an error.
   */
  override fun isSoft(): Boolean = true

  override fun isAbsolutePathReference(): Boolean = isAbsolute

  /**
   * Resolution and completion start from the injected contexts, not from the literal's own file.
   */
  override fun computeDefaultContexts(): Collection<PsiFileSystemItem> = injectedContexts

  override fun createFileReference(range: TextRange, index: Int, text: String): PhpFileReference =
    object : PhpFileReference(this, range, index, text) {
      override fun getVariants(): Array<Any> {
        val fileIndex = ProjectFileIndex.getInstance(staticPathTail.project)
        val contexts = contexts
        // If contexts are empty or any of them are outside project content - return empty variants
        if (contexts.isEmpty() || contexts.any { it.virtualFile?.let { vf -> !fileIndex.isInContent(vf) } == true }) {
          return ArrayUtilRt.EMPTY_OBJECT_ARRAY
        }
        return super.getVariants()
      }

      override fun bindToElement(target: PsiElement): PsiElement {
        val dstFile = target as? PsiFileSystemItem ?: return element

        val dstVFile = dstFile.virtualFile ?: return element

        // Find a context that actually contains the target file (lexically, via parent chain).
        val matchingContexts = injectedContexts.mapNotNull { ctx ->
          ctx.virtualFile?.takeIf { VfsUtilCore.isAncestor(it, dstVFile, true) }
        }
        // Skip rewriting when the target file isn't inside any injected context, OR when
        // multiple injected contexts all contain it.
        val contextVFile = matchingContexts.singleOrNull() ?: return element
        // Paths are joined with '/', e.g. context "a" and target "a/b/c.php" give "b/c.php".
        val relativePath = VfsUtilCore.getRelativePath(dstVFile, contextVFile, '/') ?: return element

        // When the only containing context is a file-system root, the full path is written instead
        // of a root-relative one.
        if (isAbsolute && contextVFile.parent == null) {
          return rename(dstVFile.path)
        }

        // Preserve the user's leading-slash style on the static tail of the path.
        val originalText = (element as? StringLiteralExpression)?.contents
        // contents excludes the quotes, so this checks the first character of the path itself.
        val preserveLeadingSlash = originalText?.startsWith('/') == true
        return rename(if (preserveLeadingSlash) "/$relativePath" else relativePath)
      }
    }
}

/*
 * Reports the text range that covers a PHP file's use statements, limited to the earliest
 * namespace when the file declares any.
 */
package com.jetbrains.php.lang.editor

import com.intellij.lang.imports.ImportBlockRangeProvider
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil
import com.jetbrains.php.lang.psi.PhpFile

internal class PhpImportBlockRangeProvider : ImportBlockRangeProvider {
  override fun isEnabledForFile(file: PsiFile): Boolean = file is PhpFile

  override fun getImportBlockRange(file: PsiFile): TextRange? {
    if (file !is PhpFile) {
      return null
    }

    // Take the imports of the first namespace declaration; without namespaces use the global imports
    val firstNamespace = PhpCodeInsightUtil.collectNamespaces(file).minByOrNull { it.textRange.startOffset }
    val sortedUseStatements = firstNamespace?.let {
      PhpCodeInsightUtil.collectImports(it).sortedBy { useList -> useList.textRange.startOffset }
    } ?: PhpCodeInsightUtil.collectImports(file).sortedBy { it.textRange.startOffset }

    // A namespace without imports gives an empty list, not null, so it yields no range instead of
    // falling back to the global imports.
    if (sortedUseStatements.isEmpty()) {
      return null
    }

    // The range runs from the first statement's start to the last one's end, so anything between
    // them is included.
    val startOffset = sortedUseStatements.first().textRange.startOffset
    val endOffset = sortedUseStatements.last().textRange.endOffset

    return TextRange(startOffset, endOffset)
  }
}

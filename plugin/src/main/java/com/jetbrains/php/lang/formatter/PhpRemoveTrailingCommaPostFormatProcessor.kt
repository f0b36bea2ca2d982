/*
 * Deletes redundant trailing commas from PHP files after formatting, but only within the
 * reformatted range. processElement passes its element's file and range to processText.
 * processText reads the PHP custom settings, collects commas through findRedundantCommas, deletes
 * them and returns the range shortened to match. findRedundantCommas walks the whole file with the
 * inspection's visitor, then keeps only commas lying fully inside the range.
 */
package com.jetbrains.php.lang.formatter

import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiRecursiveElementVisitor
import com.intellij.psi.PsiWhiteSpace
import com.intellij.psi.codeStyle.CodeStyleSettings
import com.intellij.psi.impl.source.codeStyle.PostFormatProcessor
import com.jetbrains.php.lang.inspections.PhpUselessTrailingCommaInspection
import com.jetbrains.php.lang.psi.PhpFile

/**
 * Removes redundant trailing commas
 */
internal class PhpRemoveTrailingCommaPostFormatProcessor : PostFormatProcessor {
  /**
   * Reuses processText for the element's file and text range; the adjusted range it returns is
   * discarded, and the same element object is returned.
   */
  override fun processElement(source: PsiElement, settings: CodeStyleSettings): PsiElement {
    processText(source.containingFile, source.textRange, settings)
    return source
  }

  override fun processText(file: PsiFile, rangeToReformat: TextRange, settings: CodeStyleSettings): TextRange {
    // Non-PHP files pass through unchanged, and the range is returned as given.
    if (file !is PhpFile) return rangeToReformat
    val phpSettings = settings.getCustomSettings(PhpCodeStyleSettings::class.java)

    val commas = findRedundantCommas(file, rangeToReformat, phpSettings)
    for (comma in commas) {
      comma.delete()
    }

    // every removed comma shortens the reformatted range by one character
    return rangeToReformat.grown(-commas.size)
  }

  private fun findRedundantCommas(file: PsiFile, range: TextRange, phpSettings: PhpCodeStyleSettings): List<PsiElement> {
    val commas = mutableListOf<PsiElement>()
    // A comma is collected only when isMultiline is false and the token after it is not whitespace
    // holding a line break. In foo($a, ) the single space qualifies, so the comma is removed; in
    // foo($a,\n) the comma stays.
    val visitor = PhpUselessTrailingCommaInspection.Visitor(
      { comma: PsiElement, nextSibling: PsiElement, isMultiline: Boolean ->
        if ((nextSibling !is PsiWhiteSpace || !StringUtil.containsLineBreak(nextSibling.text)) && !isMultiline) {
          commas.add(comma)
        }
      },
      PhpCommaAfterLastElementPostFormatProcessor.isTrailingCommaAllowedInOneLineParameterList(file, phpSettings),
      PhpCommaAfterLastElementPostFormatProcessor.isTrailingCommaAllowedInOneLineFunctionCall(file, phpSettings),
      PhpCommaAfterLastElementPostFormatProcessor.isTrailingCommaAllowedInOneLineUseList(file, phpSettings))
    // Runs the inspection visitor on each element before descending into its children, so nested
    // lists are reached as well.
    val recursiveVisitor = object : PsiRecursiveElementVisitor() {
      override fun visitElement(element: PsiElement) {
        element.accept(visitor)
        super.visitElement(element)
      }
    }
    file.accept(recursiveVisitor)
    // Commas outside the range are dropped here, even though the whole file was visited.
    return commas.filter { range.contains(it.textRange) }
  }
}

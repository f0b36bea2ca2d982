/*
 * Rewrites cast tokens such as "( int )" directly in the document and commits it, so the formatter
 * builds its model from the new text. process checks the file and the setting, collects the ranges
 * of cast leaves, computes replacement text for those that change, applies the replacements from
 * the end backwards, and widens the returned range by the total change in length.
 */
package com.jetbrains.php.lang.formatter

import com.intellij.application.options.CodeStyle
import com.intellij.lang.ASTNode
import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.SyntaxTraverser
import com.intellij.psi.impl.source.codeStyle.PreFormatProcessor
import com.intellij.util.containers.TreeTraversal
import com.jetbrains.php.lang.PhpLanguage
import com.jetbrains.php.lang.lexer.PhpTokenTypes
import com.jetbrains.php.lang.psi.PhpFile
import com.jetbrains.php.lang.psi.PhpPsiUtil

/**
 * Normalizes a cast operator's paren spacing per [PhpCodeStyleSettings.NORMALIZE_CAST_PAREN_SPACING]
 * before the formatter model is built. Idempotent; no-op when the setting is off.
 */
internal class PhpCastParenSpacingPreFormatProcessor : PreFormatProcessor {
  override fun process(element: ASTNode, range: TextRange): TextRange {
    val psi = element.psi ?: return range
    if (!psi.isValid) return range
    val phpFile = psi.containingFile as? PhpFile ?: return range
    // Skips files whose view provider has another base language and files with a non-null context.
    if (phpFile.getViewProvider().getBaseLanguage() != PhpLanguage.INSTANCE || phpFile.context != null) {
      return range
    }
    val settings = CodeStyle.getSettings(phpFile)
    val phpSettings = settings.getCustomSettings(PhpCodeStyleSettings::class.java)
    if (!phpSettings.NORMALIZE_CAST_PAREN_SPACING) return range

    // TextRange.contains requires full containment, so a cast that only partly overlaps the range
    // is left alone.
    val candidateRanges = castTokenRanges(phpFile).filter { range.contains(it) }
    if (candidateRanges.isEmpty()) return range

    val documentManager = PsiDocumentManager.getInstance(psi.project)
    // Physical files use the document manager's document, and non-physical copies use their view
    // provider's document.
    val document = if (phpFile.isPhysical) documentManager.getDocument(phpFile) else phpFile.viewProvider.document
    if (document == null) return range
    // Pending PSI-driven changes must be flushed and the document unblocked before replaceString
    // can edit it.
    documentManager.doPostponedOperationsAndUnblockDocument(document)

    val spaceInside = settings.getCommonSettings(PhpLanguage.INSTANCE).SPACE_WITHIN_CAST_PARENTHESES
    val replacements = collectCastReplacements(candidateRanges, document, spaceInside)
    if (replacements.isEmpty()) return range

    val delta = applyDescending(document, replacements)
    // Committing brings the PSI in line with the edited text before formatting continues.
    documentManager.commitDocument(document)
    // Example: range 0..100 with two casts "( int )" shrunk to "(int)" gives a delta of -4, so
    // 0..96 is returned.
    return TextRange(range.startOffset, range.endOffset + delta)
  }

  private fun collectCastReplacements(candidateRanges: List<TextRange>, document: Document, spaceInside: Boolean): List<Replacement> =
    candidateRanges.mapNotNull { tokenRange ->
      val original = document.getText(tokenRange)
      val normalized = normalize(original, spaceInside)
      if (normalized == original) null else Replacement(tokenRange, normalized)
    }

  private fun castTokenRanges(phpFile: PhpFile): List<TextRange> {
    val result = ArrayList<TextRange>()
    SyntaxTraverser.psiTraverser(phpFile).traverse(TreeTraversal.LEAVES_BFS).forEach { element ->
      if (PhpPsiUtil.isOfType(element, PhpTokenTypes.tsCAST_OPS)) result.add(element.textRange)
    }
    return result
  }

  private fun applyDescending(document: Document, replacements: List<Replacement>): Int {
    var delta = 0
    // Working from the highest start offset down keeps earlier offsets valid while each edit
    // changes the length.
    for (replacement in replacements.sortedByDescending { it.range.startOffset }) {
      document.replaceString(replacement.range.startOffset, replacement.range.endOffset, replacement.text)
      delta += replacement.text.length - replacement.range.length
    }
    return delta
  }

  private fun normalize(text: String, spaceInside: Boolean): String {
    if (!text.startsWith('(') || !text.endsWith(')')) return text
    // trim drops all surrounding whitespace, so "(  int)" becomes "(int)", or "( int )" when
    // spaceInside is true.
    val inner = text.substring(1, text.length - 1).trim()
    return if (spaceInside) "( $inner )" else "($inner)"
  }

  private data class Replacement(val range: TextRange, val text: String)
}

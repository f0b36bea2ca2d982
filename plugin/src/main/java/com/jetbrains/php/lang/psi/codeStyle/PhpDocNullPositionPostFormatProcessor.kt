package com.jetbrains.php.lang.psi.codeStyle

import com.intellij.application.options.CodeStyle
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.codeStyle.CodeStyleSettings
import com.intellij.psi.impl.source.codeStyle.PostFormatProcessor
import com.intellij.psi.util.PsiTreeUtil
import com.jetbrains.php.lang.PhpFileType
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag
import com.jetbrains.php.lang.formatter.PhpCodeStyleSettings
import com.jetbrains.php.lang.psi.resolve.types.PhpType

/**
 * Reorders types in PHPDoc tags
 * according to [PhpCodeStyleSettings.REFORMAT_NULL_TYPE_POSITION].
 *
 * Only the type children are replaced — the separators between them stay
 * where they are, so the existing line structure is preserved.
 */
class PhpDocNullPositionPostFormatProcessor : PostFormatProcessor {
    /**
     * Tags are reordered both when the source is itself a tag and for every tag nested below it.
     */
    override fun processElement(source: PsiElement, settings: CodeStyleSettings): PsiElement {
        val file = source.containingFile ?: return source
        val position = effectivePosition(file) ?: return source

        // findChildrenOfType returns descendants only, so a tag passed in directly would otherwise
        // be skipped.
        if (source is PhpDocTag) {
            reorderTag(source, position)
        }
        PsiTreeUtil.findChildrenOfType(source, PhpDocTag::class.java).forEach { tag ->
            reorderTag(tag, position)
        }
        return source
    }

    override fun processText(source: PsiFile, rangeToReformat: TextRange, settings: CodeStyleSettings): TextRange {
        val position = effectivePosition(source) ?: return rangeToReformat
        PsiTreeUtil.findChildrenOfType(source, PhpDocTag::class.java).forEach { tag ->
            if (rangeToReformat.contains(tag.textRange)) {
                reorderTag(tag, position)
            }
        }
        return rangeToReformat
    }

    private fun effectivePosition(file: PsiFile?): PhpCodeStyleSettings.PhpDocNullPosition? {
        if (file === null || file.fileType != PhpFileType.INSTANCE || !file.isValid) {
            return null
        }
        val custom = CodeStyle.getCustomSettings(file, PhpCodeStyleSettings::class.java)
        val position = custom.REFORMAT_NULL_TYPE_POSITION
        // DONT_FORCE becomes null so both entry points return without changing anything.
        return if (position === PhpCodeStyleSettings.PhpDocNullPosition.DONT_FORCE) null else position
    }

    private fun reorderTag(tag: PhpDocTag, position: PhpCodeStyleSettings.PhpDocNullPosition) {
        val realTypes = PsiTreeUtil.getChildrenOfTypeAsList(tag, PhpDocType::class.java)
        // With fewer than two types there is no order to change.
        if (realTypes.size < 2) {
            return
        }

        // Sort a copy so separators and formatting stay untouched in the original,
        // we only get copies of types nodes to compare already reordered values to final ones
        val copyTypes = PsiTreeUtil.getChildrenOfTypeAsList(tag.copy(), PhpDocType::class.java)
        // sortedBy is stable, so the other types keep their order: null|int|string becomes
        // int|string|null with IN_THE_END (keys 0, 0, 1) and stays null|int|string otherwise.
        val nullKey = if (position === PhpCodeStyleSettings.PhpDocNullPosition.IN_THE_END) 1 else -1
        val sorted = copyTypes.sortedBy { type ->
            if (PhpType.isNull(type.fqn)) nullKey else 0
        }

        // Replace only the types whose text differs at each position.
        // Unchanged elements are left in place
        // (we walk over the sorted copies and replace the real tag type at the same index)
        if (sorted == copyTypes) {
            // The lists match element by element only when no null type moved, so the tree is left
            // alone.
            return
        }
        sorted.forEachIndexed { index, replacement ->
            val target = realTypes[index]
            // The copies come from the same tag in the same child order, so each index refers to
            // the same slot in both lists.
            if (target.text != replacement.text) {
                target.replace(replacement)
            }
        }
    }
}

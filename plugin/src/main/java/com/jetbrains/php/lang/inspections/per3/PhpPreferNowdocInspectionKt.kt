/*
 * Token-level tests on a heredoc's AST children that PhpPreferNowdocInspection runs before it
 * registers a problem, plus the highlight range it passes to the holder.
 */
@file:JvmName("PhpPreferNowdocInspectionKt")

package com.jetbrains.php.lang.inspections.per3

import com.intellij.lang.ASTNode
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.text.StringUtil
import com.jetbrains.php.lang.lexer.PhpTokenTypes

// The heredoc start token must begin with its '<' marker.
internal fun isCanonicalStart(startNode: ASTNode): Boolean {
    val first = startNode.chars.firstOrNull()
    return first == '<'
}

internal fun hasLiteralBody(heredocNode: ASTNode): Boolean {
    var child = heredocNode.firstChildNode
    while (child != null) {
        when (child.elementType) {
            // Any child other than the start, end and contents tokens, for example an embedded
            // expression, makes the body non-literal. A backslash in the contents also fails the
            // test, because a nowdoc would keep that escape verbatim.
            PhpTokenTypes.HEREDOC_START, PhpTokenTypes.HEREDOC_END -> {}
            PhpTokenTypes.HEREDOC_CONTENTS -> {
                if (StringUtil.indexOf(child.chars, '\\') >= 0) return false
            }
            else -> return false
        }
        child = child.treeNext
    }
    return true
}

// Range of the opening marker, without its trailing newline.
internal fun markerRange(startNode: ASTNode): TextRange {
    val chars = startNode.chars
    val end = if (chars.isNotEmpty() && chars[chars.length - 1] == '\n') chars.length - 1 else chars.length
    return TextRange(0, end)
}

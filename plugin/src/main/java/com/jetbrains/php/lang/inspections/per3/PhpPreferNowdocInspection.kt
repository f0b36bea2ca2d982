/*
 * Suggests rewriting a heredoc as a nowdoc when its body contains nothing that a nowdoc would
 * treat differently. The visitor skips single-quoted forms and unusual start tokens, then asks the
 * helpers in PhpPreferNowdocInspectionKt whether the body is plain text. Only the opening marker
 * is highlighted. The quick fix then edits only the start token's text, wrapping the label in
 * single quotes.
 */
package com.jetbrains.php.lang.inspections.per3

import com.intellij.codeInspection.ProblemsHolder
import com.intellij.modcommand.ModPsiUpdater
import com.intellij.modcommand.PsiUpdateModCommandQuickFix
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.impl.source.tree.LeafElement
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.lang.inspections.PhpInspection
import com.jetbrains.php.lang.lexer.PhpTokenTypes
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor

class PhpPreferNowdocInspection : PhpInspection() {
    override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor =
        object : PhpElementVisitor() {
            override fun visitPhpStringLiteralExpression(expression: StringLiteralExpression) {
                if (!expression.isHeredoc || expression.isSingleQuote) return
                val startNode = expression.node.findChildByType(PhpTokenTypes.HEREDOC_START) ?: return
                if (!isCanonicalStart(startNode)) return
                if (!hasLiteralBody(expression.node)) return
                holder.registerProblem(
                    expression,
                    markerRange(startNode),
                    PhpBundle.message("inspection.php.prefer.nowdoc.description"),
                    ConvertToNowdocQuickFix,
                )
            }
        }

    internal object ConvertToNowdocQuickFix : PsiUpdateModCommandQuickFix() {
        override fun getFamilyName(): String = PhpBundle.message("per.3.convert.heredoc.to.nowdoc")

        override fun applyFix(project: Project, element: PsiElement, updater: ModPsiUpdater) {
            val literal = element as? StringLiteralExpression ?: return
            val startNode = literal.node.findChildByType(PhpTokenTypes.HEREDOC_START) ?: return
            val endNode = literal.node.findChildByType(PhpTokenTypes.HEREDOC_END) ?: return
            val startLeaf = startNode as? LeafElement ?: return

            // The label is read from the end token and trimmed of any indentation or whitespace
            // around the closing marker. An empty label stops the fix.
            val label = endNode.text.trim()
            if (label.isEmpty()) return

            val header = startLeaf.text
            // A header that is already double-quoted, such as `<<<"EOT"`, has the whole quoted
            // label replaced, so it becomes `<<<'EOT'`. Otherwise the bare label is replaced,
            // turning `<<<EOT` into `<<<'EOT'`.
            val pattern = if (header.contains("\"$label\"")) "\"$label\"" else label
            val replacement = "'$label'"
            startLeaf.replaceWithText(StringUtil.replace(header, pattern, replacement))
        }
    }
}

/*
 * Flags foreach loops over arrays that declare a key and whose body is a lone if without else or
 * elseif returning that key. The loop must also be followed by return null, and the quick fix
 * rewrites it to array_find_key. The checks run in order and stop at the first failure, with the
 * key test before the type test.
 */
package com.jetbrains.php.lang.inspections.codeStyle

import com.intellij.codeInspection.ProblemsHolder
import com.intellij.psi.PsiElementVisitor
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.config.PhpLanguageLevel
import com.jetbrains.php.lang.inspections.PhpInspection
import com.jetbrains.php.lang.inspections.quickfix.PhpBaseConvertLoopToArrayCheckFunctionQuickFix
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.ForeachStatement
import com.jetbrains.php.lang.psi.elements.If
import com.jetbrains.php.lang.psi.elements.PhpReturn
import com.jetbrains.php.lang.psi.elements.Statement
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor

class PhpLoopCanBeConvertedToArrayFindKeyInspection : PhpInspection() {

    override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor = object : PhpElementVisitor() {
        // `foreach ($xs as $k => $x) { if ($x === 0) return $k; } return null;` is reported; a
        // loop without `$k =>` returns at once.
        override fun visitPhpForeach(foreach: ForeachStatement) {
            val key = foreach.key ?: return
            if (!isForeachWithArray(foreach)) {
                return
            }
            val ifStatement = PhpLoopCanBeConvertedToArrayMapInspection.unwrapStatement(foreach.statement) as? If ?: return
            if (ifStatement.elseBranch != null || !ifStatement.elseIfBranches.isEmpty()) {
                return
            }
            val returnStatement = PhpLoopCanBeConvertedToArrayMapInspection.unwrapStatement(ifStatement.statement) as? PhpReturn ?: return
            if (!isReturnKey(returnStatement, key.name)) {
                return
            }
            if (!isReturnNull(PhpPsiUtil.getNextSiblingByCondition(foreach, Statement.INSTANCEOF) as Statement?)) {
                return
            }
            // A missing condition ends the check. Otherwise a return that reads a by-ref variable
            // of the condition is not reported.
            val condition = ifStatement.condition ?: return
            if (doesReturnReferenceByRefVariablesFromCondition(condition, returnStatement)) {
                return
            }
            holder.registerProblem(foreach.firstChild, PhpBundle.message("inspection.loop.can.be.converted.to.arrayfindkey"), PhpConvertLoopToArrayCheckFindKeyQuickFix)
        }
    }

    /**
     * Only a bare variable with the key's name counts; `return $k + 1` or `return $xs[$k]` gives
     * false.
     */
    private fun isReturnKey(statement: Statement, keyName: String): Boolean {
        val returnStatement = statement as? PhpReturn ?: return false
        val element = returnStatement.argument ?: return false
        if (PhpLoopCanBeConvertedToArrayFilterInspection.isVariableWithName(element, keyName)) {
            return true
        }
        return false
    }

    /**
     * Hands array_find_key and its family name to the shared base quick fix.
     */
    object PhpConvertLoopToArrayCheckFindKeyQuickFix : PhpBaseConvertLoopToArrayCheckFunctionQuickFix() {

        override fun getFamilyName(): String = PhpBundle.message("quickfix.convert.loop.to.arrayfindkey")

        override fun getArrayFunctionName(): String = "array_find_key"
    }

    override fun getMinimumSupportedLanguageLevel() = PhpLanguageLevel.PHP840
}

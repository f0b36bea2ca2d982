/*
 * Flags foreach loops over arrays whose body is a lone if returning the current element and which
 * are followed by return null, offering a quick fix to array_find. isReturnNull and
 * isForeachWithArray are also used by the any and find-key inspections. The visitor checks the
 * loop shape, the returned value, the trailing return and finally the by-ref condition variables,
 * and stops at the first failing check.
 */
package com.jetbrains.php.lang.inspections.codeStyle

import com.intellij.codeInspection.ProblemsHolder
import com.intellij.psi.PsiElementVisitor
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.config.PhpLanguageLevel
import com.jetbrains.php.lang.inspections.PhpInspection
import com.jetbrains.php.lang.inspections.quickfix.PhpBaseConvertLoopToArrayCheckFunctionQuickFix
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression
import com.jetbrains.php.lang.psi.elements.ForeachStatement
import com.jetbrains.php.lang.psi.elements.If
import com.jetbrains.php.lang.psi.elements.PhpReturn
import com.jetbrains.php.lang.psi.elements.Statement
import com.jetbrains.php.lang.psi.elements.Variable
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor
import com.jetbrains.php.lang.PhpLangUtil
import com.jetbrains.php.lang.psi.resolve.types.PhpType

fun isReturnNull(statement: Statement?): Boolean = (statement as? PhpReturn)?.let { PhpLangUtil.isNull(it.argument) } ?: false

fun isForeachWithArray(foreach: ForeachStatement): Boolean = PhpType.hasArray(PhpType.global(foreach.array as? com.jetbrains.php.lang.psi.elements.PhpTypedElement))

class PhpLoopCanBeConvertedToArrayFindInspection : PhpInspection() {

    override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor = object : PhpElementVisitor() {
        // `foreach ($items as $k => $v) { if ($v->ok) return $v; } return null;` passes every
        // check, and so does the same loop with `return $items[$k];`.
        override fun visitPhpForeach(foreach: ForeachStatement) {
            if (!isForeachWithArray(foreach)) {
                return
            }
            val value = foreach.value ?: return
            val array = foreach.array ?: return
            // The iterated expression's source text is used as the array name when matching a
            // `$arr[$k]` return.
            val iteratedArrayName = array.text ?: return
            val ifStatement = PhpLoopCanBeConvertedToArrayMapInspection.unwrapStatement(foreach.statement) as? If ?: return
            if (ifStatement.elseBranch != null || !ifStatement.elseIfBranches.isEmpty()) {
                return
            }
            val returnStatement = PhpLoopCanBeConvertedToArrayMapInspection.unwrapStatement(ifStatement.statement) as? PhpReturn ?: return
            if (!isReturnValue(returnStatement, iteratedArrayName, foreach.key, value.name)) {
                return
            }
            if (!isReturnNull(PhpPsiUtil.getNextSiblingByCondition(foreach, Statement.INSTANCEOF) as Statement?)) {
                return
            }
            val condition = ifStatement.condition ?: return
            // A return that reads a variable the condition fills by reference, such as `return
            // $m;` after `preg_match($re, $s, $m)`, is not reported.
            if (doesReturnReferenceByRefVariablesFromCondition(condition, returnStatement)) {
                return
            }
            holder.registerProblem(foreach.firstChild, PhpBundle.message("inspection.loop.can.be.converted.to.arrayfind"), PhpConvertLoopToArrayCheckFindQuickFix)
        }
    }

    // True for a bare variable with the loop value's name, or for an array access on the iterated
    // array indexed by the key variable. A loop without a key accepts only the bare value.
    private fun isReturnValue(statement: Statement, arrayName: String, key: Variable?, valueName: String): Boolean {
        val returnStatement = statement as? PhpReturn ?: return false
        val element = returnStatement.argument ?: return false
        if (PhpLoopCanBeConvertedToArrayFilterInspection.isVariableWithName(element, valueName)) {
            return true
        }
        val arrayAccess = element as? ArrayAccessExpression ?: return false
        if (key == null) return false
        return PhpLoopCanBeConvertedToArrayFilterInspection.hasName(arrayAccess, arrayName) && PhpLoopCanBeConvertedToArrayFilterInspection.accessByVariableName(arrayAccess, key.name)
    }

    // A singleton quick fix registered by the visitor; it hands array_find and its family name to
    // the shared base conversion.
    object PhpConvertLoopToArrayCheckFindQuickFix : PhpBaseConvertLoopToArrayCheckFunctionQuickFix() {

        override fun getFamilyName(): String = PhpBundle.message("quickfix.convert.loop.to.arrayfind")

        override fun getArrayFunctionName(): String = "array_find"
    }

    override fun getMinimumSupportedLanguageLevel() = PhpLanguageLevel.PHP840
}

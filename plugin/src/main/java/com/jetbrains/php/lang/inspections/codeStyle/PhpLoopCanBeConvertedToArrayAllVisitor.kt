package com.jetbrains.php.lang.inspections.codeStyle

import com.intellij.codeInspection.ProblemsHolder
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.ForeachStatement
import com.jetbrains.php.lang.psi.elements.If
import com.jetbrains.php.lang.psi.elements.Statement
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor

/**
 * Reports a foreach over an array whose body is only `if (condition) return false;` and which is
 * followed by `return true;`: array_all with the inverted condition gives the same result.
 */
class PhpLoopCanBeConvertedToArrayAllVisitor(private val holder: ProblemsHolder) : PhpElementVisitor() {
  override fun visitPhpForeach(foreach: ForeachStatement) {
    if (!isForeachWithArray(foreach)) return
    val ifStatement = PhpLoopCanBeConvertedToArrayMapInspection.unwrapStatement(foreach.statement) as? If ?: return
    // An else or elseif branch would run code the array_all call could not express.
    if (ifStatement.elseBranch != null || ifStatement.elseIfBranches.isNotEmpty()) return
    val ifBranch = PhpLoopCanBeConvertedToArrayMapInspection.unwrapStatement(ifStatement.statement)
    if (!isReturnFalse(ifBranch)) return
    if (!isReturnTrue(PhpPsiUtil.getNextSiblingByCondition(foreach, Statement.INSTANCEOF) as Statement?)) return
    holder.registerProblem(foreach.firstChild,
                           PhpBundle.message("inspection.loop.can.be.converted.to.arrayall"),
                           PhpLoopCanBeConvertedToArrayAllInspection.PhpConvertLoopToArrayCheckAllQuickFix)
  }
}

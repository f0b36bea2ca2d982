package com.jetbrains.php.lang.inspections.codeStyle

import com.intellij.codeInspection.ProblemsHolder
import com.intellij.modcommand.ModPsiUpdater
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.config.PhpLanguageLevel
import com.jetbrains.php.lang.PhpLangUtil
import com.jetbrains.php.lang.inspections.PhpInspection
import com.jetbrains.php.lang.inspections.quickfix.PhpBaseConvertLoopToArrayCheckFunctionQuickFix
import com.jetbrains.php.lang.psi.PhpPsiElementFactory
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.ForeachStatement
import com.jetbrains.php.lang.psi.elements.If
import com.jetbrains.php.lang.psi.elements.PhpReturn
import com.jetbrains.php.lang.psi.elements.Statement
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor

class PhpLoopCanBeConvertedToArrayAnyInspection : PhpInspection() {
  override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor {
    return object : PhpElementVisitor() {
      override fun visitPhpForeach(foreach: ForeachStatement) {
        if (!isForeachWithArray(foreach)) return
        // Unwraps the loop body so a braced single statement is treated like the bare statement.
        val foreachStatement = PhpLoopCanBeConvertedToArrayMapInspection.unwrapStatement(foreach.statement)
        val ifStatement = foreachStatement as? If ?: return
        // An else or elseif branch would run code the array_any call could not express.
        if ((ifStatement.elseBranch != null) || (ifStatement.elseIfBranches.isNotEmpty())) return
        val ifBranch = PhpLoopCanBeConvertedToArrayMapInspection.unwrapStatement(ifStatement.statement)
        val ifReturnTrue = ifBranch as? PhpReturn ?: return
        // Full replacement applies only when the if returns true and the next statement after the
        // loop returns false.
        if (isReturnTrue(ifReturnTrue) && isReturnFalse(PhpPsiUtil.getNextSiblingByCondition(foreach, Statement.INSTANCEOF) as Statement?)) {
          holder.registerProblem(foreach.firstChild,
                                 PhpBundle.message("inspection.loop.can.be.converted.to.arrayany"),
                                 PhpConvertLoopToArrayCheckAnyQuickFix())
        } else if (
          !doesReturnReferenceByRefVariablesFromCondition(ifStatement.condition ?: return, ifReturnTrue) &&
          !doesReturnHaveKeyOrValue(foreach, ifReturnTrue)) {
          holder.registerProblem(foreach.firstChild,
                                 PhpBundle.message("inspection.loop.can.be.converted.to.arrayany"),
                                 PhpConvertLoopToArrayCheckInIfQuickFix)
        }
      }
    }
  }

  override fun getMinimumSupportedLanguageLevel(): PhpLanguageLevel = PhpLanguageLevel.PHP840

  open class PhpConvertLoopToArrayCheckAnyQuickFix : PhpBaseConvertLoopToArrayCheckFunctionQuickFix() {
    override fun getFamilyName(): String = PhpBundle.message("quickfix.convert.loop.to.arrayany")
    override fun getArrayFunctionName(): String = "array_any"
  }

  /**
   * Rewrites the loop into an if whose condition is the array_any call and whose body is the
   * original return statement.
   */
  object PhpConvertLoopToArrayCheckInIfQuickFix : PhpConvertLoopToArrayCheckAnyQuickFix() {
    override fun applyFix(project: Project, element: PsiElement, updater: ModPsiUpdater) {
      val foreach = PhpPsiUtil.getParentOfClass(element, false, ForeachStatement::class.java) ?: return
      val foreachStatement = PhpLoopCanBeConvertedToArrayMapInspection.unwrapStatement(foreach.statement)
      val ifStatement = foreachStatement as? If ?: return
      val ifBranch = PhpLoopCanBeConvertedToArrayMapInspection.unwrapStatement(ifStatement.statement)
      val ifReturnTrue = ifBranch as? PhpReturn ?: return
      // The array_any call is built as a return statement, and only its argument is reused as the
      // new if condition.
      val arrayCheckStatement = createArrayCheckFunctionStatement(project, foreach, arrayFunctionName) as? PhpReturn ?: return
      val arrayCheckIf = PhpPsiElementFactory.createFromText(project, If::class.java,
                                                             java.lang.String.format("if (%s) {%s}",
                                                                                     arrayCheckStatement.argument?.text,
                                                                                     ifReturnTrue.text)) as? If ?: return
      // Comments are copied before the loop is replaced so they are not lost with it.
      PhpLangUtil.addCopiedCommentsBeforeElement(foreach)
      foreach.replace(arrayCheckIf)
    }
  }
}

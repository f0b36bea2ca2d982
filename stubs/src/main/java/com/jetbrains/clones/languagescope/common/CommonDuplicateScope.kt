// Stand-in for the duplicates detector's CommonDuplicateScope: a language's rules for finding code clones (which nodes
// are noise, which tokens are anonymized, how much a node weighs), with the index settings they read.
package com.jetbrains.clones.languagescope.common

import com.intellij.codeInspection.LocalQuickFix
import com.intellij.lang.LighterAST
import com.intellij.lang.LighterASTNode
import com.intellij.lang.LighterASTTokenNode
import com.intellij.openapi.project.Project
import com.jetbrains.clones.structures.TextClone

abstract class CommonDuplicateScope {
  /** What the clone index anonymizes: literals, variable names, function and member names. */
  class IndexConfiguration(var anonymizeLiterals: Boolean = true, var anonymizeIdentifiers: Boolean = true,
                           var anonymizeFunctions: Boolean = false)

  abstract val languageName: String

  val indexConfiguration: IndexConfiguration = IndexConfiguration()

  open fun isNoise(ast: LighterAST, node: LighterASTNode): Boolean = false

  open fun isAnonymized(ast: LighterAST, node: LighterASTTokenNode): Boolean = false

  open fun shouldAnalyzeChildSubsequences(ast: LighterAST, parent: LighterASTNode): Boolean = false

  open fun isIgnoredAsDuplicate(ast: LighterAST, node: LighterASTNode): Boolean = false

  open fun weightOf(ast: LighterAST, node: LighterASTNode): Int = 1

  /** The fixes offered on a clone; none by default. */
  open fun createQuickFixes(project: Project, textClone: TextClone): List<LocalQuickFix> = emptyList()
}

/*
 * Decides how PHP syntax trees are read when searching for duplicate code. Token sets built on
 * first use mark which nodes are noise, which are never reported as duplicates, and which tokens
 * are literals or member names. isAnonymized uses these sets and the index configuration to choose
 * which tokens are treated as anonymized. weightOf gives statements and expressions their weight,
 * and only group statements have their child runs analysed.
 */
package com.jetbrains.clones.languagescope

import com.intellij.lang.LighterAST
import com.intellij.lang.LighterASTNode
import com.intellij.lang.LighterASTTokenNode
import com.intellij.psi.tree.TokenSet
import com.jetbrains.clones.languagescope.common.CommonDuplicateScope
import com.jetbrains.php.lang.lexer.PhpTokenTypes
import com.jetbrains.php.lang.parser.PhpElementTypes
import com.jetbrains.php.lang.parser.PhpStubElementTypes

class PhpDuplicateScope: CommonDuplicateScope() {
  override val languageName: String = "PHP"

  /**
   * Whitespace, comments, braces and PHP open or close tags; any node whose type is in this set is
   * reported as noise.
   */
  private val noiseNodes: TokenSet by lazy {
    TokenSet.create(PhpTokenTypes.WHITE_SPACE, PhpTokenTypes.PHP_CLOSING_TAG) +
    PhpElementTypes.tsCOMMENTS + TokenSet.WHITE_SPACE + PhpTokenTypes.tsBRACES +
    PhpTokenTypes.tsPHP_OPENING_TAGS
  }

  /**
   * Case and catch branches, else, finally, classes, methods and group statements are never
   * reported as duplicates themselves.
   */
  private val ignoredNodes: TokenSet by lazy {
    TokenSet.create(
      PhpElementTypes.CASE, PhpElementTypes.CASE_DEFAULT,
      PhpElementTypes.CATCH, PhpElementTypes.ELSE, PhpElementTypes.FINALLY,
      PhpStubElementTypes.CLASS, PhpStubElementTypes.CLASS_METHOD) + PhpElementTypes.ANY_GROUP_STATEMENT
  }

  private val literals: TokenSet by lazy {
    PhpTokenTypes.tsSTRINGS + PhpTokenTypes.tsNUMBERS
  }

  private val methodsAndFields: TokenSet by lazy {
    TokenSet.create(PhpElementTypes.FIELD, PhpElementTypes.METHOD)
  }

  override fun isNoise(ast: LighterAST, node: LighterASTNode): Boolean =
    node.tokenType in noiseNodes

  /**
   * Literals and variables follow their configuration flags. An identifier under a field or method
   * follows anonymizeFunctions, one under a class reference is kept as it is, and any other
   * identifier is anonymized. The result is also true for every token type not listed, and when
   * the parent is null.
   */
  override fun isAnonymized(ast: LighterAST, node: LighterASTTokenNode): Boolean {
    val parent = ast.getParent(node)
    return when (node.tokenType) {
      in literals ->
        indexConfiguration.anonymizeLiterals
      PhpTokenTypes.VARIABLE ->
        indexConfiguration.anonymizeIdentifiers
      PhpTokenTypes.IDENTIFIER ->
        when (parent?.tokenType) {
          in methodsAndFields -> indexConfiguration.anonymizeFunctions
          PhpElementTypes.CLASS_REFERENCE -> false
          else -> true
        }
      else -> true
    }
  }

  /**
   * Only the children of a group statement, such as a block's statements, are looked at as runs of
   * consecutive nodes.
   */
  override fun shouldAnalyzeChildSubsequences(ast: LighterAST, parent: LighterASTNode): Boolean =
    parent.tokenType in PhpElementTypes.ANY_GROUP_STATEMENT

  override fun isIgnoredAsDuplicate(ast: LighterAST, node: LighterASTNode): Boolean =
    node.tokenType in ignoredNodes

  /**
   * The branches are checked in order, so a type found in both sets weighs 2. For example, a
   * statement containing one expression adds 2 + 1 = 3, and a token outside both sets adds 0.
   */
  override fun weightOf(ast: LighterAST, node: LighterASTNode): Int =
    when (node.tokenType) {
      in PhpElementTypes.STATEMENTS -> 2
      in PhpElementTypes.tsEXPRESSIONS -> 1
      else -> 0
    }

  /**
   * Lets the sets above be joined with + through TokenSet.orSet; this only works inside this
   * class.
   */
  private operator fun TokenSet.plus(other: TokenSet): TokenSet = TokenSet.orSet(this, other)
}

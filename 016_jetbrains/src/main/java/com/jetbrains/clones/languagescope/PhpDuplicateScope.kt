/*
 * Supplies the PHP rules for a duplicate-code scope built on CommonDuplicateScope, working over
 * lighter AST nodes and token types. It decides which tokens are skipped as noise and which tokens
 * are anonymized, following the index configuration flags. It also picks the nodes whose child
 * runs are compared, the nodes never reported as duplicates, and each node's weight. It adds a PHP
 * extract-method fix to the inherited quick fixes. Token sets are built lazily and joined with a
 * private plus operator.
 */
package com.jetbrains.clones.languagescope

import com.intellij.codeInspection.LocalQuickFix
import com.intellij.lang.LighterAST
import com.intellij.lang.LighterASTNode
import com.intellij.lang.LighterASTTokenNode
import com.intellij.openapi.project.Project
import com.intellij.psi.tree.TokenSet
import com.jetbrains.clones.languagescope.common.CommonDuplicateScope
import com.jetbrains.clones.structures.TextClone
import com.jetbrains.php.lang.lexer.PhpTokenTypes.IDENTIFIER
import com.jetbrains.php.lang.lexer.PhpTokenTypes.PHP_CLOSING_TAG
import com.jetbrains.php.lang.lexer.PhpTokenTypes.VARIABLE
import com.jetbrains.php.lang.lexer.PhpTokenTypes.WHITE_SPACE
import com.jetbrains.php.lang.lexer.PhpTokenTypes.tsBRACES
import com.jetbrains.php.lang.lexer.PhpTokenTypes.tsNUMBERS
import com.jetbrains.php.lang.lexer.PhpTokenTypes.tsPHP_OPENING_TAGS
import com.jetbrains.php.lang.lexer.PhpTokenTypes.tsSTRINGS
import com.jetbrains.php.lang.parser.PhpElementTypes
import com.jetbrains.php.lang.parser.PhpElementTypes.ANY_GROUP_STATEMENT
import com.jetbrains.php.lang.parser.PhpElementTypes.CASE
import com.jetbrains.php.lang.parser.PhpElementTypes.CASE_DEFAULT
import com.jetbrains.php.lang.parser.PhpElementTypes.CATCH
import com.jetbrains.php.lang.parser.PhpElementTypes.CLASS_REFERENCE
import com.jetbrains.php.lang.parser.PhpElementTypes.ELSE
import com.jetbrains.php.lang.parser.PhpElementTypes.FINALLY
import com.jetbrains.php.lang.parser.PhpElementTypes.STATEMENTS
import com.jetbrains.php.lang.parser.PhpElementTypes.tsCOMMENTS
import com.jetbrains.php.lang.parser.PhpElementTypes.tsEXPRESSIONS
import com.jetbrains.php.lang.parser.PhpStubElementTypes

class PhpDuplicateScope : CommonDuplicateScope() {
    override val languageName: String = "PHP"

    /**
     * Whitespace, comments, closing and opening tags, and braces are all skipped, so layout and
     * bracing differences alone don't separate two fragments.
     */
    private val noiseNodes: TokenSet by lazy {
        TokenSet.create(
            WHITE_SPACE,
            PHP_CLOSING_TAG) + tsCOMMENTS + TokenSet.WHITE_SPACE + tsBRACES + tsPHP_OPENING_TAGS
    }

    override fun isNoise(ast: LighterAST, node: LighterASTNode): Boolean = noiseNodes.contains(node.tokenType)

    /**
     * The checks run in order and the first match wins: literals, then variables, then called
     * names, then any other identifier. A non-identifier token that is not a literal or variable
     * returns false.
     */
    override fun isAnonymized(ast: LighterAST, node: LighterASTTokenNode): Boolean {
        val parent = ast.getParent(node)
        return if (literals.contains(node.tokenType)) {
            indexConfiguration.anonymizeLiterals
        } else if (node.tokenType == VARIABLE) {
            indexConfiguration.anonymizeIdentifiers
        } else if (node.tokenType == IDENTIFIER && methodsAndFields.contains(parent?.tokenType)) {
            // This covers an IDENTIFIER whose parent is a method reference, field reference or
            // function call.
            indexConfiguration.anonymizeFunctions
        } else {
            // names inside class references are kept as they are
            node.tokenType == IDENTIFIER && parent?.tokenType != CLASS_REFERENCE
        }
    }

    /**
     * Group statements are also in ignoredNodes, so a group is never reported whole, but runs of
     * its children are still compared.
     */
    override fun shouldAnalyzeChildSubsequences(ast: LighterAST, parent: LighterASTNode) = ANY_GROUP_STATEMENT.contains(parent.tokenType)

    private val ignoredNodes: TokenSet by lazy {
        TokenSet.create(CASE, CASE_DEFAULT, CATCH, ELSE, FINALLY, PhpStubElementTypes.CLASS, PhpStubElementTypes.CLASS_METHOD) +
                ANY_GROUP_STATEMENT
    }

    override fun isIgnoredAsDuplicate(ast: LighterAST, node: LighterASTNode): Boolean = ignoredNodes.contains(node.tokenType)

    /**
     * Statements are checked first, so a type in both sets weighs 2. For example, two statements
     * and one expression weigh 2 + 2 + 1 = 5.
     */
    override fun weightOf(ast: LighterAST, node: LighterASTNode) = when {
        STATEMENTS.contains(node.tokenType) -> 2
        tsEXPRESSIONS.contains(node.tokenType) -> 1
        else -> 0
    }

    /**
     * The inherited fixes come first. listOfNotNull drops the PHP fix when createFix returns null.
     */
    override fun createQuickFixes(project: Project, textClone: TextClone): List<LocalQuickFix> =
        super.createQuickFixes(project, textClone) + listOfNotNull(PhpExtractDuplicatedMethodQuickFix.createFix(project, textClone))

    /**
     * Returns the union of both sets through TokenSet.orSet.
     */
    private operator fun TokenSet.plus(other: TokenSet): TokenSet = TokenSet.orSet(this, other)

    private val literals: TokenSet by lazy {
        tsSTRINGS + tsNUMBERS
    }

    private val methodsAndFields: TokenSet by lazy {
        TokenSet.create(PhpElementTypes.METHOD_REFERENCE, PhpElementTypes.FIELD_REFERENCE, PhpElementTypes.FUNCTION_CALL)
    }
}

/*
 * Adapts a shared duplicate detector to PHP syntax trees by overriding the hooks of
 * CommonDuplicateScope. These hooks decide which nodes count as noise, which tokens become
 * interchangeable placeholders, where runs of sibling statements are compared, which nodes are
 * never reported and how much each node weighs. The token sets are built lazily, once per
 * instance, and joined with the private plus operator below.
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
import com.jetbrains.php.lang.lexer.PhpTokenTypes
import com.jetbrains.php.lang.parser.PhpElementTypes
import com.jetbrains.php.lang.parser.PhpStubElementTypes

class PhpDuplicateScope : CommonDuplicateScope() {
    override val languageName: String = "PHP"

    /**
     * Whitespace, PHP open and close tags, comments and braces all end up in one set, which
     * isNoise checks by token type.
     */
    private val noiseNodes: TokenSet by lazy {
        TokenSet.create(PhpTokenTypes.WHITE_SPACE, PhpTokenTypes.PHP_CLOSING_TAG) +
                PhpElementTypes.tsCOMMENTS + TokenSet.WHITE_SPACE +
                PhpTokenTypes.tsBRACES + PhpTokenTypes.tsPHP_OPENING_TAGS
    }

    /**
     * Branch parts, classes, methods and group statements are never reported as duplicates
     * themselves, even when their text matches.
     */
    private val ignoredNodes: TokenSet by lazy {
        TokenSet.create(
            PhpElementTypes.CASE,
            PhpElementTypes.CASE_DEFAULT,
            PhpElementTypes.CATCH,
            PhpElementTypes.ELSE,
            PhpElementTypes.FINALLY,
            PhpStubElementTypes.CLASS,
            PhpStubElementTypes.CLASS_METHOD
        ) + PhpElementTypes.ANY_GROUP_STATEMENT
    }

    private val literals: TokenSet by lazy {
        PhpTokenTypes.tsSTRINGS + PhpTokenTypes.tsNUMBERS
    }

    private val methodsAndFields: TokenSet by lazy {
        TokenSet.create(PhpElementTypes.METHOD_REFERENCE, PhpElementTypes.FIELD_REFERENCE, PhpElementTypes.FUNCTION_CALL)
    }

    override fun isNoise(ast: LighterAST, node: LighterASTNode): Boolean {
        return noiseNodes.contains(node.tokenType)
    }

    /**
     * The branches are tried in order. Literals follow anonymizeLiterals and variables follow
     * anonymizeIdentifiers. An identifier whose parent is a method reference, field reference or
     * function call follows anonymizeFunctions, so in $a->foo() the name foo depends on that flag.
     */
    override fun isAnonymized(ast: LighterAST, node: LighterASTTokenNode): Boolean {
        // The parent can be null, so both parent type checks use a safe call.
        val parent = ast.getParent(node)

        return if (literals.contains(node.tokenType)) {
            indexConfiguration.anonymizeLiterals
        } else if (node.tokenType == PhpTokenTypes.VARIABLE) {
            indexConfiguration.anonymizeIdentifiers
        } else if (node.tokenType == PhpTokenTypes.IDENTIFIER && methodsAndFields.contains(parent?.tokenType)) {
            indexConfiguration.anonymizeFunctions
        } else {
            // Other identifiers are anonymized, except one that names a class, so code using
            // different classes never matches; keywords and operators are kept as they are.
            node.tokenType == PhpTokenTypes.IDENTIFIER && parent?.tokenType != PhpElementTypes.CLASS_REFERENCE
        }
    }

    /**
     * Only group statements have their children compared as subsequences, so runs of consecutive
     * statements inside a block can match.
     */
    override fun shouldAnalyzeChildSubsequences(ast: LighterAST, parent: LighterASTNode): Boolean {
        return PhpElementTypes.ANY_GROUP_STATEMENT.contains(parent.tokenType)
    }

    override fun isIgnoredAsDuplicate(ast: LighterAST, node: LighterASTNode): Boolean {
        return ignoredNodes.contains(node.tokenType)
    }

    /**
     * STATEMENTS is checked first, so a type in both sets weighs 2. A statement counts twice as
     * much as an expression, and all other nodes count nothing.
     */
    override fun weightOf(ast: LighterAST, node: LighterASTNode): Int {
        val tokenType = node.tokenType
        return when {
            PhpElementTypes.STATEMENTS.contains(tokenType) -> {
                2
            }

            PhpElementTypes.tsEXPRESSIONS.contains(tokenType) -> {
                1
            }

            else -> {
                0
            }
        }
    }

    /**
     * The PHP extract-method fix goes after the common fixes, and listOfNotNull leaves it out when
     * createFix returns null.
     */
    override fun createQuickFixes(project: Project, textClone: TextClone): List<LocalQuickFix> {
        return super.createQuickFixes(
            project,
            textClone
        ) + listOfNotNull(PhpExtractDuplicatedMethodQuickFix.createFix(project, textClone))
    }

    /**
     * This joins two sets through TokenSet.orSet, which lets the declarations above be written
     * with +.
     */
    private operator fun TokenSet.plus(other: TokenSet): TokenSet {
        return TokenSet.orSet(this, other)
    }
}

/*
 * Finds PHP string literals passed to query builder methods and parses their contents as DQL so
 * that named parameters, setParameter calls and from arguments can be matched up. The pattern
 * picks the literals. parseDql adds a fixed SELECT…WHERE prefix so any fragment parses as a WHERE
 * clause, and getQueryElementTextRange removes that prefix so ranges point back into the literal.
 * collectUsedParameters looks down through a call's subtree for parameter uses.
 * collectSetParameters looks up through the enclosing calls for setParameter.
 */
package com.jetbrains.php.dql.queryBuilder

import com.intellij.lang.LanguageParserDefinitions
import com.intellij.lang.PsiBuilderFactory
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.TextRange
import com.intellij.patterns.PatternCondition
import com.intellij.patterns.PlatformPatterns
import com.intellij.patterns.PsiElementPattern
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiWhiteSpace
import com.intellij.psi.search.PsiElementProcessor
import com.intellij.psi.tree.ILazyParseableElementType
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.CachedValuesManager
import com.intellij.psi.util.PsiModificationTracker
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.util.childrenOfType
import com.intellij.util.ProcessingContext
import com.jetbrains.php.dql.DqlLanguage
import com.jetbrains.php.dql.DqlTypes
import com.jetbrains.php.dql.psi.DqlNamedParameter
import com.jetbrains.php.dql.psi.impl.DqlRecursiveVisitor
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag
import com.jetbrains.php.lang.psi.elements.MethodReference
import com.jetbrains.php.lang.psi.elements.ParameterList
import com.jetbrains.php.lang.psi.elements.PhpClass
import com.jetbrains.php.lang.psi.elements.Statement
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression
import com.jetbrains.php.lang.psi.elements.impl.PhpClassImpl

/**
 * Maps a builder method name to the zero-based argument positions whose string literals hold DQL.
 * Positions past the actual argument count are skipped by collectUsedParameters through getOrNull.
 */
val dqlBuilderMethodsQueryIndexes = mapOf(
    "select" to setOf(0, 1, 2, 3, 4, 5),
    "addSelect" to setOf(0, 1, 2, 3, 4, 5),
    "where" to setOf(0),
    "andWhere" to setOf(0),
    "orWhere" to setOf(0),
    "set" to setOf(0, 1),
    "orderBy" to setOf(0),
    "addOrderBy" to setOf(0),
    "join" to setOf(0, 3),
    "leftJoin" to setOf(0, 3),
    "innerJoin" to setOf(0, 3),
    "having" to setOf(0),
    "andHaving" to setOf(0),
    "orHaving" to setOf(0),
    "groupBy" to setOf(0),
    "addGroupBy" to setOf(0),
    "indexBy" to setOf(0, 1)
)

/**
 * Maps from and the join methods to the argument position that holds an alias.
 */
val dqlBuilderMethodsAliasDeclarationsIndexes = mapOf(
    "from" to setOf(1),
    "join" to setOf(1),
    "innerJoin" to setOf(1),
    "leftJoin" to setOf(1)
)

/**
 * Gate for dqlBuilderStringLiteralPattern: a literal argument of any other method name is rejected
 * before resolving.
 */
val knownDqlBuilderMethods = setOf(
    "select", "addSelect",
    "from",
    "where", "andWhere", "orWhere", "set",
    "indexBy",
    "orderBy", "addOrderBy",
    "join", "innerJoin", "leftJoin",
    "having", "andHaving", "orHaving",
    "groupBy", "addGroupBy",
    "setParameter"
)

/**
 * Fully qualified names with a leading backslash, compared as-is against PhpClass.fqn.
 */
val knownDqlBuilderClasses = setOf(
    "\\Doctrine\\ORM\\QueryBuilder",
    "\\Doctrine\\DBAL\\Query\\QueryBuilder"
)

/**
 * Makes a bare fragment like "u.id = :id" parse as a full query whose WHERE clause is the
 * fragment. Its length, 24, drives the offset shift in getQueryElementTextRange.
 */
const val pseudoDqlQueryPrefix = "SELECT a FROM A a WHERE "

/**
 * Parameter name without the leading colon, so ":id" and "id" used in setParameter compare equal.
 */
val DqlNamedParameter.name: String
    get() {
        return text.removePrefix(":")
    }

internal fun DqlNamedParameter.name(): String = text.removePrefix(":")

val dqlBuilderStringLiteralPattern: PsiElementPattern.Capture<StringLiteralExpression> = PlatformPatterns
    .psiElement(StringLiteralExpression::class.java)
    .with(object : PatternCondition<StringLiteralExpression>("insideQueryBuilderMethod") {
        // Matches only a literal that is a direct argument of a call with a known name. Outside
        // unit test mode the call must also resolve to a method of one of knownDqlBuilderClasses,
        // and an unresolvable call yields false.
        override fun accepts(t: StringLiteralExpression, context: ProcessingContext?): Boolean {
            val parameterList = t.parent as? ParameterList ?: return false
            val method = parameterList.parent as? MethodReference ?: return false
            if (method.name !in knownDqlBuilderMethods) return false
            if (ApplicationManager.getApplication().isUnitTestMode) return true
            val resolved = method.resolve() ?: return false
            val containingClass = PhpClassImpl.getContainingClass(resolved) ?: return false
            return containingClass.fqn in knownDqlBuilderClasses
        }
    })

/**
 * Returns the DQL_WHERE_CLAUSE node of the parsed fragment, or null when the parse produces none.
 * The result is cached on the literal and dropped on any PSI modification.
 */
fun parseDql(element: StringLiteralExpression): PsiElement? {
    return CachedValuesManager.getCachedValue(element) {
        val parserDefinition = LanguageParserDefinitions.INSTANCE.forLanguage(DqlLanguage.INSTANCE)!!
        val query = pseudoDqlQueryPrefix + element.contents
        val builder =
            PsiBuilderFactory.getInstance().createBuilder(parserDefinition, parserDefinition.createLexer(element.project), query)
        val parser = parserDefinition.createParser(element.project)
        // The lazy element type only wraps the parse. The tree's first child is the statement, and
        // the fragment sits in its WHERE clause.
        val dqlWhereClause = parser.parse(ILazyParseableElementType(""), builder).firstChildNode.findChildByType(DqlTypes.DQL_WHERE_CLAUSE)?.psi
        CachedValueProvider.Result.create(dqlWhereClause, PsiModificationTracker.MODIFICATION_COUNT)
    }
}

/**
 * Turns a range within the prefixed query into a range within the literal's text, quotes included.
 */
fun getQueryElementTextRange(element: PsiElement): TextRange {
    val textRange = element.textRange
    // offsets are mapped into the literal, whose contents follow the opening quote
    val shift = pseudoDqlQueryPrefix.length - 1
    return TextRange(textRange.startOffset - shift, textRange.startOffset - shift + textRange.length)
}

/**
 * Maps each setParameter name on an enclosing call, up to the containing statement, to its name
 * literal. Calls whose first argument is not a literal are skipped. If a name is set twice, toMap
 * keeps the one listed last, which is the outermost enclosing call.
 */
fun collectSetParameters(element: PsiElement): Map<String, StringLiteralExpression> {
    return PsiTreeUtil
        .collectParents(element, MethodReference::class.java, false) { it is Statement }
        .filter { it.name == "setParameter" }
        .mapNotNull {
            val param = it.parameters.firstOrNull() as? StringLiteralExpression ?: return@mapNotNull null
            param.contents to param
        }
        .toMap()
}

/**
 * Depth-first search of the subtree for the first from call whose last argument is a literal equal
 * to name. Returning false from the processor stops the walk at that match.
 */
fun findTableNameInFrom(element: PsiElement, name: String): StringLiteralExpression? {
    var ref: MethodReference? = null
    PsiTreeUtil.processElements(element, PsiElementProcessor<PsiElement> {
        if (it is MethodReference && it.name == "from") {
            val firstArg = it.parameters.lastOrNull()
            if (firstArg is StringLiteralExpression && firstArg.contents == name) {
                ref = it
                return@PsiElementProcessor false
            }
        }
        true
    })

    return ref?.parameters?.lastOrNull() as? StringLiteralExpression
}

/**
 * Groups every named parameter used in the DQL arguments of calls in the subtree by name. Each use
 * records its literal and its range inside that literal, so repeated uses append to the same list.
 */
internal fun collectUsedParameters(calledMethod: MethodReference): Map<String, List<UsedParameter>> {
    val result = mutableMapOf<String, MutableList<UsedParameter>>()
    PsiTreeUtil.processElements(calledMethod, PsiElementProcessor<PsiElement> {
        if (it is MethodReference) {
            dqlBuilderMethodsQueryIndexes[it.name]?.let { paramIndexes ->
                paramIndexes
                    .mapNotNull { index -> it.parameters.getOrNull(index) as? StringLiteralExpression }
                    .forEach { expression ->
                        parseDql(expression)?.let { query ->
                            query.accept(object : DqlRecursiveVisitor() {
                                override fun visitNamedParameter(parameter: DqlNamedParameter) {
                                    result
                                        .getOrPut(parameter.name) { mutableListOf() }
                                        .add(UsedParameter(expression, getQueryElementTextRange(parameter)))
                                }
                            })
                        }
                    }
            }
        }
        true
    })
    return result
}

/**
 * Resolves the first reference of the first type in the trailing doc comment's tag. Yields null
 * when there is no tag or type, when no reference exists, or when the reference resolves to
 * something other than a class.
 */
fun findTypeCommentClass(arg: PsiElement): PhpClass? {
    return findTypeCommentTag(arg)
        ?.childrenOfType<PhpDocType>()
        ?.firstOrNull()
        ?.references
        ?.takeIf { it.isNotEmpty() }
        ?.first()
        ?.resolve() as? PhpClass
}

/**
 * Looks only at the first following sibling that is not whitespace. A doc comment must come
 * straight after the argument to be found.
 */
fun findTypeCommentTag(arg: PsiElement): PhpDocParamTag? {
    val commentArg = PsiTreeUtil.skipSiblingsForward(arg, PsiWhiteSpace::class.java) as? PhpDocComment ?: return null
    return commentArg.varTag
}

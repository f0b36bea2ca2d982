/*
 * Treats PHP string literals passed to Doctrine query builder calls as DQL fragments and links
 * their named parameters to setParameter calls. The pattern decides which literals qualify.
 * parseDql parses a literal behind a fixed SELECT prefix into a cached WHERE clause, and
 * getQueryElementTextRange maps offsets in that tree back onto the literal. The two collect
 * functions walk a call chain in opposite directions: up through enclosing setParameter calls, and
 * down through query-holding calls.
 */
package com.jetbrains.php.dql.queryBuilder

import com.intellij.lang.LanguageParserDefinitions
import com.intellij.lang.PsiBuilder
import com.intellij.lang.PsiBuilderFactory
import com.intellij.lang.PsiParser
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.TextRange
import com.intellij.patterns.PatternCondition
import com.intellij.patterns.PlatformPatterns
import com.intellij.patterns.PsiElementPattern
import com.intellij.psi.PsiElement
import com.intellij.psi.search.PsiElementProcessor
import com.intellij.psi.tree.ILazyParseableElementType
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.CachedValuesManager
import com.intellij.psi.util.PsiModificationTracker
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.util.ProcessingContext
import com.jetbrains.php.dql.DqlLanguage
import com.jetbrains.php.dql.DqlTypes
import com.jetbrains.php.dql.psi.DqlNamedParameter
import com.jetbrains.php.dql.psi.impl.DqlRecursiveVisitor
import com.jetbrains.php.lang.psi.elements.MethodReference
import com.jetbrains.php.lang.psi.elements.ParameterList
import com.jetbrains.php.lang.psi.elements.Statement
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression
import com.jetbrains.php.lang.psi.elements.impl.PhpClassImpl

/**
 * Query builder methods mapped to the indexes of their arguments that hold DQL fragments.
 */
internal val dqlBuilderMethodsQueryIndexes = mapOf(
  "select" to setOf(0),
  "addSelect" to setOf(0),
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
  "indexBy" to setOf(0, 1),

)

/**
 * Method names the pattern accepts; it also holds from and setParameter, which are absent from the
 * index map, so collectUsedParameters never parses their arguments.
 */
internal val knownDqlBuilderMethods = setOf(
  "select",
  "addSelect",
  "from",
  "where",
  "andWhere",
  "orWhere",
  "set",
  "indexBy",
  "orderBy",
  "addOrderBy",
  "join",
  "innerJoin",
  "leftJoin",
  "having",
  "andHaving",
  "orHaving",
  "groupBy",
  "addGroupBy",
  "setParameter",
)

internal val knownDqlBuilderClasses = setOf(
  "\\Doctrine\\ORM\\QueryBuilder",
  "\\Doctrine\\DBAL\\Query\\QueryBuilder",
)

/**
 * Appending the fragment after WHERE makes it parse as a condition; the shift in
 * getQueryElementTextRange depends on this prefix's 24-character length.
 */
const val pseudoDqlQueryPrefix = "SELECT a FROM A a WHERE "

val dqlBuilderStringLiteralPattern: PsiElementPattern.Capture<StringLiteralExpression> =
  PlatformPatterns.psiElement(StringLiteralExpression::class.java).with(object : PatternCondition<StringLiteralExpression>(
    "insideQueryBuilderMethod") {

    // Only literals that are direct call arguments qualify, so a concatenated string is rejected;
    // in unit test mode the method name alone decides, without resolving.
    override fun accepts(literal: StringLiteralExpression, context: ProcessingContext?): Boolean {
      val parameterList = (literal.parent as? ParameterList) ?: return false
      val methodRef = (parameterList.parent as? MethodReference) ?: return false
      if (!knownDqlBuilderMethods.contains(methodRef.name)) return false
      if (ApplicationManager.getApplication().isUnitTestMode) return true
      val methodElement = methodRef.resolve() ?: return false
      val methodContainingClass = PhpClassImpl.getContainingClass(methodElement) ?: return false
      return knownDqlBuilderClasses.contains(methodContainingClass.fqn)
    }
  })


/**
 * For example :userId becomes userId; only one leading colon is removed.
 */
internal fun DqlNamedParameter.name(): String = text.removePrefix(":")

/**
 * Returns the parsed WHERE clause or null, cached per literal and recomputed after any PSI change.
 */
internal fun parseDql(element: StringLiteralExpression): PsiElement? {
  return CachedValuesManager.getCachedValue(element) {
    val parserDefinition =
      LanguageParserDefinitions.INSTANCE.forLanguage(DqlLanguage.INSTANCE)
    val query = "${pseudoDqlQueryPrefix}${element.contents}"
    val builder: PsiBuilder = PsiBuilderFactory.getInstance().createBuilder(parserDefinition,
      parserDefinition.createLexer(
      element.project), query)
    val parser: PsiParser = parserDefinition.createParser(element.project)
    val ast =
      parser.parse(ILazyParseableElementType(""), builder)
    val whereClause = ast.firstChildNode.findChildByType(DqlTypes.DQL_WHERE_CLAUSE)?.psi

    return@getCachedValue CachedValueProvider.Result.create(
      whereClause,
      PsiModificationTracker.MODIFICATION_COUNT
    )
  }

}

/**
 * Offsets in the parsed tree count from the start of the synthetic query; for example, an element
 * at offset 30 there lies at offset 7 in the literal, after the quote and six content characters.
 */
internal fun getQueryElementTextRange(element: PsiElement): TextRange {
  val range = element.textRange
  // prefix length minus the opening quote of the literal
  val shift = 23
  val start = range.startOffset - shift
  return TextRange(start, start + range.length)
}

/**
 * Walks up from element through enclosing method calls until a statement and maps each
 * setParameter call's first-argument text to that literal; calls whose first argument is not a
 * literal are skipped, and a repeated name keeps the last one found.
 */
internal fun collectSetParameters(element: PsiElement): Map<String, StringLiteralExpression> {
  return PsiTreeUtil.collectParents(element, MethodReference::class.java, false) { it is Statement }
    .filter { it.name == "setParameter" }
    .mapNotNull { methodReference ->
      val parameterName = methodReference.parameters.firstOrNull() as? StringLiteralExpression
                          ?: return@mapNotNull null
      parameterName.contents to parameterName
    }.toMap()
}

/**
 * Visits calledMethod and everything beneath it, so in a fluent chain the earlier calls are
 * searched too; a name used in several fragments keeps the last literal found, in the position of
 * its first use.
 */
internal fun collectUsedParameters(calledMethod: MethodReference): Map<String, StringLiteralExpression> {
  val result = linkedMapOf<String, StringLiteralExpression>()

  PsiTreeUtil.processElements(calledMethod, object : PsiElementProcessor<PsiElement> {
    override fun execute(element: PsiElement): Boolean {
      if (element !is MethodReference) return true
      val injectIndexes = dqlBuilderMethodsQueryIndexes[element.name] ?: return true
      injectIndexes
        .mapNotNull { element.parameters.getOrNull(it) as? StringLiteralExpression }
        .forEach { expression ->
          parseDql(expression)?.accept(object : DqlRecursiveVisitor() {
            override fun visitNamedParameter(param: DqlNamedParameter) {
              result[param.name()] = expression
            }
          })
        }
      return true
    }
  })
  return result

}

/*
 * Pairs a string literal with a parameter's range measured inside that literal.
 */
package com.jetbrains.php.dql.queryBuilder

import com.intellij.openapi.util.TextRange
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression

internal class UsedParameter(val literalExpression: StringLiteralExpression, val rangeInLiteral: TextRange)

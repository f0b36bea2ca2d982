package com.jetbrains.php.lang

import com.intellij.openapi.util.Key
import com.intellij.openapi.util.io.OSAgnosticPathUtil
import com.intellij.patterns.ElementPattern
import com.intellij.patterns.PlatformPatterns
import com.intellij.patterns.StandardPatterns
import com.intellij.psi.util.CachedValue
import com.intellij.util.PathUtil
import com.jetbrains.php.lang.psi.elements.ConcatenationExpression
import com.jetbrains.php.lang.psi.elements.ParameterList
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression

/**
 * The cached value may itself hold null, so a computed "no owners" result can be cached as well.
 */
private val CACHED_FILE_REFERENCE_ATTRIBUTE_OWNERS_KEY: Key<CachedValue<FileReferenceOwners?>> =
    Key.create("php.file.reference.attribute.owners")

/**
 * Matches a string literal that is a direct call argument, or one operand of a concatenation that
 * is a direct argument, e.g. foo('dir/' . $name).
 */
private val PATTERN: ElementPattern<StringLiteralExpression> = StandardPatterns.or(
    PlatformPatterns.psiElement(StringLiteralExpression::class.java).withParent(ParameterList::class.java),
    PlatformPatterns.psiElement(StringLiteralExpression::class.java).withParent(ConcatenationExpression::class.java)
        .withSuperParent(2, ParameterList::class.java)
)

private const val FILE_REFERENCE_ATTRIBUTE_FQN = "\\JetBrains\\PhpStorm\\FileReference"
private const val FILE_REFERENCE_REGISTRY_KEY = "php.enable.file.reference.attribute.contributor"

/**
 * Separators are normalised first, so backslash paths are checked the same way as forward-slash
 * ones.
 */
private fun String.isAbsolutePath(): Boolean =
    OSAgnosticPathUtil.isAbsolute(PathUtil.toSystemIndependentName(this))

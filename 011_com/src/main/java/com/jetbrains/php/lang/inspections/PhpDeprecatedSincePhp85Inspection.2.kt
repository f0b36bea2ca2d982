package com.jetbrains.php.lang.inspections

import com.intellij.psi.PsiElement
import com.jetbrains.php.lang.PhpLangUtil
import com.jetbrains.php.lang.inspections.quickfix.PhpRemoveStatementQuickFix
import com.jetbrains.php.lang.lexer.PhpTokenTypes
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.Constant
import com.jetbrains.php.lang.psi.elements.PhpTypedElement
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression
import com.jetbrains.php.lang.psi.elements.UnaryExpression
import com.jetbrains.php.lang.psi.resolve.types.PhpType
import com.jetbrains.php.util.PhpStringUtil

/**
 * Old cast spellings mapped to their canonical name, e.g. (integer)$x becomes (int)$x. Unlike
 * CANONICAL_TYPE_MAP this also maps "binary" to "string".
 */
internal val STANDARD_CAST_MAP: Map<String, String> = mapOf(
    "integer" to "int",
    "boolean" to "bool",
    "double" to "float",
    "binary" to "string",
)

/**
 * Same aliases as STANDARD_CAST_MAP minus "binary", for places where only the three numeric and
 * boolean aliases are rewritten.
 */
internal val CANONICAL_TYPE_MAP: Map<String, String> = mapOf(
    "integer" to "int",
    "boolean" to "bool",
    "double" to "float",
)

internal val DEPRECATED_GLOBAL_CONSTANTS = setOf(
    "FILTER_DEFAULT",
    "DATE_RFC7231",
)

/**
 * Keys are fully qualified class names with a leading backslash; values are the deprecated
 * constant names on that class.
 */
internal val DEPRECATED_CLASS_CONSTANTS: Map<String, Set<String>> = mapOf(
    "\\DateTimeInterface" to setOf("RFC7231"),
    "\\PDO" to setOf("ERRMODE_WARNING"),
)

/**
 * Maps each deprecated driver-prefixed PDO method to its replacement on the driver-specific
 * subclass, e.g. pgsqlGetPid becomes Pdo\Pgsql::getPid.
 */
internal val DEPRECATED_PDO_DRIVER_METHODS: Map<String, String> = mapOf(
    "pgsqlCopyFromArray" to "Pdo\\Pgsql::copyFromArray",
    "pgsqlCopyFromFile" to "Pdo\\Pgsql::copyFromFile",
    "pgsqlCopyToArray" to "Pdo\\Pgsql::copyToArray",
    "pgsqlCopyToFile" to "Pdo\\Pgsql::copyToFile",
    "pgsqlGetNotify" to "Pdo\\Pgsql::getNotify",
    "pgsqlGetPid" to "Pdo\\Pgsql::getPid",
    "pgsqlLOBCreate" to "Pdo\\Pgsql::lobCreate",
    "pgsqlLOBOpen" to "Pdo\\Pgsql::lobOpen",
    "pgsqlLOBUnlink" to "Pdo\\Pgsql::lobUnlink",
    "sqliteCreateAggregate" to "Pdo\\Sqlite::createAggregate",
    "sqliteCreateCollation" to "Pdo\\Sqlite::createCollation",
    "sqliteCreateFunction" to "Pdo\\Sqlite::createFunction",
)

internal val DEPRECATED_PDO_PGSQL_TRANSACTION_CONSTANTS = setOf(
    "TRANSACTION_IDLE",
    "TRANSACTION_ACTIVE",
    "TRANSACTION_INTRANS",
    "TRANSACTION_INERROR",
    "TRANSACTION_UNKNOWN",
)

internal val DIR_FUNCTIONS = setOf("\\readdir", "\\rewinddir", "\\closedir")

private const val PDO_URI_DSN_PREFIX = "uri:"

internal val CONSTANT_REDECLARATION_FIXES = arrayOf(
    PhpRemoveStatementQuickFix(
        "constant assignment",
        Constant.INSTANCEOF,
        PhpTokenTypes.opCOMMA
    )
)

/**
 * A literal null counts, as does any typed expression whose global type is exactly \null; a union
 * such as ?int or null|string does not.
 */
internal fun isNullExpression(element: PsiElement): Boolean {
    if (PhpLangUtil.isNull(element)) return true
    if (element is PhpTypedElement) {
        val type = element.getGlobalType()
        return type.types.size == 1 && type.types.contains("\\null")
    }
    return false
}

/**
 * True for anything but exactly one character below U+0080, so an empty string, "ab" or a
 * non-ASCII character all count.
 */
internal fun isNotSingleByte(literal: StringLiteralExpression): Boolean {
    val unescaped = PhpStringUtil.unescapeText(literal)
    return unescaped.length != 1 || unescaped[0] >= '\u0080'
}

// True when the integer literal (optionally negated) lies outside 0..255
internal fun isOutOfChrRange(element: PsiElement): Boolean {
    if (element is UnaryExpression) {
        val operation = element.operation
        if (operation != null && PhpPsiUtil.isOfType(operation, PhpTokenTypes.opMINUS)) {
            val operandText = element.value?.text ?: return false
            val num = operandText.toLongOrNull() ?: return false
            return !(0 <= -num && -num < 256)
        }
        return false
    }
    val text = element.text ?: return false
    val num = text.toLongOrNull() ?: return false
    return !(0 <= num && num < 256)
}

/**
 * True when any member of the union is a class-like type: fully qualified non-primitive names
 * other than array, null and mixed, or anonymous classes.
 */
internal fun containsObjectType(type: PhpType): Boolean {
    return type.types.any { typeName ->
        !PhpType.isPrimitiveType(typeName) &&
                typeName != "\\array" && typeName != "\\null" && typeName != "\\mixed" &&
                (typeName.startsWith("\\") || PhpType.isAnonymousClass(typeName))
    }
}

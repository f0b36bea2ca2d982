/*
 * Reports PHP constructs that are deprecated from PHP 8.5 on, using a visitor that the platform
 * walks over the PSI of each file, with each visit method handling one kind of element. Checks on
 * calls and constant references first match a cheap name table, then resolve the target strictly,
 * and report only when it resolves to the expected global declaration, or to one not marked
 * deprecated. The top-level tables supply the names to match and the replacement names shown in
 * messages or applied by quick fixes. The helpers at the bottom classify null, byte-sized,
 * out-of-range and object-typed arguments. The visitor keeps no state between visits apart from
 * the shared ProblemsHolder.
 */
package com.jetbrains.php.lang.inspections

import com.intellij.codeInspection.ProblemsHolder
import com.intellij.psi.PsiElementVisitor
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.config.PhpLanguageLevel
import com.jetbrains.php.lang.PhpLangUtil
import com.jetbrains.php.lang.annotator.PhpAnnotatorVisitor
import com.jetbrains.php.lang.lexer.PhpTokenTypes
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression
import com.jetbrains.php.lang.psi.elements.ClassConstantReference
import com.jetbrains.php.lang.psi.elements.Constant
import com.jetbrains.php.lang.psi.elements.ConstantReference
import com.jetbrains.php.lang.psi.elements.Field
import com.jetbrains.php.lang.psi.elements.Function
import com.jetbrains.php.lang.psi.elements.FunctionReference
import com.jetbrains.php.lang.psi.elements.Method
import com.jetbrains.php.lang.psi.elements.MethodReference
import com.jetbrains.php.lang.psi.elements.NewExpression
import com.jetbrains.php.lang.psi.elements.ParameterListOwner
import com.jetbrains.php.lang.psi.elements.PhpAttributesList
import com.jetbrains.php.lang.psi.elements.PhpCase
import com.jetbrains.php.lang.psi.elements.PhpClassFieldsList
import com.jetbrains.php.lang.psi.elements.PhpConstantsList
import com.jetbrains.php.lang.psi.elements.PhpNamedElement
import com.jetbrains.php.lang.psi.elements.PhpPsiElement
import com.jetbrains.php.lang.psi.elements.PhpReference
import com.jetbrains.php.lang.psi.elements.PhpShellCommandExpression
import com.jetbrains.php.lang.psi.elements.PhpTypedElement
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression
import com.jetbrains.php.lang.psi.elements.UnaryExpression
import com.jetbrains.php.lang.psi.elements.Variable
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor
import java.util.Locale
import com.intellij.psi.PsiElement
import com.jetbrains.php.lang.inspections.quickfix.PhpRemoveStatementQuickFix
import com.jetbrains.php.lang.psi.resolve.types.PhpType
import com.jetbrains.php.util.PhpStringUtil

/**
 * Each check reports through the holder passed to buildVisitor, so nothing found in one file
 * carries over to the next.
 */
class PhpDeprecatedSincePhp85Inspection : PhpInspection() {
    /**
     * Declares PHP 8.5 as the minimum language level this inspection supports.
     */
    override fun getMinimumSupportedLanguageLevel(): PhpLanguageLevel = PhpLanguageLevel.PHP850

    override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor =
        object : PhpElementVisitor() {
            // A case label with no semicolon child ends in a colon and is not reported; the
            // keyword is picked from the default token so that "default;" and "case 1;" each name
            // their own label in the message.
            override fun visitPhpCase(phpCase: PhpCase) {
                val semicolon = PhpPsiUtil.getChildOfType(phpCase, PhpTokenTypes.opSEMICOLON) ?: return
                val keyword = if (PhpPsiUtil.getChildOfType(phpCase, PhpTokenTypes.kwDEFAULT) != null) "default" else "case"
                holder.registerProblem(
                    semicolon,
                    PhpBundle.message("inspection.php.deprecated.since.php85.semicolon.after.case", keyword),
                    SemicolonToColonFix
                )
            }

            // Only cast operators go on: the keyword range is cut from the operator text and
            // lowercased, so "(INTEGER)" becomes "integer" and maps to "int"; standard casts such
            // as "(int)" are not keys in STANDARD_CAST_MAP and return without a report.
            override fun visitPhpUnaryExpression(expr: UnaryExpression) {
                val operation = expr.operation ?: return
                if (PhpPsiUtil.isOfType(operation, PhpTokenTypes.CAST_OPERATORS)) {
                    val castKeywordRange = PhpAnnotatorVisitor.getCastKeywordRange(operation) ?: return
                    val castKeyword = castKeywordRange.substring(operation.text).lowercase(Locale.ROOT)
                    val standardCast = STANDARD_CAST_MAP[castKeyword] ?: return
                    holder.registerProblem(
                        operation,
                        PhpBundle.message("inspection.php.deprecated.since.php85.non.standard.cast", "($castKeyword)"),
                        NonStandardCastFix(standardCast)
                    )
                }
            }

            // Backtick shell commands are reported with no quick fix, and constant lists are
            // passed on to the grouped-attribute rule.
            override fun visitPhpElement(element: PhpPsiElement) {
                if (element is PhpShellCommandExpression) {
                    holder.registerProblem(
                        element,
                        PhpBundle.message("inspection.php.deprecated.since.php85.backtick.operator")
                    )
                }
                if (element is PhpConstantsList) {
                    checkGlobalConstantsListAttributes(element)
                }
            }

            // The report needs both an attribute and at least two constants, so "#[A] const X = 1,
            // Y = 2;" is flagged while "#[A] const X = 1;" is not.
            private fun checkGlobalConstantsListAttributes(constantsList: PhpConstantsList) {
                if (constantsList.attributes.isEmpty()) return
                val constants = constantsList.constants
                if (constants.size <= 1) return
                reportAttributesOnGroupedDeclarations(constantsList)
            }

            // Method names are compared through PhpLangUtil.equalsMethodNames, and the problem
            // sits on the name identifier, so a method without a name node is skipped.
            override fun visitPhpMethod(method: Method) {
                val name = method.name
                if (PhpLangUtil.equalsMethodNames(name, "__sleep") || PhpLangUtil.equalsMethodNames(name, "__wakeup")) {
                    val psi = method.nameNode?.psi ?: return
                    holder.registerProblem(
                        psi,
                        PhpBundle.message("inspection.php.deprecated.since.php85.sleep.wakeup", name)
                    )
                }
            }

            // Same rule as for constant lists: an attributed property list is flagged only when it
            // declares more than one property.
            override fun visitPhpClassFieldsList(classFieldsList: PhpClassFieldsList) {
                if (classFieldsList.attributes.isEmpty()) return
                val fields = classFieldsList.fields
                if (fields.size <= 1) return
                reportAttributesOnGroupedDeclarations(classFieldsList)
            }

            // Every attribute-list child is reported on its own, so a declaration with two
            // separate #[...] groups gets two problems.
            private fun reportAttributesOnGroupedDeclarations(element: PhpPsiElement) {
                PhpPsiUtil.getChildren<PhpAttributesList>(element, PhpAttributesList::class.java::isInstance).forEach {
                    holder.registerProblem(
                        it,
                        PhpBundle.message("inspection.php.deprecated.since.php85.attributes.multiple.declarations")
                    )
                }
            }

            // Dispatches on the called name only; each check then resolves the call itself before
            // reporting, and names not listed here are ignored.
            override fun visitPhpFunctionCall(reference: FunctionReference) {
                val name = reference.name ?: return
                when {
                    PhpLangUtil.equalsFunctionNames(name, "settype") -> checkSettypeNonCanonical(reference)
                    PhpLangUtil.equalsFunctionNames(name, "readdir")
                        || PhpLangUtil.equalsFunctionNames(name, "rewinddir")
                        || PhpLangUtil.equalsFunctionNames(name, "closedir") -> checkNullDirArg(reference)
                    PhpLangUtil.equalsFunctionNames(name, "ord") -> checkOrdMultibyte(reference)
                    PhpLangUtil.equalsFunctionNames(name, "chr") -> checkChrOutOfRange(reference)
                    PhpLangUtil.equalsFunctionNames(name, "get_defined_functions") -> checkGetDefinedFunctionsParam(reference)
                    PhpLangUtil.equalsFunctionNames(name, "openssl_pkey_derive") -> checkOpensslPkeyDeriveParam(reference)
                    PhpLangUtil.equalsFunctionNames(name, "finfo_buffer") -> checkFinfoBufferParam(reference)
                    PhpLangUtil.equalsFunctionNames(name, "spl_autoload_unregister") -> checkSplAutoloadUnregister(reference)
                    PhpLangUtil.equalsFunctionNames(name, "array_key_exists") -> checkArrayKeyExistsNull(reference)
                }
            }

            // The driver-method keys are tried first, then a method named connect; both paths
            // resolve the call and require the declaring class to be \PDO.
            override fun visitPhpMethodReference(reference: MethodReference) {
                val name = reference.name ?: return
                if (DEPRECATED_PDO_DRIVER_METHODS.keys.any { PhpLangUtil.equalsMethodNames(it, name) }) {
                    checkPdoDriverMethod(reference, name)
                } else if (PhpLangUtil.equalsMethodNames(name, "connect")) {
                    checkPdoConnectUriScheme(reference)
                }
            }

            // A set lookup by exact name filters first, then the reference must resolve to a
            // non-deprecated constant whose FQN is exactly the global one, so a namespaced
            // \App\FILTER_DEFAULT is not reported.
            override fun visitPhpConstantReference(reference: ConstantReference) {
                val name = reference.name ?: return
                if (!DEPRECATED_GLOBAL_CONSTANTS.contains(name)) return
                val constant = resolveNonDeprecated(reference, Constant::class.java) ?: return
                if (constant.fqn != "\\$name") return
                holder.registerProblem(
                    reference,
                    PhpBundle.message("inspection.php.deprecated.since.php85.deprecated.constant", name)
                )
            }

            // The name prefilter avoids resolving every class constant: the name must be one of
            // the pgsql transaction names or appear in some set of DEPRECATED_CLASS_CONSTANTS; the
            // declaring class is checked after resolution.
            override fun visitPhpClassConstantReference(reference: ClassConstantReference) {
                val name = reference.name ?: return
                if (!DEPRECATED_PDO_PGSQL_TRANSACTION_CONSTANTS.contains(name)) {
                    if (DEPRECATED_CLASS_CONSTANTS.values.none { name in it }) return
                }
                val field = resolveNonDeprecated(reference, Field::class.java) ?: return
                // Class constants resolve to Field here, and the declaring class decides which
                // table applies.
                val containingClass = field.containingClass ?: return
                // Check if this is a known deprecated class constant
                val deprecatedNames = DEPRECATED_CLASS_CONSTANTS.entries
                    .firstOrNull { PhpLangUtil.equalsClassNames(it.key, containingClass.fqn) }
                    ?.value
                // A match in DEPRECATED_CLASS_CONSTANTS reports "Class::NAME" and returns, so one
                // reference never gets both messages.
                if (deprecatedNames != null && name in deprecatedNames) {
                    val shortClassName = PhpLangUtil.toPresentableFQN(containingClass.fqn)
                    holder.registerProblem(
                        reference,
                        PhpBundle.message("inspection.php.deprecated.since.php85.deprecated.constant", "$shortClassName::$name")
                    )
                    return
                }
                // Check PDO\Pgsql transaction state constants
                if (PhpLangUtil.equalsClassNames(containingClass.fqn, "\\Pdo\\Pgsql")
                    && DEPRECATED_PDO_PGSQL_TRANSACTION_CONSTANTS.contains(name)
                ) {
                    holder.registerProblem(
                        reference,
                        PhpBundle.message("inspection.php.deprecated.since.php85.pdo.pgsql.transaction.constant", name)
                    )
                }
            }

            // For ArrayObject or ArrayIterator, a literal array argument is skipped outright, and
            // other arguments are reported only when their inferred type holds an object type;
            // arguments that are not typed elements are skipped; a new \PDO goes to the URI check.
            override fun visitPhpNewExpression(expression: NewExpression) {
                val classRef = expression.classReference ?: return
                val fqn = classRef.fqn ?: return
                if (PhpLangUtil.equalsClassNames(fqn, "\\ArrayObject") || PhpLangUtil.equalsClassNames(fqn, "\\ArrayIterator")) {
                    val firstArg = expression.getParameter(0) ?: return
                    if (firstArg is ArrayCreationExpression) return
                    val typed = firstArg as? PhpTypedElement ?: return
                    val type = typed.globalType
                    if (containsObjectType(type)) {
                        val name = classRef.name ?: return
                        holder.registerProblem(
                            expression,
                            PhpBundle.message("inspection.php.deprecated.since.php85.array.object.with.objects", name)
                        )
                    }
                } else if (PhpLangUtil.equalsClassNames(fqn, "\\PDO")) {
                    checkPdoUriSchemeArg(expression)
                }
            }

            // Flags an index that is null or typed only as null, such as $a[null]; accesses
            // without an index value, like $a[], return early.
            override fun visitPhpArrayAccessExpression(expression: ArrayAccessExpression) {
                val indexValue = expression.index?.value ?: return
                if (isNullExpression(indexValue)) {
                    holder.registerProblem(
                        indexValue,
                        PhpBundle.message("inspection.php.deprecated.since.php85.null.array.offset")
                    )
                }
            }

            // Any variable named http_response_header is reported, wherever it appears.
            override fun visitPhpVariable(variable: Variable) {
                if (PhpLangUtil.equalsVariableNames(variable.name, "http_response_header")) {
                    holder.registerProblem(
                        variable,
                        PhpBundle.message("inspection.php.deprecated.since.php85.http.response.header")
                    )
                }
            }

            // PhpConstantRedeclarationUtil invokes the callback once for each name element it
            // finds, and every problem shares the same fix array.
            override fun visitPhpConstant(constant: Constant) {
                PhpConstantRedeclarationUtil.findRedeclaration(constant) { nameElement ->
                    holder.registerProblem(
                        nameElement,
                        PhpBundle.message("inspection.php.deprecated.since.php85.constant.redeclaration", constant.name),
                        *CONSTANT_REDECLARATION_FIXES
                    )
                }
            }

            // The map entry is looked up again to get the replacement text, so $pdo->pgsqlGetPid()
            // on a method declared in \PDO reports with "Pdo\Pgsql::getPid" in the message.
            private fun checkPdoDriverMethod(reference: MethodReference, name: String) {
                val driverEntry = DEPRECATED_PDO_DRIVER_METHODS.entries
                    .firstOrNull { PhpLangUtil.equalsMethodNames(it.key, name) } ?: return
                val method = resolveNonDeprecated(reference, Method::class.java) ?: return
                val containingClass = method.containingClass ?: return
                if (!PhpLangUtil.equalsClassNames(containingClass.fqn, "\\PDO")) return
                val nameNode = reference.nameNode?.psi ?: return
                holder.registerProblem(
                    nameNode,
                    PhpBundle.message("inspection.php.deprecated.since.php85.pdo.driver.method", name, driverEntry.value)
                )
            }

            // Any method named connect qualifies only when it resolves to a non-deprecated
            // declaration in \PDO; its first argument then gets the same URI check as the PDO
            // constructor.
            private fun checkPdoConnectUriScheme(reference: MethodReference) {
                val method = resolveNonDeprecated(reference, Method::class.java) ?: return
                val containingClass = method.containingClass ?: return
                if (!PhpLangUtil.equalsClassNames(containingClass.fqn, "\\PDO")) return
                checkPdoUriSchemeArg(reference)
            }

            // Returns the resolved element only when it is NOT marked deprecated; null otherwise.
            private fun <T : PhpNamedElement> resolveNonDeprecated(reference: PhpReference, clazz: Class<T>): T? {
                // Only the first strict candidate is considered, so other declarations with the
                // same name are ignored.
                val resolved = reference.multiResolveStrict(clazz).firstOrNull() ?: return null
                val named = resolved as PhpNamedElement
                if (named.isDeprecated) return null
                return named as T
            }

            // Returns the first strictly resolved Function, but only if its FQN equals the given one.
            private fun resolveBuiltinFunction(reference: FunctionReference, fqn: String): Function? =
                reference.multiResolveStrict(Function::class.java)
                    .firstOrNull()
                    ?.takeIf { it.fqn == fqn }

            // Only a string literal second argument is checked, and the lookup is case-sensitive,
            // so settype($x, "integer") gets a fix to "int", while "binary" is not reported
            // because it is missing from CANONICAL_TYPE_MAP.
            private fun checkSettypeNonCanonical(reference: FunctionReference) {
                if (resolveBuiltinFunction(reference, "\\settype") == null) return
                val typeParam = reference.getParameter(1) ?: return
                if (typeParam is StringLiteralExpression) {
                    val typeArg = typeParam.contents
                    val canonicalType = CANONICAL_TYPE_MAP[typeArg] ?: return
                    holder.registerProblem(
                        typeParam,
                        PhpBundle.message("inspection.php.deprecated.since.php85.settype.non.canonical", typeArg),
                        SettypeCanonicalTypeFix(canonicalType)
                    )
                }
            }

            // Resolves on its own and accepts any of the three directory functions through
            // DIR_FUNCTIONS; the message uses the resolved function's name.
            private fun checkNullDirArg(reference: FunctionReference) {
                val function = reference.multiResolveStrict(Function::class.java).firstOrNull() ?: return
                if (function.fqn !in DIR_FUNCTIONS) return
                val param = reference.getParameter(0) ?: return
                if (isNullExpression(param)) {
                    holder.registerProblem(
                        param,
                        PhpBundle.message("inspection.php.deprecated.since.php85.null.dir.function", function.name)
                    )
                }
            }

            // Only literal arguments are checked; "ab", an empty string, or one char at or above
            // 0x80 after unescaping is reported.
            private fun checkOrdMultibyte(reference: FunctionReference) {
                if (resolveBuiltinFunction(reference, "\\ord") == null) return
                val param = reference.getParameter(0) ?: return
                if (param is StringLiteralExpression && isNotSingleByte(param)) {
                    holder.registerProblem(
                        param,
                        PhpBundle.message("inspection.php.deprecated.since.php85.ord.multibyte")
                    )
                }
            }

            // Literal values only: chr(256) and chr(-1) are reported, while variables and
            // non-decimal literals are not.
            private fun checkChrOutOfRange(reference: FunctionReference) {
                if (resolveBuiltinFunction(reference, "\\chr") == null) return
                val param = reference.getParameter(0) ?: return
                if (isOutOfChrRange(param)) {
                    holder.registerProblem(
                        param,
                        PhpBundle.message("inspection.php.deprecated.since.php85.chr.out.of.range")
                    )
                }
            }

            // Reports the whole call when an argument is present for exclude_disabled, given by
            // name or at position 0.
            private fun checkGetDefinedFunctionsParam(reference: FunctionReference) {
                if (resolveBuiltinFunction(reference, "\\get_defined_functions") == null) return
                if (reference.getParameter("exclude_disabled", 0) != null) {
                    holder.registerProblem(
                        reference,
                        PhpBundle.message("inspection.php.deprecated.since.php85.get.defined.functions.param")
                    )
                }
            }

            // Same pattern as above, for key_length at position 2.
            private fun checkOpensslPkeyDeriveParam(reference: FunctionReference) {
                if (resolveBuiltinFunction(reference, "\\openssl_pkey_derive") == null) return
                if (reference.getParameter("key_length", 2) != null) {
                    holder.registerProblem(
                        reference,
                        PhpBundle.message("inspection.php.deprecated.since.php85.openssl.pkey.derive.param")
                    )
                }
            }

            // Same pattern as above, for context at position 3.
            private fun checkFinfoBufferParam(reference: FunctionReference) {
                if (resolveBuiltinFunction(reference, "\\finfo_buffer") == null) return
                if (reference.getParameter("context", 3) != null) {
                    holder.registerProblem(
                        reference,
                        PhpBundle.message("inspection.php.deprecated.since.php85.finfo.buffer.param")
                    )
                }
            }

            // Only the string-literal form of the callback is matched, compared with
            // equalsFunctionNames; a closure or array callable is never reported.
            private fun checkSplAutoloadUnregister(reference: FunctionReference) {
                if (resolveBuiltinFunction(reference, "\\spl_autoload_unregister") == null) return
                val param = reference.getParameter("callback", 0) ?: return
                if (param is StringLiteralExpression && PhpLangUtil.equalsFunctionNames(param.contents, "spl_autoload_call")) {
                    holder.registerProblem(
                        reference,
                        PhpBundle.message("inspection.php.deprecated.since.php85.spl.autoload.unregister")
                    )
                }
            }

            // Reports the whole call when the first argument is null or typed only as null.
            private fun checkArrayKeyExistsNull(reference: FunctionReference) {
                if (resolveBuiltinFunction(reference, "\\array_key_exists") == null) return
                val param = reference.getParameter(0) ?: return
                if (isNullExpression(param)) {
                    holder.registerProblem(
                        reference,
                        PhpBundle.message("inspection.php.deprecated.since.php85.array.key.exists.null")
                    )
                }
            }

            // Shared by the PDO constructor and connect calls, and checks only a literal DSN; a
            // DSN built in a variable is not checked.
            private fun checkPdoUriSchemeArg(callExpression: ParameterListOwner) {
                val firstArg = callExpression.getParameter(0) ?: return
                if (firstArg is StringLiteralExpression && firstArg.contents.startsWith("uri:")) {
                    holder.registerProblem(
                        firstArg,
                        PhpBundle.message("inspection.php.deprecated.since.php85.pdo.uri.scheme")
                    )
                }
            }
        }
}

/**
 * Keys are lowercase because the cast keyword is lowercased before the lookup; "binary" maps to
 * "string".
 */
internal val STANDARD_CAST_MAP: Map<String, String> = mapOf(
    "integer" to "int",
    "boolean" to "bool",
    "double" to "float",
    "binary" to "string",
)

/**
 * Looked up with the literal contents exactly as written, so "Integer" does not match.
 */
internal val CANONICAL_TYPE_MAP: Map<String, String> = mapOf(
    "integer" to "int",
    "boolean" to "bool",
    "double" to "float",
)

/**
 * Matched against the short reference name by exact, case-sensitive set membership.
 */
internal val DEPRECATED_GLOBAL_CONSTANTS = setOf(
    "FILTER_DEFAULT",
    "DATE_RFC7231",
)

/**
 * Keys carry a leading backslash and are compared with equalsClassNames against the FQN of the
 * constant's declaring class.
 */
internal val DEPRECATED_CLASS_CONSTANTS: Map<String, Set<String>> = mapOf(
    "\\DateTimeInterface" to setOf("RFC7231"),
    "\\PDO" to setOf("ERRMODE_WARNING"),
)

/**
 * Keys are matched with equalsMethodNames; the values are only shown in messages as the
 * replacement.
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

/**
 * Reported only when the constant is declared in \Pdo\Pgsql.
 */
internal val DEPRECATED_PDO_PGSQL_TRANSACTION_CONSTANTS = setOf(
    "TRANSACTION_IDLE",
    "TRANSACTION_ACTIVE",
    "TRANSACTION_INTRANS",
    "TRANSACTION_INERROR",
    "TRANSACTION_UNKNOWN",
)

/**
 * Compared with the resolved function FQN using exact string equality.
 */
internal val DIR_FUNCTIONS = setOf("\\readdir", "\\rewinddir", "\\closedir")

private const val PDO_URI_DSN_PREFIX = "uri:"

/**
 * A single fix instance, spread into every constant redeclaration problem.
 */
internal val CONSTANT_REDECLARATION_FIXES = arrayOf(
    PhpRemoveStatementQuickFix(
        "constant assignment",
        Constant.INSTANCEOF,
        PhpTokenTypes.opCOMMA
    )
)

/**
 * A null literal counts, and so does an element whose inferred type is exactly the single type
 * \null; a union such as int|null has two types and returns false.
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
 * Unescaping follows the quote style, so "\x41" becomes one char "A" and returns false, while
 * '\x41' stays four chars and returns true.
 */
internal fun isNotSingleByte(literal: StringLiteralExpression): Boolean {
    val unescaped = PhpStringUtil.unescapeText(literal.contents, literal.isSingleQuote)
    return unescaped.length != 1 || unescaped[0] >= '\u0080'
}

// True when the integer literal (optionally negated) lies outside 0..255
internal fun isOutOfChrRange(element: PsiElement): Boolean {
    // Only a minus sign in front of a literal is handled: for "-1" the operand 1 is negated to -1
    // and reported, and other unary operators return false.
    if (element is UnaryExpression) {
        val operation = element.operation
        if (operation != null && PhpPsiUtil.isOfType(operation, PhpTokenTypes.opMINUS)) {
            val operandText = element.value?.text ?: return false
            val num = operandText.toLongOrNull() ?: return false
            return !(0 <= -num && -num < 256)
        }
        return false
    }
    // Text that toLongOrNull rejects, such as "0x10" or a number beyond Long, returns false, so
    // only plain decimal literals can be reported; "256" is out of range.
    val text = element.text ?: return false
    val num = text.toLongOrNull() ?: return false
    return !(0 <= num && num < 256)
}

/**
 * True when any inferred type is a non-primitive class type, so {\array, \Foo} gives true because
 * of \Foo, while {\array} or {\mixed} gives false.
 */
internal fun containsObjectType(type: PhpType): Boolean {
    return type.types.any { typeName ->
        !PhpType.isPrimitiveType(typeName) &&
                typeName != "\\array" && typeName != "\\null" && typeName != "\\mixed" &&
                (typeName.startsWith("\\") || PhpType.isAnonymousClass(typeName))
    }
}

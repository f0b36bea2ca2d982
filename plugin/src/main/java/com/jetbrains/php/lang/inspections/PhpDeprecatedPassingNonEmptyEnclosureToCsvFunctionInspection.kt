/*
 * Reports calls to CSV functions and SplFileObject methods whose enclosure argument is a non-empty
 * string literal, for PHP 8.4 and later. Function visits and method visits each build a lookup
 * name and share doCheckReference, which runs cheap syntactic checks before resolving the call.
 */
package com.jetbrains.php.lang.inspections

import com.intellij.codeInspection.ProblemsHolder
import com.intellij.psi.PsiElementVisitor
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.config.PhpLanguageLevel
import com.jetbrains.php.lang.psi.elements.Function
import com.jetbrains.php.lang.psi.elements.FunctionReference
import com.jetbrains.php.lang.psi.elements.MethodReference
import com.jetbrains.php.lang.psi.elements.impl.StringLiteralExpressionImpl
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor

/**
 * Values are zero-based positions of $enclosure: in fputcsv($f, $row, ',', '"') the enclosure is
 * the fourth argument, index 3. Method keys use the "Class.method" form, which is compared with
 * the resolved fqn after its leading backslash is trimmed.
 */
private val CSV_FUNCTIONS = mapOf(
    "fputcsv" to 3,
    "fgetcsv" to 3,
    "str_getcsv" to 2,
    "SplFileObject.setCsvControl" to 1,
    "SplFileObject.fputcsv" to 2,
    "SplFileObject.fgetcsv" to 1
)

/**
 * Passing a non-empty string value for $enclosure parameter of csv functions ([CSV_FUNCTIONS])
 * is deprecated.
 */
class PhpDeprecatedPassingNonEmptyEnclosureToCsvFunctionInspection : PhpInspection() {
    override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor {
        return object : PhpElementVisitor() {
            override fun visitPhpMethodReference(reference: MethodReference) {
                val classRef = reference.classReference ?: return
                // Only receivers whose inferred type includes \SplFileObject are checked, so other
                // classes with a fputcsv method are skipped.
                if (!classRef.globalType.types.contains("\\SplFileObject")) {
                    return
                }

                val name = "SplFileObject.${reference.name}"
                doCheckReference(name, reference)
            }

            override fun visitPhpFunctionCall(reference: FunctionReference) {
                val name = reference.name ?: return
                doCheckReference(name, reference)
            }

            private fun doCheckReference(name: String, reference: FunctionReference) {
                val paramIndex = CSV_FUNCTIONS[name] ?: return
                val param = reference.getParameter("enclosure", paramIndex) ?: return
                // Only literals are judged: a variable or constant holding the enclosure is never
                // reported, and an empty literal passes the next check.
                if (param !is StringLiteralExpressionImpl) {
                    return
                }

                if (param.contents.isEmpty()) {
                    return
                }

                val function = reference.multiResolveStrict(Function::class.java).firstOrNull()
                               ?: return
                if (!CSV_FUNCTIONS.containsKey(function.fqn.trimStart('\\'))) {
                    return
                }

                holder.registerProblem(
                    param, PhpBundle.message("inspection.php.passing.non.empty.enclosure.to.csv.function.is.deprecated"))
            }
        }
    }

    override fun getMinimumSupportedLanguageLevel() = PhpLanguageLevel.PHP840
}

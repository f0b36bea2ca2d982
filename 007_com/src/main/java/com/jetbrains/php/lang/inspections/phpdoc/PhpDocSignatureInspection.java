/*
 * Reports PHPDoc comments of functions and methods whose @param and @return tags disagree with the
 * declared signature. The visitor built in buildVisitor hands each documented function to
 * checkSignature. checkSignature pairs parameters with the tags collected by getNonGlobalTags,
 * flags missing, mismatched and surplus tags, then compares any @return tag with the inferred
 * return type. All type comparisons go through typesMatch, and every reported problem offers the
 * same shared update quick fix.
 */
package com.jetbrains.php.lang.inspections.phpdoc;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.containers.hash.LinkedHashMap;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocReturnTag;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Map;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpDocSignatureInspection extends PhpInspection {

    /**
     * A single fix instance, wrapped in FIXES so that each registered problem offers the same fix
     * object.
     */
    static final UpdatePhpDocQuickFix UPDATE_PHP_DOC_QUICK_FIX = new UpdatePhpDocQuickFix();
    private static final LocalQuickFix[] FIXES = {UPDATE_PHP_DOC_QUICK_FIX};

    @NotNull
    public PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, boolean isOnTheFly) {
        final PhpElementVisitor visitor = new PhpElementVisitor() {
            @Override
            public void visitPhpFunction(Function function) {
                PhpDocComment comment = function.getDocComment();
                // Functions without a doc comment, or whose comment carries an inheritDoc tag, are
                // not checked at all.
                if (comment == null || comment.hasInheritDocTag()) {
                    return;
                }
                checkSignature(comment, function, holder);
            }

            @Override
            public void visitPhpMethod(Method method) {
                // A Method is a Function here, so methods reuse the function check unchanged.
                visitPhpFunction(method);
            }
        };
        assert visitor != null;
        return visitor;
    }

    @Nls
    @NotNull
    public String getDisplayName() {
        String message = PhpBundle.message("inspection.doc.signature");
        assert message != null;
        return message;
    }

    private static void checkSignature(@NotNull PhpDocComment comment, @NotNull Function function, ProblemsHolder holder) {
        Parameter[] parameters = function.getParameters();
        // map of {param name => PHPDocParamTag}
        LinkedHashMap<String, PhpDocParamTag> paramTags = getNonGlobalTags(comment, function);
        // map of {param name => Parameter}
        Map<String, Parameter> parameterMap = new LinkedHashMap<String, Parameter>();

        // iterating function parameters
        String paramName;
        for (Parameter parameter : parameters) {
            paramName = parameter.getName();

            // Parameters with no name are skipped entirely, so they are neither reported nor
            // available to match a tag in the second pass.
            if (StringUtil.isEmpty(paramName)) {  // corrupted parameters
                continue;
            }

            parameterMap.put(paramName, parameter);  // for the next step

            if (paramTags.containsKey(paramName)) {
                // types check
                PhpType docType = PhpDocUtil.getParamType(paramTags.get(paramName), function);

                // The declared type is resolved against the project before comparison, and a
                // mismatch is reported on the tag rather than on the parameter.
                if (!typesMatch(docType, parameter.getType().global(parameter.getProject()))) {
                    holder.registerProblem(paramTags.get(paramName), "Argument type does not match", FIXES);
                }
            } else {
                holder.registerProblem(parameter, "Argument PHPDoc missing", FIXES);
            }
        }

        // unmatched PHPDoc comments
        for (String name : paramTags.keySet()) {
            // A tag for a name not among the named parameters is surplus, e.g. @param $b on a
            // function f($a).
            if (!parameterMap.containsKey(name)) {
                holder.registerProblem(paramTags.get(name), "PHPDoc for non-existing argument", FIXES);
            }
        }

        // Without a @return tag there is nothing to compare; its absence is not reported by this
        // inspection.
        PhpDocReturnTag returnTag = comment.getReturnTag();
        if (returnTag == null) {
            return;
        }
        if (!typesMatch(returnTag.getType(), getReturnType(function))) {
            holder.registerProblem(returnTag, "Return type does not match", FIXES);
        }
    }

    private static LinkedHashMap<String, PhpDocParamTag> getNonGlobalTags(PhpDocComment comment,
                                                                          Function function) {
        LinkedHashMap<String, PhpDocParamTag> nonGlobalTags = new LinkedHashMap<String, PhpDocParamTag>();

        int paramIndex = 0;
        PhpDocParamTag paramTag;
        String paramName;
        Parameter[] funcParameters = function.getParameters();

        for (PhpDocParamTag t : comment.getParamTags()) {
            paramTag = t;
            if (!paramTag.getText().startsWith("@global")) {
                paramName = PhpDocUtil.getParamName(paramTag, function);
                if (paramName == null) {
                    paramName = paramIndex < funcParameters.length ? funcParameters[paramIndex].getName() : null;
                }

                if (paramName != null) {
                    nonGlobalTags.put(paramName, paramTag);
                }

                // The position advances even when the tag was dropped, keeping positions aligned
                // with the order of non-global tags.
                paramIndex++;
            }
        }

        return nonGlobalTags;
    }

    /**
     * Inferred return type resolved against the project; the missing-return-tag fix uses it as
     * well.
     */
    static PhpType getReturnType(Function function) {
        return function.getType().global(function.getProject());
    }

    static String getReturnTypeString(Function function) {
        PhpType funcType = getReturnType(function);
        String typeStr = funcType.toStringResolved();
        // An empty resolved type is presented as mixed.
        if (typeStr.isEmpty()) {
            typeStr = "mixed";
        }
        return typeStr;
    }

    /**
     * Returns true when the documented type covers the actual type. Equal types match, and a doc
     * type containing mixed matches anything. Otherwise every subtype of the actual type must be
     * nullable (prefixed with ?), NULL, listed in the doc type, or array while the doc type holds
     * an element-typed array. E.g. doc int[] against array|null matches, while doc int against
     * string fails.
     */
    static boolean typesMatch(PhpType docType, PhpType paramType) {
        if (docType.equals(paramType)) {
            return true;
        }

        boolean docContainsArray = false;
        for (String subtype: docType.getTypes()) {
            if ("mixed".equalsIgnoreCase(PhpLangUtil.toPresentableFQN(subtype))) {
                return true;
            }

            // An index above zero needs an element type before the bracket, so a subtype beginning
            // with [ does not count as an array.
            if (subtype.indexOf('[') > 0) {
                docContainsArray = true;
            }
        }

        for (String subtype: paramType.getTypes()) {
            if (StringUtil.startsWithChar(subtype, '?') ||
                    "NULL".equalsIgnoreCase(PhpLangUtil.toPresentableFQN(subtype)) ||
                    docType.getTypes().contains(subtype) ||
                    ("array".equals(PhpLangUtil.toPresentableFQN(subtype)) && docContainsArray)) {
                continue;
            }

            // One uncovered subtype makes the whole match fail.
            return false;
        }

        return true;
    }
}

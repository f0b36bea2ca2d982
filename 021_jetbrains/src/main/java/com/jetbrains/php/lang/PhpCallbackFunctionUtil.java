/*
 * Classifies PHP calls whose arguments name functions, classes, methods or properties, and builds
 * callback descriptors from the argument under the caret. Static name sets are filled once in the
 * static block and drive the is*Callback checks, which take the argument index from
 * getSelectedParameterIndex. constructCallback first tries a member callback: the first two
 * arguments of method_exists or property_exists, or the first two values of an enclosing array
 * literal. Failing that, it falls back to a bare string literal. A member element resolves its
 * class through references first, then through the expression's inferred type and the project
 * index.
 */
package com.jetbrains.php.lang;

import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.refactoring.PhpNameSuggestionUtil;

import gnu.trove.THashSet;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpCallbackFunctionUtil {
    /**
     * Functions whose argument names a function; isStandardFunctionCallbackFunction matches them
     * at any argument index.
     */
    private static final Set<String> functionCallback = new THashSet<String>();
    /**
     * Functions whose argument names a class; the static block also copies every
     * existsClassCallbacks entry into it.
     */
    private static final Set<String> classCallback = new THashSet<String>();
    private static final Set<String> existsClassCallbacks = new THashSet<String>();
    /**
     * Holds method_exists, property_exists and function_exists; together with existsClassCallbacks
     * it forms the isExistsCallbackFunction check.
     */
    private static final Set<String> existsCallbacks = new THashSet<String>();

    private final static String METHOD_CALLBACK = "method_exists";
    private final static String FIELD_CALLBACK = "property_exists";
    private static final String FUNCTION_EXISTS = "function_exists";

    static {
        functionCallback.add(FUNCTION_EXISTS);
        functionCallback.add("unregister_tick_function");

        existsClassCallbacks.add("class_exists");
        existsClassCallbacks.add("interface_exists");
        existsClassCallbacks.add("trait_exists");

        classCallback.add("__autoload");
        classCallback.add("class_alias");
        classCallback.add("get_class_methods");
        classCallback.add("get_class_vars");
        classCallback.add("get_parent_class");
        classCallback.add("is_a");
        classCallback.add("is_subclass_of");

        // The copy runs after existsClassCallbacks is filled, so class_exists, interface_exists
        // and trait_exists also count as class callbacks. Names added to existsClassCallbacks
        // after this line would not reach classCallback.
        classCallback.addAll(existsClassCallbacks);

        existsCallbacks.add(METHOD_CALLBACK);
        existsCallbacks.add(FIELD_CALLBACK);
        // function_exists is in both functionCallback and existsCallbacks, so it counts as an
        // exists check and also as a function callback.
        existsCallbacks.add(FUNCTION_EXISTS);
    }

    public static boolean isExistsCallbackFunction(@NotNull FunctionReference function) {
        String name = function.getName();
        return existsCallbacks.contains(name) || existsClassCallbacks.contains(name);
    }

    public static boolean isClassCallbackFunction(@NotNull FunctionReference function, int selectedIndex) {
        String name = function.getName();
        // && binds tighter than ||, so a name in the class list matches at any index, while
        // method_exists and property_exists match only for their first argument. For example,
        // method_exists($obj, 'foo') is true at index 0 and false at index 1.
        return classCallback.contains(name) ||
                selectedIndex == 0 &&
                        (METHOD_CALLBACK.equals(name) || FIELD_CALLBACK.equals(name));

    }

    public static boolean isMethodCallbackFunction(@NotNull FunctionReference function, int selectedIndex) {
        // Index 1 of method_exists is the method name; the object or class at index 0 is covered
        // by isClassCallbackFunction.
        return METHOD_CALLBACK.equals(function.getName()) && selectedIndex == 1;
    }

    public static boolean isFieldCallbackFunction(@NotNull FunctionReference function, int selectedIndex) {
        return FIELD_CALLBACK.equals(function.getName()) && selectedIndex == 1;
    }

    public static boolean isFunctionCallbackFunction(@NotNull FunctionReference function, int selectedIndex) {
        // Standard names match at any index. Otherwise the call is resolved, and the declared
        // parameter at selectedIndex must be documented as callable. An index of -1, an unresolved
        // call or an index past the declared parameters gives false; for example, index 3 on a
        // three-parameter function.
        boolean isStandardFunction = isStandardFunctionCallbackFunction(function);
        if (!isStandardFunction) {
            PsiElement element = function.resolve();
            if (selectedIndex != -1 && element instanceof Function) {
                Parameter[] parameters = ((Function)element).getParameters();
                if (parameters.length > selectedIndex) {
                    return isCallableParameter(parameters[selectedIndex]);
                }
            }

            return false;
        }
        return true;
    }

    public static boolean isStandardFunctionCallbackFunction(@NotNull FunctionReference function) {
        return functionCallback.contains(function.getName());
    }

    /**
     * Check for 'callable' types
     *
     * @param parameter callable function parameter
     */
    public static boolean isCallableParameter(@NotNull Parameter parameter) {
        // Only the PHPDoc @param type is inspected, so a parameter without a doc tag is never
        // treated as callable, whatever its declared type.
        PhpDocParamTag tag = parameter.getDocTag();
        if (tag == null) return false;
        return isCallable(tag.getType());
    }

    private static boolean isCallable(PhpType phpType) {

        Set<String> types = phpType.getTypes();

        // Matches the fully qualified spelling with a leading backslash; other entries are
        // ignored, so a union that contains \callable still counts.
        for (String t : types) {
            if ("\\callable".equals(t)) {
                return true;
            }
        }

        return false;
    }

    @Nullable
    public static PhpClass getFirstClassByReference(@NotNull PsiElement clazzElement) {
        // References are tried in their returned order and the first one resolving to a class
        // wins; references whose resolve gives null or a non-class are skipped.
        for (PsiReference reference : clazzElement.getReferences()) {
            PsiElement element = reference.resolve();
            if (element instanceof PhpClass) {
                return (PhpClass)element;
            }
        }

        return null;
    }

    @Nullable
    public static String getClassFqnByExpression(@Nullable PsiElement clazzElement) {
        // String literals give null here; their class names are found through references by
        // getFirstClassByReference.
        if (clazzElement instanceof PhpExpression && !(clazzElement instanceof StringLiteralExpression)) {
            PhpType phpType = ((PhpExpression)clazzElement).getType().global(clazzElement.getProject());
            // A type with an unknown part, more than one entry or a primitive entry yields null.
            // For example, an expression typed only \Foo gives \Foo, while \Foo|\Bar leaves fqn
            // null and returns null.
            if (!phpType.hasUnknown()) {
                String fqn = null;
                Set<String> types = phpType.getTypes();
                if (types.size() == 1) {
                    fqn = types.iterator().next();
                }
                return PhpType.isPrimitiveType(fqn) ? null : fqn;
            }
            return null;
        }
        return null;
    }

    @Nullable
    private static PsiElement getArrayValueContent(@Nullable PsiElement arrayValueElement) {
        if (arrayValueElement == null) {
            return null;
        }

        // Prefers a string literal child of the array value, such as 'run' in ['Foo', 'run'];
        // otherwise it takes an expression child such as a variable. The result is null for a null
        // value or one with neither.
        StringLiteralExpression innerStringElement =
                (StringLiteralExpression)PhpPsiUtil.getChildByCondition(arrayValueElement, StringLiteralExpression.INSTANCEOF);

        return innerStringElement == null
                ? PhpPsiUtil.getChildByCondition(arrayValueElement, PhpExpression.INSTANCEOF)
                : innerStringElement;
    }

    @Nullable
    public static String getCallbackString(@NotNull PsiElement callbackElement) {
        // Turns the element into text through PhpCodeInsightUtil, then collapses each doubled
        // backslash to one, so the literal text Ns\\Foo becomes Ns\Foo. Null text stays null.
        String name = PhpCodeInsightUtil.toString(callbackElement);
        if (name != null) {
            name = StringUtil.replace(name, "\\\\", "\\");
        }
        return name;
    }

    @Nullable
    public static PsiElement getParentParameterElement(@NotNull PsiElement expression) {
        // Matches an element whose direct parent is an argument list, so the search stops at the
        // whole argument the expression belongs to.
        Condition<PsiElement> argument = new Condition<PsiElement>() {
            @Override
            public boolean value(PsiElement element) {
                PsiElement parent = element.getParent();
                return parent instanceof ParameterList;
            }
        };
        return PhpPsiUtil.getParentByCondition(expression, false, argument);
    }

    /**
     * Returns the selected parameter index or
     * {@code -1} if the selected parameter index cannot be found
     *
     * @param selectedParameter selected parameter
     */
    public static int getSelectedParameterIndex(@NotNull PsiElement selectedParameter) {
        // The index counts the parent's PSI children and compares them by identity. It is the
        // argument position only when the parent is the argument list, and it stays -1 when the
        // element is not among the children.
        PsiElement parameterList = selectedParameter.getParent();
        int selectedIndex = -1;
        if (parameterList != null) {
            PsiElement[] children = parameterList.getChildren();
            for (int i = 0; i < children.length; i++) {
                if (selectedParameter == children[i]) {
                    selectedIndex = i;
                    break;
                }
            }
        }

        return selectedIndex;
    }

    @Nullable
    public static PhpCallbackElement constructCallback(@Nullable String functionName, @NotNull PsiElement currentElement) {
        PhpCallbackMemberElement memberCallback = constructCallbackForMember(functionName, currentElement);
        // A member callback takes precedence; only when none can be built is a string literal
        // accepted as a plain callback, and anything else gives null.
        return memberCallback == null ? constructCallbackFromStringLiteral(currentElement) : memberCallback;
    }

    @Nullable
    public static PhpCallbackElement constructCallbackFromStringLiteral(@Nullable PsiElement currentElement) {
        return currentElement instanceof StringLiteralExpression ? new PhpCallbackElement(currentElement) : null;
    }

    @Nullable
    public static PhpCallbackMemberElement constructCallbackForMember(@Nullable PsiElement currentElement) {
        // Uses the name of the nearest enclosing function call; a null element, or one with no
        // call around it, gives null.
        PsiElement function =
                currentElement != null
                        ? PhpPsiUtil.getParentByCondition(currentElement, true, FunctionReference.INSTANCEOF)
                        : null;
        return function != null ? constructCallbackForMember(((FunctionReference)function).getName(), currentElement) : null;
    }

    @Nullable
    public static PhpCallbackMemberElement constructCallbackForMember(@Nullable String functionName, @NotNull PsiElement currentElement) {
        // For method_exists and property_exists, the first two arguments are the object or class
        // and the member name. For example, method_exists($obj, 'run') gives class $obj and
        // callback 'run', and fewer than two arguments gives null.
        if (PhpLangUtil.equalsFunctionNames(functionName, METHOD_CALLBACK) ||
                PhpLangUtil.equalsFunctionNames(functionName, FIELD_CALLBACK)) {
            PsiElement parameterList = PhpPsiUtil.getParentByCondition(currentElement, false, ParameterList.INSTANCEOF);
            PsiElement[] parameters = parameterList == null ? null : parameterList.getChildren();
            return parameters != null && parameters.length >= 2
                    ? new PhpCallbackMemberElement(parameters[0], parameters[1])
                    : null;
        }

        // Other calls are handled as array callbacks such as ['Foo', 'bar'], using the nearest
        // enclosing array literal, so the element may be either value.
        PsiElement array = PhpPsiUtil.getParentByCondition(currentElement, false, ArrayCreationExpression.INSTANCEOF);
        return array != null ? constructCallbackElementFromArray(array) : null;
    }

    @Nullable
    private static PhpCallbackMemberElement constructCallbackElementFromArray(@NotNull PsiElement arrayCreationExpression) {
        // The first ARRAY_VALUE supplies the class and the next one after it supplies the member;
        // if either has no usable content, the result is null.
        final PsiElement firstArrayValue = PhpPsiUtil.getChildOfType(arrayCreationExpression, PhpElementTypes.ARRAY_VALUE);
        PsiElement classElement = PhpCallbackFunctionUtil.getArrayValueContent(firstArrayValue);
        if (classElement == null) {
            return null;
        }

        // Holds because getArrayValueContent returns null for a null value, which already returned
        // above.
        assert firstArrayValue != null;
        PsiElement callbackElement =
                PhpCallbackFunctionUtil.getArrayValueContent(PhpPsiUtil.getChildOfType(arrayCreationExpression,
                        PhpElementTypes.ARRAY_VALUE, firstArrayValue));

        return callbackElement == null ? null : new PhpCallbackMemberElement(classElement, callbackElement);
    }

    public static class PhpCallbackElement {
        /**
         * The argument that names the function or member; the callback text and parameter list are
         * derived from it.
         */
        private PsiElement myCallbackElement;

        public PhpCallbackElement(@NotNull PsiElement callback) {
            myCallbackElement = callback;
        }

        public PsiElement getCallbackElement() {
            return myCallbackElement;
        }

        @NotNull
        public String getCallbackText() {
            // notNullize maps a missing callback string to an empty one.
            String s = StringUtil.notNullize(PhpCallbackFunctionUtil.getCallbackString(myCallbackElement));
            if (s == null) {
                //noinspection ConstantConditions
                throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null",
                        "com/jetbrains/php/lang/PhpCallbackFunctionUtil$PhpCallbackElement",
                        "getCallbackText"));
            }
            return s;
        }

        /**
         * Only an array literal in the argument right after the callback adds names; any other
         * shape yields "()". For ('f', [$user, 5]), each value gets a suggested name plus its
         * position, giving "($<name>0,$<name>1)", so repeated suggestions stay distinct.
         */
        public String constructParameterList() {
            PsiElement parameterElement = PhpCallbackFunctionUtil.getParentParameterElement(myCallbackElement);
            final StringBuilder builder = new StringBuilder("(");
            if (parameterElement instanceof PhpPsiElement) {
                final PsiElement nextParameter = ((PhpPsiElement)parameterElement).getNextPsiSibling();
                // The sibling must share the same argument list, so a callback in the last
                // argument does not pick up an element outside the call.
                if (nextParameter != null && nextParameter.getParent() == parameterElement.getParent()) {
                    // add parameters
                    if (nextParameter instanceof ArrayCreationExpression) {
                        PsiElement[] item = nextParameter.getChildren();
                        int length = item.length;
                        for (int i = 0; i < length; i++) {
                            if (i > 0) {
                                builder.append(",");
                            }
                            PsiElement value = item[i];
                            PsiElement content = PhpCallbackFunctionUtil.getArrayValueContent(value);
                            builder.append("$")
                                    .append(PhpNameSuggestionUtil.parameterNameByElement(content))
                                    .append(i);
                        }
                    }
                }
            }

            builder.append(")");
            return builder.toString();
        }
    }

    public static class PhpCallbackMemberElement extends PhpCallbackElement {
        /**
         * The class part of the callback: a string literal naming a class, or another expression
         * such as a variable holding an object.
         */
        private PsiElement myClassElement;

        public PhpCallbackMemberElement(@NotNull PsiElement clazzElement, @NotNull PsiElement callback) {
            super(callback);
            myClassElement = clazzElement;
        }

        public boolean isStaticRef() {
            // A class given as a string literal counts as a static reference; any other expression
            // counts as an instance.
            return myClassElement instanceof StringLiteralExpression;
        }

        public PsiElement getClassElement() {
            return myClassElement;
        }

        /**
         * Iterate references and resolve first resolved reference <p>
         * If references did not match, use the {@link PhpType} resolving,
         * because static callback could point to a variable or a field
         *
         * @return a class that is mapped to the holder expression or null if the class is not found
         */
        @Nullable
        public PhpClass resolveClassReference() {
            PhpClass phpClass = PhpCallbackFunctionUtil.getFirstClassByReference(myClassElement);
            if (phpClass != null) {
                return phpClass;
            }

            String fqn = PhpCallbackFunctionUtil.getClassFqnByExpression(myClassElement);
            PhpIndex index = PhpIndex.getInstance(myClassElement.getProject());
            // The inferred name is passed through toFQN before the index lookup; when several
            // classes share that name, the first one the index returns is used.
            Collection<PhpClass> classes = fqn == null ? null : index.getAnyByFQN(PhpLangUtil.toFQN(fqn));
            return classes != null && classes.size() > 0 ? classes.iterator().next() : null;
        }
    }
}

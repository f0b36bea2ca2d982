package com.jetbrains.php.codeInsight.dataFlow.type;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.hash.HashMap;
import com.jetbrains.php.codeInsight.dataFlow.PhpConditionDFAnalyzer;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpTypeConditionDFAnalyzer<E> extends PhpConditionDFAnalyzer<E> {

    /**
     * Maps PHP type-check functions to the type they prove when they return true; keys are lower
     * case because PHP function names are case-insensitive.
     */
    private static final Map<String, PhpType> myPrimitiveTypeCheckerFunctions = new HashMap<String, PhpType>();

    static {
        myPrimitiveTypeCheckerFunctions.put("is_array", PhpType.ARRAY);
        myPrimitiveTypeCheckerFunctions.put("is_bool", PhpType.BOOLEAN);
        myPrimitiveTypeCheckerFunctions.put("is_callable", PhpType.CALLABLE);
        myPrimitiveTypeCheckerFunctions.put("is_double", PhpType.FLOAT);
        myPrimitiveTypeCheckerFunctions.put("is_float", PhpType.FLOAT);
        myPrimitiveTypeCheckerFunctions.put("is_int", PhpType.INT);
        myPrimitiveTypeCheckerFunctions.put("is_integer", PhpType.INT);
        myPrimitiveTypeCheckerFunctions.put("is_long", PhpType.INT);
        myPrimitiveTypeCheckerFunctions.put("is_numeric", PhpType.NUMERIC);
        myPrimitiveTypeCheckerFunctions.put("is_object", PhpType.OBJECT);
        myPrimitiveTypeCheckerFunctions.put("is_real", PhpType.FLOAT);
        myPrimitiveTypeCheckerFunctions.put("is_resource", PhpType.RESOURCE);
        myPrimitiveTypeCheckerFunctions.put("is_scalar", PhpType.SCALAR);
        myPrimitiveTypeCheckerFunctions.put("is_string", PhpType.STRING);
    }

    /**
     * The type an is_* checker function narrows its argument to, or null when the name is no such
     * checker.
     */
    @Nullable
    public static PhpType getTypeFromPrimitiveTypeChecker(@Nullable String name) {
        return name == null ? null : myPrimitiveTypeCheckerFunctions.get(name.toLowerCase());
    }

    /**
     * The names of the is_* checkers whose whole type the given type holds (true and false count as
     * bool); e.g. is_int, is_integer and is_long for int. Empty when no checker fits.
     */
    @NotNull
    public static Collection<String> getPrimitiveTypeCheckerTypeFromName(@Nullable PhpType type) {
        final Collection<String> result = new TreeSet<>();
        if (type == null) return result;
        final Set<String> types = new HashSet<>(type.getTypes());
        if (types.contains(PhpType._TRUE) || types.contains(PhpType._FALSE)) types.add(PhpType._BOOL);
        for (Map.Entry<String, PhpType> entry : myPrimitiveTypeCheckerFunctions.entrySet()) {
            if (types.containsAll(entry.getValue().getTypes())) result.add(entry.getKey());
        }
        return result;
    }

    /**
     * Set once a check fixed the whole type of the tracked element, e.g. `$x instanceof Foo` taken
     * as true, so a walk looking for its type may stop there.
     */
    private boolean myCompleteTypeComputed;

    public boolean completeTypeComputed() {
        return myCompleteTypeComputed;
    }

    @Override
    @NotNull
    public E performDFA(@Nullable PsiElement condition, final boolean result) {
        if (condition instanceof BinaryExpression) {
            final BinaryExpression binaryExpression = (BinaryExpression)condition;
            final PsiElement operation = binaryExpression.getOperation();
            if (operation != null &&
                (PhpPsiUtil.isOfType(operation, PhpTokenTypes.kwINSTANCEOF) || PhpPsiUtil.isOfType(operation, PhpTokenTypes.opIDENTICAL))) {
                // A true outcome gives the type; a false instanceof leaves x the types it had but T.
                if (result) {
                    final PsiElement rightOperand = binaryExpression.getRightOperand();
                    // The right operand supplies the type, so it must be a typed element.
                    if (rightOperand instanceof PhpTypedElement) {
                        final PsiElement leftOperand = binaryExpression.getLeftOperand();
                        // The literal false is typed bool; what is identical to it is false.
                        final E res = PhpLangUtil.isFalse(rightOperand) ? tryEvaluate(leftOperand, PhpType.FALSE)
                                                                        : tryEvaluate(leftOperand, rightOperand);
                        if (res != null) {
                            myCompleteTypeComputed = true;
                            //noinspection ConstantConditions
                            return res;
                        }
                    }
                }
                else if (PhpPsiUtil.isOfType(operation, PhpTokenTypes.kwINSTANCEOF) &&
                         binaryExpression.getRightOperand() instanceof ClassReference) {
                    final String fqn = ((ClassReference)binaryExpression.getRightOperand()).getFQN();
                    final E res = tryEvaluateFailedCheck(binaryExpression.getLeftOperand(), t -> PhpLangUtil.equalsClassNames(t, fqn));
                    if (res != null) {
                        return res;
                    }
                }
            }
        }
        else if (condition instanceof MethodReference) {
            // method calls are left to the base analysis
        }
        else if (condition instanceof FunctionReference) {
            final FunctionReference functionReference = (FunctionReference)condition;
            final String functionName = functionReference.getName();
            if (StringUtil.isNotEmpty(functionName)) {
                // Lower-cased to match the map keys, so "Is_Array" narrows just like "is_array".
                final PhpType type = myPrimitiveTypeCheckerFunctions.get(functionName.toLowerCase());
                if (type != null) {
                    if (result) {
                        final PsiElement[] parameters = functionReference.getParameters();
                        // Only the first argument is checked; a call with no arguments narrows
                        // nothing.
                        if (parameters.length > 0) {
                            final PsiElement parameter = parameters[0];
                            final E res = tryEvaluate(parameter, type);
                            if (res != null) {
                                myCompleteTypeComputed = true;
                                //noinspection ConstantConditions
                                return res;
                            }
                        }
                    }
                    else if (functionReference.getParameters().length > 0) {
                        final E res = tryEvaluateFailedCheck(functionReference.getParameters()[0], t ->
                          PhpType.intersects(type, new PhpType().add(t)) || type == PhpType.ARRAY && PhpType.isPluralType(t));
                        if (res != null) {
                            return res;
                        }
                    }
                }
            }
        }
        // Falls through here when no narrowing applied; the result may still be null despite the
        // NotNull annotation.
        final E super_res = super.performDFA(condition, result);
        if (super_res != null) {
            //noinspection ConstantConditions
            return super_res;
        }
        //noinspection ConstantConditions
        return null;
    }

    /**
     * Where a type check on a variable failed: the types it had at the check but those the check holds for, or null
     * when that leaves out none of them (or all of them) or the variable is not the one tracked.
     */
    @Nullable
    private E tryEvaluateFailedCheck(@Nullable PsiElement anchor, @NotNull Predicate<String> holdsFor) {
        if (!(anchor instanceof Variable) || tryEvaluate(anchor, PhpType.EMPTY) == null) return null;
        final PhpType typeAtCheck = ((Variable)anchor).getType();
        final PhpType rest = typeAtCheck.filterOut(t -> !PhpType.isUnresolved(t) && holdsFor.test(t));
        if (rest.isEmpty() || rest.size() == typeAtCheck.size()) return null;
        final E res = tryEvaluate(anchor, rest);
        if (res != null) {
            myCompleteTypeComputed = true;
        }
        return res;
    }

    /**
     * The class an expression names: a class reference (Foo), its class constant (Foo::class) or a string holding a
     * class name ('Foo'); null for anything else, and for self, static and parent, which name no fixed class.
     */
    /** The class FQN a string literal holds ('Foo' or '\\A\\Foo'), or null when it holds no class name. */
    @Nullable
    public static String getClassFqnFromContent(@NotNull StringLiteralExpression literal) {
        return inferClassName(literal);
    }

    @Nullable
    public static String inferClassName(@Nullable PsiElement element) {
        if (element instanceof ClassConstantReference && "class".equalsIgnoreCase(((ClassConstantReference)element).getName())) {
            element = ((ClassConstantReference)element).getClassReference();
        }
        String name = element instanceof ClassReference ? ((ClassReference)element).getFQN()
                      : element instanceof StringLiteralExpression ? ((StringLiteralExpression)element).getContents() : null;
        if (StringUtil.isEmpty(name) || !name.matches("\\\\?[A-Za-z_\\x80-\\uffff][\\w\\x80-\\uffff\\\\]*")) return null;
        String shortName = name.substring(name.lastIndexOf('\\') + 1);
        return PhpLangUtil.isClassNameSpecial(shortName) ? null : PhpLangUtil.toFQN(name);
    }

    /**
     * Returns null when the anchor is not the element this analyzer tracks.
     */
    @Nullable
    public E tryEvaluate(@Nullable PsiElement leftOperand, @NotNull PsiElement rightOperand, boolean instanceOf) {
        return tryEvaluate(leftOperand, rightOperand);
    }

    /**
     * The form the subclasses implement: instanceof and === checks alike.
     */
    @Nullable
    public abstract E tryEvaluate(@Nullable PsiElement anchor, @NotNull PsiElement typedElement);

    @Nullable
    public abstract E tryEvaluate(@Nullable PsiElement anchor, @NotNull PhpType type);
}

/*
 * Classifies PHP built-in calls by which argument holds the name of a class, method, property,
 * function or variable, using name sets filled once in the static initializer. The
 * is*CallbackFunction checks take the call reference and the index of the argument being examined.
 * isFunctionCallbackFunction falls back to resolving the called function and testing whether the
 * declared parameter type at that index is callable. createCallback turns a callback argument, a
 * string literal or an array of class and member, into a holder whose text has doubled backslashes
 * collapsed.
 */
package com.jetbrains.php.lang;

import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import gnu.trove.THashSet;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpCallbackFunctionUtil {
  /**
   * Names of functions that take a function name, matched by isStandardFunctionCallbackFunction.
   */
  private static final Set<String> functionCallback = new THashSet<>();
  /**
   * Names of functions that take a class name; after the static block it also holds every name in
   * existsClassCallbacks.
   */
  private static final Set<String> classCallback = new THashSet<>();
  /**
   * Class, interface and trait existence checks, kept apart so isExistsCallbackFunction can match
   * them without the other class functions.
   */
  private static final Set<String> existsClassCallbacks = new THashSet<>();
  private static final Set<String> existsCallbacks = new THashSet<>();

  private static final String VARIABLE_CALLBACK = "compact";
  private static final String METHOD_CALLBACK = "method_exists";
  private static final String FIELD_CALLBACK = "property_exists";
  private static final String FUNCTION_EXISTS = "function_exists";
  private static final String IS_CALLABLE = "is_callable";

  public static final String CLASS_ALIAS = "class_alias";

  /**
   * True when the element is a direct argument in a call's parameter list.
   */
  public static final Condition<PsiElement> FUNCTION_ARGUMENT = element -> element.getParent() instanceof ParameterList;
  /**
   * True when the element is the direct content of an array entry.
   */
  public static final Condition<PsiElement> ARRAY_VALUE = element -> PhpPsiUtil.isOfType(element.getParent(), PhpElementTypes.ARRAY_VALUE);


  static {
    functionCallback.add(FUNCTION_EXISTS);
    functionCallback.add("unregister_tick_function");

    existsClassCallbacks.add("class_exists");
    existsClassCallbacks.add("interface_exists");
    existsClassCallbacks.add("trait_exists");

    classCallback.add("__autoload");
    classCallback.add(CLASS_ALIAS);
    classCallback.add("get_class_methods");
    classCallback.add("get_class_vars");
    classCallback.add("get_parent_class");
    classCallback.add("is_a");
    classCallback.add("is_subclass_of");
    classCallback.addAll(existsClassCallbacks);

    existsCallbacks.add(METHOD_CALLBACK);
    existsCallbacks.add(FIELD_CALLBACK);
    existsCallbacks.add(FUNCTION_EXISTS);
    existsCallbacks.add(IS_CALLABLE);
  }

  public static boolean isExistsCallbackFunction(@NotNull String name) {
    return existsCallbacks.contains(name) || existsClassCallbacks.contains(name);
  }

  public static boolean isClassCallbackFunction(@NotNull FunctionReference function, int selectedIndex) {
    String name = function.getName();
    // Every class function counts at any index, except class_alias at index 1. method_exists and
    // property_exists count only at index 0. For example, method_exists at index 0 gives true, at
    // index 1 gives false.
    return (classCallback.contains(name) && (selectedIndex != 1 || !CLASS_ALIAS.equals(name))) ||
           (selectedIndex == 0 && (METHOD_CALLBACK.equals(name) || FIELD_CALLBACK.equals(name)));
  }

  public static boolean isMethodCallbackFunction(@NotNull FunctionReference function, int selectedIndex) {
    return METHOD_CALLBACK.equals(function.getName()) && selectedIndex == 1;
  }

  public static boolean isVariableCallbackFunction(@NotNull FunctionReference function) {
    return VARIABLE_CALLBACK.equals(function.getName());
  }

  public static boolean isFieldCallbackFunction(@NotNull FunctionReference function, int selectedIndex) {
    return FIELD_CALLBACK.equals(function.getName()) && selectedIndex == 1;
  }

  public static boolean isFunctionCallbackFunction(@NotNull FunctionReference function, int selectedIndex) {
    String name = function.getName();
    // An empty or missing name is treated as a callback function and returns true before any
    // resolving.
    if (StringUtil.isEmpty(name) || isStandardFunctionCallbackFunction(name)) return true;
    PsiElement element = function.resolve();
    // An index of -1 skips the parameter check. A call whose argument index is past the declared
    // parameters also falls through to false.
    if (selectedIndex != -1 && element instanceof Function) {
      Parameter[] parameters = ((Function) element).getParameters();
      if (parameters.length > selectedIndex) {
        return isCallable(parameters[selectedIndex].getType());
      }
    }

    return false;
  }

  public static boolean isStandardFunctionCallbackFunction(@NotNull String name) {
    return functionCallback.contains(name);
  }

  public static boolean isCallable(@NotNull final PhpType phpType) {
    // One callable member of a union type is enough to return true.
    Set<String> types = phpType.getTypes();
    for (String type : types) {
      if (PhpType.isCallableType(type)) return true;
    }
    return false;
  }

  @Nullable
  public static PhpType getClassReferenceType(@Nullable PsiElement element) {
    if (element instanceof ClassConstantReference) {
      CharSequence name = ((ClassConstantReference)element).getNameCS();
      // For Foo::class, or a class constant reference with an empty name but a class keyword
      // child, the type is taken from the class reference Foo instead of the constant.
      if (PhpLangUtil.equalsConstantNames(name, "class") || (StringUtil.isEmpty(name)
                                                             && PhpPsiUtil.getChildOfType(element, PhpTokenTypes.kwCLASS) != null)) {
        element = ((ClassConstantReference)element).getClassReference();
      }
    }

    // Anything that is not a PHP expression, including null, yields null.
    return element instanceof PhpExpression ? ((PhpExpression)element).getType().globalLocationAware(element) : null;
  }

  @Nullable
  public static PsiElement getArrayValueContent(@Nullable PsiElement arrayValue) {
    if (arrayValue == null) return null;
    // A string literal child is preferred; otherwise the first PHP expression child is returned,
    // or null if there is none.
    PsiElement innerStringElement = PhpPsiUtil.getChildByCondition(arrayValue, StringLiteralExpression.INSTANCEOF);
    return  innerStringElement == null ? PhpPsiUtil.getChildByCondition(arrayValue, PhpExpression.INSTANCEOF) :innerStringElement;
  }
  
  @Nullable
  public static String getCallbackString(@NotNull PsiElement element) {
    String stringValue = PhpCodeInsightUtil.toString(element);
    // collapse escaped double backslashes into single namespace separators
    return stringValue == null ? null : StringUtil.replace(stringValue, "\\\\", "\\");
  }

  @Nullable
  public static PhpCallbackInfoHolder createCallback(@NotNull PsiElement callback) {
    if (callback instanceof ArrayCreationExpression) {
      // For [$obj, 'method'] the first entry gives the class element and the entry after it gives
      // the member. If the first entry has no content, the method falls through to return null.
      PsiElement firstArrayValue = PhpPsiUtil.getChildOfType(callback, PhpElementTypes.ARRAY_VALUE);
      PsiElement classElement = getArrayValueContent(firstArrayValue);
      if (classElement != null) {
        PsiElement secondArrayValue = PhpPsiUtil.getChildOfType(callback, PhpElementTypes.ARRAY_VALUE, firstArrayValue);
        PsiElement callbackElement = getArrayValueContent(secondArrayValue);
        // An array with a class but no usable second entry yields null instead of a member holder.
        return callbackElement == null ? null : new PhpMemberCallbackInfoHolder(classElement, callbackElement);
      }
    }
    else if (callback instanceof StringLiteralExpression) {
      return new PhpCallbackInfoHolder(callback);
    }

    return null;
  }

  public static class PhpMemberCallbackInfoHolder extends PhpCallbackInfoHolder {
    private final PsiElement myClassElement;

    public PhpMemberCallbackInfoHolder(@NotNull PsiElement clazzElement, @NotNull PsiElement callback) {
      super(callback);
      myClassElement = clazzElement;
    }

    public PsiElement getClassElement() {
      return myClassElement;
    }
  }

  public static class PhpCallbackInfoHolder {
    private final PsiElement myCallbackElement;

    public PhpCallbackInfoHolder(@NotNull PsiElement element) {
      myCallbackElement = element;
    }

    public PsiElement getCallbackElement() {
      return myCallbackElement;
    }

    @NotNull
    public String getCallbackText() {
      // Returns an empty string when the element has no string value.
      return StringUtil.notNullize(getCallbackString(myCallbackElement));
    }
  }
}

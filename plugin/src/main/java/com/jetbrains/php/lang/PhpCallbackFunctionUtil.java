/*
 * Recognizes PHP built-in calls that take a function, class, method or property name as an
 * argument, and turns callback arguments into small holder objects linking a class element to a
 * member element. The predicates take the called function's name and, where it matters, the
 * argument's position as found by getSelectedParameterIndex. The construct methods walk up from an
 * argument to the enclosing argument list or array literal, while createCallback inspects the
 * given expression itself. resolveClassReference then turns the class side into a PhpClass, first
 * through references and then through the inferred type and the index. The static name sets are
 * filled once in the static initializer and only read afterwards.
 */
package com.jetbrains.php.lang;

import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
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
  private static final String VARIABLE_CALLBACK = "compact";

  /**
   * Matches an element whose parent is an array value node, i.e. the content of one entry in an
   * array literal.
   */
  public static final Condition<PsiElement> ARRAY_VALUE = element -> PhpPsiUtil.isOfType(element.getParent(), PhpElementTypes.ARRAY_VALUE);


  /**
   * Names whose argument is a function name; the exists sets below list functions that only test
   * whether something is defined.
   */
  private static final Set<String> functionCallback = new THashSet<String>();
  private static final Set<String> classCallback = new THashSet<String>();
  private static final Set<String> existsClassCallbacks = new THashSet<String>();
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
    // Every class-existence check also counts as a class callback, so class_exists is in both
    // sets.
    classCallback.addAll(existsClassCallbacks);

    existsCallbacks.add(METHOD_CALLBACK);
    existsCallbacks.add(FIELD_CALLBACK);
    // function_exists sits in both functionCallback and existsCallbacks, so it is both a function
    // callback and an existence check.
    existsCallbacks.add(FUNCTION_EXISTS);
  }

  public static boolean isExistsCallbackFunction(@NotNull FunctionReference function) {
    String functionName = function.getName();
    return existsCallbacks.contains(functionName)
           || existsClassCallbacks.contains(functionName);
  }

  public static boolean isClassCallbackFunction(@NotNull FunctionReference function, int selectedIndex) {
    String name = function.getName();

    // for method_exists and property_exists "$class" can be interpreted as class name
    return classCallback.contains(name)
           || selectedIndex == 0
              && (METHOD_CALLBACK.equals(name) || FIELD_CALLBACK.equals(name));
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
    // Listed built-ins match whatever the index; any other function must resolve to a declaration
    // whose parameter at that index is typed callable.
    boolean isStandardFunction = isStandardFunctionCallbackFunction(function);
    if (!isStandardFunction) {
      PsiElement element = function.resolve();
      // An index of -1 means the argument was not found among its parent's children, and too high
      // an index means there is no such declared parameter; both fall through to false.
      if (selectedIndex != -1 && element instanceof Function) {
        Parameter[] parameters = ((Function) element).getParameters();
        if (parameters.length > selectedIndex) {
          return isCallableParameter(parameters[selectedIndex]);
        }
      }
    }
    else {
      return true;
    }

    return false;
  }

  public static boolean isStandardFunctionCallbackFunction(@NotNull FunctionReference function) {
    return functionCallback.contains(function.getName());
  }

  public static boolean isCallableParameter(@NotNull Parameter parameter) {
    return isCallable(parameter.getType());
  }

  private static boolean isCallable(PhpType phpType) {
    // Returns true as soon as any one type in a union is callable.
    Set<String> types = phpType.getTypes();
    for (String type : types) {
      if (PhpType.isCallableType(type)) return true;
    }
    return false;
  }

  @Nullable
  public static PhpClass getFirstClassByReference(@NotNull PsiElement element) {
    // Returns the first reference target that is a class and skips targets that are functions,
    // constants or unresolved.
    for (PsiReference reference : element.getReferences()) {
      PsiElement resolve = reference.resolve();
      if (resolve instanceof PhpClass) {
        return (PhpClass) resolve;
      }
    }

    return null;
  }

  @Nullable
  public static String getClassFqnByExpression(@Nullable PsiElement element) {
    // String literals are excluded because their text names the class, which references handle;
    // here only the inferred type of a non-literal expression is used.
    if (element instanceof PhpExpression && !(element instanceof StringLiteralExpression)) {
      PhpType type = ((PhpExpression) element).getType().global(element.getProject());
      // A type containing an unknown part yields null, and a single known type is returned unless
      // it is primitive.
      if (!type.hasUnknown()) {
        Set<String> types = type.getTypes();
        String className = null;
        if (types.size() == 1) {
          className = types.iterator().next();
        }

        return PhpType.isPrimitiveType(className) ? null : className;
      }
    }

    return null;
  }

  @Nullable
  public static PsiElement getArrayValueContent(@Nullable PsiElement arrayValue) {
    if (arrayValue == null) {
      return null;
    }
    // A string literal child wins over any other expression child, so a quoted class or method
    // name is preferred.
    PsiElement innerStringElement = PhpPsiUtil.getChildByCondition(arrayValue, StringLiteralExpression.INSTANCEOF);
    return innerStringElement != null ? innerStringElement : PhpPsiUtil.getChildByCondition(arrayValue, PhpExpression.INSTANCEOF);
  }

  @Nullable
  public static String getCallbackString(@NotNull PsiElement element) {
    String callbackString = PhpCodeInsightUtil.toString(element);
    // Collapses doubled backslashes, so a namespaced name written as A\\B in source becomes A\B.
    return callbackString == null ? null : StringUtil.replace(callbackString, "\\\\", "\\");
  }

  @Nullable
  public static PsiElement getParentParameterElement(@NotNull PsiElement element) {
    Condition<PsiElement> condition = new Condition<PsiElement>() {
      @Override
      public boolean value(PsiElement use) {
        PsiElement parent = use.getParent();
        return parent instanceof ParameterList;
      }
    };

    // Finds the ancestor that is a direct child of an argument list, that is the whole argument
    // holding the element.
    return PhpPsiUtil.getParentByCondition(element, false, condition);
  }

  public static int getSelectedParameterIndex(@NotNull PsiElement selectedParameter) {
    PsiElement parameterList = selectedParameter.getParent();
    if (parameterList != null) {
      // Compares by identity against the parent's children, so the index counts every child PSI
      // element in order; -1 comes back when the element is missing or has no parent.
      PsiElement[] children = parameterList.getChildren();
      for (int i = 0; i < children.length; i++) {
        if (selectedParameter == children[i]) {
          return i;
        }
      }
    }

    return -1;
  }

  /**
   * Constructs callback element from parameter list / array, falling back to a string literal callback.
   */
  @Nullable
  public static PhpCallbackElement constructCallback(@Nullable String functionName, @NotNull PsiElement callback) {
    // A member callback (method_exists, property_exists or an array pair) takes priority; a plain
    // string literal is the fallback.
    PhpCallbackElement memberCallback = constructCallbackForMember(functionName, callback);
    if (memberCallback == null) {
      return constructCallbackFromStringLiteral(callback);
    }
    return memberCallback;
  }

  @Nullable
  public static PhpCallbackElement constructCallbackFromStringLiteral(@Nullable PsiElement callback) {
    PhpCallbackElement element = null;
    if (callback instanceof StringLiteralExpression) {
      element = new PhpCallbackElement(callback);
    }

    return element;
  }

  @Nullable
  public static PhpCallbackMemberElement constructCallbackForMember(@Nullable PsiElement callback) {
    // we assume that argument of value PhpExpression & has function reference among its parent
    PsiElement function = callback == null ? null : PhpPsiUtil.getParentByCondition(callback, true, FunctionReference.INSTANCEOF);

    return function == null ? null : constructCallbackForMember(((FunctionReference)function).getName(), callback);
  }

  @Nullable
  public static PhpCallbackMemberElement constructCallbackForMember(@Nullable String functionName, @NotNull PsiElement callback) {
    PsiElement child;
    if (PhpLangUtil.equalsFunctionNames(functionName, FIELD_CALLBACK)
        || PhpLangUtil.equalsFunctionNames(functionName, METHOD_CALLBACK)) {
      // For method_exists and property_exists the first two call arguments are the class and
      // member; fewer than two arguments gives null.
      PsiElement parameterList = PhpPsiUtil.getParentByCondition(callback, false, ParameterList.INSTANCEOF);
      PsiElement[] params = parameterList == null ? null : parameterList.getChildren();
      if (params != null && params.length >= 2) {
        return new PhpCallbackMemberElement(params[0], params[1]);
      }
    }
    else {
      // For any other function the nearest enclosing array literal is taken as a [class, member]
      // pair.
      child = PhpPsiUtil.getParentByCondition(callback, false, ArrayCreationExpression.INSTANCEOF);
      return child == null ? null : constructCallbackElementFromArray(child);
    }

    return null;
  }

  @Nullable
  private static PhpCallbackMemberElement constructCallbackElementFromArray(@NotNull PsiElement arrayCreation) {
    // The first array value supplies the class and the one found after it supplies the member;
    // either missing gives null.
    PsiElement arrayValue = PhpPsiUtil.getChildOfType(arrayCreation, PhpElementTypes.ARRAY_VALUE);
    PsiElement clazz = getArrayValueContent(arrayValue);
    if (clazz == null) {
      return null;
    }

    assert arrayValue != null;
    // Passing the first value looks up a later array value, so the same entry is not read twice.
    arrayValue = PhpPsiUtil.getChildOfType(arrayCreation, PhpElementTypes.ARRAY_VALUE, arrayValue);
    PsiElement function = getArrayValueContent(arrayValue);

    return function == null ? null : new PhpCallbackMemberElement(clazz, function);
  }

  public static class PhpCallbackElement {
    private PsiElement myCallbackElement;

    public PhpCallbackElement(@NotNull PsiElement callbackElement) {
      myCallbackElement = callbackElement;
    }

    public PsiElement getCallbackElement() {
      return myCallbackElement;
    }

    @NotNull
    public String getCallbackText() {
      return StringUtil.notNullize(getCallbackString(myCallbackElement));
    }

    public String constructParameterList() {
      // Looks at the argument right after the callback; only an array literal in the same argument
      // list contributes parameters, otherwise the result is "()".
      PsiElement e = getParentParameterElement(myCallbackElement);
      StringBuilder parameters = new StringBuilder("(");
      if (e instanceof PhpPsiElement) {
        PsiElement next = ((PhpPsiElement) e).getNextPsiSibling();
        if (next != null && next.getParent() == e.getParent()
            && next instanceof ArrayCreationExpression) {
          PsiElement[] children = next.getChildren();
          // Each array child becomes $ plus a suggested name plus its index, so children named x
          // and y produce "($x0,$y1)".
          for (int i = 0, childrenLength = children.length; i < childrenLength; i++) {
            if (i > 0) {
              parameters.append(",");
            }
            PsiElement arrayValue = children[i];
            PsiElement arrayElement = getArrayValueContent(arrayValue);
            parameters.append("$").append(PhpNameSuggestionUtil.parameterNameByElement(arrayElement)).append(i);
          }
        }
      }
      parameters.append(")");

      return parameters.toString();
    }
  }

  public static class PhpCallbackMemberElement extends PhpCallbackElement {
    private PsiElement myClassElement;

    public PhpCallbackMemberElement(@NotNull PsiElement clazz, @NotNull PsiElement callbackElement) {
      super(callbackElement);
      myClassElement = clazz;
    }

    public boolean isStaticRef() {
      // A string literal class side names the class as text, which is read as a static reference;
      // any other expression is an object whose type gives the class.
      return myClassElement instanceof StringLiteralExpression;
    }

    public PsiElement getClassElement() {
      return myClassElement;
    }

    @Nullable
    public PhpClass resolveClassReference() {
      PhpClass phpClass = getFirstClassByReference(myClassElement);
      if (phpClass != null) {
        return phpClass;
      }
      // Falls back to the expression's single inferred type, looked up in the index by fully
      // qualified name; an empty or null result gives null and several matches give the first.
      String classFQN = getClassFqnByExpression(myClassElement);
      PhpIndex phpIndex = PhpIndex.getInstance(myClassElement.getProject());
      Collection<PhpClass> classes = classFQN == null ? null : phpIndex.getAnyByFQN(PhpLangUtil.toFQN(classFQN));

      return classes != null && classes.size() > 0 ? classes.iterator().next() : null;
    }
  }

  /**
   * Parses "Class::method" text; gives null unless both sides are non-empty. The class name is
   * kept fully qualified so it can be looked up in the index as is.
   */
  @Nullable
  public static PhpStaticCallback createStaticCallback(@NotNull String text) {
    int separator = text.indexOf("::");
    // Both sides must be non-empty: "A::foo" has separator 1 and 3 < 6, so it passes; "::foo"
    // (separator 0), "A::" (1 + 2 = 3, not below 3) and text without "::" (separator -1) give
    // null.
    if (separator <= 0 || separator + 2 >= text.length()) {
      return null;
    }
    return new PhpStaticCallback(PhpLangUtil.toFQN(text.substring(0, separator)), text.substring(separator + 2));
  }

  public static class PhpStaticCallback {
    public final String myClassName;
    public final String myMethodName;

    public PhpStaticCallback(@NotNull String className, @NotNull String methodName) {
      myClassName = className;
      myMethodName = methodName;
    }
  }

  @Nullable
  public static PhpCallbackInfoHolder createCallback(@NotNull PsiElement callback) {
    // Unlike constructCallback, this inspects the given expression itself and not its ancestors,
    // so only an array literal or a string literal produces a holder.
    if (callback instanceof ArrayCreationExpression) {
      PsiElement firstArrayValue = PhpPsiUtil.getChildOfType(callback, PhpElementTypes.ARRAY_VALUE);
      PsiElement classElement = getArrayValueContent(firstArrayValue);
      if (classElement != null) {
        PsiElement secondArrayValue = PhpPsiUtil.getChildOfType(callback, PhpElementTypes.ARRAY_VALUE, firstArrayValue);
        PsiElement callbackElement = getArrayValueContent(secondArrayValue);
        // An array with a class entry but no second entry yields null, not a plain holder.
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
      return StringUtil.notNullize(getCallbackString(myCallbackElement));
    }
  }
}

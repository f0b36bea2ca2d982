/*
 * Recognizes PHP call sites whose arguments name functions, classes, methods, fields or variables,
 * and wraps such callback arguments in holder objects. Most name checks look the called function's
 * name up in fixed sets of standard PHP function names, filled once in the static block.
 * isFunctionCallbackFunction instead falls back to resolving the called function and testing the
 * declared type of the selected parameter for callable. constructCallback first tries a member
 * callback (the argument pair of method_exists/property_exists, or the first two values of an
 * enclosing array) and only then a bare string literal. The holders resolve the class side through
 * references or inferred types plus PhpIndex, and build parameter text from a following array
 * argument.
 */
package com.jetbrains.php.lang;

import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.jetbrains.php.PhpIndex;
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
   * Functions whose first argument is a function name.
   */
  private static final Set<String> functionCallback = new THashSet<String>();
  /**
   * Functions whose arguments are variable names.
   */
  private static final Set<String> variableCallback = new THashSet<String>();
  /**
   * Functions taking a class name; it also receives every existsClassCallbacks entry through
   * addAll in the static block.
   */
  private static final Set<String> classCallback = new THashSet<String>();

  private static final Set<String> existsClassCallbacks = new THashSet<String>();
  /**
   * Existence-check functions that are not class checks; function_exists sits here and in
   * functionCallback.
   */
  private static final Set<String> existsCallbacks = new THashSet<String>();


  private final static String METHOD_CALLBACK = "method_exists";
  private final static String FIELD_CALLBACK = "property_exists";
  private final static String FUNCTION_EXISTS = "function_exists";
  private final static String IS_CALLABLE = "is_callable";

  static {
    //functions with functionName (parameter number 0)
    functionCallback.add(FUNCTION_EXISTS);
    functionCallback.add("unregister_tick_function");


    variableCallback.add("compact");

    //functions with className (parameter number 0)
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
    // addAll copies only the current contents, so this line must stay after the
    // existsClassCallbacks entries are added.
    classCallback.addAll(existsClassCallbacks);

    existsCallbacks.add(METHOD_CALLBACK);
    existsCallbacks.add(FIELD_CALLBACK);
    existsCallbacks.add(FUNCTION_EXISTS);
    existsCallbacks.add(IS_CALLABLE);
  }

  public static boolean isExistsCallbackFunction(@NotNull String name) {
    // Plain case-sensitive lookup in both sets, e.g. "class_exists" matches through
    // existsClassCallbacks and "is_callable" through existsCallbacks.
    return existsCallbacks.contains(name) || existsClassCallbacks.contains(name);
  }

  /**
   * Names in classCallback match at any index, e.g. is_a with selectedIndex 1 is true;
   * method_exists and property_exists match only at index 0, their object or class argument.
   */
  public static boolean isClassCallbackFunction(@NotNull FunctionReference function, int selectedIndex) {
    String name = function.getName();
    return classCallback.contains(name) ||
           selectedIndex == 0 && (METHOD_CALLBACK.equals(name) || FIELD_CALLBACK.equals(name));
  }

  public static boolean isMethodCallbackFunction(@NotNull FunctionReference function, int selectedIndex) {
    // Index 1 of method_exists is the method name; index 0 is handled by isClassCallbackFunction.
    return METHOD_CALLBACK.equals(function.getName()) && selectedIndex == 1;
  }

  public static boolean isVariableCallbackFunction(@NotNull FunctionReference function) {
    return variableCallback.contains(function.getName());
  }

  public static boolean isFieldCallbackFunction(@NotNull FunctionReference function, int selectedIndex) {
    return FIELD_CALLBACK.equals(function.getName()) && selectedIndex == 1;
  }

  /**
   * Checks function reference on callback with function name. 
   * In standard library functions like this is case of function_exists, unregister_tick_function.
   *
   * @param function function reference
   * @param selectedIndex index of argument
   * @return true if such function (function_exists, unregister_tick_function)  has argument as callback. 
   */
  public static boolean isFunctionCallbackFunction(@NotNull FunctionReference function, int selectedIndex) {
    String name = function.getName();
    // A standard name such as function_exists returns true for any index without resolving; other
    // names need the declaration.
    if (StringUtil.isNotEmpty(name) && !isStandardFunctionCallbackFunction(name)) {
      PsiElement element =  function.resolve();
      // -1 is what getSelectedParameterIndex returns when the argument is not found, so no
      // parameter can be checked.
      if (selectedIndex == -1 || !(element instanceof Function)) {
        return false;
      }
      Function resolvedFunction = (Function)element;
      Parameter[] parameters = resolvedFunction.getParameters();
      // With two declared parameters, index 2 has no parameter to inspect and the result is false.
      if (parameters.length > selectedIndex) {
        return isCallable(parameters[selectedIndex].getType());
      }
      return false;
    }
    return true;
  }

  public static boolean isStandardFunctionCallbackFunction(@NotNull String name) {
    return functionCallback.contains(name);
  }

  public static boolean isCallable(PhpType phpType) {
    // One callable member is enough, so a union such as int|callable counts as callable.
    Set<String> types = phpType.getTypes();
    for (String type : types) {
      if (PhpType.isCallableType(type)) {
        return true;
      }
    }
    return false;
  }

  @Nullable
  public static PhpClass getFirstClassByReference(@NotNull PsiElement element) {
    // Returns the first reference target that is a class; other targets and null results are
    // skipped.
    for (PsiReference reference : element.getReferences()) {
      PsiElement resolve = reference.resolve();
      if (resolve instanceof PhpClass) {
        return (PhpClass)resolve;
      }
    }
    return null;
  }

  @Nullable
  public static String getClassFqnByExpression(@Nullable PsiElement element) {
    if (element instanceof ClassConstantReference) {
      CharSequence name = ((ClassConstantReference)element).getNameCS();
      // The empty-name branch also accepts a class constant reference that has no name but holds
      // the class keyword token.
      if (PhpLangUtil.equalsConstantNames(name, "class") ||
          (StringUtil.isEmpty(name) && PhpPsiUtil.getChildOfType(element, PhpTokenTypes.kwCLASS) != null)) {
        // so it is "Foo::class"; getting FQN directly from "Foo" (class reference)
        element = ((ClassConstantReference)element).getClassReference();
      }
    }

    // String literals are excluded here; a class named by a string is found through references in
    // getFirstClassByReference instead.
    if (element instanceof PhpExpression && !(element instanceof StringLiteralExpression)) {
      PhpType type = ((PhpExpression)element).getType().global(element.getProject());
      if (!type.hasUnknown()) {
        final Set<String> classesSet = type.getTypes();
        // Exactly one type is required: a union like \A|\B gives null, and a single primitive such
        // as int is rejected too.
        final String fqn = classesSet.size() == 1 ? classesSet.iterator().next() : null;
        return PhpType.isPrimitiveType(fqn) ? null : fqn;
      }
    }
    return null;
  }

  @Nullable
  private static PsiElement getArrayValueContent(@Nullable PsiElement arrayValueElement) {
    if (arrayValueElement == null) {
      return null;
    }
    // A string literal inside the array value wins over any other expression, so 'Foo' is
    // preferred when both are present.
    StringLiteralExpression innerStringElement = (StringLiteralExpression)PhpPsiUtil.getChildByCondition(
      arrayValueElement, StringLiteralExpression.INSTANCEOF);
    return innerStringElement == null
           ? PhpPsiUtil.getChildByCondition(arrayValueElement, PhpExpression.INSTANCEOF)
           : innerStringElement;
  }

  @Nullable
  public static String getCallbackString(@NotNull PsiElement element) {
    String name = PhpCodeInsightUtil.toString(element);
    // Doubled backslashes collapse to one, so the text Foo\\Bar becomes Foo\Bar.
    return name == null ? null : StringUtil.replace(name, "\\\\", "\\");
  }


  @Nullable
  public static PsiElement getParentParameterElement(@NotNull final PsiElement element) {
    // Matches the element that is itself an argument, i.e. whose direct parent is the argument
    // list.
    Condition<PsiElement> argument = new Condition<PsiElement>() {
      @Override
      public boolean value(PsiElement use) {
        PsiElement parent = use.getParent();
        return parent instanceof ParameterList;
      }
    };
    return PhpPsiUtil.getParentByCondition(element, false, argument);
  }

  /**
   * The index counts the PSI children of the parent, so it is the argument's position only when
   * the parent is the argument list.
   */
  public static int getSelectedParameterIndex(@NotNull PsiElement selectedParameter) {
    PsiElement parameterList = selectedParameter.getParent();
    if (parameterList != null) {
      PsiElement[] children = parameterList.getChildren();
      for (int i = 0; i < children.length; i++) {
        if (selectedParameter == children[i]) {
          return i;
        }
      }
    }
    return -1;
  }

  @Nullable
  public static PhpCallbackInfoHolder constructCallback(@Nullable String functionName, @NotNull PsiElement callback) {
    // The member form is tried first so that 'bar' in array('Foo', 'bar') becomes a member holder
    // instead of a plain string holder.
    PhpCallbackInfoHolder memberCallback = constructCallbackForMember(functionName, callback);

    return memberCallback == null ? constructCallbackFromStringLiteral(callback) : memberCallback;
  }

  @Nullable
  public static PhpCallbackInfoHolder constructCallbackFromStringLiteral(@Nullable PsiElement callback) {
    // Any other element, including null, gives null.
    return callback instanceof StringLiteralExpression ? new PhpCallbackInfoHolder(callback) : null;
  }

  @Nullable
  public static PhpMemberCallbackInfoHolder constructCallbackForMember(@Nullable PsiElement callback) {
    // The name of the nearest enclosing function call chooses how the callback is read.
    PsiElement function = callback == null ? null : PhpPsiUtil.getParentByCondition(callback, true, FunctionReference.INSTANCEOF);
    return function == null ? null : constructCallbackForMember(((FunctionReference)function).getName(), callback);
  }

  @Nullable
  public static PhpMemberCallbackInfoHolder constructCallbackForMember(@Nullable String functionName, @NotNull PsiElement callback) {
    // For method_exists and property_exists the first two arguments always form the class/member
    // pair, whichever argument the callback is; fewer than two arguments gives null.
    if (PhpLangUtil.equalsFunctionNames(functionName, METHOD_CALLBACK) || PhpLangUtil.equalsFunctionNames(functionName, FIELD_CALLBACK)) {
      PsiElement parameterList = PhpPsiUtil.getParentByCondition(callback, false, ParameterList.INSTANCEOF);

      PsiElement[] parameters = parameterList == null ? null : parameterList.getChildren();

      return parameters == null || parameters.length < 2 ? null : new PhpMemberCallbackInfoHolder(parameters[0], parameters[1]);
    }

    // Otherwise the nearest enclosing array literal is read as a pair, e.g. array($this, 'bar').
    PsiElement array = PhpPsiUtil.getParentByCondition(callback, false, ArrayCreationExpression.INSTANCEOF);

    return array == null ? null : constructCallbackElementFromArray(array);
  }

  @Nullable
  private static PhpMemberCallbackInfoHolder constructCallbackElementFromArray(@NotNull PsiElement array) {
    PsiElement firstArrayValue = PhpPsiUtil.getChildOfType(array, PhpElementTypes.ARRAY_VALUE);
    PsiElement classElement = getArrayValueContent(firstArrayValue);

    if (classElement == null) {
      return null;
    }

    // getArrayValueContent returns null for null input, so a non-null classElement proves the
    // first array value exists.
    assert firstArrayValue != null;

    // The first value is passed so that the value after it is found as the member element; a
    // one-element array gives null.
    PsiElement callbackElement = getArrayValueContent(PhpPsiUtil.getChildOfType(array, PhpElementTypes.ARRAY_VALUE, firstArrayValue));

    return callbackElement == null ? null : new PhpMemberCallbackInfoHolder(classElement, callbackElement);
  }

  public static class PhpCallbackInfoHolder {
    /**
     * The element naming the called function or member.
     */
    private PsiElement myCallbackElement;

    public PhpCallbackInfoHolder(@NotNull PsiElement element) {
      myCallbackElement = element;
    }

    public PsiElement getCallbackElement() {
      return myCallbackElement;
    }

    @NotNull
    public String getCallbackText() {
      // Empty text instead of null when no string can be taken from the element.
      return StringUtil.notNullize(getCallbackString(myCallbackElement));
    }

    @NotNull
    public String constructParameterList() {
      // Builds parameter text from an array argument that directly follows the callback argument,
      // e.g. 'f', array($a, $b) gives ($<name>0,$<name>1); without such an array the result is
      // "()".
      PsiElement parameterElement = getParentParameterElement(myCallbackElement);
      StringBuilder builder = new StringBuilder();
      builder.append("(");
      PsiElement nextParameter;
      // The same-parent check makes sure the next sibling is another argument of the same call,
      // not something outside the list.
      if (parameterElement instanceof PhpPsiElement &&
          (nextParameter = ((PhpPsiElement)parameterElement).getNextPsiSibling()) != null &&
          nextParameter.getParent() == parameterElement.getParent() && nextParameter instanceof ArrayCreationExpression
        ) {
        PsiElement[] item = nextParameter.getChildren();
        for (int i = 0, length = item.length; i < length; i++) {
          if (i > 0) {
            builder.append(",");
          }
          PsiElement value = item[i];
          PsiElement content = getArrayValueContent(value);
          builder.append("$");
          builder.append(PhpNameSuggestionUtil.parameterNameByElement(content));
          // Appending the position keeps names distinct when two values get the same suggested
          // name.
          builder.append(i);
        }
      }
      builder.append(")");
      return builder.toString();
    }
  }

  public static class PhpMemberCallbackInfoHolder extends PhpCallbackInfoHolder {
    /**
     * The object or class side of the pair, either an expression or a string literal.
     */
    private PsiElement myClassElement;

    public PhpMemberCallbackInfoHolder(@NotNull PsiElement clazzElement, @NotNull PsiElement callback) {
      super(callback);
      myClassElement = clazzElement;
    }

    public boolean isStaticRef() {
      // A string class such as 'Foo' in array('Foo', 'bar') marks a static reference; an
      // expression such as $this does not.
      return myClassElement instanceof StringLiteralExpression;
    }

    public PsiElement getClassElement() {
      return myClassElement;
    }

    @Nullable
    public PhpClass resolveClassReference() {
      // References on the element are tried first; type inference is only the fallback.
      PhpClass referencedClass = getFirstClassByReference(myClassElement);
      if (referencedClass != null) {
        return referencedClass;
      }

      String fqn = getClassFqnByExpression(myClassElement);
      PhpIndex index = PhpIndex.getInstance(myClassElement.getProject());

      // A missing FQN skips the index lookup; when several classes share the FQN, the first one
      // returned is used.
      Collection<PhpClass> classes = fqn == null ? null : index.<PhpClass>getAnyByFQN(PhpLangUtil.toFQN(fqn));

      return classes != null && classes.size() > 0 ? classes.iterator().next() : null;
    }
  }
}

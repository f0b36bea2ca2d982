/*
 * Classifies PHP calls whose arguments name classes, methods, properties or functions, and wraps
 * those callback arguments for later use. Static name sets, filled once in the static initializer,
 * decide which built-in functions count; for method_exists and property_exists the argument
 * position separates the class operand from the member operand. A caller typically finds the
 * argument with getParentParameterElement, computes its position with getSelectedParameterIndex,
 * and passes that index to the is...CallbackFunction checks. constructCallback then builds a
 * member callback (class part plus member part) from a two-argument existence call or an array
 * literal, or else a plain callback from a string literal; member callbacks resolve their class
 * through references first and the inferred type second.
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
   * Built-in functions treated as taking a function name in their arguments.
   */
  private final static Set<String> functionCallback = new THashSet<String>();
  /**
   * Functions whose arguments are treated as class names; the static block also copies in every
   * entry of existsClassCallbacks.
   */
  private final static Set<String> classCallback = new THashSet<String>();
  //exists functions
  private final static Set<String> existsClassCallbacks = new THashSet<String>();
  /**
   * Member and function existence checks; function_exists sits both here and in functionCallback.
   */
  private final static Set<String> existsCallbacks = new THashSet<String>();
  private final static String METHOD_CALLBACK = "method_exists";
  private final static String FIELD_CALLBACK = "property_exists";
  private final static String FUNCTION_EXISTS = "function_exists";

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
    // Must run after existsClassCallbacks is filled, otherwise class_exists and its siblings would
    // not count as class callbacks.
    classCallback.addAll(existsClassCallbacks);

    existsCallbacks.add(METHOD_CALLBACK);
    existsCallbacks.add(FIELD_CALLBACK);
    existsCallbacks.add(FUNCTION_EXISTS);
  }

  /**
   * True for any of the six existence checks, whatever the argument position.
   */
  public static boolean isExistsCallbackFunction(@NotNull FunctionReference function) {
    String name = function.getName();
    return existsCallbacks.contains(name) || existsClassCallbacks.contains(name);
  }

  /**
   * For method_exists($obj, 'm') index 0 is the class operand, so it counts here; index 1 does
   * not, and isMethodCallbackFunction covers it. Names in classCallback match at any index, even
   * -1.
   */
  public static boolean isClassCallbackFunction(@NotNull FunctionReference function, int selectedIndex) {
    String name = function.getName();
    return classCallback.contains(name) ||
           (selectedIndex == 0 &&
            (METHOD_CALLBACK.equals(name) || FIELD_CALLBACK.equals(name)));
  }

  public static boolean isMethodCallbackFunction(@NotNull FunctionReference function, int selectedIndex) {
    return METHOD_CALLBACK.equals(function.getName()) && selectedIndex == 1;
  }

  public static boolean isFieldCallbackFunction(@NotNull FunctionReference function, int selectedIndex) {
    return FIELD_CALLBACK.equals(function.getName()) && selectedIndex == 1;
  }

  /**
   * Names in functionCallback match at any index; otherwise the call is resolved and the declared
   * parameter at selectedIndex must have a callable type. An index of -1, or one past the last
   * declared parameter, gives false.
   */
  public static boolean isFunctionCallbackFunction(@NotNull FunctionReference function, int selectedIndex) {
    boolean isStandardFunction = isStandardFunctionCallbackFunction(function);
    if (!isStandardFunction) {
      PsiElement element = function.resolve();
      if (selectedIndex != -1 && element instanceof Function) {
        Function functionElement = (Function)element;
        Parameter[] parameters = functionElement.getParameters();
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

  public static boolean isCallableParameter(@NotNull Parameter parameter) {
    return isCallable(parameter.getType());
  }

  /**
   * True if any member of the type set is callable, so a parameter typed callable|null counts.
   */
  private static boolean isCallable(PhpType phpType) {
    Set<String> types = phpType.getTypes();
    for (String type : types) {
      if (PhpType.isCallableType(type)) return true;
    }
    return false;
  }

  @Nullable
  public static PhpClass getFirstClassByReference(@NotNull PsiElement element) {
    // Returns the first reference target that is a class, skipping references that resolve to
    // anything else or to nothing.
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
    // For Foo::class the element is swapped for the class reference Foo, so the type of Foo is
    // used below instead of the type of the ::class expression. The empty-name branch covers a
    // constant reference with no name but a class keyword child.
    if (element instanceof ClassConstantReference) {
      final CharSequence name = ((ClassConstantReference)element).getNameCS();
      if (PhpLangUtil.equalsConstantNames(name, "class") ||
          (StringUtil.isEmpty(name) && PhpPsiUtil.getChildOfType(element, PhpTokenTypes.kwCLASS) != null)) {
        element = ((ClassConstantReference)element).getClassReference();
      }
    }

    // String literals are skipped because their type is the primitive string rather than the class
    // they name.
    if (element instanceof PhpExpression && !(element instanceof StringLiteralExpression)) {
      PhpType type = ((PhpExpression)element).getType().global(element.getProject());
      // A name is returned only when the global type is fully known and has exactly one member
      // that is not primitive: a type of \Foo gives "\Foo", while \Foo|\Bar or int give null.
      if (!type.hasUnknown()) {
        final Set<String> types = type.getTypes();
        String fqn = types.size() == 1 ? types.iterator().next() : null;
        return PhpType.isPrimitiveType(fqn) ? null : fqn;
      }
    }

    return null;
  }

  @Nullable
  private static PsiElement getArrayValueContent(@Nullable PsiElement element) {
    // Prefers a string literal child over any other expression child, so an array value holding
    // 'name' yields the literal itself.
    if (element == null) return null;
    StringLiteralExpression innerStringElement = (StringLiteralExpression)PhpPsiUtil
      .getChildByCondition(element, StringLiteralExpression.INSTANCEOF);
    return innerStringElement == null ? PhpPsiUtil.getChildByCondition(element, PhpExpression.INSTANCEOF) : innerStringElement;
  }

  @Nullable
  public static String getCallbackString(@NotNull final PsiElement element) {
    final String name = PhpCodeInsightUtil.toString(element);
    // Turns each pair of backslashes in the text into one, so A\\B becomes A\B.
    return name == null ? null : StringUtil.replace(name, "\\\\", "\\");
  }

  @Nullable
  public static PsiElement getParentParameterElement(@NotNull PsiElement element) {
    // Matches an element whose parent is a parameter list, so the search stops at the call
    // argument that contains the given element.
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
   * Position among the PSI children that getChildren returns for the parent; -1 when there is no
   * parent or the element is not one of those children. For f('a', 'b') the literal 'b' gives 1.
   */
  public static int getSelectedParameterIndex(@NotNull final PsiElement selectedParameter) {
    PsiElement parameterList = selectedParameter.getParent();
    if (parameterList != null) {
      int selectedIndex = -1;
      final PsiElement[] children = parameterList.getChildren();
      for (int i = 0; i < children.length; ++i) {
        PsiElement child = children[i];
        if (selectedParameter == child) {
          selectedIndex = i;
          break;
        }
      }
      return selectedIndex;
    }
    return -1;
  }

  @Nullable
  public static PhpCallbackElement constructCallback(@Nullable final String functionName, @NotNull final PsiElement callback) {
    PhpCallbackMemberElement memberCallback = constructCallbackForMember(functionName, callback);
    return memberCallback == null ? constructCallbackFromStringLiteral(callback) : memberCallback;
  }

  @Nullable
  public static PhpCallbackElement constructCallbackFromStringLiteral(@Nullable PsiElement callback) {
    return callback instanceof StringLiteralExpression ? new PhpCallbackElement(callback) : null;
  }

  @Nullable
  public static PhpCallbackMemberElement constructCallbackForMember(@Nullable final PsiElement callback) {
    // Takes the function name from the nearest enclosing call reference; with no enclosing call
    // there is nothing to build.
    PsiElement function = callback == null ? null : PhpPsiUtil.getParentByCondition(callback, true, FunctionReference.INSTANCEOF);
    return function == null ? null : constructCallbackForMember(((FunctionReference)function).getName(), callback);
  }

  @Nullable
  public static PhpCallbackMemberElement constructCallbackForMember(@Nullable final String functionName,
                                                                    @NotNull final PsiElement callback) {
    // Outside method_exists and property_exists, the callback must lie inside an array literal
    // such as [$obj, 'method'], whose first two values supply the class and member parts.
    if (!PhpLangUtil.equalsFunctionNames(functionName, METHOD_CALLBACK) &&
        !PhpLangUtil.equalsFunctionNames(functionName, FIELD_CALLBACK)) {
      final PsiElement array = PhpPsiUtil.getParentByCondition(callback, false, ArrayCreationExpression.INSTANCEOF);
      return array == null ? null : constructCallbackElementFromArray(array);
    }
    else {
      // For method_exists($cls, 'm') the first two arguments become class and member, whichever of
      // them the callback is; fewer than two arguments gives null.
      final PsiElement parameterList = PhpPsiUtil.getParentByCondition(callback, false, ParameterList.INSTANCEOF);
      final PsiElement[] parameters = parameterList == null ? null : parameterList.getChildren();
      return parameters == null || parameters.length < 2 ? null : new PhpCallbackMemberElement(parameters[0], parameters[1]);
    }
  }

  @Nullable
  private static PhpCallbackMemberElement constructCallbackElementFromArray(@NotNull PsiElement array) {
    // Null when the array has no first value or that value holds no expression. The second value
    // is searched after the first, so [$a] alone yields null.
    PsiElement firstArrayValue = PhpPsiUtil.getChildOfType(array, PhpElementTypes.ARRAY_VALUE);
    PsiElement classElement = getArrayValueContent(firstArrayValue);
    if (classElement == null) return null;

    // Holds because getArrayValueContent returns null for a null input, and classElement is
    // non-null here.
    assert firstArrayValue != null;
    PsiElement callbackElement = getArrayValueContent(PhpPsiUtil.getChildOfType(array, PhpElementTypes.ARRAY_VALUE, firstArrayValue));
    return callbackElement == null ? null : new PhpCallbackFunctionUtil.PhpCallbackMemberElement(classElement, callbackElement);
  }

  public static class PhpCallbackElement {
    /**
     * The element naming the callback, which is the member part for member callbacks.
     */
    private PsiElement myCallbackElement;

    public PhpCallbackElement(@NotNull final PsiElement element) {
      myCallbackElement = element;
    }

    public PsiElement getCallbackElement() {
      return myCallbackElement;
    }

    @NotNull
    public String getCallbackText() {
      //noinspection ConstantConditions
      return StringUtil.notNullize(getCallbackString(myCallbackElement));
    }

    /**
     * Creates parameter list text for method, that would be created for this callback.
     */
    public String constructParameterList() {
      // The argument of the enclosing call that contains the callback.
      PsiElement parameterElement = getParentParameterElement(myCallbackElement);

      StringBuilder builder = new StringBuilder("(");
      if (parameterElement instanceof PhpPsiElement) {
        //get parameters
        PsiElement nextParameter = ((PhpPsiElement)parameterElement).getNextPsiSibling();
        // Parameters come only from an array literal that directly follows the callback argument
        // in the same call, as in f('cb', [$a, $b]).
        if (nextParameter != null && nextParameter.getParent() == parameterElement.getParent() &&
            nextParameter instanceof ArrayCreationExpression) {
          PsiElement[] item = nextParameter.getChildren();
          for (int i = 0, length = item.length; i < length; i++) {
            if (i > 0) builder.append(",");
            PsiElement value = item[i];
            PsiElement content = getArrayValueContent(value);
            builder.append("$");
            // Each name is a suggestion from the array value's content followed by its index, e.g.
            // ($name0,$name1); the index keeps names distinct when suggestions repeat.
            builder.append(PhpNameSuggestionUtil.parameterNameByElement(content));
            builder.append(i);
          }
        }
      }

      // With no following array literal the result is "()".
      builder.append(")");
      return builder.toString();
    }
  }

  public static class PhpCallbackMemberElement extends PhpCallbackElement {
    /**
     * Class part of the callback: a class name string or an expression whose type gives the class.
     */
    private PsiElement myClassElement;

    public PhpCallbackMemberElement(@NotNull final PsiElement clazzElement, @NotNull final PsiElement callback) {
      super(callback);
      myClassElement = clazzElement;
    }

    /**
     * A string literal such as 'Foo' names the class directly, while an expression such as $obj
     * does not.
     */
    public boolean isStaticRef() {
      return myClassElement instanceof StringLiteralExpression;
    }

    public PsiElement getClassElement() {
      return myClassElement;
    }

    /**
     * Tries to get PhpClass from contained ClassElement. First of all will tries to resolve it as reference,
     * only on fail tries to get it from type string representation. Can be useful for example in cases as
     * $a = \SomeClass::class;
     */
    @Nullable
    public PhpClass resolveClassReference() {
      // References are tried first; the type-based lookup below covers expressions such as a
      // variable holding \Foo::class.
      final PhpClass referencedClass = getFirstClassByReference(myClassElement);
      if (referencedClass != null) return referencedClass;

      String fqn = getClassFqnByExpression(myClassElement);
      PhpIndex index = PhpIndex.getInstance(myClassElement.getProject());
      // When the index holds several classes with this name, the first one it returns is used; an
      // unknown or ambiguous type yields null.
      final Collection<PhpClass> classes = fqn == null ? null : index.getAnyByFQN(PhpLangUtil.toFQN(fqn));
      return classes != null && classes.size() > 0 ? classes.iterator().next() : null;
    }
  }
}

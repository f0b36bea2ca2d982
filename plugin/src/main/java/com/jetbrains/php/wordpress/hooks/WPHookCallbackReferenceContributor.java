/*
 * Attaches navigation references to the callback arguments of hook registration calls.
 * registerReferenceProviders binds two providers. One handles a plain string second argument and
 * resolves it to functions through PhpIndex. The other handles strings inside an array second
 * argument, where the first value names a class or holds an object and the second names a method.
 * The array provider tries a class-name reading of the first value before falling back to that
 * value's PHP type. Both providers return nothing while WPDataService reports disabled, and every
 * target becomes a WPHookFunctionReference.
 */
package com.jetbrains.php.wordpress.hooks;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.patterns.PlatformPatterns;
import com.intellij.patterns.PsiElementPattern;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceContributor;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.PsiReferenceRegistrar;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.ProcessingContext;
import com.intellij.util.SmartList;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpCallbackFunctionUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.wordpress.settings.WPDataService;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WPHookCallbackReferenceContributor extends PsiReferenceContributor {
  @Override
  public void registerReferenceProviders(@NotNull final PsiReferenceRegistrar registrar) {
    // Matches parameter lists of calls whose function name is one of the registration names from
    // WPHookType; both patterns below hang off this capture.
    final PsiElementPattern.Capture<PsiElement> parameterListCapture = WPHookUtils
      .getHookMethodParameterListCapture(WPHookType.getRegistrationMethodNames());

    // Fires for any direct argument of such a call; the provider itself narrows this to a string
    // in second position.
    registrar.registerReferenceProvider(PlatformPatterns.psiElement().withParent(parameterListCapture), new SimpleHookReferenceProvider());

    final PsiElementPattern.Capture<PsiElement> creationCapture = PlatformPatterns.psiElement(PhpElementTypes.ARRAY_CREATION_EXPRESSION)
      .withParent(parameterListCapture);
    // Matches a string whose parent is an array value directly inside an array literal, when that
    // array is itself an argument of a registration call, as in array($obj, 'run').
    final PsiElementPattern.@NotNull Capture<PsiElement> arrayValueCapture =
      PlatformPatterns.psiElement(PhpElementTypes.STRING).withParent(PlatformPatterns.psiElement(PhpElementTypes.ARRAY_VALUE).withParent(creationCapture));

    registrar.registerReferenceProvider(arrayValueCapture, new CompositeHookReferenceProvider());
  }

  private static boolean isSecondParameter(@NotNull PsiElement element) {
    return isIthParameter(element, 1);
  }

  /**
   * Index i is zero-based, so i = 1 tests for the second argument, where registration calls take
   * the callback; an element outside a parameter list gives false.
   */
  public static boolean isIthParameter(@NotNull PsiElement element, int i) {
    PsiElement parent = element.getParent();
    if (!(parent instanceof ParameterList)) {
      return false;
    }
    return element.equals(((ParameterList)parent).getParameter(i));
  }

  private static class SimpleHookReferenceProvider extends PsiReferenceProvider {
    @Override
    public PsiReference @NotNull [] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
      WPDataService dataService = WPDataService.getInstance(element.getProject());
      if (!dataService.isEnabled()) {
        return PsiReference.EMPTY_ARRAY;
      }

      if (element instanceof StringLiteralExpression literal) {
        // The pattern admits every argument; only the second one, the callback, gets references.
        if (!isSecondParameter(literal)) {
          return PsiReference.EMPTY_ARRAY;
        }
        final String functionFQN = PhpCallbackFunctionUtil.getCallbackString(literal);
        // A null or empty callback string yields no references.
        if (!StringUtil.isNotEmpty(functionFQN)) {
          return PsiReference.EMPTY_ARRAY;
        }

        // Splits at the last backslash: '\My\ns\handler' gives name 'handler' and namespace
        // '\My\ns\', while a bare 'handler' gets the root namespace '\'.
        final int separatorIndex = functionFQN.lastIndexOf('\\');
        final String name = separatorIndex > -1 ? functionFQN.substring(separatorIndex + 1) : functionFQN;
        final String namespace = separatorIndex > -1 ? functionFQN.substring(0, separatorIndex + 1) : "\\";

        PhpIndex index = PhpIndex.getInstance(element.getProject());
        // Looks functions up by short name, then keeps those in the derived namespace, so
        // same-named functions elsewhere are not offered.
        final Collection<Function> functions = index.getFunctionsByName(name);
        final Collection<Function> filteredFunctions = index.filterByNamespace(functions, PhpLangUtil.toFQN(namespace), true);

        return WPHookFunctionReference.getFunctionReferences(filteredFunctions, literal);
      }

      return PsiReference.EMPTY_ARRAY;
    }
  }

  /**
   * Handles array callbacks: a string in the first array value resolves as a class name, and a
   * string in the second resolves as a method of the class or object given by the first value.
   */
  private static class CompositeHookReferenceProvider extends PsiReferenceProvider {
    @Override
    public PsiReference @NotNull [] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
      WPDataService dataService = WPDataService.getInstance(element.getProject());
      if (!dataService.isEnabled()) {
        return PsiReference.EMPTY_ARRAY;
      }

      if (element instanceof StringLiteralExpression literal) {
        // The pattern places the string in an array value whose parent is the array literal, so
        // two getParent calls reach it; the array, not the string, must be the second argument.
        PsiElement arrayCreationElement = element.getParent().getParent();
        if (arrayCreationElement instanceof ArrayCreationExpression creationExpression) {
          if (!isSecondParameter(arrayCreationElement)) {
            return PsiReference.EMPTY_ARRAY;
          }

          // Collects the first two array values in source order and skips children of other
          // element types; an array with one value leaves secondArrayElement null.
          PsiElement firstArrayElement = null, secondArrayElement = null;
          for (PsiElement child : creationExpression.getChildren()) {
            final IElementType childType = child.getNode().getElementType();
            if (PhpElementTypes.ARRAY_VALUE == childType) {
              if (firstArrayElement != null) {
                secondArrayElement = child;
                break;
              }
              firstArrayElement = child;
            }
          }
          // Only the first two values matter; a string in a third value matches neither branch and
          // gets nothing.
          PsiElement elementOfArray = element.getParent();
          if (elementOfArray.equals(firstArrayElement)) {
            return resolveClasses(literal);
          }
          else if (elementOfArray.equals(secondArrayElement)) { // null equals null evaluates to false
            final String methodName = literal.getContents();
            final PsiElement[] firstElementChildren = firstArrayElement.getChildren();
            // The first value must wrap exactly one expression, the class name string or the
            // object expression, or nothing is resolved.
            if (firstElementChildren.length != 1) {
              return PsiReference.EMPTY_ARRAY;
            }

            final PsiElement classOrInstance = firstElementChildren[0];

            @Nullable PsiReference[] result;

            // Static resolution returns null only when the first value is not a string literal, so
            // the instance lookup runs only for expressions such as $this or a variable.
            result = resolveStaticMethod(classOrInstance, methodName, literal);
            if (result != null) {
              return result;
            }


            result = resolveInstanceMethod(classOrInstance, methodName, literal);
            if (result != null) {
              return result;
            }
          }

          return PsiReference.EMPTY_ARRAY;
        }

        return PsiReference.EMPTY_ARRAY;
      }
      else {
        return PsiReference.EMPTY_ARRAY;
      }
    }

    /**
     * Converts the callback string to a fully qualified class name and returns references to every
     * class indexed under it; a null string yields none.
     */
    private static @NotNull PsiReference @NotNull [] resolveClasses(StringLiteralExpression literal) {
      final String className = PhpCallbackFunctionUtil.getCallbackString(literal);
      if (className == null) {
        return PsiReference.EMPTY_ARRAY;
      }

      final String classFQN = PhpLangUtil.toFQN(className);
      final Collection<PhpClass> classesByFQN = PhpIndex.getInstance(literal.getProject()).getClassesByFQN(classFQN);

      return WPHookFunctionReference.getClassReferences(classesByFQN, literal);
    }

    /**
     * Resolves through the first value's inferred PHP type. Returns null when that value is not
     * typed, and the caller then falls through to an empty result.
     */
    private static PsiReference @Nullable [] resolveInstanceMethod(PsiElement classOrInstance,
                                                                   String methodName,
                                                                   StringLiteralExpression element) {
      if (!(classOrInstance instanceof PhpTypedElement)) {
        return null;
      }
      PhpType phpType = ((PhpTypedElement)classOrInstance).getType();
      phpType = phpType.globalLocationAware(classOrInstance);
      final Set<String> instances = phpType.getTypes();
      final Project project = classOrInstance.getProject();
      // Types are tried one at a time. The first type whose classes declare a method of that
      // exact, case-sensitive name wins. If none does but the type maps to exactly one class, a
      // reference to that class with no method is returned; otherwise the next type is tried,
      // ending in an empty array.
      for (String instance : instances) {
        final Collection<PhpClass> classes = PhpIndex.getInstance(project).getClassesByFQN(instance);
        List<PsiReference> references = new SmartList<>();
        for (PhpClass phpClass : classes) {
          for (Method method : phpClass.getMethods()) {
            if (methodName.equals(method.getName())) {
              references.add(WPHookFunctionReference.createReference(element, method, phpClass, false));
            }
          }
        }
        if (!references.isEmpty()) {
          return references.toArray(PsiReference.EMPTY_ARRAY);
        }
        else if (classes.size() == 1) {
          // method is yet undefined
          return new PsiReference[]{WPHookFunctionReference.createReference(element, null, classes.iterator().next(), false)};
        }
      }
      return PsiReference.EMPTY_ARRAY;
    }

    /**
     * Handles a first value that is a class name string. Returns null only when it is not a string
     * literal; any other outcome is a non-null array that ends the caller's search.
     */
    private static PsiReference @Nullable [] resolveStaticMethod(PsiElement classOrInstance,
                                                                 String methodName,
                                                                 StringLiteralExpression element) {
      if (classOrInstance instanceof StringLiteralExpression classNameLiteral) {
        // it's a class FQN
        final String className = PhpCallbackFunctionUtil.getCallbackString(classNameLiteral);
        if (className == null) {
          return PsiReference.EMPTY_ARRAY;
        }

        final String classFQN = PhpLangUtil.toFQN(className);
        final Collection<PhpClass> classesByFQN =
          PhpIndex.getInstance(element.getProject()).getClassesByFQN(classFQN);

        // Needs exactly one class for the name; none or several same-named classes give no
        // references.
        if (classesByFQN.size() == 1) {
          PhpClass phpClass = classesByFQN.iterator().next();
          for (Method method : phpClass.getMethods()) {
            // Only a static method with the exact name counts; the first found in getMethods order
            // is used, and a non-static match is passed over.
            if (methodName.equals(method.getName()) && method.isStatic()) {
              return new PsiReference[]{WPHookFunctionReference.createReference(element, method, phpClass, true)};
            }
          }
          // With no static match, the reference still carries the class with a null method, as in
          // the undefined-method case for instances.
          return new PsiReference[]{WPHookFunctionReference.createReference(element, null, phpClass, true)};
        }
        return PsiReference.EMPTY_ARRAY;
      }
      return null;
    }
  }
}

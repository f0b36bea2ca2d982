/*
 * Gives PHP string literals, PhpDoc elements and doc-comment URL tokens their references. For
 * string literals, CallbackReferenceProvider climbs from the literal to the call argument that
 * contains it. It then uses the callee and the argument index, checked through
 * PhpCallbackFunctionUtil, to pick a class, member, function or variable callback reference. If
 * none of those applies, a heuristic treats single-quoted strings that look like class names as
 * class references. A static 'Class::method' string gets two references, one for the class part
 * and one for the method part, and both resolve through PhpIndex.
 */
package com.jetbrains.php.lang;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementResolveResult;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceContributor;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.PsiReferenceRegistrar;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.impl.source.resolve.reference.CommentsReferenceContributor;
import com.intellij.util.ProcessingContext;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocPsiElement;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocRef;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.patterns.PlatformPatterns.psiElement;

public class PhpReferenceContributor extends PsiReferenceContributor {
  public PhpReferenceContributor() { }

  @Override
  public void registerReferenceProviders(@NotNull PsiReferenceRegistrar registrar) {
    // Matches every PHP string token and creates the provider with the fallback class-name
    // heuristic switched on.
    registrar.registerReferenceProvider(psiElement().withLanguage(PhpLanguage.INSTANCE).withElementType(PhpElementTypes.STRING),
                                        new CallbackReferenceProvider(true), PsiReferenceRegistrar.DEFAULT_PRIORITY);
    // PhpDoc elements other than PhpDocRef already carry their own references, so this provider
    // just returns them, at lower priority than default providers.
    registrar.registerReferenceProvider(psiElement(PhpDocPsiElement.class).andNot(psiElement(PhpDocRef.class)), new PsiReferenceProvider() {
      @Override
      public PsiReference @NotNull [] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
        return element.getReferences();
      }
    }, PsiReferenceRegistrar.LOWER_PRIORITY);

    // URL tokens in doc comments reuse the platform's comment reference provider, so they get the
    // same references as URLs in ordinary comments.
    registrar.registerReferenceProvider(psiElement(PhpDocTokenTypes.DOC_URL), CommentsReferenceContributor.COMMENTS_REFERENCE_PROVIDER_TYPE.getProvider());
  }

  private static class CallbackReferenceProvider extends PsiReferenceProvider {
    /**
     * Upper bound on a literal's text length, quotes included, for the fallback class-name
     * heuristic; longer literals never get a fallback reference.
     */
    private final static int MAX_CLASS_CALLBACK_LENGTH = 200;

    /**
     * When false, getCallbackReferences skips the fallback heuristic and relies only on known
     * callback positions.
     */
    private final boolean myIsPsiAware;

    CallbackReferenceProvider(boolean isPsiAware) {
      myIsPsiAware = isPsiAware;
    }

    /**
     * Finds the argument's position by identity among its parent's children and returns -1 if it
     * has no parent or is not found; in f($a, 'x') the literal yields 1.
     */
    public static int findParameterIndex(@NotNull PsiElement parameter) {
      PsiElement scope = parameter.getParent();
      if (scope == null) {
        return -1;
      }
      PsiElement[] parameters = scope.getChildren();
      for (int i = 0, parametersLength = parameters.length; i < parametersLength; i++) {
        PsiElement parameterIterator = parameters[i];
        if (parameter == parameterIterator) {
          return i;
        }
      }
      return -1;
    }

    /**
     * Checks are ordered: class callback, then member or field callback, then function callback,
     * then the fallback heuristic; the first that matches decides the result.
     */
    public PsiReference @NotNull [] getCallbackReferences(@Nullable FunctionReference call, @Nullable PsiElement parameter, @NotNull PsiElement element) {
      if (call != null && parameter != null) {
        int parameterIndex = findParameterIndex(parameter);
        if (parameterIndex < 0) {
          return PsiReference.EMPTY_ARRAY;
        }
        if (PhpCallbackFunctionUtil.isClassCallbackFunction(call, parameterIndex)) {
          return new PsiReference[]{PhpCallbackReferenceBase.createClassReference(parameter, true)};
        }


        // Member and field callbacks take the call's first argument as the class and the second as
        // the member, whichever of them the element is; with fewer than two arguments nothing is
        // returned.
        boolean isMethod = PhpCallbackFunctionUtil.isMethodCallbackFunction(call, parameterIndex);
        if (isMethod || PhpCallbackFunctionUtil.isFieldCallbackFunction(call, parameterIndex)) {
          PsiElement[] parameters = parameter.getParent().getChildren();
          return parameters.length < 2 ? PsiReference.EMPTY_ARRAY : new PsiReference[]{PhpCallbackReferenceBase.createMemberReference(parameters[0], parameters[1], isMethod)};
        }

        if (PhpCallbackFunctionUtil.isFunctionCallbackFunction(call, parameterIndex)) {
          if (parameter instanceof StringLiteralExpression) {
            StringLiteralExpression stringLiteralExpression = (StringLiteralExpression)parameter;
            // A non-null result means the literal was recognized as a static 'Class::method'
            // string, which is split into two references over separate ranges of the same literal.
            PhpCallbackFunctionUtil.PhpStaticCallback staticCallback = PhpCallbackFunctionUtil.createStaticCallback(stringLiteralExpression.getContents());
            if (staticCallback != null) {
              PhpStaticMethodClassCallbackReference firstReference =
                new PhpStaticMethodClassCallbackReference(stringLiteralExpression, staticCallback.myClassName);
              PhpStaticMethodCallbackReference secondReference = new PhpStaticMethodCallbackReference(stringLiteralExpression, staticCallback);
              return new PsiReference[]{firstReference, secondReference};
            }
          }
          // For other callback shapes, a member holder yields a method reference when the element
          // is the callback part itself, and a class reference when it is the class part.
          PhpCallbackFunctionUtil.PhpCallbackInfoHolder callback = PhpCallbackFunctionUtil.createCallback(parameter);
          if (callback instanceof PhpCallbackFunctionUtil.PhpMemberCallbackInfoHolder) {
            PsiElement clazz = ((PhpCallbackFunctionUtil.PhpMemberCallbackInfoHolder)callback).getClassElement();
            if (callback.getCallbackElement() == element) {
              return new PsiReference[]{PhpCallbackReferenceBase.createMemberReference(clazz, callback.getCallbackElement(), true)};
            }
            else {
              return new PsiReference[]{PhpCallbackReferenceBase.createClassReference(clazz, true)};
            }
          }
          else if (callback != null) {
            return new PsiReference[]{PhpCallbackReferenceBase.createFunctionReference(callback.getCallbackElement())};
          }
        }
      }

      // Fallback runs when no callback rule returned early, including when call or parameter is
      // null.
      if (myIsPsiAware && element instanceof StringLiteralExpression && element.getTextLength() < MAX_CLASS_CALLBACK_LENGTH) {
        StringLiteralExpression cls = (StringLiteralExpression)element;
        // The second argument of class_alias is excluded; so are double-quoted and heredoc
        // strings.
        if (!cls.isHeredoc() && cls.isSingleQuote() &&
            (call == null || parameter == null || findParameterIndex(parameter) != 1 || !"class_alias".equals(call.getName()))) {
          String value = PhpCallbackFunctionUtil.getCallbackString(element);
          // Only values containing a backslash or underscore count as class names: 'App\User' or
          // 'Zend_Db' get a class reference, 'user' gets none.
          if (value != null && (value.contains("\\") || value.contains("_"))) {
            return new PsiReference[]{PhpCallbackReferenceBase.createClassReference(element, false)};
          }
        }
      }

      return PsiReference.EMPTY_ARRAY;
    }

    @Override
    public PsiReference @NotNull [] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
      // The call search stops at a statement boundary, so a literal in a statement nested inside a
      // closure argument is not tied to the outer call.
      FunctionReference functionReference = PhpPsiUtil.getParentByCondition(element, true, FunctionReference.INSTANCEOF, Statement.INSTANCEOF);
      PsiElement selectedParameter = findImmediateParentParameter(element);
      // Variable-callback functions bypass getCallbackReferences entirely; an array argument is
      // searched entry by entry, any other argument becomes one variable reference.
      if (functionReference != null && selectedParameter != null && PhpCallbackFunctionUtil.isVariableCallbackFunction(functionReference)) {
        PsiReference ref;
        if (selectedParameter instanceof ArrayCreationExpression) {
          ref = processArrayCreationExp(element, selectedParameter);
        }
        else {
          ref = PhpCallbackReferenceBase.createVariableReference(selectedParameter);
        }

        return ref != null ? new PsiReference[]{ref} : PsiReference.EMPTY_ARRAY;
      }

      // Without a variable-callback match, the normal callback rules apply; functionReference and
      // selectedParameter may each be null here.
      return getCallbackReferences(functionReference, selectedParameter, element);
    }

    /**
     * @param element the element passed to "getReferencesByElement()"
     * @return the parameter reached from "element" through strings and arrays whose parent is a parameter list,
     * or null if there is none
     */
    @Nullable
    private static PsiElement findImmediateParentParameter(@NotNull PsiElement element) {
      // Climbs through literals, array values and array creations until the parent is a
      // ParameterList. For f(['a', 'b']), starting from 'b' it reaches the array creation. Meeting
      // any other node type stops the climb and leads to null.
      PsiElement selectedParameter = element;
      while (selectedParameter != null && isStringOrInArray(selectedParameter) && !(selectedParameter.getParent() instanceof ParameterList)) {
        selectedParameter = selectedParameter.getParent();
      }
      return (selectedParameter != null && selectedParameter.getParent() instanceof ParameterList)
             ? selectedParameter
             : null;
    }

    private static boolean isStringOrInArray(@NotNull PsiElement psiElement) {
      return psiElement instanceof StringLiteralExpression ||
             PhpPsiUtil.isOfType(psiElement, PhpElementTypes.ARRAY_VALUE) ||
             psiElement instanceof ArrayCreationExpression;
    }

    /**
     * Recurses into nested arrays. Each string entry equal to the array value found above the
     * element produces a variable reference. A later match overwrites an earlier one, and null
     * means no entry matched.
     */
    private static PsiReference processArrayCreationExp(@NotNull PsiElement element, PsiElement selectedParameter) {
      PsiReference ref = null;
      PsiElement selectedArrayValue = PhpPsiUtil.getParentByCondition(element, false, PhpCallbackFunctionUtil.ARRAY_VALUE, Statement.INSTANCEOF);
      for (PsiElement it : selectedParameter.getChildren()) {
        PsiElement content = PhpCallbackFunctionUtil.getArrayValueContent(it);
        if (content instanceof StringLiteralExpression) {
          if (content.equals(selectedArrayValue)) {
            ref = PhpCallbackReferenceBase.createVariableReference(content);
          }
        }
        else if (content instanceof ArrayCreationExpression) {
          PsiReference nestedRef = processArrayCreationExp(element, content);
          if (nestedRef != null) {
            ref = nestedRef;
          }
        }
      }
      return ref;
    }
  }

  /** The class part of a 'Foo::bar' callback string (its name after the namespace): resolves to the classes of that name. */
  private static class PhpStaticMethodClassCallbackReference extends PhpCallbackReferenceBase {
    private final String myClassName;

    PhpStaticMethodClassCallbackReference(@NotNull StringLiteralExpression literal, @NotNull String className) {
      // Range inside the literal from just after the last backslash before '::' up to '::'. For
      // contents 'A\B::run', indexOf("::") is 3 and lastIndexOf is 1, giving value offsets 2 to 3,
      // i.e. "B". Without a backslash, lastIndexOf gives -1 and the range starts at 0.
      super(literal, TextRange.create(literal.getValueRange().getStartOffset() + literal.getContents().lastIndexOf('\\', literal.getContents().indexOf("::")) + 1,
                                      literal.getValueRange().getStartOffset() + literal.getContents().indexOf("::")), false);
      myClassName = className;
    }

    @Override
    public ResolveResult @NotNull [] multiResolve(boolean incompleteCode) {
      // Every indexed class whose fully qualified name matches becomes a result, so duplicate
      // definitions give several targets.
      return PsiElementResolveResult.createResults(PhpIndex.getInstance(getElement().getProject()).getAnyByFQN(myClassName));
    }
  }

  /** The method part of a 'Foo::bar' callback string: resolves to the method of that name in those classes. */
  private static class PhpStaticMethodCallbackReference extends PhpCallbackReferenceBase {
    private final PhpCallbackFunctionUtil.PhpStaticCallback myCallback;

    PhpStaticMethodCallbackReference(@NotNull StringLiteralExpression literal, @NotNull PhpCallbackFunctionUtil.PhpStaticCallback callback) {
      // Range from just after '::' to the end of the value; for 'A\B::run' that is offset 5
      // onward, i.e. "run".
      super(literal, TextRange.create(literal.getValueRange().getStartOffset() + literal.getContents().indexOf("::") + 2,
                                      literal.getValueRange().getEndOffset()), false);
      myCallback = callback;
    }

    @Override
    public ResolveResult @NotNull [] multiResolve(boolean incompleteCode) {
      List<Method> methods = new ArrayList<>();
      // Looks the method up by name in every class matching the name and skips classes that lack
      // it, so an unknown class or method gives an empty result.
      for (PhpClass phpClass : PhpIndex.getInstance(getElement().getProject()).getAnyByFQN(myCallback.myClassName)) {
        Method method = phpClass.findMethodByName(myCallback.myMethodName);
        if (method != null) methods.add(method);
      }
      return PsiElementResolveResult.createResults(methods);
    }
  }
}

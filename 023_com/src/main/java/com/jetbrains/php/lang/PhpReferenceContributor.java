/*
 * Registers PHP reference providers: callback references for strings or call arguments, a PhpDoc
 * provider that returns each element's own references, and the platform's comment URL provider for
 * doc URL tokens. A registry flag decides whether the callback provider covers every PHP string
 * token or only elements inside a parameter list. For each element the callback provider finds the
 * enclosing call and argument within the current statement. It then asks PhpCallbackFunctionUtil
 * which kind of callback that argument position expects and builds at most one reference.
 */
package com.jetbrains.php.lang;

import com.intellij.openapi.util.registry.Registry;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceContributor;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.PsiReferenceRegistrar;
import com.intellij.util.ProcessingContext;
import com.jetbrains.php.lang.PhpCallbackFunctionUtil.PhpMemberCallbackInfoHolder;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocPsiElement;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.patterns.PlatformPatterns.psiElement;
import static com.intellij.psi.impl.source.resolve.reference.CommentsReferenceContributor.COMMENTS_REFERENCE_PROVIDER_TYPE;
import static com.jetbrains.php.lang.parser.PhpElementTypes.PARAMETER_LIST;
import static com.jetbrains.php.lang.parser.PhpElementTypes.STRING;
import static com.jetbrains.php.lang.psi.PhpPsiUtil.getParentByCondition;

public class PhpReferenceContributor extends PsiReferenceContributor {
  @Override
  public void registerReferenceProviders(@NotNull PsiReferenceRegistrar registrar) {
    // The flag is read only here, at registration, so a change takes effect only when providers
    // are registered again.
    if (Registry.get("php.register.class.references.in.strings").asBoolean()) {
      registrar.registerReferenceProvider(psiElement().withLanguage(PhpLanguage.INSTANCE).withElementType(STRING), new CallbackReferenceProvider(true));
    }
    else {
      registrar.registerReferenceProvider(psiElement().withLanguage(PhpLanguage.INSTANCE).inside(psiElement().withElementType(PARAMETER_LIST)),
                                          new CallbackReferenceProvider(false));
    }

    // The provider only hands back the references the element already reports, registered below
    // the default priority.
    registrar.registerReferenceProvider(psiElement(PhpDocPsiElement.class), new PsiReferenceProvider() {
      @NotNull
      @Override
      public PsiReference[] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
        PsiReference[] references = element.getReferences();
        return references;
      }
    }, -100);

    registrar.registerReferenceProvider(psiElement(PhpDocTokenTypes.DOC_URL), COMMENTS_REFERENCE_PROVIDER_TYPE.getProvider());
  }

  private static class CallbackReferenceProvider extends PsiReferenceProvider {
    /**
     * Limit on a literal's text length for the extended class-name fallback; any literal this long
     * or longer gets no fallback reference.
     */
    private static final int MAX_CLASS_CALLBACK_LENGTH = 200;

    /**
     * True when the provider is registered on every PHP string, which enables the single-quoted
     * class-name fallback in getCallbackReference.
     */
    private final boolean myIsExtended;

    public CallbackReferenceProvider(boolean extended) {
      myIsExtended = extended;
    }

    /**
     * Gives the argument's index in its parent's getChildren() array, the same array later read
     * for the class and member arguments; returns -1 without a parent or when no child matches.
     */
    public static int findParameterIndex(@NotNull PsiElement parameter) {
      final PsiElement parameterList = parameter.getParent();
      if (parameterList != null) {
        PsiElement[] children = parameterList.getChildren();
        for (int i = 0; i < children.length; i++) {
          if (parameter == children[i]) {
            return i;
          }
        }
      }
      return -1;
    }

    @Nullable
    public PsiReference getCallbackReference(@Nullable FunctionReference functionReference,
                                             @Nullable PsiElement parameter,
                                             @NotNull PsiElement element) {
      // Only a known call and argument let the argument position choose the callback kind;
      // otherwise control drops to the extended fallback below.
      if (functionReference != null && parameter != null) {
        final int index = findParameterIndex(parameter);
        if (index < 0) return null;

        if (PhpCallbackFunctionUtil.isClassCallbackFunction(functionReference, index)) {
          // A class callback argument resolves as a whole to a class.
          return PhpCallbackReferenceBase.createClassReference(parameter, true);
        }
        else {
          final boolean isMethodCallback = PhpCallbackFunctionUtil.isMethodCallbackFunction(functionReference, index);

          if (isMethodCallback || PhpCallbackFunctionUtil.isFieldCallbackFunction(functionReference, index)) {
            // Method and field callbacks read the class from the first argument and the member
            // name from the second, whichever of them is being resolved; with fewer than two
            // arguments there is no reference.
            PsiElement[] parameters = parameter.getParent().getChildren();

            return parameters.length < 2 ? null :
                   PhpCallbackReferenceBase.createMemberReference(parameters[0], parameters[1], isMethodCallback);
          }
          else {
            if (PhpCallbackFunctionUtil.isFunctionCallbackFunction(functionReference, index)) {
              PhpCallbackFunctionUtil.PhpCallbackInfoHolder callback = PhpCallbackFunctionUtil.createCallback(parameter);
              if (callback instanceof PhpMemberCallbackInfoHolder) {
                PsiElement classElement = ((PhpMemberCallbackInfoHolder)callback).getClassElement();

                // A class-and-name callback yields a member reference when the resolved element is
                // the name part, and a class reference when it is the class part.
                if (callback.getCallbackElement() == element) {
                  return PhpCallbackReferenceBase.createMemberReference(classElement, callback.getCallbackElement(), true);
                }
                else {
                  return PhpCallbackReferenceBase.createClassReference(classElement, true);
                }
              }
              else if (callback != null) {
                // A non-member callback names a plain function.
                return PhpCallbackReferenceBase.createFunctionReference(callback.getCallbackElement());
              }
            }
          }
        }
      }

      if (myIsExtended) {
        // resolve class names in single-quoted strings
        if (element instanceof StringLiteralExpression && element.getTextLength() < MAX_CLASS_CALLBACK_LENGTH) {
          StringLiteralExpression literalExpression = (StringLiteralExpression)element;
          // Heredocs and double-quoted strings are skipped, as is the second argument of
          // class_alias, which in PHP is the new alias name rather than an existing class.
          if (!literalExpression.isHeredoc() && literalExpression.isSingleQuote() &&
              (functionReference == null || parameter == null || findParameterIndex(parameter) != 1 ||
               !"class_alias".equals(functionReference.getName()))) {
            return PhpCallbackReferenceBase.createClassReference(element, false);
          }
        }
      }

      return null;
    }

    @NotNull
    @Override
    public PsiReference[] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
      // Both searches stop at the enclosing Statement, so a call or argument outside the current
      // statement is never used.
      FunctionReference functionReference = getParentByCondition(element, true, FunctionReference.INSTANCEOF, Statement.INSTANCEOF);
      PsiElement selectedParameter = getParentByCondition(element, false, PhpCallbackFunctionUtil.FUNCTION_ARGUMENT, Statement.INSTANCEOF);

      PsiReference ref;
      // Variable callbacks are checked first: an array argument is searched for the literal
      // holding the element, and any other argument becomes a variable reference as a whole.
      if (functionReference != null && selectedParameter != null
          && PhpCallbackFunctionUtil.isVariableCallbackFunction(functionReference)) {
        if (selectedParameter instanceof ArrayCreationExpression) {
          ref = processArrayCreationExp(element, selectedParameter);
        }
        else {
          ref = PhpCallbackReferenceBase.createVariableReference(selectedParameter);
        }
      }
      else {
        ref = getCallbackReference(functionReference, selectedParameter, element);
      }

      // Each element gets at most one reference.
      PsiReference[] references = ref != null ? new PsiReference[]{ref} : PsiReference.EMPTY_ARRAY;

      return references;
    }

    /**
     * Walks the array's values, recursing into nested arrays, and returns the last match found.
     * For ['a', ['b']] with the element inside 'b', the loop skips 'a' because it is not the
     * enclosing value, recurses into ['b'] and matches there.
     */
    private static PsiReference processArrayCreationExp(@NotNull PsiElement element, PsiElement selectedParameter) {
      PsiReference ref = null;
      PsiElement selectedArrayValue = getParentByCondition(element, false, PhpCallbackFunctionUtil.ARRAY_VALUE, Statement.INSTANCEOF);

      for (PsiElement it : selectedParameter.getChildren()) {
        PsiElement content = PhpCallbackFunctionUtil.getArrayValueContent(it);
        if (content instanceof StringLiteralExpression) {
          // Only the value that encloses the element gets a reference; every other string literal
          // in the array is ignored.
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
}

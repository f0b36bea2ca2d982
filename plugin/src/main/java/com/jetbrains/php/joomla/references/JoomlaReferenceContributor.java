/*
 * Gives the string argument of a JHTML::_ call a reference to the helper method it names, but only
 * while Joomla integration is enabled. One provider is registered for PHP elements inside
 * parameter lists. It keeps only string literals under a _ call on a class named JHTML, and splits
 * the literal on dots into class prefix, file part and method name. It then looks the class up in
 * PhpIndex and wraps the found method in a PhpCallbackReference, whose rename rewrites only the
 * literal's last segment.
 */
package com.jetbrains.php.joomla.references;

import com.intellij.openapi.util.Condition;
import com.intellij.patterns.PlatformPatterns;
import com.intellij.psi.ElementManipulators;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceBase;
import com.intellij.psi.PsiReferenceContributor;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.PsiReferenceRegistrar;
import com.intellij.util.ArrayUtil;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.ProcessingContext;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.joomla.settings.JoomlaDataService;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class JoomlaReferenceContributor extends PsiReferenceContributor {

  public static final String JHTML = "JHTML";
  public static final String CALL_ = "_";

  @Override
  public void registerReferenceProviders(@NotNull PsiReferenceRegistrar registrar) {
    // The pattern accepts any PHP element inside a parameter list, so the provider itself must
    // reject everything that is not a JHTML::_ string argument.
    registrar.registerReferenceProvider(
      PlatformPatterns.psiElement().withLanguage(PhpLanguage.INSTANCE)
        .inside(PlatformPatterns.psiElement().withElementType(PhpElementTypes.PARAMETER_LIST)), new JoomlaReferenceProvider(), 0.0);
  }

  private static class JoomlaReferenceProvider extends PsiReferenceProvider {
    @NotNull
    public PsiReference[] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
      JoomlaDataService dataService = JoomlaDataService.getInstance(element.getProject());
      if (!dataService.isEnabled()) {
        return PsiReference.EMPTY_ARRAY;
      }

      if (!(element instanceof StringLiteralExpression)) {
        return PsiReference.EMPTY_ARRAY;
      }

      if (!isJHTML(element)) {
        return PsiReference.EMPTY_ARRAY;
      }

      StringLiteralExpression literal = (StringLiteralExpression) element;
      PhpIndex index = PhpIndex.getInstance(element.getProject());
      String functionFQN = PhpCodeInsightUtil.toString(literal);
      if(functionFQN != null) {
        String[] strings = functionFQN.split("\\.");
        if (strings.length > 0) {
          int pos = 0;
          // One part names a method on JHTML itself, two parts prefix the file part with JHTML,
          // and three parts supply their own prefix. So sort gives JHTML and sort, grid.sort gives
          // JHTMLGrid and sort, and my.grid.sort gives myGrid and sort.
          String prefix = strings.length == 3 ? strings[pos++] : JHTML;
          String file = strings.length - pos == 2 ? strings[pos++] : "";
          String func = strings[pos];
          String className = prefix + firstChToUpperCase(file);
          Collection<PhpClass> classes = index.getAnyByFQN(PhpLangUtil.toFQN(className));
          if (!classes.isEmpty()) {
            // Only the first class found for the name is used; if it lacks a method of that name,
            // the reference gets a null target and does not resolve.
            PhpClass phpClass = classes.iterator().next();
            Method methodByName = phpClass.findMethodByName(func);
            return new PsiReference[]{new PhpCallbackReference(literal, methodByName)};
          }
        }
      }

      // Every literal that passed the filters still gets a reference, which resolves to nothing
      // when no string value or class was found.
      return new PsiReference[] {new PhpCallbackReference(literal, null)};
    }

    private static boolean isJHTML(PsiElement element) {
      MethodReference methodReference = (MethodReference) PhpPsiUtil.getParentByCondition(element, new Condition<PsiElement>() {
        @Override
        public boolean value(PsiElement element) {
          return element instanceof MethodReference;
        }
      });

      if(methodReference != null) {
        String functionName = methodReference.getName();
        PhpExpression classReference = methodReference.getClassReference();
        // The method name must be exactly _ while the class name is compared ignoring case, so
        // jhtml::_ also matches.
        if (functionName != null && functionName.equals(CALL_) && classReference != null && JHTML.equalsIgnoreCase(classReference.getName())) {
          return true;
        }
      }
      return false;
    }

    /**
     * Capitalises only the first character, so grid becomes Grid; an empty file part stays empty,
     * leaving the class name as just the prefix.
     */
    private static String firstChToUpperCase(String arg) {
      if(arg.length() > 0) {
        char firstChar = arg.charAt(0);
        char upperCase = Character.toUpperCase(firstChar);
        return upperCase + arg.substring(1, arg.length());
      } else {
        return arg;
      }
    }
  }

  public static class PhpCallbackReference extends PsiReferenceBase<PsiElement> {

    /**
     * Target found when the provider built this reference, possibly null; resolve returns it
     * without a new lookup.
     */
    private PsiElement originalElement;

    public PhpCallbackReference(PsiElement element, PsiElement originalElement) {
      super(element);
      this.originalElement = originalElement;
    }

    @Override
    public PsiElement resolve() {
      return originalElement;
    }

    @NotNull
    @Override
    public Object[] getVariants() {
      // No completion variants are offered through this reference.
      return ArrayUtil.EMPTY_OBJECT_ARRAY;
    }

    @Override
    public PsiElement handleElementRename(String newElementName) throws IncorrectOperationException {
      if(getElement() instanceof StringLiteralExpression) {
        String text = ElementManipulators.getValueText(getElement());
        // Everything up to and including the last backslash or dot is kept and only the tail is replaced,
        // so "ns\old" renamed to "new" becomes "ns\new" and "grid.old" becomes "grid.new".
        newElementName = text.substring(0, Math.max(text.lastIndexOf('\\'), text.lastIndexOf('.')) + 1) + newElementName;
      }
      return super.handleElementRename(newElementName);
    }
  }
}

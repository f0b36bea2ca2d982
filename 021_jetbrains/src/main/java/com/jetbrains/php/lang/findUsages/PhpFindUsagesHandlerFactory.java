/*
 * Chooses the find-usages handler for a PHP element. For a method, outside usage highlighting,
 * checkSuperMethods looks up the methods it overrides or implements and asks the user in a
 * yes/no/cancel dialog whether to search those base methods instead; the answer decides which
 * methods the returned PhpFindUsagesHandler searches. Every other element, and any highlighting
 * request, gets a handler for the element alone.
 */
package com.jetbrains.php.lang.findUsages;

import com.intellij.find.findUsages.FindUsagesHandler;
import com.intellij.find.findUsages.FindUsagesHandlerFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class PhpFindUsagesHandlerFactory extends FindUsagesHandlerFactory{

   public boolean canFindUsages(@NotNull PsiElement element) {
    return element.isValid() && (new PhpFindUsagesProvider().canFindUsagesFor(element));
  }

  public FindUsagesHandler createFindUsagesHandler(@NotNull PsiElement element, boolean forHighlightUsages) {
    // Highlighting skips the dialog and searches the method itself.
    if (element instanceof Method && !forHighlightUsages) {
      Method[] methods = checkSuperMethods((Method)element, "Find Usages");
      // Several base methods are searched together, with the chosen method kept as the handler's
      // own element.
      if (methods.length > 1) {
        return new PhpFindUsagesHandler(element, methods);
      }
      else if (methods.length == 1) {
        return new PhpFindUsagesHandler(((Method)methods[0]));
      }
      else {
        return FindUsagesHandler.NULL_HANDLER;
      }
    }
    return new PhpFindUsagesHandler(element);
  }

  /**
   * @return at least an empty array (never null)
   */
  @NotNull
  private Method[] checkSuperMethods(final Method method, final String actionString) {
    final PhpClass containingClass = method.getContainingClass();
    if (containingClass == null) {
      return new Method[] {method};
    }
    else {
      final Collection<Method> superMethods = new ArrayList<Method>();
      PhpClassHierarchyUtils
          .processSuperMethods(method, new PhpClassHierarchyUtils.HierarchyMethodProcessor() {
            public boolean process(final Method soFarTheBestMethod, final PhpClass abstractClass, final PhpClass aClass) {
              // Base methods reached through a class that PhpLangUtil.isObject accepts are not
              // offered to the user.
              if (abstractClass != null && PhpLangUtil.isObject(abstractClass)) {
                return false;
              }
              superMethods.add(soFarTheBestMethod);
              return false;
            }
          }, false);
      if (superMethods.isEmpty()) {
        return new Method[] {method};
      }
      else {
        // A set, so that several base methods declared in one class name that class only once.
        final Set<String> superClasses = new THashSet<String>();
        for (final Method superMethod : superMethods) {
          final PhpClass containingSuperClass = superMethod.getContainingClass();
          assert containingSuperClass != null;
          superClasses.add(containingSuperClass.getFQN());
        }

        StringBuilder messageBuilder = new StringBuilder();
        messageBuilder.append("Method ").append(method.getName()).append("() of class ").append(containingClass.getFQN());
        // Example: foo() of class A overriding methods in B and C gives "overrides/implements
        // methods in" followed by each class name on its own tab-indented line; with only B it
        // reads "overrides/implements method in B".
        messageBuilder.append("\noverrides/implements method").append(superClasses.size() > 1 ? "s" : "").append(" in");
        for (String superClass: superClasses) {
          messageBuilder.append(superClasses.size() > 1 ? "\n\t" : " ").append(superClass);
        }
        messageBuilder.append("\nDo you want to find usages of base method").append(superClasses.size() > 1 ? "s" : "").append("?");

        if (isFindUsagesOfBaseMethod(method.getProject(), messageBuilder.toString(), actionString)) {
          return superMethods.toArray(new Method[superMethods.size()]);
        }
        else {
          return new Method[]{method};
        }
      }
    }
  }

  protected boolean isFindUsagesOfBaseMethod(@NotNull final Project project, @NotNull final String message, @NotNull final String title) {
    int result = Messages.showYesNoCancelDialog(project, message, title, Messages.getQuestionIcon());
    // Zero is the Yes answer; No and Cancel both fall back to searching only the method itself.
    // Being protected, it can be overridden to answer without showing a dialog.
    return result == 0;
  }
}

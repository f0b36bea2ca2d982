/*
 * Flags a PHP method that could be moved up into a shared parent class, and offers a quick fix
 * that opens the pull-up dialog for the method's class. The visitor drops constructors, test
 * methods, magic methods and methods that already have a super method. It then walks the ancestors
 * returned by PhpPullUpHandler, looking for one that has more than one direct subclass, does not
 * itself declare a method of that name, and whose direct subclasses all declare a compatible
 * method of that name. The first such ancestor yields one problem on the method's name, and the
 * fix keeps the class, not the method, as its element.
 */
package com.jetbrains.php.architecture.complexityMetrics.inspections.method;

import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
import com.intellij.codeInspection.LocalQuickFixOnPsiElement;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.architecture.complexityMetrics.PhpArchitectureBundle;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.classes.PhpHierarchyChecksInspection;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.refactoring.PhpMemberInfoStorage;
import com.jetbrains.php.refactoring.pullPush.pullUp.PhpPullUpDialog;
import com.jetbrains.php.refactoring.pullPush.pullUp.PhpPullUpHandler;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public final class PhpMemberCanBePulledUpInspection extends PhpInspection {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {

      @Override
      public void visitPhpMethod(Method method) {
        PhpClass containingClass = method.getContainingClass();
        // These cheap exclusions run before any index lookup.
        if (method.getMethodType(false) == Method.MethodType.CONSTRUCTOR ||
            PhpFeatureEnvyLocalInspection.isTestMethod(method) ||
            PhpLangUtil.isMagicMethod(method.getName())) {
          return;
        }
        if (containingClass == null) return;
        PhpIndex index = PhpIndex.getInstance(method.getProject());
        @NotNull Collection<PhpClass> superClasses = PhpPullUpHandler.collectAllParentClasses(containingClass);
        // A method that already overrides or implements something is never reported, so only
        // methods with no super declaration reach the ancestor scan.
        if (!PhpClassHierarchyUtils.hasSuperMethod(method)) {
          for (PhpClass superClass : superClasses) {
            Collection<PhpClass> subclasses = index.getDirectSubclasses(superClass.getFQN());
            // A parent with a single direct subclass never qualifies. For example, if subclasses A
            // and B each declare a compatible foo(), the parent is reported. If only A exists,
            // nothing is reported.
            if (subclasses.size() > 1 && allSubClassesHasSimilarMethod(method, superClass, subclasses)) {
              registerProblem(containingClass, method.getNameIdentifier(),
                              PhpArchitectureBundle.message("inspection.php.method.can.be.pulled.up.to.class.0", superClass.getFQN()));
              // Stopping at the first match keeps each method to at most one problem, naming the
              // first qualifying ancestor in the collected order.
              break;
            }
          }
        }
        super.visitPhpMethod(method);
      }

      private void registerProblem(PhpClass containingClass, PsiElement identifier, @NotNull @Nls String message) {
        // When the method has no name identifier there is no anchor, and nothing is registered.
        if (identifier != null) {
          holder.registerProblem(identifier, message, new MyPhpQuickFixBase(containingClass));
        }
      }
    };
  }

  /**
   * The fix is bound to the containing class, so the dialog it opens is scoped to that class
   * rather than to the flagged method.
   */
  private static class MyPhpQuickFixBase extends LocalQuickFixOnPsiElement {

    private MyPhpQuickFixBase(PhpClass containingClass) {
      super(containingClass);
    }

    @Override
    public boolean startInWriteAction() {
      // The fix only opens a dialog, so it is not started inside a write action.
      return false;
    }

    @Override
    public @IntentionFamilyName @NotNull String getFamilyName() {
      return PhpArchitectureBundle.message("quickfix.php.pull.up.member");
    }

    @Override
    public @NotNull String getText() {
      return getFamilyName();
    }

    @Override
    public void invoke(@NotNull Project project, @NotNull PsiFile psiFile, @NotNull PsiElement startElement, @NotNull PsiElement endElement) {
      PhpClass containingClass = ((PhpClass)getStartElement());
      List<PhpClass> superClasses = PhpPullUpHandler.collectAllParentClasses(containingClass);
      PhpPullUpDialog dialog = new PhpPullUpDialog(project, containingClass, superClasses,
                                                   new PhpMemberInfoStorage(containingClass));
      dialog.show();
    }

    @Override
    public @NotNull IntentionPreviewInfo generatePreview(@NotNull Project project,
                                                         @NotNull ProblemDescriptor previewDescriptor) {
      // The result depends on the choices made in the dialog, so the preview shows a fixed message
      // instead of a diff.
      return new IntentionPreviewInfo.Html(PhpArchitectureBundle.message("show.pull.members.up.dialog"));
    }
  }

  private static boolean allSubClassesHasSimilarMethod(Method method, PhpClass clazz, Collection<PhpClass> subclasses) {
    // If the ancestor already has a method with this name, pulling up would collide with it, so
    // the ancestor is rejected.
    if (clazz.findMethodByName(method.getName()) != null) {
      return false;
    }
    for (PhpClass subclass : subclasses) {
      final Method methodByName = subclass.findMethodByName(method.getName());
      // Each direct subclass must declare the method. The flagged method is passed as the child
      // side and the subclass's method as the super side of the compatibility check.
      if (methodByName == null || !areDeclarationsFullyCompatible(method, methodByName)) {
        return false;
      }
    }
    return true;
  }

  public static boolean areDeclarationsFullyCompatible(@NotNull Method childMethod, @NotNull Method superMethod) {
    // The check is made in the context of the child method's own class.
    return PhpHierarchyChecksInspection.areDeclarationsFullyCompatible(childMethod, superMethod, childMethod.getContainingClass());
  }
}

/*
 * Runs the pull-up refactoring, moving the selected methods and fields of a PHP class into a
 * chosen superclass. The superclass is the only usage, and there is none when it is null.
 * preprocessUsages checks conflicts in the source class and in that target before anything
 * changes. performRefactoring then sorts the selected members by privacy, copies them into the
 * target along with any needed imports, and only then deletes the originals. The dialog descriptor
 * lists no elements and no comment references.
 */
package com.jetbrains.php.refactoring.pullUp;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.usageView.UsageInfo;
import com.intellij.usageView.UsageViewBundle;
import com.intellij.usageView.UsageViewDescriptor;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.refactoring.PhpMemberInfo;
import com.jetbrains.php.refactoring.PhpRefactoringUtil;
import com.jetbrains.php.refactoring.common.PhpAbstractPushProcessor;
import com.jetbrains.php.refactoring.pushDown.PhpPushDownProcessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpPullUpProcessor extends PhpAbstractPushProcessor {
  private static final Logger LOG = Logger.getInstance(PhpPushDownProcessor.class.getName());
  /**
   * May be null, in which case findUsages yields no usages and nothing is copied anywhere.
   */
  @Nullable private PhpClass mySuperClass;

  public PhpPullUpProcessor(@NotNull Project project,
                            @NotNull PhpClass aClass,
                            @Nullable PhpClass superClass,
                            Collection<PhpMemberInfo> selectedMemberInfos) {
    super(project, aClass, selectedMemberInfos);
    mySuperClass = superClass;
  }

  @NotNull
  @Override
  protected UsageViewDescriptor createUsageViewDescriptor(UsageInfo[] usages) {
    return new UsageViewDescriptor() {
      @NotNull
      @Override
      public PsiElement[] getElements() {
        // The usage view shows no processed elements; only the header and reference-count texts
        // below are used.
        return new PsiElement[0];
      }

      @Override
      public String getProcessedElementsHeader() {
        return RefactoringBundle.message("pull.members.up.title");
      }

      @Override
      public String getCodeReferencesText(int usagesCount, int filesCount) {
        return RefactoringBundle.message("members.to.be.pulled.up", UsageViewBundle.getReferencesString(usagesCount, filesCount));
      }

      @Override
      @Nullable
      public String getCommentReferencesText(int usagesCount, int filesCount) {
        // Returning null means no comment-references line is shown.
        return null;
      }
    };
  }

  @NotNull
  @Override
  protected UsageInfo[] findUsages() {
    // The superclass itself serves as the single usage, so later steps read their target class
    // back from each UsageInfo element.
    if (mySuperClass != null) {
      return new UsageInfo[]{new UsageInfo(mySuperClass)};
    } else {
      return UsageInfo.EMPTY_ARRAY;
    }
  }

  @Override
  protected boolean preprocessUsages(@NotNull Ref<UsageInfo[]> refUsages) {
    final UsageInfo[] usages = refUsages.get();
    // Source-class conflicts are checked once; target conflicts are checked per usage and gathered
    // into the same collection, so one dialog shows all of them.
    final PhpPullUpConflicts conflicts = new PhpPullUpConflicts(myClass, mySelectedMemberInfos);
    conflicts.checkSourceClassConflicts();
    for (final UsageInfo usage : usages) {
      final PhpClass targetClass = (PhpClass)usage.getElement();
      LOG.assertTrue(targetClass != null);
      conflicts.checkTargetClassConflicts(targetClass);
    }
    // The result of showConflicts decides whether the refactoring goes on.
    return showConflicts(conflicts.getConflicts(), usages);
  }

  @Override
  protected void performRefactoring(@NotNull UsageInfo[] usages) {
    List<Method> methods = new ArrayList<Method>();
    List<Method> privateMethods = new ArrayList<Method>();
    List<Field> fields = new ArrayList<Field>();
    List<Field> privateFields = new ArrayList<Field>();
    List<ClassReference> classReferences = new ArrayList<ClassReference>();
    for (PhpMemberInfo info: mySelectedMemberInfos) {
      PhpPsiElement element = info.getMember();
      if (element instanceof Method) {
        // Class references are collected only from methods, not fields, so imports are added only
        // for types used inside moved methods.
        findClassReferences(classReferences, element);
        Method m = (Method)element;
        // Methods read privacy from getAccess while fields read it from getModifier. Members that
        // are neither Method nor Field are skipped.
        if (m.getAccess().isPrivate()) {
          privateMethods.add(m);
        } else {
          methods.add(m);
        }
      }

      if (element instanceof Field) {
        Field f = (Field)element;
        if (f.getModifier().isPrivate()) {
          privateFields.add(f);
        }
        else {
          fields.add(f);
        }
      }
    }
    for (final UsageInfo usage : usages) {
      final PhpClass clss = (PhpClass)usage.getElement();
      LOG.assertTrue(clss != null);
      PhpRefactoringUtil.addMethods(clss, methods, false);
      // The private lists are passed with true and the others with false, so the two kinds are
      // inserted by separate calls.
      PhpRefactoringUtil.addMethods(clss, privateMethods, true);
      PhpRefactoringUtil.addFields(clss, fields, false);
      PhpRefactoringUtil.addFields(clss, privateFields, true);
      insertUseIfNeeded(classReferences, clss);
    }

    // The originals are removed only after every target has received its copies, so the source
    // elements are still intact while they are being copied.
    PhpPsiUtil.removeFields(fields);
    PhpPsiUtil.removeFields(privateFields);
    PhpPsiUtil.removeMethods(methods);
    PhpPsiUtil.removeMethods(privateMethods);
  }

  @Override
  protected String getCommandName() {
    return PhpPullUpHandler.REFACTORING_NAME;
  }
}

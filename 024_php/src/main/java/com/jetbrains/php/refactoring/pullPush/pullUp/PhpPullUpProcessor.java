/*
 * Carries out a pull-up. The chosen superclass is reported as the only usage, and conflicts are
 * checked against it before any edit. Then the selected members are cut from the source class and
 * moved into the target. When requested, overriding copies of the moved methods are inserted into
 * concrete subclasses of the target. performRefactoring needs exactly one usage, so a superclass
 * must be set before it runs.
 */
package com.jetbrains.php.refactoring.pullPush.pullUp;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.usageView.UsageInfo;
import com.intellij.usageView.UsageViewBundle;
import com.intellij.usageView.UsageViewDescriptor;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.lang.PhpCodeUtil;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.refactoring.PhpMemberInfo;
import com.jetbrains.php.refactoring.PhpMoveClassMemberBase;
import com.jetbrains.php.refactoring.importReferences.PhpClassReferenceResolver;
import com.jetbrains.php.refactoring.pullPush.PhpPullPushBaseProcessor;
import com.jetbrains.php.refactoring.pullPush.pushDown.PhpPushDownProcessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpPullUpProcessor extends PhpPullPushBaseProcessor {

  private static final Logger LOG = Logger.getInstance(PhpPushDownProcessor.class.getName());

  /**
   * Null when no target is chosen; findUsages then returns an empty array.
   */
  private PhpClass mySuperClass;
  /**
   * When true, each moved method gets an overriding copy in the target's subclasses that do not
   * yet implement it.
   */
  private boolean myAddMethodsImplementation;

  public PhpPullUpProcessor(@NotNull final Project project,
                            @NotNull final PhpClass clazz,
                            @Nullable final PhpClass superClazz,
                            final boolean addMethodsImplementation,
                            final Collection<PhpMemberInfo> selectedMemberInfos) {
    super(project, clazz, selectedMemberInfos);
    mySuperClass = superClazz;
    myAddMethodsImplementation = addMethodsImplementation;
  }

  @NotNull
  protected UsageViewDescriptor createUsageViewDescriptor(UsageInfo[] usages) {
    return new UsageViewDescriptor() {
      @NotNull
      public PsiElement[] getElements() {
        // No elements are listed as processed; the view shows only the header and the reference
        // text.
        return new PsiElement[0];
      }

      public String getProcessedElementsHeader() {
        return RefactoringBundle.message("pull.members.up.title");
      }

      public String getCodeReferencesText(int usagesCount, int filesCount) {
        return RefactoringBundle.message("members.to.be.pulled.up", UsageViewBundle.getReferencesString(usagesCount, filesCount));
      }

      @Nullable
      public String getCommentReferencesText(int usagesCount, int filesCount) {
        // There is no separate line for references found in comments.
        return null;
      }
    };
  }

  @NotNull
  protected UsageInfo[] findUsages() {
    if (mySuperClass != null) {
      // The target class is wrapped as the sole usage, and performRefactoring reads it back from
      // here.
      return new UsageInfo[] {new UsageInfo(mySuperClass)};
    }
    return UsageInfo.EMPTY_ARRAY;
  }

  protected boolean preprocessUsages(@NotNull final Ref<UsageInfo[]> ref) {
    final UsageInfo[] usages = ref.get();

    // Conflicts of the source class and selected members are checked once against mySuperClass and
    // again for each usage target; with the single usage from findUsages, both checks see the same
    // class.
    PhpPullUpConflicts conflicts = new PhpPullUpConflicts(myClass, mySelectedMemberInfos);
    conflicts.checkForConflicts(mySuperClass);

    for (UsageInfo usage : usages) {
      final PhpClass clazz = (PhpClass)usage.getElement();
      LOG.assertTrue(clazz != null);

      conflicts.checkTargetClassConflicts(clazz);
    }

    // The platform's showConflicts decides from the collected conflicts whether the refactoring
    // goes on.
    return showConflicts(conflicts.getConflicts(), usages);
  }

  protected void performRefactoring(@NotNull final UsageInfo[] usages) {
    final List<PhpClassMember> members = getSelectedMembers();

    // One usage means mySuperClass was non-null when findUsages ran.
    LOG.assertTrue(usages.length == 1);

    final PhpClass targetClass = (PhpClass)usages[0].getElement();
    LOG.assertTrue(targetClass != null);

    // The last flag is false exactly when the target is an interface. The returned list holds the
    // members as they now stand in the target.
    List<PsiElement> movedMembers = PhpMoveClassMemberBase.getInstance(targetClass, true).cutAndMove(members, !targetClass.isInterface());

    if (myAddMethodsImplementation) {
      List<Method> methodDeclarations = new ArrayList<Method>();

      // Only the moved copies that are methods are gathered, so subclass copies are built from the
      // declarations now in the target.
      for (PsiElement member : movedMembers) {
        if (member instanceof Method) {
          methodDeclarations.add((Method)member);
        }
      }

      addMethodToSubclasses(targetClass, methodDeclarations);
    }
  }

  /**
   * Each method's overriding text is built once and added to every direct subclass that is neither
   * abstract nor already implementing it. Interface subclasses are descended into with each method
   * in turn. Subclasses of abstract classes are not reached.
   */
  private void addMethodToSubclasses(@NotNull final PhpClass clazz, @NotNull final List<Method> methods) {
    final Collection<PhpClass> subclasses = PhpClassHierarchyUtils.getDirectSubclasses(clazz);

    for (Method method : methods) {
      // The overriding text is made once per method and reused for every subclass that receives
      // it.
      final String methodCode = PhpCodeUtil.createOverridingMethodText(method);

      for (PhpClass subclass : subclasses) {
        if (subclass.isInterface()) {
          // Only the current method is passed down, so each method is matched against that
          // interface's subclasses on its own.
          addMethodToSubclasses(subclass, Collections.singletonList(method));
        }
        else if (!subclass.isAbstract() && !PhpCodeUtil.isImplemented(subclass, method)) {
          // A new resolver is used for each insertion. It records the class references in the
          // pulled method, then imports them into the subclass's scope once the copy is inserted,
          // so type names in the copy resolve there.
          final PhpClassReferenceResolver referenceResolver = new PhpClassReferenceResolver();

          referenceResolver.processElement(method);

          final Method newMethod = PhpPsiElementFactory.createMethod(myProject, methodCode);
          final PsiElement insertedMember = PhpCodeEditUtil.insertClassMember(subclass, newMethod);

          referenceResolver.importReferences(getScopeHolder(subclass), insertedMember);
        }
      }
    }
  }

  /**
   * Uses the same title as the handler, so the command name matches the dialog title.
   */
  protected String getCommandName() {
    return PhpPullUpHandler.REFACTORING_NAME;
  }
}

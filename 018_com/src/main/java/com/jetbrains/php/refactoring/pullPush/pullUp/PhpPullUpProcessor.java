/*
 * Carries out the pull-up once the dialog has chosen the members and a target class. findUsages
 * turns that target into the single usage. preprocessUsages checks the members against the source
 * class and the target, then shows any conflicts. performRefactoring moves the members and can
 * write overriding method stubs into concrete subclasses before it removes the originals. The
 * target and the stub flag are set once in the constructor and only read afterwards.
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
import com.jetbrains.php.refactoring.PhpClassReferenceCollector;
import com.jetbrains.php.refactoring.PhpMoveClassMemberBase;
import com.jetbrains.php.refactoring.pullPush.PhpMemberInfo;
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
   * Target class picked in the dialog; when null, findUsages yields no usages.
   */
  private PhpClass mySuperClass;

  /**
   * When true, each method moved into the target gets an overriding stub in every concrete
   * subclass that does not already implement it.
   */
  private boolean myAddMethodsImplementation;

  public PhpPullUpProcessor(@NotNull Project project, @NotNull PhpClass aClass, @Nullable PhpClass selectedSuperClass,
                            boolean addMethodsImplementation, Collection<PhpMemberInfo> selectedMemberInfos) {
    super(project, aClass, selectedMemberInfos);
    mySuperClass = selectedSuperClass;
    myAddMethodsImplementation = addMethodsImplementation;
  }

  @Override
  @NotNull
  protected UsageViewDescriptor createUsageViewDescriptor(UsageInfo[] usages) {
    return new UsageViewDescriptor() {
      @NotNull
      @Override
      public PsiElement[] getElements() {
        // No elements are listed as processed; the header and the reference text come from bundle
        // messages.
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

      @Nullable
      @Override
      public String getCommentReferencesText(int usagesCount, int filesCount) {
        return null;
      }
    };
  }

  @Override
  @NotNull
  protected UsageInfo[] findUsages() {
    // The target class itself is the only usage; performRefactoring relies on this and asserts
    // exactly one usage.
    if (mySuperClass != null) {
      return new UsageInfo[] {new UsageInfo(mySuperClass)};
    }
    return UsageInfo.EMPTY_ARRAY;
  }

  @Override
  protected boolean preprocessUsages(@NotNull final Ref<UsageInfo[]> refUsages) {
    UsageInfo[] usages = refUsages.get();
    // checkForConflicts runs once against mySuperClass, even when it is null; then
    // checkTargetClassConflicts runs for each usage, which is at most the one target.
    PhpPullUpConflicts conflicts = new PhpPullUpConflicts(myClass, mySelectedMemberInfos);
    conflicts.checkForConflicts(mySuperClass);
    for (UsageInfo usage : usages) {
      PhpClass targetClass = (PhpClass) usage.getElement();
      LOG.assertTrue(targetClass != null);
      conflicts.checkTargetClassConflicts(targetClass);
    }
    // Whether the refactoring goes on is decided by showConflicts over the collected conflicts.
    return showConflicts(conflicts.getConflicts(), usages);
  }

  @Override
  protected void performRefactoring(@NotNull UsageInfo[] usages) {
    // The member list is taken once, before the move, because the same originals are removed at
    // the end.
    List<PhpClassMember> selectedMembers = getSelectedMembers();

    LOG.assertTrue(usages.length == 1);
    PhpClass targetClass = (PhpClass) usages[0].getElement();
    LOG.assertTrue(targetClass != null);

    // move returns the elements created in the target; only the Method elements among them are
    // used for stubs, so the stub text is built from the moved declarations.
    List<PsiElement> movedMembers = PhpMoveClassMemberBase.getInstance(targetClass, true).move(selectedMembers);
    if (myAddMethodsImplementation) {
      List<Method> methodDeclarations = new ArrayList<Method>();
      for (PsiElement element : movedMembers) {
        if (element instanceof Method) {
          methodDeclarations.add((Method) element);
        }
      }
      addMethodToSubclasses(targetClass, methodDeclarations);
    }
    // The originals are removed last, after any stubs have been generated from the moved copies;
    // the flag passed is true exactly when the target is not an interface.
    removeMembers(selectedMembers, !targetClass.isInterface());
  }

  /**
   * For each method, the overriding text is built once and reused for every subclass. Interface
   * subclasses recurse with that method so that their implementors get it. Abstract classes, and
   * classes that already implement the method, are skipped.
   */
  private void addMethodToSubclasses(@NotNull final PhpClass superClass, @NotNull final List<Method> methods) {
    Collection<PhpClass> subclasses = PhpClassHierarchyUtils.getSubclasses(superClass);
      for (Method method : methods) {
          String bodyText = PhpCodeUtil.createOverridingMethodText(method);
          for (PhpClass subClass : subclasses) {
              // interfaces pass the methods on to their own implementors
              if (subClass.isInterface()) {
                  addMethodToSubclasses(subClass, Collections.singletonList(method));
                  continue;
              }
              if (!subClass.isAbstract() && !PhpCodeUtil.isImplemented(subClass, method)) {
                  // The collector records the class references inside the method so they can be
                  // imported into the subclass's scope after the stub is inserted.
                  PhpClassReferenceCollector collector = new PhpClassReferenceCollector();
                  collector.processElement(method);
                  Method newMethod = PhpPsiElementFactory.createMethod(myProject, bodyText);
                  PhpCodeEditUtil.insertClassMember(subClass, newMethod);
                  collector.importReferences(getScopeHolder(subClass));
              }
          }
      }
  }

  @Override
  protected String getCommandName() {
    // Uses the same title as the handler, so the undoable command matches the dialog name.
    return PhpPullUpHandler.REFACTORING_NAME;
  }
}

/*
 * Prepares a push-down of the selected members of myClass into its direct subclasses, as found in
 * the PHP index. findUsages turns each direct subclass into one usage. preprocessUsages runs the
 * source-class checks once and the target-class checks for each of those subclasses, and adds a
 * conflict of its own when there are none. The usage view names myClass as the processed element.
 */
package com.jetbrains.php.refactoring.pushDown;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.usageView.UsageInfo;
import com.intellij.usageView.UsageViewBundle;
import com.intellij.usageView.UsageViewDescriptor;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.refactoring.PhpMemberInfo;
import com.jetbrains.php.refactoring.common.PhpAbstractPushProcessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Moves the selected members of myClass into each of its direct subclasses: copies go into every
 * subclass, then the originals are deleted from myClass.
 */
public class PhpPushDownProcessor extends PhpAbstractPushProcessor {
  public PhpPushDownProcessor(@NotNull Project project, @NotNull PhpClass aClass, Collection<PhpMemberInfo> selectedMemberInfos) {
    super(project, aClass, selectedMemberInfos);
  }

  @NotNull
  @Override
  protected UsageViewDescriptor createUsageViewDescriptor(UsageInfo[] usages) {
    return new UsageViewDescriptor() {
      @NotNull
      @Override
      public PsiElement[] getElements() {
        // The source class itself is listed, while the subclasses are counted as code references.
        return new PsiElement[]{myClass};
      }

      @Override
      public String getProcessedElementsHeader() {
        return RefactoringBundle.message("push.down.members.elements.header");
      }

      @Override
      public String getCodeReferencesText(int usagesCount, int filesCount) {
        return RefactoringBundle.message("classes.to.push.down.members.to", UsageViewBundle.getReferencesString(usagesCount, filesCount));
      }

      @Override
      @Nullable
      public String getCommentReferencesText(int usagesCount, int filesCount) {
        return null;
      }
    };
  }

  /** One usage per direct subclass of the class; each is a target of the push. */
  @NotNull
  @Override
  protected UsageInfo[] findUsages() {
    List<UsageInfo> usages = new ArrayList<>();
    // Only direct subclasses are looked up by the fully qualified name, so for C extends B extends
    // A, pushing down from A yields a usage for B only.
    for (PhpClass subclass : PhpIndex.getInstance(myClass.getProject()).getDirectSubclasses(myClass.getFQN())) {
      usages.add(new UsageInfo(subclass));
    }
    // With no subclasses this returns an empty array, which preprocessUsages reports as a
    // conflict.
    return usages.toArray(UsageInfo.EMPTY_ARRAY);
  }

  @Override
  protected boolean preprocessUsages(@NotNull Ref<UsageInfo[]> refUsages) {
    final UsageInfo[] usages = refUsages.get();
    final PhpPushDownConflicts conflicts = new PhpPushDownConflicts(myClass, mySelectedMemberInfos);
    conflicts.checkSourceClassConflicts();
    // With no subclass the members would only be deleted.
    if (usages.length == 0) {
      // The conflict is keyed by myClass itself, since there is no target class to attach it to.
      conflicts.getConflicts().putValue(myClass, RefactoringBundle.message("class.0.does.not.have.inheritors", myClass.getName()));
    }
    for (UsageInfo usage : usages) {
      PhpClass targetClass = (PhpClass)usage.getElement();
      // A usage whose element is null is skipped rather than checked.
      if (targetClass != null) conflicts.checkTargetClassConflicts(targetClass);
    }
    // Every conflict gathered above is passed to showConflicts together with the usages, and its
    // answer is returned.
    return showConflicts(conflicts.getConflicts(), usages);
  }
}

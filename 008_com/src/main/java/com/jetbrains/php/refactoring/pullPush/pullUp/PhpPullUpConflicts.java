/*
 * Checks the members chosen for a pull-up against the target class and records each problem it
 * finds in myConflicts, keyed by the element it concerns. checkForConflicts walks the chosen
 * members once. For each member it runs the static-method-into-interface check. A method then gets
 * its internal references checked. A constant pulled into an interface is compared against
 * same-named constants in that interface's subclasses. checkMemberAccess is the hook the base
 * class uses to judge a reference found inside a moved member.
 */
package com.jetbrains.php.refactoring.pullPush.pullUp;

import com.intellij.refactoring.util.RefactoringUIUtil;
import com.intellij.util.Function;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.refactoring.PhpMemberInfo;
import com.jetbrains.php.refactoring.pullPush.PhpPullPushBaseConflicts;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpPullUpConflicts extends PhpPullPushBaseConflicts {
  public PhpPullUpConflicts(PhpClass targetClass, Collection<PhpMemberInfo> memberInfos) {
    super(targetClass, memberInfos);
  }

  @Override
  protected @Nullable String checkMemberAccess(@NotNull String classReference, @NotNull PhpClassMember member) {
    String result = null;
    if (PhpLangUtil.equalsClassNames("parent", classReference)) {
      result = PhpBundle.message("refactoring.pull.up.may.not.be.accessible.in.the.target.class", RefactoringUIUtil.getDescription(member, true));
    }
    else {
      if (PhpLangUtil.equalsClassNames(classReference, myClazz.getNameCS()) && !member.getModifier().isPrivate()) return null;
      result = PhpBundle.message("refactoring.pull.up.will.not.be.accessible.in.the.target.class", RefactoringUIUtil.getDescription(member, true));
    }

    return result;
  }

  public void checkForConflicts(final @NotNull PhpClass targetClass) {
    // Unwraps each PhpMemberInfo into its PSI member, keeping the order of myMembers.
    List<PhpPsiElement> members = ContainerUtil.map(myMembers, new Function<PhpMemberInfo, PhpPsiElement>() {
      @Override
      public PhpPsiElement fun(@NotNull PhpMemberInfo info) {
        return info.getMember();
      }
    });

    for (PhpPsiElement member : members) {
      assert member instanceof PhpClassMember;
      checkModifiers((PhpClassMember)member, targetClass.isInterface());

      if (member instanceof Method) {
        checkInternalReferences(((Method)member));
      }
      else if (member instanceof Field && ((Field)member).isConstant() && targetClass.isInterface()) {
        Collection<PhpClass> subclasses = PhpIndex.getInstance(targetClass.getProject()).getAllSubclasses(targetClass.getFQN());

        for (PhpClass subclass : subclasses) {
          Field field = subclass.findOwnFieldByName(member.getName(), true);
          // The moved constant itself also shows up when its own class is one of the subclasses,
          // so it is skipped by identity and only a different field is reported.
          if (field != null && field != member) {
            myConflicts.putValue(field, PhpBundle.message("refactoring.pull.up.conflict.duplicate.constant", RefactoringUIUtil.getDescription(field, false), RefactoringUIUtil.getDescription(subclass, false)));
          }
        }
      }
    }
  }

  private void checkModifiers(@NotNull final PhpClassMember member, boolean moveToInterface) {
    // Static methods are rejected only when the target is an interface; any other modifiers pass
    // silently.
    if (moveToInterface && member instanceof Method) {
      Method method = (Method)member;
      if (method.isStatic()) {
        final String message = PhpBundle.message("refactoring.pull.up.validation.static.method.into.interface", RefactoringUIUtil.getDescription(member, false));
        myConflicts.putValue(member, message);
      }
    }
  }
}

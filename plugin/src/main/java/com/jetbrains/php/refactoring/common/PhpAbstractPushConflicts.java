package com.jetbrains.php.refactoring.common;

import com.intellij.psi.PsiElement;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.util.RefactoringUIUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;
import com.jetbrains.php.refactoring.PhpMemberInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Collects the conflicts of moving the members of myMembers out of myClazz; each offending element
 * may collect several messages.
 */
public class PhpAbstractPushConflicts {
  protected final PhpClass myClazz;
  protected final Collection<PhpMemberInfo> myMembers;
  protected final MultiMap<PsiElement, String> myConflicts = new MultiMap<PsiElement, String>();

  public PhpAbstractPushConflicts(PhpClass clazz, Collection<PhpMemberInfo> members) {
    myClazz = clazz;
    myMembers = members;
  }

  /**
   * Checks if the fields used by the method will be accessible from the new location (target class).
   * Every private field referenced by the method is registered as a conflict.
   */
  protected void checkAccessibility(@NotNull final Method method) {
    final List<Field> fieldsInMethod = new ArrayList<Field>();
    method.accept(new PhpRecursiveElementVisitor() {
      @Override
      public void visitPhpFieldReference(@NotNull FieldReference fieldReference) {
        Field field = (Field)fieldReference.getReference().resolve();
        if (field != null) {
          fieldsInMethod.add(field);
        }
      }
    });

    // The list is not deduplicated, so a field referenced twice is checked and reported twice.
    for (Field field : fieldsInMethod) {
      PhpModifier.Access fieldAccess = field.getModifier().getAccess();
      // Only private access is reported; fields with other access levels are never flagged.
      if (fieldAccess.isPrivate()) {
        String message =
          RefactoringBundle.message("0.is.1.and.will.not.be.accessible.from.2.in.the.target.class", RefactoringUIUtil.getDescription(field, true), fieldAccess, RefactoringUIUtil.getDescription(method, true));
        myConflicts.putValue(method, message);
      }
    }
  }

  public void checkTargetClassConflicts(@NotNull PhpClass phpClass) {
    checkAlreadyDefinedMembers(phpClass);
  }

  /**
   * Checks if the selected members are already defined in the target class
   * and registers a conflict for each of them.
   *
   * @return always false
   */
  public boolean checkAlreadyDefinedMembers(@NotNull PhpClass targetClass) {
    for (PhpMemberInfo memberInfo : myMembers) {
      PhpPsiElement member = memberInfo.getMember();
      String memberName = member.getName();
      boolean alreadyContainsMember = false;
      if (member instanceof Field) {
        // The constant flag keeps a constant and a field of the same name apart in the lookup.
        alreadyContainsMember = targetClass.findOwnFieldByName(memberName, ((Field)member).isConstant()) != null;
      }
      // A member that is neither a Field nor a Method is never flagged.
      if (member instanceof Method) {
        alreadyContainsMember = targetClass.findOwnMethodByName(memberName) != null;
      }
      if (alreadyContainsMember) {
        String message = RefactoringBundle.message("0.already.contains.a.1", RefactoringUIUtil.getDescription(targetClass, false), RefactoringUIUtil.getDescription(member, false));
        myConflicts.putValue(member, message);
      }
    }

    // The result never signals a conflict; callers must read getConflicts() instead.
    return false;
  }

  /**
   * Returns map of found conflicts.
   * Key is the element causing the conflict and value is list of conflicts
   *
   * @return MultiMap of found conflicts
   */
  @NotNull
  public MultiMap<PsiElement, String> getConflicts() {
    // This is the live map, so checks run after this call still add to what the caller holds.
    return myConflicts;
  }
}

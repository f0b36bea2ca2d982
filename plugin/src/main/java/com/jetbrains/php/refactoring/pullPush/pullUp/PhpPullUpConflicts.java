/*
 * Collects conflicts for pulling selected members from one class into a chosen target class or
 * interface, and stores them in the inherited myConflicts multimap keyed by element.
 * checkForConflicts must run first, because it stores the target that checkMemberAccess reads. For
 * each member it flags static methods moving into an interface. It checks the references inside
 * method bodies only for a class target. For a constant moving into an interface, it records
 * constants with the same name that the interface's subclasses already declare.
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
    /**
     * Stays null until checkForConflicts sets it; checkMemberAccess dereferences it for any
     * reference other than parent.
     */
    private PhpClass myTargetClass;

    public PhpPullUpConflicts(PhpClass clazz, Collection<PhpMemberInfo> members) {
        super(clazz, members);
    }

    @Override
    @Nullable
    protected String checkMemberAccess(@NotNull String classReference, @NotNull PhpClassMember member) {
        // A reference through parent is reported at once with the "may not be accessible" message,
        // without a lookup in the target.
        if (PhpLangUtil.equalsClassNames("parent", classReference)) {
            return PhpBundle.message("refactoring.pull.up.may.not.be.accessible.in.the.target.class",
                    RefactoringUIUtil.getDescription(member, true));
        }
        // A member the target declares or inherits (maybe one that the used member overrides) stays reachable there.
        PhpClassMember inTarget = member instanceof Method ? myTargetClass.findMethodByName(member.getNameCS())
                                  : myTargetClass.findFieldByName(member.getNameCS(), ((Field) member).isConstant());
        // A member stays reachable only if it is not private and is either referenced through the
        // origin class's name or matched by a non-private member of the same name in the target.
        // For example, a protected method referenced by the origin's name passes, but a private
        // one never does.
        if ((PhpLangUtil.equalsClassNames(classReference, myClazz.getNameCS()) || inTarget != null && !inTarget.getModifier().isPrivate())
            && !member.getModifier().isPrivate()) {
            return null;
        }
        return PhpBundle.message("refactoring.pull.up.will.not.be.accessible.in.the.target.class",
                RefactoringUIUtil.getDescription(member, true));
    }

    public void checkForConflicts(@NotNull PhpClass targetClass) {
        myTargetClass = targetClass;
        // Unwraps each member info into its PSI element, keeping the order.
        final List<PhpPsiElement> members = ContainerUtil.map(myMembers, new Function<PhpMemberInfo, PhpPsiElement>() {
            @Override
            public PhpPsiElement fun(@NotNull PhpMemberInfo info) {
                return info.getMember();
            }
        });

        for (PhpPsiElement member : members) {
            // Every member info must wrap a class member; the casts below rely on this.
            assert member instanceof PhpClassMember;

            checkModifiers((PhpClassMember) member, targetClass.isInterface());

            // Into an interface only the declaration goes: the body, and what it uses, stays in the class.
            if (member instanceof Method && !targetClass.isInterface()) {
                checkInternalReferences((Method) member);
            } else if (member instanceof Field) {
                if (((Field) member).isConstant() && targetClass.isInterface()) {
                    // Subclasses come from the project index, looked up by the target's fully
                    // qualified name.
                    Collection<PhpClass> subclasses =
                            PhpIndex.getInstance(targetClass.getProject()).getAllSubclasses(targetClass.getFQN());
                    for (PhpClass subclass : subclasses) {
                        Field field = subclass.findOwnFieldByName(member.getName(), true);
                        // The identity check skips the moved constant itself when the origin class
                        // is among the target's subclasses.
                        if (field != null && field != member) {
                            myConflicts
                                    .putValue(field,
                                            PhpBundle
                                                    .message("refactoring.pull.up.conflict.duplicate.constant",
                                                            RefactoringUIUtil.getDescription(field, false),
                                                            RefactoringUIUtil.getDescription(subclass, false)));
                        }
                    }

                }
            }
        }
    }

    /**
     * Only a static method moving into an interface is flagged; nothing is checked for a class
     * target.
     */
    private void checkModifiers(@NotNull PhpClassMember member, boolean moveToInterface) {
        if (moveToInterface) {
            if (member instanceof Method && ((Method) member).isStatic()) {
                String message = PhpBundle.message("refactoring.pull.up.validation.static.method.into.interface", RefactoringUIUtil.getDescription(member, false));
                myConflicts.putValue(member, message);
            }
        }
    }
}

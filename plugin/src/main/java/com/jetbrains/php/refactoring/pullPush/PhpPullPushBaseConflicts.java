/*
 * Collects conflicts for moving selected PHP class members, keyed by the PSI element each message
 * concerns. checkInternalReferences walks a method body, gathers the members it reaches through
 * parent, self, static, this or the source class name, skips those that are also being moved, and
 * asks the subclass's checkMemberAccess whether each remaining access still works.
 * checkTargetClassConflicts adds one message for each selected member whose name the target class
 * already declares itself. Both checks append to the same map, so getConflicts should be read
 * after they have run.
 */
package com.jetbrains.php.refactoring.pullPush;

import com.intellij.psi.PsiElement;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.util.RefactoringUIUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;
import com.jetbrains.php.refactoring.PhpMemberInfo;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpPullPushBaseConflicts {
    protected final PhpClass myClazz;
    protected final Collection<PhpMemberInfo> myMembers;

    /**
     * Several messages can be stored per element, and nothing clears the map, so calling a check
     * twice records its messages twice.
     */
    protected final MultiMap<PsiElement, String> myConflicts = new MultiMap<PsiElement, String>();

    public PhpPullPushBaseConflicts(PhpClass clazz, Collection<PhpMemberInfo> members) {
        myClazz = clazz;
        myMembers = members;
    }

    protected void checkInternalReferences(@NotNull final Method method) {
        // Keyed by the qualifier text as written, for example "self" or "parent", so
        // checkMemberAccess can tell which qualifier reached the member.
        final MultiMap<String, PhpClassMember> usedMembers = new MultiMap<String, PhpClassMember>();
        method.accept(new PhpRecursiveElementVisitor() {
            @Override
            public void visitPhpFieldReference(@NotNull FieldReference reference) {
                processMemberReference(reference);
            }

            @Override
            public void visitPhpMethodReference(MethodReference reference) {
                processMemberReference(reference);
            }

            private void processMemberReference(@NotNull MemberReference reference) {
                // Despite the name, this may resolve to a field; a null or non-member result is
                // dropped by the instanceof test below.
                final PsiElement method = reference.resolve();
                PhpExpression classRef = reference.getClassReference();
                // Unqualified references have no class reference and are never collected.
                if (classRef != null) {
                    String name = classRef.getName();
                    if (isSpecialReference(name, myClazz) && method instanceof PhpClassMember) {
                        usedMembers.putValue(name, (PhpClassMember) method);

                    }
                }
            }
        });

        for (Map.Entry<String, Collection<PhpClassMember>> referenceToMember : usedMembers.entrySet()) {
            for (PhpClassMember member : referenceToMember.getValue()) {
                // Members selected for the move stay reachable after it, so they raise no
                // conflict.
                if (shouldBeMoved(member)) {
                    continue;
                }

                String message = checkMemberAccess(referenceToMember.getKey(), member);
                if (message != null) {
                    // The message is attached to the method being inspected, not to the referenced
                    // member.
                    myConflicts.putValue(method, message);
                }
            }
        }

    }

    private static boolean isSpecialReference(@Nullable String reference, @NotNull PhpClass clazz) {
        // The last comparison also catches references that qualify with the source class's own
        // name.
        return PhpLangUtil.equalsClassNames("parent", reference)
                || PhpLangUtil.equalsClassNames("self", reference)
                || PhpLangUtil.equalsClassNames("static", reference)
                || PhpLangUtil.equalsClassNames("this", reference)
                || PhpLangUtil.equalsClassNames(reference, clazz.getNameCS());
    }

    private boolean shouldBeMoved(@NotNull PhpClassMember member) {
        for (PhpMemberInfo info : myMembers) {
            // The match is by name only, so a field selected for moving also covers a referenced
            // method of the same name, and the reverse.
            if (PhpLangUtil.equalsMethodNames(((PhpClassMember) info.getMember()).getName(), member.getNameCS())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when the access remains valid, otherwise the conflict message to record.
     */
    @Nullable
    protected abstract String checkMemberAccess(@NotNull String className, @NotNull PhpClassMember member);

    public void checkTargetClassConflicts(@NotNull PhpClass phpClass) {
        checkAlreadyDefinedMembers(phpClass);
    }

    /**
     * The return value is always false; the result lives only in myConflicts.
     */
    private boolean checkAlreadyDefinedMembers(@NotNull PhpClass targetClass) {
        for (PhpMemberInfo memberInfo : myMembers) {
            PhpPsiElement member = memberInfo.getMember();
            String memberName = member.getName();
            boolean alreadyContainsMember = false;

            if (member instanceof Field) {
                // Passes whether the member is a constant, so the lookup distinguishes constants
                // from properties of the same name.
                alreadyContainsMember = targetClass.findOwnFieldByName(memberName, ((Field) member).isConstant()) != null;
            }
            if (member instanceof Method) {
                alreadyContainsMember = targetClass.findOwnMethodByName(memberName) != null;
            }

            // Members that are neither fields nor methods never produce a conflict here.
            if (alreadyContainsMember) {
                String message = RefactoringBundle.message("0.already.contains.a.1",
                        RefactoringUIUtil.getDescription(targetClass, false),
                        RefactoringUIUtil.getDescription(member, false));
                myConflicts.putValue(member, message);
            }
        }

        return false;
    }

    @NotNull
    public MultiMap<PsiElement, String> getConflicts() {
        return myConflicts;
    }
}

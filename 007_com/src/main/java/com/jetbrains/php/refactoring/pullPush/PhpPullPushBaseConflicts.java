/*
 * Collects conflicts for moving PHP class members between classes into one shared map from element
 * to messages, and leaves the concrete wording and rules to subclasses. checkInternalReferences
 * walks a method body and picks out field and method references made through the source class
 * itself or through parent, self, static or this. It asks for a static-reference message at once,
 * and asks for an access message later for members that are not themselves selected.
 * checkTargetClassConflicts flags selected members whose names the target class already declares,
 * and getConflicts hands back the map that all of these calls fill.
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
   * One element can gather several messages. Nothing here clears the map, so repeated checks add
   * to the same result.
   */
  protected final MultiMap<PsiElement, String> myConflicts = new MultiMap<PsiElement, String>();

  public PhpPullPushBaseConflicts(PhpClass clazz, Collection<PhpMemberInfo> members) {
    myClazz = clazz;
    myMembers = members;
  }

  protected void checkInternalReferences(@NotNull final Method method) {
    // Keyed by the qualifier text, such as "parent" or "this", so the same member reached through
    // two qualifiers is checked once for each.
    final MultiMap<String, PhpClassMember> usedMembers = new MultiMap<String, PhpClassMember>();

    method.accept(new PhpRecursiveElementVisitor() {
      @Override
      public void visitPhpFieldReference(@NotNull FieldReference fieldReference) {
        processMemberReference(fieldReference);
      }

      @Override
      public void visitPhpMethodReference(MethodReference reference) {
        processMemberReference(reference);
      }

      private void processMemberReference(@NotNull MemberReference reference) {
        // The resolved element may not be a class member. The instanceof test below drops those
        // references.
        PsiElement member = reference.resolve();
        PhpExpression classRef = reference.getClassReference();
        // Unqualified references have no class reference and are ignored.
        if (classRef != null) {
          String name = classRef.getName();
          if (isSpecialReference(name, myClazz) && member instanceof PhpClassMember) {
            usedMembers.putValue(name, (PhpClassMember)member);

            PhpClass containingClass = ((PhpClassMember)member).getContainingClass();
            // The qualifier name goes in as the message part. Any non-null result becomes a
            // conflict on the method being checked.
            String staticReferenceMessage = checkStaticReference(reference, name, containingClass, (PhpClassMember)member);
            if (staticReferenceMessage != null) {
              myConflicts.putValue(method, staticReferenceMessage);
            }
          }
        }
      }
    });

    // This second pass runs only after the whole body has been visited, so every qualifier a
    // member was reached through is known.
    for (Map.Entry<String, Collection<PhpClassMember>> referenceToMember : usedMembers.entrySet()) {
      for (PhpClassMember member : referenceToMember.getValue()) {
        // Members that are in the selection are skipped. Only references left behind are checked
        // for access.
        if (!shouldBeMoved(member)) {
          String message = checkMemberAccess(referenceToMember.getKey(), member);
          if (message != null) {
            myConflicts.putValue(method, message);
          }
        }
      }
    }
  }

  protected abstract String checkStaticReference(@NotNull MemberReference reference, String memberMessagePart, PhpClass containingClass, PhpClassMember member);

  /**
   * True when the qualifier is parent, self, static or this, or equals the source class name. For
   * example $this->foo() qualifies, and so does Foo::bar() when the source class is Foo.
   */
  private static boolean isSpecialReference(@Nullable String reference, @NotNull PhpClass clazz) {
    return PhpLangUtil.equalsClassNames("parent", reference) || PhpLangUtil.equalsClassNames("self", reference) ||
           PhpLangUtil.equalsClassNames("static", reference) || PhpLangUtil.equalsClassNames("this", reference) ||
           PhpLangUtil.equalsClassNames(reference, clazz.getNameCS());
  }

  /**
   * Matches by name alone, not by kind or owning class. A selected field named x therefore counts
   * a method x as moved too.
   */
  private boolean shouldBeMoved(@NotNull PhpClassMember member) {
    for (PhpMemberInfo info : myMembers) {
      if (PhpLangUtil.equalsMethodNames(((PhpClassMember)info.getMember()).getName(), member.getNameCS())) {
        return true;
      }
    }
    return false;
  }

  @Nullable
  protected abstract String checkMemberAccess(@NotNull String classReference, @NotNull PhpClassMember member);

  public void checkTargetClassConflicts(@NotNull PhpClass phpClass) {
    checkAlreadyDefinedMembers(phpClass);
  }

  /**
   * Only members the target declares itself are looked up, not inherited ones. A field lookup
   * passes isConstant, so a constant and a property with the same name are told apart.
   */
  private boolean checkAlreadyDefinedMembers(@NotNull PhpClass targetClass) {
    for (PhpMemberInfo memberInfo : myMembers) {
      PhpPsiElement member = (PhpPsiElement) memberInfo.getMember();
      String memberName = member.getName();

      boolean alreadyContainsMember = false;
      if (member instanceof Field) {
        alreadyContainsMember = targetClass.findOwnFieldByName(memberName, ((Field) member).isConstant()) != null;
      }
      if (member instanceof Method) {
        alreadyContainsMember = targetClass.findOwnMethodByName(memberName) != null;
      }

      // The message is keyed by the member in the source class, not by the target class.
      if (alreadyContainsMember) {
        String message = RefactoringBundle.message("0.already.contains.a.1", RefactoringUIUtil.getDescription(targetClass, false),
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

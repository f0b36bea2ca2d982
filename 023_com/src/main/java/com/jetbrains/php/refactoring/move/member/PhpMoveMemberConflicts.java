/*
 * Checks whether moving selected PHP class members from a source class to a target class would
 * cause conflicts, and reports them either as dialog validation text or as element-to-message
 * entries in the conflict map held by the base class. The static checks build a message list from
 * the destination classes the user typed: class-name validity, interface constraints, name
 * clashes, overridden base methods and visibility. The instance checks scan usages of the moved
 * members, walk each moved method's body and doc comment for references that break after the move,
 * and compare the selection with the target class and its subclasses. Name clashes are sorted into
 * NONE, HIDE or DUPLICATE by alreadyContainsMember through checkContains; a HIDE becomes NONE when
 * the source is a superclass of the target or a trait the target uses. Every instance check reads
 * the selection, source and target given to the constructor.
 */
package com.jetbrains.php.refactoring.move.member;

import com.intellij.psi.PsiElement;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.util.RefactoringUIUtil;
import com.intellij.usageView.UsageInfo;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.hierarchy.PhpHierarchyUtils;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.parsing.expressions.Expression;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;
import com.jetbrains.php.refactoring.PhpMemberDocVisitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpMoveMemberConflicts extends PhpAbstractMemberConflicts {
  /**
   * Selected(required) members for move
   */
  private final Collection<PhpClassMember> mySelectedMembers;
  /**
   * Source class; its FQN and name are compared against resolved references in shouldBeMoved and
   * checkMemberAccess.
   */
  private final PhpClass myFromClass;
  /**
   * Target class used by the accessibility test inside checkInternalReferences; checkFinalMethods
   * and checkAlreadyDefinedMembers take their target as a parameter instead.
   */
  private final PhpClass myTargetClass;

  public PhpMoveMemberConflicts(Collection<PhpClassMember> members, PhpClass fromClass, PhpClass targetClass) {
    mySelectedMembers = members;
    myFromClass = fromClass;
    myTargetClass = targetClass;
  }

  /**
   * Returns the message for the first non-public member in iteration order and stops there; an
   * empty collection or an all-public selection gives null.
   */
  protected static String validateMemberInfo(Collection<PhpClassMember> members) {
    for (PhpClassMember it : members) {
      if (!it.getModifier().isPublic()) {
        return PhpBundle.message("refactoring.move.members.member.will.change.visibility.to.public",
                                 it.getName());
      }
    }
    return null;
  }

  /**
   * Builds the combined validation text: the class-name check always runs, checks that need a
   * concrete destination run only when exactly one class is given, and member-level checks run
   * only when inTimeValidation is set.
   */
  protected static String getValidationResult(Collection<PhpClass> classes,
                                              String destClassText,
                                              PhpClass fromClass,
                                              Collection<PhpClassMember> selectedMembers,
                                              boolean inTimeValidation) {
    List<String> validationResults = new ArrayList<>();

    String validateClassNames = PhpMoveMemberDialog.validateClassNames(fromClass, destClassText, classes);
    if (validateClassNames != null) {
      validationResults.add(validateClassNames);
    }

    // With zero or several candidate classes there is no single destination to test, so the
    // interface rule is skipped.
    if (classes.size() == 1) {
      PhpClass toClass = classes.iterator().next();
      String constToInterface = constToInterface(selectedMembers, toClass);
      if (constToInterface != null) {
        validationResults.add(constToInterface);
      }
    }

    if (inTimeValidation) {
      if (classes.size() == 1) {
        PhpClass toClass = classes.iterator().next();
        for (PhpClassMember it : selectedMembers) {
          String alreadyContainsMethodMessage = alreadyContainsMethodMessage(toClass, fromClass, it);
          // The clash message is kept only while the list is still empty, so it is dropped if a
          // name or interface error was already found, and at most one clash message is ever added
          // across all members.
          if (alreadyContainsMethodMessage != null &&
              validationResults.isEmpty()) {
            validationResults.add(alreadyContainsMethodMessage);
          }
          if (it instanceof Method) {
            Method method = (Method)it;
            PhpClass superClass = fromClass.getSuperClass();
            PhpClass[] superInterfaces = fromClass.getImplementedInterfaces();
            PhpClass[] traits = fromClass.getTraits();
            // The base method, if any, is looked up in the ancestors of the source; the two loops
            // below only test whether it is declared in one of the interfaces or traits the source
            // lists directly.
            Method baseMethod = PhpHierarchyUtils.findMethodInSuperClasses(fromClass, method);
            PhpClass implementedInterface = null;
            PhpClass implementedTrait = null;

            if (baseMethod != null) {
              for (PhpClass superInterface : superInterfaces) {
                PhpClass containingClass = baseMethod.getContainingClass();
                if (containingClass != null && containingClass.equals(superInterface)) {
                  implementedInterface = superInterface;
                }
              }

              for (PhpClass traitIt : traits) {
                PhpClass containingClass = baseMethod.getContainingClass();
                if (containingClass != null && containingClass.equals(traitIt)) {
                  implementedTrait = traitIt;
                }
              }

              // The abstract-method message is attached to the direct superclass whenever the
              // source has one, wherever the abstract base method is actually declared; with no
              // superclass nothing is reported even for an abstract base.
              if(superClass != null && baseMethod.isAbstract()) {
                validationResults.add(PhpBundle.message("refactoring.move.members.method.implements.abstract.method",
                                                        RefactoringUIUtil.getDescription(method, false),
                                                        RefactoringUIUtil.getDescription(superClass, true)));
              }

              if (implementedInterface != null) {
                validationResults.add(PhpBundle.message("refactoring.move.members.method.implements.method.in",
                                                        RefactoringUIUtil.getDescription(method, false),
                                                        RefactoringUIUtil.getDescription(implementedInterface, true)));
              }

              if (implementedTrait != null) {
                validationResults.add(PhpBundle.message("refactoring.move.members.method.implements.method.in",
                                                        RefactoringUIUtil.getDescription(method, false),
                                                        RefactoringUIUtil.getDescription(implementedTrait, true)));
              }
            }
          }
        }
      }
      // Visibility is checked for every selection, whatever the number of destination classes.
      validationResults.add(validateMemberInfo(selectedMembers));
    }

    return createMessage(validationResults);
  }

  @Nullable
  private static String constToInterface(Collection<PhpClassMember> selectedMembers, PhpClass toClass) {
    // Returns null when the target is not an interface or when the selection is constants only; a
    // message results only for an interface target with at least one non-constant member.
    if ((toClass.isInterface() && PhpMoveMemberDialog.constantsOnly(selectedMembers)) || !toClass.isInterface()) {
      return null;
    }
    return PhpBundle.message("refactoring.move.members.only.constants.can.be.moved.to.interface");
  }

  /**
   * Runs two independent tests on every non-null usage, so one usage can produce both messages. A
   * string literal usage is a callback whose text cannot be rewritten. A usage whose first child
   * is a class reference starting with the static keyword depends on late static binding, and that
   * message is keyed on the class reference rather than the usage.
   */
  public void checkUsagesForConflicts(@NotNull UsageInfo[] usages) {
    for (UsageInfo usage : usages) {
      PsiElement element = usage.getElement();
      if (element != null) {
        if (element instanceof StringLiteralExpression) {
          // The enclosing statement or parameter text gives context in the message; an empty
          // string is used when neither encloses the literal.
          PhpPsiElement statement = getStatementOrParameter(element);
          String message = PhpBundle.message("refactoring.move.members.unable.to.resolve.usage.callback.found",
                                             statement != null ?  statement.getText() : "", RefactoringUIUtil.getDescription(element, true));
          myConflicts.putValue(element,message);
        }

        PsiElement child = element.getFirstChild();
        if (child instanceof ClassReference && PhpPsiUtil.isOfType(child.getFirstChild(), PhpTokenTypes.kwSTATIC)) {
          // For the context text the element itself is used when it is an Expression, otherwise
          // its parent, which may be null and then yields an empty string.
          PsiElement statement = element instanceof Expression ? element :
                                 element.getParent();
          String message = PhpBundle.message("refactoring.move.members.unable.to.resolve.usage.late.static.binding.detected",
                                             statement == null ? "" : statement.getText(), RefactoringUIUtil.getDescription(element, true));
          myConflicts.putValue(child, message);
        }
      }
    }
  }

  @Nullable
  private static PhpPsiElement getStatementOrParameter(@NotNull PsiElement element) {
    // Finds the nearest ancestor that is a Statement or a Parameter.
    return (PhpPsiElement)PhpPsiUtil.getParentByCondition(element, false, 
                                                                       candidate -> candidate instanceof Statement || candidate instanceof Parameter);
  }

  /**
   * Reports references inside a moved method that would break at the new location. The doc comment
   * is scanned first by a visitor that writes into the same conflict map. The body is then walked
   * recursively: field, class-constant and method references go to processMemberReference, class
   * references to processClassReference.
   */
  protected void checkInternalReferences(@NotNull Method method) {
    MultiMap<String, PhpReference> usedMembers = new MultiMap<>();

    PhpDocComment comment = method.getDocComment();
    if (comment != null) {
      comment.accept(new PhpMemberDocVisitor(myConflicts));
    }

    method.accept(new PhpRecursiveElementVisitor() {
      @Override
      public void visitPhpFieldReference(@NotNull FieldReference fieldReference) {
        processMemberReference(fieldReference);
        // Calling super keeps the walk going into children, so references nested in arguments or
        // chained calls are visited too; omitting it would miss them.
        super.visitPhpFieldReference(fieldReference);
      }

      @Override
      public void visitPhpClassConstantReference(ClassConstantReference constantReference) {
        processMemberReference(constantReference);
        super.visitPhpClassConstantReference(constantReference);
      }

      @Override
      public void visitPhpClassReference(ClassReference constantReference) {
        processClassReference(constantReference);
        super.visitPhpClassReference(constantReference);
      }

      @Override
      public void visitPhpMethodReference(MethodReference reference) {
        processMemberReference(reference);
        super.visitPhpMethodReference(reference);
      }

      // Private members are never reachable from the target, protected ones only when the class
      // declaring the member is a superclass of the target, and public ones always. Example:
      // protected foo() in A, target B extends A, accessible.
      private boolean isAccessible(PhpClass targetClass, PhpClassMember member, PhpClass resolvedClass) {

        if (member.getModifier().isPrivate()) {
          return false;
        }
        if (member.getModifier().isProtected()) {
          return PhpClassHierarchyUtils.isSuperClass(resolvedClass, targetClass, true);
        }
        return true;
      }

      // self:: or parent:: in front of an instance member, such as parent::init(), resolves
      // against another class after the move; the keyword match ignores case, as PHP does.
      private boolean isConflictParentSelfNonStaticCase(String classReferenceName, PhpClassMember member) {
        return (classReferenceName.equalsIgnoreCase("parent") ||
                classReferenceName.equalsIgnoreCase("self")) && (!member.getModifier().isStatic());
      }

      private void processMemberReference(@NotNull MemberReference reference) {
        PhpExpression classRef = reference.getClassReference();
        PsiElement resolvedMember = reference.resolve();

        PsiElement lastChild = reference.getLastChild();

        // An unresolved reference ending in the class keyword with a static token, as in
        // static::class, is flagged on that token, and only when the token has no message yet, so
        // repeated visits add no duplicate.
        if (resolvedMember == null && PhpPsiUtil.isOfType(lastChild, PhpTokenTypes.kwCLASS)) {
          PsiElement firstChild = PhpPsiUtil.getChildOfType(reference, PhpTokenTypes.kwSTATIC);
          if (firstChild != null) {
            if (getConflicts().get(firstChild).isEmpty()) {
              getConflicts().putValue(firstChild,
                                   PhpBundle.message("refactoring.move.members.late.static.binding.detected", reference.getText(),
                                                     RefactoringUIUtil.getDescription(reference, true))
              );
            }
          }
        }

        if (resolvedMember != null) {
          // The class declaring the resolved member is what the protected-access test compares
          // with the target.
          PhpClass resolvedClass = (PhpClass)PhpPsiUtil.getParentByCondition(resolvedMember, PhpClass.INSTANCEOF);
          if (classRef != null) {
            String name = classRef.getName();
            if (name != null) {
              // A static:: qualifier is reported on its static token, unless the class reference
              // already carries a conflict entry.
              if (name.equalsIgnoreCase("static") &&
                  getConflicts().get(classRef).isEmpty() 
                 ) {
                getConflicts().putValue(
                             PhpPsiUtil.getChildOfType(classRef, PhpTokenTypes.kwSTATIC),
                             PhpBundle.message("refactoring.move.members.late.static.binding.detected", reference.getText(),
                                               RefactoringUIUtil.getDescription(resolvedMember, true))
                );
              }
              // The resolved element is cast to a class member, so this branch relies on member
              // references resolving only to class members.
              if (isConflictParentSelfNonStaticCase(name, (PhpClassMember)resolvedMember)) {
                getConflicts().putValue(reference, PhpBundle.message("refactoring.move.members.unable.to.resolve", reference.getText(),
                                                                  RefactoringUIUtil.getDescription(resolvedMember, true)));
              }
              // A reference to a member that is itself being moved travels with it, so its
              // accessibility is not tested.
              boolean contains = false;
              for (PhpClassMember it : mySelectedMembers) {
                if (it.equals(resolvedMember)) {
                  contains = true;
                }
              }

              // Example: the moved method reads $this->cache, a private field of the source that
              // stays behind; isAccessible returns false and the reference is flagged.
              if (!contains && !isAccessible(myTargetClass, (PhpClassMember)resolvedMember, resolvedClass)) {
                getConflicts().putValue(reference,
                                     PhpBundle.message("refactoring.move.members.is.not.accessible",
                                                       reference.getText(), RefactoringUIUtil.getDescription(myTargetClass, true)));
              }
            }
          }
        }
      }
    });
    // Each recorded reference whose member stays in the source is checked against the class name
    // it was recorded under.
    for (Map.Entry<String, Collection<PhpReference>> referenceToMember : usedMembers.entrySet()) {
      for (PhpReference memberReference : referenceToMember.getValue()) {
        if (!shouldBeMoved(memberReference)) {
          PhpClassMember member = (PhpClassMember)memberReference.resolve();
          if (member != null) {
            String message = checkMemberAccess(referenceToMember.getKey(), member);
            if (message != null) {
              getConflicts().putValue(memberReference, message);
            }
          }
        }
      }
    }
  }

  /**
   * A reference belongs to the moved set when its name matches a selected member's name and its
   * resolved member's class FQN equals the source FQN; an empty selection always gives false.
   */
  private boolean shouldBeMoved(@NotNull PhpReference member) {
    for (PhpClassMember info : mySelectedMembers) {
      String referenceClassFQN = PhpMoveMemberProcessor.getClass(member.resolve()).getFQN();
      if (PhpLangUtil.equalsMethodNames(info.getName(), member.getNameCS()) && PhpLangUtil.equalsClassNames(referenceClassFQN, myFromClass.getFQN())) {
        return true;
      }
    }
    return false;
  }

  @Nullable
  protected String checkMemberAccess(@NotNull String classReference, @NotNull PhpClassMember member) {
    if (PhpLangUtil.equalsClassNames("parent", classReference)) {
      return PhpBundle
        .message("refactoring.pull.up.may.not.be.accessible.in.the.target.class", RefactoringUIUtil.getDescription(member, true));
    }
    if (!PhpLangUtil.equalsClassNames(classReference, myFromClass.getNameCS()) && !member.getModifier().isPublic()) {
      return PhpBundle
        .message("refactoring.pull.up.will.not.be.accessible.in.the.target.class", RefactoringUIUtil.getDescription(member, true));
    }
    return null;
  }

  /**
   * Flags each selected method that a subclass of the target, other than the source, already
   * declares, since that subclass would override it after the move.
   */
  public void checkFinalMethods(@NotNull PhpClass targetClass) {
    for (PhpClassMember member : mySelectedMembers) {
      PhpClass subClass = isAlreadyImplemented(myFromClass, targetClass, member);
      if (subClass != null) {
        getConflicts().putValue(member, PhpBundle.message("refactoring.move.member.method.is.overridden.in.a.sublclass",
                                                          RefactoringUIUtil.getDescription(member, false),
                                                          RefactoringUIUtil.getDescription(subClass, false)));
      }
    }
  }

  /**
   * Records a clash message keyed on each selected member that already exists in, or would be
   * hidden in, the target.
   */
  public void checkAlreadyDefinedMembers(@NotNull PhpClass targetClass) {
    for (PhpClassMember member : mySelectedMembers) {
      String message = alreadyContainsMethodMessage(targetClass, myFromClass, member);
      if (message != null) {
        getConflicts().putValue(member, message);
      }
    }
  }

  /**
   * DUPLICATE maps to the already-contains message, HIDE to the will-be-hidden message, NONE to
   * null.
   */
  public static String alreadyContainsMethodMessage(PhpClass targetClass, PhpClass fromClass,
                                                    PhpPsiElement member) {

    PhpMoveMemberConflicts.MethodNameConflictType containsMember = alreadyContainsMember(
      targetClass, member, fromClass);
    if (containsMember == PhpMoveMemberConflicts.MethodNameConflictType.DUPLICATE) {
      return RefactoringBundle
        .message("0.already.contains.a.1",
                 RefactoringUIUtil.getDescription(targetClass, false),
                 RefactoringUIUtil.getDescription(member, false));
    }
    else if (containsMember == PhpMoveMemberConflicts.MethodNameConflictType.HIDE) {
      return PhpBundle
        .message("refactoring.move.members.0.will.be.hidden.in.1",
                 RefactoringUIUtil.getDescription(member, false),
                 RefactoringUIUtil.getDescription(targetClass, false));
    }
    return null;
  }

  /**
   * A found member hides the moved one when it is not private and is declared outside the source,
   * or has no containing class. Example: the target inherits public run() from base C, so moving
   * run() there is a HIDE.
   */
  public static boolean hidesMember(PhpClassMember foundMember, PhpClass fromClass) {
    PhpClass aClass = foundMember.getContainingClass();
    return !foundMember.getModifier().isPrivate() && (aClass == null || !aClass.equals(fromClass));
  }

  /**
   * With no found member the answer is NONE; a hiding member gives HIDE, and a member found by the
   * own-member lookup raises it to DUPLICATE, which wins over HIDE.
   */
  @NotNull
  private static PhpMoveMemberConflicts.MethodNameConflictType checkContains(PhpClassMember foundMember, PhpClassMember foundOwnMember,
                                                                             PhpClass fromClass) {
    PhpMoveMemberConflicts.MethodNameConflictType answer = MethodNameConflictType.NONE;

    if (foundMember != null) {
      if (hidesMember(foundMember, fromClass)) {
        answer = MethodNameConflictType.HIDE;
      }
      if (foundOwnMember != null) {
        answer = MethodNameConflictType.DUPLICATE;
      }
    }
    return answer;
  }

  public static PhpMoveMemberConflicts.MethodNameConflictType alreadyContainsMember(PhpClass targetClass, PhpPsiElement member,
                                                                                    PhpClass fromClass) {
    PhpMoveMemberConflicts.MethodNameConflictType answer = MethodNameConflictType.NONE;

    String memberName = member.getName();

    if (member instanceof Field) {
      // Fields and constants are searched separately through the isConstant flag, so a constant
      // and a property with the same name do not clash.
      Field foundField = targetClass.findFieldByName(memberName, ((Field)member).isConstant());
      Field foundOwnField = targetClass.findOwnFieldByName(memberName, ((Field)member).isConstant());
      answer = checkContains(foundField, foundOwnField, fromClass);
    }
    if (member instanceof Method) {
      Method foundMethod = targetClass.findMethodByName(memberName);
      Method foundOwnMethod = targetClass.findOwnMethodByName(memberName);
      answer = checkContains(foundMethod, foundOwnMethod, fromClass);
    }

    //there is no conflict if fromClass is super class of target class
    if ((PhpClassHierarchyUtils.isSuperClass(fromClass, targetClass, true) ||
         chekIfFromClassIsTraitInTargetClass(targetClass, fromClass)) && answer != MethodNameConflictType.DUPLICATE) {
      // Only HIDE is cleared here; a DUPLICATE the target already holds is still reported even
      // when the source is its superclass or trait.
      return MethodNameConflictType.NONE;
    }
    return answer;
  }

  private static boolean chekIfFromClassIsTraitInTargetClass(PhpClass targetClass, PhpClass fromClass) {
    // True only when the source is a trait and appears in the target's own trait list.
    return fromClass.isTrait() && (ArrayUtil.contains(fromClass, targetClass.getTraits()));
  }

  @Nullable
  public static PhpClass isAlreadyImplemented(@NotNull PhpClass fromClass, @NotNull PhpClass targetClass,
                                              @NotNull PhpPsiElement member) {
    // Only methods are checked, so fields always yield null. The source is skipped because it may
    // itself be a subclass of the target, as when moving a method up into a parent. With several
    // overriding subclasses the last one iterated is returned.
    PhpClass answer = null;
    String memberName = member.getName();
    if (member instanceof Method) {
      Collection<PhpClass> subclasses = PhpClassHierarchyUtils.getAllSubclasses(targetClass);

      for (PhpClass subclass : subclasses) {
        if (!subclass.equals(fromClass) &&
            subclass.findOwnMethodByName(memberName) != null) {
          answer = subclass;
        }
      }
    }
    return answer;
  }

  /**
   * NONE means no clash, HIDE means the target would see a non-private same-named member from
   * another class, DUPLICATE means the target itself declares it.
   */
  enum MethodNameConflictType {
    NONE,
    HIDE,
    DUPLICATE
  }
}

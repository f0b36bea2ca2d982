/*
 * Finds the problems that moving PHP class members (methods, fields, constants) from one class to
 * another would cause, and turns them into user-facing messages. The static helpers check a
 * candidate target while the dialog is open and return one message for display. The instance
 * methods are run against a fixed source class, target class and member set, and add messages to a
 * shared multimap keyed by the offending PSI element. The instance checks cover usages of the
 * moved members, references made inside a moved method, clashing or hidden names in the target,
 * and same-named methods declared in the target's subclasses. Callers read the collected conflicts
 * through getConflicts after running whichever checks they need.
 */
package com.jetbrains.php.refactoring.move.member;

import com.intellij.openapi.util.Condition;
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
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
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

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Accumulates move conflicts for one move operation: the instance check methods only add to
 * myConflicts, and none of them clears it.
 */
public class PhpMoveMemberConflicts {

    /**
     * The members being moved; other members are judged by whether they are in this collection.
     */
    protected final Collection<PhpClassMember> myMembers;
    private final PhpClass myFromClass;
    protected final PhpClass myTargetClass;
    /**
     * Conflict messages keyed by the element they concern; one element may collect several
     * messages.
     */
    protected final MultiMap<PsiElement, String> myConflicts = new MultiMap<PsiElement, String>();

    /**
     * Stores the collection passed in as is, so later changes to it are seen by the checks.
     */
    public PhpMoveMemberConflicts(Collection<PhpClassMember> members, PhpClass fromClass, PhpClass targetClass) {
        myMembers = members;
        myFromClass = fromClass;
        myTargetClass = targetClass;
    }

    /**
     * Returns the visibility-change message for the first member in iteration order that is not
     * public, or null when all are public or the collection is empty.
     */
    protected static String validateMemberInfo(Collection<PhpClassMember> members) {
        for (PhpClassMember member : members) {
            if (!member.getModifier().isPublic()) {
                return PhpBundle.message("refactoring.move.members.member.will.change.visibility.to.public", member.getName());
            }
        }
        return null;
    }

    @Nullable
    protected static String createMessage(List<String> messages) {
        String message = null;

        for (String current : messages) {
            if (current != null && message == null) {
                message = current;
            }
        }

        return message;
    }

    /**
     * Builds the single message shown while choosing a destination. The class-name check always
     * runs; the member checks run only when inTimeValidation is set, and the method-hierarchy
     * checks only when exactly one destination class matches.
     */
    protected static String getValidationResult(Collection<PhpClass> classes, String destClassText, PhpClass fromClass, Collection<PhpClassMember> selectedMembers, boolean inTimeValidation) {
        List<String> validationResults = new ArrayList<String>();
        String validateClassNames = PhpMoveMemberDialog.validateClassNames(fromClass, destClassText, classes);

        if (validateClassNames != null) {
            validationResults.add(validateClassNames);
        }

        if (inTimeValidation) {
            if (classes.size() == 1) {
                for (PhpClassMember selectedMember : selectedMembers) {
                    String alreadyContainsMethodMessage = alreadyContainsMethodMessage(classes.iterator().next(), fromClass, selectedMember);

                    // A name clash is only recorded when nothing is recorded yet, so at most one
                    // clash message is kept and a class-name error outranks it.
                    if (alreadyContainsMethodMessage != null && validationResults.isEmpty()) {
                        validationResults.add(alreadyContainsMethodMessage);
                    }

                    if (selectedMember instanceof Method) {
                        Method method = (Method) selectedMember;
                        PhpClass superClass = fromClass.getSuperClass();
                        PhpClass[] superInterfaces = fromClass.getImplementedInterfaces();
                        PhpClass[] traits = fromClass.getTraits();
                        // Finds the method this one overrides or implements higher up the source
                        // class's hierarchy; without one there is nothing to report for this
                        // method.
                        Method baseMethod = PhpHierarchyUtils.findMethodInSuperClasses(fromClass, method);
                        PhpClass implementedInterface = null, implementedTrait = null;

                        if (baseMethod != null) {
                            // If the base method's class is among several interfaces, the last
                            // matching one in array order is the one reported.
                            for (PhpClass superInterface : superInterfaces) {
                                PhpClass containingClass = baseMethod.getContainingClass();

                                if (containingClass != null && containingClass.equals(superInterface)) {
                                    implementedInterface = superInterface;
                                }
                            }

                            for (PhpClass trait : traits) {
                                PhpClass containingClass = baseMethod.getContainingClass();

                                if (containingClass != null && containingClass.equals(trait)) {
                                    implementedTrait = trait;
                                }
                            }

                            // The abstract case is reported against the direct superclass whenever
                            // the source class has one and the base method is abstract.
                            if (superClass != null && baseMethod.isAbstract()) {
                                validationResults.add(PhpBundle.message("refactoring.move.members.method.implements.abstract.method", RefactoringUIUtil.getDescription(method, false), RefactoringUIUtil.getDescription(superClass, true)));
                            }

                            if (implementedInterface != null) {
                                validationResults.add(PhpBundle.message("refactoring.move.members.method.implements.method.in", RefactoringUIUtil.getDescription(method, false), RefactoringUIUtil.getDescription(implementedInterface, true)));
                            }

                            if (implementedTrait != null) {
                                validationResults.add(PhpBundle.message("refactoring.move.members.method.implements.method.in", RefactoringUIUtil.getDescription(method, false), RefactoringUIUtil.getDescription(implementedTrait, true)));
                            }
                        }
                    }
                }
            }

            // May add null; createMessage skips nulls, so this message is only shown when nothing
            // earlier in the list was recorded.
            validationResults.add(validateMemberInfo(selectedMembers));
        }

        return createMessage(validationResults);
    }

    /**
     * Scans the found usages of the moved members. A usage inside a string literal is flagged
     * because it refers to the member by name, and a usage written through static:: is flagged as
     * late static binding; a usage can trigger both. Usages whose element is gone are skipped.
     */
    public void checkUsagesForConflicts(@NotNull UsageInfo[] usages) {
        for (final UsageInfo usage : usages) {
            PsiElement element = usage.getElement();
            if (element != null) {
                if (element instanceof StringLiteralExpression) {
                    // The enclosing statement or parameter supplies the text quoted in the
                    // message; with neither, an empty string is quoted.
                    PhpPsiElement statement = getStatementOrParameter(element);
                    String message = PhpBundle.message("refactoring.move.members.unable.to.resolve.usage.callback.found", statement != null ? statement.getText() : "", RefactoringUIUtil.getDescription(element, true));
                    myConflicts.putValue(element, message);
                }
                PsiElement child = element.getFirstChild();
                if (child instanceof ClassReference &&
                        PhpPsiUtil.isOfType(child.getFirstChild(), PhpTokenTypes.kwSTATIC)) {
                    // An Expression usage is quoted itself, anything else through its parent.
                    PsiElement statement = element instanceof Expression ? element : element.getParent();
                    String message = PhpBundle.message("refactoring.move.members.unable.to.resolve.usage.late.static.binding.detected", statement == null ? "" : statement.getText(), RefactoringUIUtil.getDescription(element, true));
                    // Keyed on the class-reference child rather than the usage, so it can show up
                    // next to other conflicts on the same usage element.
                    myConflicts.putValue(child, message);
                }
            }
        }
    }

    @Nullable
    private static PhpPsiElement getStatementOrParameter(@NotNull PsiElement element) {
        return (PhpPsiElement) PhpPsiUtil.getParentByCondition(element, false, new Condition<PsiElement>() {
            public boolean value(PsiElement element) {
                return element instanceof Statement || element instanceof Parameter;
            }
        });
    }

    /**
     * Checks one moved method's body and doc comment for code that would change meaning or stop
     * compiling after the move. Late static binding, parent/self access to non-static members, and
     * members that the target class could not reach each become conflicts.
     */
    public void checkInternalReferences(@NotNull Method method) {

        final MultiMap<String, PhpReference> usedMembers = new MultiMap<String, PhpReference>();
        PhpDocComment comment = method.getDocComment();

        if (comment != null) {
            comment.accept(new PhpRecursiveElementVisitor() {
                @Override
                public void visitPhpDocType(final PhpDocType type) {
                    PsiElement element = type.getFirstChild();

                    // A doc type spelled static in any letter case refers to late static binding
                    // and is reported on that identifier.
                    if (PhpPsiUtil.isOfType(element, PhpDocTokenTypes.DOC_IDENTIFIER) && element.getText().equalsIgnoreCase("static")) {
                        myConflicts.putValue(element, PhpBundle.message("refactoring.move.members.late.static.binding.detected.in.doc", RefactoringUIUtil.getDescription(type, true)));
                    }
                }
            });
        }

        method.accept(new PhpRecursiveElementVisitor() {

            @Override
            public void visitPhpFieldReference(@NotNull FieldReference fieldReference) {
                processMemberReference(fieldReference);
                // Calling super keeps the recursive visitor descending into children, so nested
                // references are also checked.
                super.visitPhpFieldReference(fieldReference);
            }

            @Override
            public void visitPhpClassConstantReference(ClassConstantReference constantReference) {
                processMemberReference(constantReference);
                super.visitPhpClassConstantReference(constantReference);
            }

            @Override
            public void visitPhpClassReference(ClassReference classReference) {
                processClassReference(classReference);
                super.visitPhpClassReference(classReference);
            }

            @Override
            public void visitPhpMethodReference(MethodReference reference) {
                processMemberReference(reference);
                super.visitPhpMethodReference(reference);
            }

            // Only a reference named static that resolves to a class is reported, and the
            // emptiness check keeps a single message per static keyword even when the member check
            // also meets it.
            private void processClassReference(ClassReference classRef) {
                PsiElement element = classRef.resolve();
                String classReferenceName = classRef.getName();

                if (element != null && element instanceof PhpClass && classReferenceName != null
                        && classReferenceName.equalsIgnoreCase("static")) {
                    PsiElement statement = classRef.getParent();
                    String statementText = statement != null ? statement.getText() : "";
                    PsiElement staticKeyWord = PhpPsiUtil.getChildOfType(classRef, PhpTokenTypes.kwSTATIC);
                    if (myConflicts.get(staticKeyWord).isEmpty()) {
                        myConflicts.putValue(staticKeyWord, PhpBundle.message("refactoring.move.members.late.static.binding.detected", statement != null ? statementText : "", RefactoringUIUtil.getDescription(classRef, true)));
                    }
                }
            }

            // Private members are never reachable from the target, and public ones always are. A
            // protected member is reachable only when its class is a superclass of the target; for
            // example, a protected field of A is fine when the target extends A and is a conflict
            // otherwise.
            private boolean isAccessible(PhpClass targetClass, PhpClassMember member, PhpClass resolvedClass) {
                if (member.getModifier().isPrivate()) {
                    return false;
                }

                if (member.getModifier().isProtected()) {
                    return PhpClassHierarchyUtils.isSuperClass(resolvedClass, targetClass, true);
                }

                return true;
            }

            private boolean isConflictParentSelfNonStaticCase(String classReferenceName, PhpClassMember member) {
                // For example parent::foo() or self::$bar where the member is not static; the name
                // check ignores case.
                return (classReferenceName.equalsIgnoreCase("parent") || classReferenceName.equalsIgnoreCase("self")) && !member.getModifier().isStatic();
            }

            // Handles field, class-constant and method references made inside the moved method. An
            // unresolved reference that ends in the class keyword (static::class) is reported as
            // late static binding. For a resolved member, the class reference in front of it
            // decides what is reported.
            private void processMemberReference(@NotNull MemberReference reference) {
                PhpExpression classRef = reference.getClassReference();
                PsiElement resolvedMember = reference.resolve();
                PsiElement lastChild = reference.getLastChild();

                if (resolvedMember == null && PhpPsiUtil.isOfType(lastChild, PhpTokenTypes.kwCLASS)) {
                    PsiElement firstChild = PhpPsiUtil.getChildOfType(classRef, PhpTokenTypes.kwSTATIC);
                    if (firstChild != null && myConflicts.get(firstChild).isEmpty()) {
                        myConflicts.putValue(
                                firstChild,
                                PhpBundle.message("refactoring.move.members.late.static.binding.detected", reference.getText(), RefactoringUIUtil.getDescription(reference, true))
                        );
                    }
                }

                if (resolvedMember != null) {
                    // The class that declares the resolved member, which isAccessible needs for
                    // the protected case.
                    PhpClass resolvedClass = (PhpClass) PhpPsiUtil.getParentByCondition(resolvedMember, PhpClass.INSTANCEOF);
                    if (classRef != null) {
                        String name = classRef.getName();
                        if (name != null) {
                            if (name.equalsIgnoreCase("static") && myConflicts.get(classRef).isEmpty()) {
                                myConflicts.putValue(
                                        PhpPsiUtil.getChildOfType(classRef, PhpTokenTypes.kwSTATIC),
                                        PhpBundle.message("refactoring.move.members.late.static.binding.detected", reference.getText(), RefactoringUIUtil.getDescription(resolvedMember, true))
                                );
                            }

                            // Casts the resolved element to a class member; a resolved member
                            // reference is expected to land on one.
                            if (isConflictParentSelfNonStaticCase(name, (PhpClassMember) resolvedMember)) {
                                myConflicts.putValue(reference, PhpBundle.message("refactoring.move.members.unable.to.resolve", reference.getText(), RefactoringUIUtil.getDescription(resolvedMember, true)));
                            }

                            // Members that move together stay reachable from each other, so only
                            // members outside the moved set are tested for access from the target.
                            boolean contains = false;
                            for (PhpClassMember member : myMembers) {
                                if (member.equals(resolvedMember)) {
                                    contains = true;
                                }
                            }
                            if (!contains && !isAccessible(myTargetClass, (PhpClassMember) resolvedMember, resolvedClass)) {
                                myConflicts.putValue(reference, PhpBundle.message("refactoring.move.members.is.not.accessible", reference.getText(), RefactoringUIUtil.getDescription(myTargetClass, true)));
                            }
                        }
                    }
                }
            }
        });

        for (Map.Entry<String, Collection<PhpReference>> referenceToMember : usedMembers.entrySet()) {
            for (PhpReference memberReference : referenceToMember.getValue()) {
                if (!shouldBeMoved(memberReference)) {
                    PhpClassMember member = (PhpClassMember) memberReference.resolve();
                    if (member != null) {
                        String message = checkMemberAccess(referenceToMember.getKey(), member);
                        if (message != null) {
                            myConflicts.putValue(memberReference, message);
                        }
                    }
                }
            }
        }
    }

    /**
     * Tells whether a reference points at one of the moved members. It matches names with PHP
     * method-name rules and compares the declaring class's FQN with the source class. The
     * reference is resolved again for every moved member it is compared with.
     */
    private boolean shouldBeMoved(@NotNull PhpReference member) {
        for (PhpClassMember info : myMembers) {
            String referenceClassFQN = PhpMoveMemberProcessor.getClass(member.resolve()).getFQN();
            if (PhpLangUtil.equalsMethodNames(info.getName(), member.getNameCS())
                    && PhpLangUtil.equalsClassNames(referenceClassFQN, myFromClass.getFQN())) {
                return true;
            }
        }
        return false;
    }

    @Nullable
    protected String checkMemberAccess(@NotNull String classReference, @NotNull PhpClassMember member) {
        if (PhpLangUtil.equalsClassNames("parent", classReference)) {
            return PhpBundle.message("refactoring.pull.up.may.not.be.accessible.in.the.target.class", RefactoringUIUtil.getDescription(member, true));
        }
        // a reference through another class than the one we move from needs a public member
        if (!PhpLangUtil.equalsClassNames(classReference, myFromClass.getNameCS())) {
            if (!member.getModifier().isPublic()) {
                return PhpBundle.message("refactoring.pull.up.will.not.be.accessible.in.the.target.class", RefactoringUIUtil.getDescription(member, true));
            }
        }

        return null;
    }

    /**
     * Flags each moved method for which some subclass of the target, other than the source class,
     * declares its own method with the same name. After the move that subclass would override it.
     * Fields and constants never match here.
     */
    public void checkFinalMethods(@NotNull PhpClass targetClass) {
        for (PhpClassMember member : myMembers) {
            PhpClass subClass = isAlreadyImplemented(myFromClass, targetClass, member);
            if (subClass != null) {
                myConflicts.putValue(member, PhpBundle.message("refactoring.move.member.method.is.overridden.in.a.sublclass", RefactoringUIUtil.getDescription(member, false), RefactoringUIUtil.getDescription(subClass, false)));
            }
        }
    }

    /**
     * Adds a duplicate or hide message for each moved member whose name already exists in the
     * target class.
     */
    public void checkAlreadyDefinedMembers(@NotNull PhpClass targetClass) {
        for (PhpClassMember member : myMembers) {
            String message = alreadyContainsMethodMessage(targetClass, myFromClass, member);

            if (message != null) {
                myConflicts.putValue(member, message);
            }
        }
    }

    /**
     * Turns the clash type into text: DUPLICATE gives the shared already-contains message, HIDE
     * gives the will-be-hidden message, and NONE gives null.
     */
    public static String alreadyContainsMethodMessage(PhpClass targetClass, PhpClass fromClass, PhpPsiElement member) {
        MethodNameConflictType containsMember = alreadyContainsMember(targetClass, member, fromClass);
        if (containsMember == MethodNameConflictType.DUPLICATE) {
            return RefactoringBundle.message("0.already.contains.a.1", RefactoringUIUtil.getDescription(targetClass, false), RefactoringUIUtil.getDescription(member, false));
        } else if (containsMember == MethodNameConflictType.HIDE) {
            return PhpBundle.message("refactoring.move.members.0.will.be.hidden.in.1", RefactoringUIUtil.getDescription(member, false), RefactoringUIUtil.getDescription(targetClass, false));
        }
        return null;
    }

    /**
     * True when the found member is visible to subclasses, meaning not private, and is not the
     * source class's own member. A member with no containing class also counts.
     */
    public static boolean hidesMember(PhpClassMember foundMember, PhpClass fromClass) {
        PhpClass aClass = foundMember.getContainingClass();
        return !foundMember.getModifier().isPrivate() && (aClass == null || !aClass.equals(fromClass));
    }

    /**
     * How a moved member's name collides in the target: not at all, hiding an inherited member, or
     * clashing with one the target declares itself.
     */
    enum MethodNameConflictType {
        NONE,
        HIDE,
        DUPLICATE;
    }

    @NotNull
    private static MethodNameConflictType checkContains(PhpClassMember foundMember, PhpClassMember foundOwnMember, PhpClass fromClass) {
        MethodNameConflictType answer = MethodNameConflictType.NONE;
        if (foundMember != null) {
            if (hidesMember(foundMember, fromClass)) {
                answer = MethodNameConflictType.HIDE;
            }
            if (foundOwnMember != null) {
                answer = MethodNameConflictType.DUPLICATE;
            }
        }

        MethodNameConflictType type = answer;
        if (type == null) {
            throw new IllegalStateException("@NotNull method com/jetbrains/php/refactoring/move/member/PhpMoveMemberConflicts.checkContains must not return null");
        } else {
            return type;
        }
    }

    /**
     * Searches the target for a member of the same name and kind. Constants and fields are looked
     * up separately through isConstant, and a member that is neither a field nor a method gives
     * NONE.
     */
    public static MethodNameConflictType alreadyContainsMember(PhpClass targetClass, PhpPsiElement member, PhpClass fromClass) {
        MethodNameConflictType answer = MethodNameConflictType.NONE;
        String memberName = member.getName();
        if (member instanceof Field) {
            // Includes inherited fields, while the own-field lookup on the next line sees only the
            // target's declarations.
            Field foundField = targetClass.findFieldByName(memberName, ((Field) member).isConstant());
            Field foundOwnField = targetClass.findOwnFieldByName(memberName, ((Field) member).isConstant());
            answer = checkContains(foundField, foundOwnField, fromClass);
        }
        if (member instanceof Method) {
            Method foundMethod = targetClass.findMethodByName(memberName);
            Method foundOwnMethod = targetClass.findOwnMethodByName(memberName);
            answer = checkContains(foundMethod, foundOwnMethod, fromClass);
        }
        // When the source class is an ancestor of the target class, or a trait that the target class
        // already uses, only DUPLICATE is reported, because hiding its own members is expected.
        if ((!PhpClassHierarchyUtils.isSuperClass(fromClass, targetClass, true) &&
             !chekIfFromClassIsTraitInTargetClass(targetClass, fromClass)) ||
            answer == MethodNameConflictType.DUPLICATE) {
            return answer;
        }
        return MethodNameConflictType.NONE;
    }

    private static boolean chekIfFromClassIsTraitInTargetClass(PhpClass targetClass, PhpClass fromClass) {
        // True only when the source is a trait listed among the target's traits.
        return fromClass.isTrait() && ArrayUtil.contains(fromClass, targetClass.getTraits());
    }

    @Nullable
    public static PhpClass isAlreadyImplemented(@NotNull PhpClass fromClass, @NotNull PhpClass targetClass, @NotNull PhpPsiElement member) {
        PhpClass answer = null;
        String memberName = member.getName();
        if (member instanceof Method) {
            Collection<PhpClass> subclasses = PhpClassHierarchyUtils.getAllSubclasses(targetClass);

            for (PhpClass subclass : subclasses) {
                // we check all subclasses of target class except from which we move
                if (!subclass.equals(fromClass) && subclass.findOwnMethodByName(memberName) != null) {
                    answer = subclass;
                }
            }
        }

        return answer;
    }

    /**
     * Returns the live map itself, so conflicts added by later checks also appear to a caller
     * holding it.
     */
    public MultiMap<PsiElement, String> getConflicts() {
        return myConflicts;
    }
}

/*
 * Collects the conflicts that block turning an instance method into a static one, recording each
 * message against the PSI element that causes it in the inherited myConflicts map. Each check
 * method looks at one source: members that override the method, the options chosen in
 * PhpMakeStaticSettings, the call sites found as usages, and the references inside the method body
 * and its doc comment. The checks only add entries and none of them clears the map, so a caller
 * can run them in any order and then read all the conflicts together.
 */
package com.jetbrains.php.refactoring.makeStatic;

import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.util.RefactoringUIUtil;
import com.intellij.usageView.UsageInfo;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;
import com.jetbrains.php.refactoring.PhpFunctionCodeGenerator;
import com.jetbrains.php.refactoring.PhpMemberDocVisitor;
import com.jetbrains.php.refactoring.move.member.PhpAbstractMemberConflicts;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PhpMakeStaticConflicts extends PhpAbstractMemberConflicts {
  final Method myMethod;

  public PhpMakeStaticConflicts(final Method method) {
    myMethod = method;
  }

  /**
   * Reports the method once if any subclass overrides it. The processor sets the flag on the first
   * overriding member it sees and returns false, which ends the hierarchy walk there, so the
   * number of overrides does not change the result.
   */
  public void checkOverriding(final Method method) {
    // A Ref holds the flag because the anonymous processor can only capture effectively final
    // locals.
    final Ref<Boolean> ans = new Ref<>();
    ans.set(false);
    PhpClassHierarchyUtils
      .processOverridingMembers(method, PhpIndex.getInstance(method.getProject()), new PhpClassHierarchyUtils.HierarchyClassMemberProcessor() {
        @Override
        public boolean process(PhpClassMember classMember, PhpClass subClass, PhpClass baseClass) {
          ans.set(true);
          return false;
        }
      });
    if (ans.get()) {
      String functionText = PhpFunctionCodeGenerator.CALL.generate(method);
      myConflicts.putValue(method, PhpBundle.message("refactoring.make.method.static.method.is.overridden", functionText));
    }
  }

  /**
   * Runs two separate checks. When the body needs the object but no object parameter will be
   * passed, every dynamic call and every $this variable in the preprocessed data becomes a
   * conflict. Separately, when no object is passed, the field references of each parameter info
   * that will not become a parameter are reported.
   */
  public void checkSettings(final PhpMakeStaticSettings settings) {
    if (settings.isObjectNeeded() && !settings.isPassedByObject()) {
      final List<MemberReference> calls = settings.getCalls();
      for (final MemberReference it : calls) {
        myConflicts.putValue(it, PhpBundle.message("refactoring.make.method.static.dynamic.method.call.found", it.getText()));
      }
      for (final Variable it : settings.getData().getVariables()) {
        myConflicts.putValue(it, PhpBundle.message("refactoring.make.method.static.this.found"));
      }
    }
    if (!settings.isPassedByObject()) {
      for (PhpMakeStaticParameterInfo info : settings.getData().getParameterInfo()) {
        // A field needs no object only when field passing is on and this info is ticked. For
        // example, with field passing off, every info's field references conflict, whatever its
        // own flag says.
        if (!settings.isPassedByFields() || !info.myPassAsParameter) {
          for (FieldReference fieldRef : info.fieldReferences) {
            myConflicts.putValue(fieldRef, PhpBundle.message("refactoring.make.method.static.object.is.needed",
                                                             RefactoringUIUtil.getDescription(myMethod, false), info.getName()));
          }
        }
      }
    }
  }

  /**
   * Only usages that are member references are checked. A reference that sits inside a static
   * method is reported. When fields are passed as parameters, each selected field's visibility is
   * checked from the call site's class, because the caller will have to read that field to pass
   * it.
   */
  public void checkUsagesForConflicts(@NotNull UsageInfo[] usages, final PhpMakeStaticSettings settings) {
    for (UsageInfo it : usages) {
      PsiElement usageElement = it.getElement();
      if (usageElement instanceof MemberReference) {
        final MemberReference memberReference = (MemberReference)usageElement;
        // Walks up to the nearest enclosing Method. The result is null when the reference has no
        // enclosing method, and then the static-context check is skipped.
        final Method usingMethod = (Method)PhpPsiUtil.getParentByCondition(memberReference, Method.INSTANCEOF);
        if (usingMethod != null) {
          if (usingMethod.isStatic()) {
            myConflicts.putValue(memberReference, PhpBundle.message("refactoring.make.method.static.method.calls.found.in.static.context"));
          }
        }
        if (settings.isPassedByFields()) {
          for (PhpMakeStaticParameterInfo info : settings.getSelectedParameterInfos()) {
            if (info.myPassAsParameter) {
              PhpClass containingClass = settings.getMethod().getContainingClass();
              // A private field is readable only when the usage lies inside the very class that
              // declares the method. The conflict is keyed on the field, not on the call site.
              if (info.field.getModifier().isPrivate()) {
                PhpClass clazz = (PhpClass)PhpPsiUtil.getParentByCondition(memberReference, PhpClass.INSTANCEOF);
                if (clazz != containingClass) {
                  myConflicts.putValue(info.field, PhpBundle.message("refactoring.make.method.static.private.field.is.not.accessible",
                                                                     RefactoringUIUtil.getDescription(info.field, false)));
                }
              }
              if (info.field.getModifier().isProtected()) {
                PhpClass clazz = (PhpClass)PhpPsiUtil.getParentByCondition(memberReference, PhpClass.INSTANCEOF);
                // Because && binds tighter than ||, this reports a conflict when the usage has no
                // enclosing class at all. It also reports one when the containing class is known,
                // is not the usage's class, and fails isSuperClass against it. If the containing
                // class is null and the usage is inside a class, nothing is reported.
                if (clazz == null ||
                    containingClass != null && !PhpClassHierarchyUtils.isSuperClass(containingClass, clazz, true) && containingClass != clazz) {
                  myConflicts
                    .putValue(info.field, PhpBundle.message("refactoring.make.method.static.protected.field.is.not.accessible",
                                                            RefactoringUIUtil.getDescription(info.field, false)));
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Hands the doc comment to PhpMemberDocVisitor, which writes into the same conflict map, and
   * then walks the whole body. Each visit method calls super so that references nested inside the
   * visited one are visited too.
   */
  public void checkInternalReferences(final Method method, final PhpMakeStaticSettings settings) {
    PhpDocComment comment = method.getDocComment();
    if (comment != null) {
      comment.accept(new PhpMemberDocVisitor(myConflicts));
    }

    method.accept(new PhpRecursiveElementVisitor() {
      @Override
      public void visitPhpFieldReference(@NotNull final FieldReference fieldReference) {
        // A field write is a conflict only when no object parameter will be passed, because then
        // the static body has no instance to assign to.
        if (!settings.isPassedByObject() && fieldReference.isWriteAccess()) {
          getConflicts().putValue(fieldReference, PhpBundle.message("refactoring.make.method.static.writeAccess", fieldReference.getText()));
        }
        processMemberReference(fieldReference);
        super.visitPhpFieldReference(fieldReference);
      }

      @Override
      public void visitPhpClassConstantReference(final ClassConstantReference constantReference) {
        processMemberReference(constantReference);
        super.visitPhpClassConstantReference(constantReference);
      }

      @Override
      public void visitPhpClassReference(final ClassReference constantReference) {
        // Class references go to the inherited processClassReference handler rather than to
        // processMemberReference.
        processClassReference(constantReference);
        super.visitPhpClassReference(constantReference);
      }

      @Override
      public void visitPhpMethodReference(final MethodReference reference) {
        processMemberReference(reference);
        super.visitPhpMethodReference(reference);
      }
    });
  }

  /**
   * Reports only when resolve() fails, the reference ends in the class keyword and its class
   * qualifier contains a static token. The isEmpty check keeps a single message per static token,
   * even if that token is reached more than once.
   */
  private void processMemberReference(@NotNull final MemberReference reference) {
    final PsiElement resolvedMember = reference.resolve();
    final PsiElement lastChild = reference.getLastChild();
    // an unresolved '::class' reference qualified with 'static' means late static binding
    if (resolvedMember == null && PhpPsiUtil.isOfType(lastChild, PhpTokenTypes.kwCLASS)) {
      final PsiElement firstChild = PhpPsiUtil.getChildOfType(reference.getClassReference(), PhpTokenTypes.kwSTATIC);
      if (firstChild != null && getConflicts().get(firstChild).isEmpty()) {
        getConflicts().putValue(firstChild,
                                PhpBundle.message("refactoring.move.members.late.static.binding.detected", reference.getText(),
                                                  RefactoringUIUtil.getDescription(reference, true)));
      }
    }
  }
}

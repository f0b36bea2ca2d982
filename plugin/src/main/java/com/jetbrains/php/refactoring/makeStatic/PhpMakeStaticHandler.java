/*
 * Checks whether a method may become static, gathers what its body needs from the instance, and
 * opens the dialog with that data. validateTarget returns a message or null. invoke does not call
 * validateTarget, so the check must be run separately. processInternalUsages walks the method once
 * with a recursive visitor. It groups $this field reads by name, records instance calls on $this,
 * and records every other $this variable.
 */
package com.jetbrains.php.refactoring.makeStatic;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Starts the make-static refactoring of a method: checks the method can become static, scans its
 * body for what needs the instance, and opens the dialog.
 */
public final class PhpMakeStaticHandler {
  private PhpMakeStaticHandler() {
  }

  /** Why the method can't be made static, or null when it can. */
  @Nullable
  public static String validateTarget(@NotNull Method method) {
    // Tested first, so a method that is both static and abstract reports "already static".
    if (method.isStatic()) {
      return PhpBundle.message("refactoring.make.method.static.already.static", method.getName());
    }
    PhpClass containingClass = method.getContainingClass();
    // Abstract methods, methods outside a class and interface methods all share one message.
    if (method.isAbstract() || containingClass == null || containingClass.isInterface()) {
      return PhpBundle.message("refactoring.make.method.static.abstract", method.getName());
    }
    return null;
  }

  public static void invoke(@NotNull Method method) {
    PhpMakeStaticDialog.createForm(method, processInternalUsages(method)).show();
  }

  /**
   * One parameter candidate per field read through $this (in order of first use), the instance
   * method calls on $this, and the other uses of $this.
   */
  @NotNull
  public static PhpMethodPreprocessedData processInternalUsages(@NotNull Method method) {
    final PhpMethodPreprocessedData data = new PhpMethodPreprocessedData();
    // Keyed by field name in first-use order. For $this->a, $this->b, $this->a this gives two
    // infos: a with 2 references and b with 1.
    final Map<String, PhpMakeStaticParameterInfo> fields = new LinkedHashMap<>();
    method.accept(new PhpRecursiveElementVisitor() {
      @Override
      public void visitPhpFieldReference(FieldReference reference) {
        String name = reference.getName();
        // Static accesses and unnamed references are not collected and fall through to the normal
        // descent.
        if (isThis(reference) && !reference.isStatic() && name != null) {
          PhpMakeStaticParameterInfo info = fields.get(name);
          if (info == null) {
            // Index -1 marks a parameter the method does not have yet; true ticks it by default.
            info = new PhpMakeStaticParameterInfo(-1, name, true);
            PsiElement target = reference.resolve();
            // If resolution fails or gives something other than a Field, field stays null.
            if (target instanceof Field) info.field = (Field)target;
            fields.put(name, info);
          }
          info.fieldReferences.add(reference);
          // Returning skips the children, so the $this qualifier here is not added to the
          // variables list.
          return;
        }
        super.visitPhpFieldReference(reference);
      }

      @Override
      public void visitPhpMethodReference(MethodReference reference) {
        if (isThis(reference) && !reference.isStatic()) {
          data.getMethodReferences().add(reference);
          // The arguments may use $this as well.
          PsiElement parameters = reference.getParameterList();
          // The same visitor walks the arguments, so $this->x or $this inside them is still
          // collected; the qualifier itself is skipped.
          if (parameters != null) parameters.accept(this);
          return;
        }
        super.visitPhpMethodReference(reference);
      }

      @Override
      public void visitPhpVariable(Variable variable) {
        // Reached only for $this that was not consumed as a qualifier above, such as $this passed
        // as an argument.
        if ("this".equals(variable.getName())) {
          data.getVariables().add(variable);
        }
        super.visitPhpVariable(variable);
      }
    });
    // Added after the walk, once per field, in first-use order.
    for (PhpMakeStaticParameterInfo info : fields.values()) {
      data.addParameterInfo(info);
    }
    return data;
  }

  private static boolean isThis(@NotNull MemberReference reference) {
    PsiElement qualifier = reference.getClassReference();
    // Only a plain $this qualifier counts; $other->x or a static qualifier such as self:: does
    // not.
    return qualifier instanceof Variable && "this".equals(((Variable)qualifier).getName());
  }
}

/*
 * Reports functions and methods whose parameter count exceeds a configurable limit (default 5),
 * with an option to skip constructors. Standalone functions and closures are checked in
 * visitPhpFunction. Methods are skipped there and checked instead through visitPhpClass, which
 * passes each of the class's own methods to processMethod. The public fields limit and
 * ignoreConstructors are bound by name to the controls built in createOptionsPanel. A problem is
 * anchored on the name identifier, or on the first child for a closure without one.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.ui.SingleIntegerFieldOptionsPanel;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ui.CheckBox;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.refactoring.PhpRefactoringUtil;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds functions and methods with too many parameters.
 */
public class PhpTooManyParametersInspection extends PhpInspection {

  public static final String MESSAGE = PhpBundle.message("inspection.too.many.parameters");

  private static final int DEFAULT_BRANCH_LIMIT = 5;

  /**
   * A count equal to the limit is allowed, so with the default of 5 a sixth parameter triggers the
   * report.
   */
  public int limit = DEFAULT_BRANCH_LIMIT;
  public boolean ignoreConstructors = true;

  @Nullable
  @Override
  public JComponent createOptionsPanel() {
    final JPanel panel = new JPanel(new GridBagLayout());
    GridBagConstraints gridBagConstraints;

    final SingleIntegerFieldOptionsPanel maxParametersOptionPanel =
      new SingleIntegerFieldOptionsPanel(PhpBundle.message("inspection.too.many.parameters.max.number.of.parameters"), this, "limit");

    // The same constraints object is reused for both rows, so insets.right set here also applies
    // to the checkbox row below.
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.insets.right = 10;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    panel.add(maxParametersOptionPanel, gridBagConstraints);

    CheckBox ignoreConstructors =
      new CheckBox(PhpBundle.message("inspection.too.many.parameters.ignore.constructors"), this, "ignoreConstructors");

    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    // weighty 1.0 gives the checkbox row the extra vertical space, and NORTHWEST keeps both
    // controls at the top left.
    gridBagConstraints.weighty = 1.0;
    gridBagConstraints.gridwidth = 1;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    panel.add(ignoreConstructors, gridBagConstraints);

    return panel;
  }

  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    final PhpElementVisitor visitor = new PhpElementVisitor() {
      @Override
      public void visitPhpFunction(Function function) {
        // Methods return here so each is reported only once, through visitPhpClass and
        // processMethod, where the constructor option applies.
        if (function instanceof Method) {
          return;
        }
        int numberOfParameters = function.getParameters().length;
        if (numberOfParameters > limit) {
          PsiElement functionName = function.getNameIdentifier();
          if (functionName != null) {
            holder.registerProblem(functionName, MESSAGE);
          }
          else if(function.isClosure()) {
            PsiElement element = function.getFirstChild();
            // A closure's first child is reported only when it belongs to the file the holder is
            // checking.
            if(element != null && element.getContainingFile() == holder.getFile()) {
              holder.registerProblem(element, MESSAGE);
            }
          }
        }
      }

      @Override
      public void visitPhpClass(PhpClass clazz) {
        final Method[] methods = clazz.getOwnMethods();

        for(Method it : methods) {
          processMethod(it, holder);
        }
      }

    };
    return visitor;
  }

  private void processMethod(Method method, ProblemsHolder holder) {
    // PhpRefactoringUtil decides what counts as a constructor; with ignoreConstructors false,
    // constructors are counted like any other method.
    if (ignoreConstructors) {
      if (PhpRefactoringUtil.isElementConstructor(method)) {
        return;
      }
    }

    int numberOfParameters = method.getParameters().length;
    if (numberOfParameters > limit) {
      // Unlike a closure, a method without a name identifier is not reported.
      PsiElement functionName = method.getNameIdentifier();
      if (functionName != null) {
        holder.registerProblem(functionName, MESSAGE);
      }
    }
  }

}

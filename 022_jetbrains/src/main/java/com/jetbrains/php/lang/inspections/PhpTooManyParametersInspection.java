/*
 * Reports functions, closures and methods that declare more parameters than a configurable limit,
 * with an option to skip constructors. The options panel edits the public fields directly, and the
 * visitor reads them each time it checks an element.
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
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.refactoring.PhpRefactoringUtil;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpTooManyParametersInspection extends PhpInspection {

    public static final String MESSAGE = PhpBundle.message("inspection.too.many.parameters");


    /**
     * Default limit, used with a strict comparison: a function with 6 parameters is reported and
     * one with 5 is not.
     */
    private final static int DEFAULT_BRANCH_LIMIT = 5;

    @SuppressWarnings({"PublicField"})
    public int limit = DEFAULT_BRANCH_LIMIT;

    @SuppressWarnings({"PublicField"})
    public boolean ignoreConstructors = true;

    @Nullable
    public JComponent createOptionsPanel() {
        final JComponent panel = new JPanel(new GridBagLayout());

        // The last argument names the public field that the panel reads and writes, so it must
        // match that field's name.
        final SingleIntegerFieldOptionsPanel limitPanel = new SingleIntegerFieldOptionsPanel(PhpBundle.message("inspection.too.many.parameters.max.number.of.parameters"),
                this, "limit");

        final GridBagConstraints gc = new GridBagConstraints();
        gc.gridx = 0;
        gc.gridy = 0;
        gc.insets.right = 10;
        gc.anchor = GridBagConstraints.WEST;
        panel.add(limitPanel, gc);

        // As with the limit panel, the string must match the name of the public boolean field.
        final CheckBox checkBox = new CheckBox(PhpBundle.message("inspection.too.many.parameters.ignore.constructors"), this, "ignoreConstructors");

        // Second row, below the limit field; weighty 1.0 gives this row the spare vertical space,
        // and with the NORTHWEST anchor both controls stay at the top left.
        gc.gridx = 0;
        gc.gridy = 1;
        gc.weighty = 1.0;
        gc.gridwidth = 1;
        gc.anchor = GridBagConstraints.NORTHWEST;

        panel.add(checkBox, gc);
        return panel;
    }

    @NotNull
    @Override
    public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
        return new PhpElementVisitor() {
            @Override
            public void visitPhpFunction(Function function) {
                // The function's name is highlighted; closures have no name, so their first child
                // element is used, and a function that has no name identifier and is not a closure
                // is not reported.
                if (function.getParameters().length > limit) {
                    final PsiElement parameterList = function.getNameIdentifier();
                    if (parameterList != null) {
                        holder.registerProblem(parameterList, MESSAGE);
                    }
                    else if (function.isClosure()) {
                        final PsiElement firstChild = function.getFirstChild();
                        if (firstChild != null) {
                            holder.registerProblem(firstChild, MESSAGE);
                        }
                    }
                }
            }

            @Override
            public void visitPhpMethod(Method method) {
                // Methods go through their own path so that the constructor option applies only to
                // them.
                processMethod(method, holder);
            }
        };
    }

    private void processMethod(Method method, ProblemsHolder holder) {
        if (ignoreConstructors && PhpRefactoringUtil.isElementConstructor(method)) {
            return;
        }

        // Unlike plain functions, a method without a name identifier has no fallback element and
        // is not reported.
        if (method.getParameters().length > limit) {
            final PsiElement parameterList = method.getNameIdentifier();
            if (parameterList != null) {
                holder.registerProblem(parameterList, MESSAGE);
            }
        }

    }


}

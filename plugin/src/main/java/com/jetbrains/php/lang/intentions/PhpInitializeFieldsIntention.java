/*
 * Provides an intention, invoked on a constructor, that assigns constructor parameters to class
 * fields. isAvailable requires a writable PHP file and a caret on the constructor's parameter
 * list, name, function keyword or parenthesis. It also requires a constructor body and at least
 * one parameter not yet assigned to a field. invoke recomputes those unassigned parameters with
 * the same getUnsavedParameters helper and lets the user pick among them in a MemberChooser; in a
 * headless environment it uses them all. It then passes the chosen parameters to
 * PhpRefactoringUtil.initializeFieldsByParameters.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.codeInsight.intention.PsiElementBaseIntentionAction;
import com.intellij.ide.util.MemberChooser;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiRecursiveElementWalkingVisitor;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.lang.actions.PhpNamedElementNode;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.refactoring.PhpRefactoringUtil;

import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpInitializeFieldsIntention extends PsiElementBaseIntentionAction {

    public static final String DIALOG_TITLE = "Select Fields to Initialize";
    public static final String NAME = "Initialize fields";

    @NotNull
    public String getText() {
        return NAME;
    }

    @NotNull
    public String getFamilyName() {
        return NAME;
    }

    public void invoke(@NotNull Project project, Editor editor, @NotNull PsiElement element) throws IncorrectOperationException {
        // invoke relies on isAvailable having passed; these asserts hold only because it requires
        // a constructor inside a class with at least one unsaved parameter.
        final PhpClass containingClass = (PhpClass) PhpPsiUtil.getParentByCondition(element, true, PhpClass.INSTANCEOF);
        assert containingClass != null;
        final Collection<Parameter> parameters = getUnsavedParameters(element);
        // getUnsavedParameters returns null only when the constructor has no parameters, which
        // isAvailable already excludes.
        assert parameters != null;


        // Every unsaved parameter starts as a candidate; if no dialog is shown, this full list is
        // what gets initialized.
        Collection<PhpNamedElementNode> selectedElements = new ArrayList<PhpNamedElementNode>();
        for (Parameter parameter : parameters) {
            selectedElements.add(new PhpNamedElementNode(parameter));
        }

        final Application application = ApplicationManager.getApplication();
        if (!application.isHeadlessEnvironment()) {
            MemberChooser<PhpNamedElementNode> chooser = new MemberChooser<PhpNamedElementNode>(
                selectedElements.toArray(new PhpNamedElementNode[selectedElements.size()]), false, true, project
            ) {
                // Keeps the action returned by getShowContainersAction so that fillToolbarActions
                // can remove it from the toolbar; dispose clears the reference.
                private MemberChooser.ShowContainersAction myShowContainersAction;

                {
                    setTitle(DIALOG_TITLE);
                    setCopyJavadocVisible(false);
                }

                protected void fillToolbarActions(DefaultActionGroup group) {
                    super.fillToolbarActions(group);
                    group.remove(myShowContainersAction);
                }

                protected MemberChooser.ShowContainersAction getShowContainersAction() {
                    myShowContainersAction = super.getShowContainersAction();
                    return myShowContainersAction;
                }

                public void dispose() {
                    super.dispose();

                    myShowContainersAction = null;
                }
            };

            chooser.show();
            // Cancelling the dialog leaves the code unchanged.
            if (chooser.getExitCode() != DialogWrapper.OK_EXIT_CODE) {
                return;
            }

            final Collection<PhpNamedElementNode> selected = chooser.getSelectedElements();
            // A null selection becomes an empty list, so initializeFieldsByParameters is still
            // called, with no parameters.
            if (selected == null) {
                selectedElements = Collections.emptyList();
            } else {
                selectedElements = selected;
            }
        }

        // Despite its name, this list holds Parameter elements, in the order the chooser returned
        // them.
        List<Parameter> parameterNames = new ArrayList<Parameter>();
        for (PhpNamedElementNode selectedElement : selectedElements) {
            final PsiElement parameter = selectedElement.getPsiElement();
            // Every node was built from a Parameter above, so the cast cannot fail.
            assert parameter instanceof Parameter;
            parameterNames.add((Parameter) parameter);
        }
        PhpRefactoringUtil.initializeFieldsByParameters(containingClass, parameterNames);
    }

    /**
     * @param element psi element to start search from.
     * @return parameters which are not assigned to fields
     */
    @Nullable
    private static Collection<Parameter> getUnsavedParameters(@NotNull PsiElement element) {
        final PhpClass containingClass = (PhpClass) PhpPsiUtil.getParentByCondition(element, true, PhpClass.INSTANCEOF);
        assert containingClass != null;

        final Method constructor = containingClass.getConstructor();
        // Guaranteed non-null only when reached through isAvailable, which first checks that the
        // caret is on a constructor.
        assert constructor != null;
        final Parameter[] parameters = constructor.getParameters();
        if (parameters.length == 0) {
            return null;
        }

        // Names are stored as String, not CharSequence, so lookups compare by string equality.
        final Set<CharSequence> savedParameters = new THashSet<CharSequence>();
        constructor.accept(new PsiRecursiveElementWalkingVisitor() {
            @Override
            public void visitElement(PsiElement element) {
                // Assignments are intercepted and not descended into. For example, in $this->a =
                // $b = $c the inner assignment is never visited, and its value is an assignment
                // rather than a Variable, so nothing is recorded.
                if (element instanceof AssignmentExpression) {
                    visitPhpAssignmentExpression((AssignmentExpression) element);
                } else {
                    super.visitElement(element);
                }
            }

            public void visitPhpAssignmentExpression(AssignmentExpression assignmentExpression) {
                PhpPsiElement value = assignmentExpression.getValue_2();
                // For example, $this->x = $name marks name as saved, while $this->x = $name + 1
                // and $local = $name do not. Matching is by name only, so any variable with a
                // parameter's name counts.
                if ((value instanceof Variable) && assignmentExpression.getVariable() instanceof FieldReference) {
                    savedParameters.add(((Variable) value).getNameCS().toString());
                }
            }
        });

        Collection<Parameter> unsavedParameters = new ArrayList<Parameter>();
        for (Parameter parameter : parameters) {
            // Unsaved parameters keep their declaration order.
            if (!savedParameters.contains(parameter.getNameCS().toString())) {
                unsavedParameters.add(parameter);
            }
        }
        return unsavedParameters;
    }

    public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
        PsiFile psiFile = element.getContainingFile();
        if (!(psiFile instanceof PhpFile)) {
            return false;
        }
        // Read-only files, and elements rejected by the workaround check, never show the
        // intention.
        if (psiFile.isWritable() && PhpWorkaroundUtil.isIntentionAvailable(element)) {
            if (!isInvokedOnConstructor(element)) {
                return false;
            }
            final Method constructor = (Method) PhpPsiUtil.getParentByCondition(element, true, Method.INSTANCEOF);
            final PsiElement groupStatement = PhpPsiUtil.getChildByCondition(constructor, GroupStatement.INSTANCEOF);
            // A constructor with no body statement has nowhere to put assignments, so it is
            // excluded.
            if (groupStatement == null) {
                return false;
            }

            final Collection<Parameter> parameters = getUnsavedParameters(element);
            // null (no parameters) and an empty list (all already assigned) both hide the
            // intention.
            return parameters != null && !parameters.isEmpty();
        }
        return false;
    }

    private static boolean isInvokedOnConstructor(@NotNull PsiElement element) {
        PsiElement parameterList = PhpPsiUtil.getParentByCondition(element, false, ParameterList.INSTANCEOF);
        // When the caret is inside a parameter list, the result depends only on whether that list
        // belongs to a constructor.
        if (parameterList != null) {
            return isConstructor(parameterList.getParent());
        }

        PsiElement parent = element.getParent();
        if (isConstructor(parent)) {
            // Otherwise the element must be a direct child of the constructor and be its name, its
            // function keyword or a parenthesis; a caret in the body does not qualify.
            return ((Function) parent).getNameIdentifier() == element ||
                PhpPsiUtil.isOfType(element, PhpTokenTypes.kwFUNCTION) ||
                PhpPsiUtil.isOfType(element, PhpTokenTypes.chLPAREN) ||
                PhpPsiUtil.isOfType(element, PhpTokenTypes.chRPAREN);

        }

        return false;
    }

    private static boolean isConstructor(@Nullable PsiElement element) {
        return element instanceof Method && ((Method) element).getMethodType(false) == Method.MethodType.CONSTRUCTOR;
    }
}

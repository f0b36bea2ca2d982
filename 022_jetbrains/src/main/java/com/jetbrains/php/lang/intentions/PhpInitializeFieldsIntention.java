/*
 * Offers an editor action, inside a PHP class constructor, that stores constructor parameters in
 * fields. isAvailable requires a writable PHP file, a caret on the constructor's header or
 * parameter list, a constructor body, and at least one parameter not yet stored. invoke recomputes
 * those unstored parameters and, unless running headless, lets the user pick among them in a
 * chooser dialog. It then hands the picks to PhpRefactoringUtil.initializeFieldsByParameters. A
 * parameter counts as stored when the constructor body assigns a plain variable of the same name
 * to a field reference.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.codeInsight.intention.PsiElementBaseIntentionAction;
import com.intellij.ide.util.MemberChooser;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.util.text.StringUtil;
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
  @Override
  public String getText() {
    return NAME;
  }

  @NotNull
  @Override
  public String getFamilyName() {
    return NAME;
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, @NotNull PsiElement element) throws IncorrectOperationException {
    final PhpClass clazz = PhpPsiUtil.getParentByCondition(element, true, PhpClass.INSTANCEOF);
    final Collection<Parameter> parameters = getUnsavedParameters(element);
    // getUnsavedParameters returns null when there is no constructor or it has no parameters, so
    // either case ends the action without changes.
    if (clazz == null || parameters == null) {
      return;
    }

    Collection<PhpNamedElementNode> selectedElements = new ArrayList<>();
    for (Parameter parameter : parameters) {
      // Parameters with an empty name are dropped here, so they are neither offered in the dialog
      // nor initialized.
      if (StringUtil.isNotEmpty(parameter.getName())) {
        selectedElements.add(new PhpNamedElementNode(parameter));
      }
    }

    // In a headless environment no dialog is shown and every named unstored parameter collected
    // above is initialized.
    if (!ApplicationManager.getApplication().isHeadlessEnvironment()) {
      MemberChooser<PhpNamedElementNode> chooser = new MemberChooser<PhpNamedElementNode>(
        selectedElements.toArray(new PhpNamedElementNode[selectedElements.size()]), false, true, project) {

        private ShowContainersAction myShowContainersAction;

        {
          setTitle(DIALOG_TITLE);
          setCopyJavadocVisible(false);
        }

        @Override
        protected void fillToolbarActions(DefaultActionGroup toolbarGroup) {
          super.fillToolbarActions(toolbarGroup);
          // super.fillToolbarActions has already called getShowContainersAction, which cached the
          // action in the field. The action is forced to selected and then removed from the
          // toolbar, so the user cannot switch it off.
          myShowContainersAction.setSelected(null, true);
          toolbarGroup.remove(myShowContainersAction);
        }

        @Override
        protected ShowContainersAction getShowContainersAction() {
          myShowContainersAction = super.getShowContainersAction();
          return myShowContainersAction;
        }

        @Override
        public void dispose() {
          super.dispose();
          myShowContainersAction = null;
        }
      };
      chooser.show();
      // Cancelling or closing the dialog leaves the code untouched.
      if (chooser.getExitCode() != DialogWrapper.OK_EXIT_CODE) {
        return;
      }

      final Collection<PhpNamedElementNode> selected = chooser.getSelectedElements();
      // A null selection is treated as empty, so initializeFieldsByParameters receives an empty
      // list.
      if (selected == null) {
        selectedElements = Collections.emptyList();
      } else {
        selectedElements = selected;
      }
    }

    List<Parameter> toInitialize = new ArrayList<>();
    for (PhpNamedElementNode selectedElement : selectedElements) {
      final PsiElement parameter = selectedElement.getPsiElement();
      // Only nodes backed by a Parameter are kept; any other element type is skipped.
      if (parameter instanceof Parameter) {
        toInitialize.add((Parameter)parameter);
      }
    }
    PhpRefactoringUtil.initializeFieldsByParameters(clazz, toInitialize);
  }

  @Nullable
  private static Method getConstructor(@NotNull PsiElement element) {
    final PhpClass clazz = PhpPsiUtil.getParentByCondition(element, true, PhpClass.INSTANCEOF);
    return clazz == null ? null : clazz.getConstructor();
  }

  @Nullable
  private static Collection<Parameter> getUnsavedParameters(@NotNull PsiElement element) {
    final Method constructor = getConstructor(element);
    final Parameter[] parameters = constructor == null ? null : constructor.getParameters();
    // parameters is null only when constructor is null, and the null check is tested first, so the
    // length access cannot see null.
    if (constructor == null || parameters.length == 0) {
      return null;
    }

    // Find saved parameters
    final Set<CharSequence> savedParameters = new THashSet<>();
    constructor.accept(new PsiRecursiveElementWalkingVisitor() {
      @Override
      public void visitElement(PsiElement element) {
        // Recursion stops at an assignment, so elements nested inside it are not visited by this
        // walker.
        if (element instanceof AssignmentExpression) {
          visitPhpAssignmentExpression((AssignmentExpression) element);
        } else {
          super.visitElement(element);
        }
      }

      public void visitPhpAssignmentExpression(AssignmentExpression assignmentExpression) {
        // The match is by the assigned variable's name only. For example, $this->x = $a; marks
        // parameter a as stored even though the field is x, and $this->a = $a + 1; marks nothing
        // because the value is not a plain Variable.
        final PhpPsiElement value = assignmentExpression.getValue_2();
        if (value instanceof Variable && assignmentExpression.getVariable() instanceof FieldReference) {
          savedParameters.add(((Variable) value).getNameCS().toString());
        }
      }
    });

    Collection<Parameter> unsavedParameters = new ArrayList<>();
    for (Parameter parameter : parameters) {
      // Names are compared as Strings because the set holds String copies; raw CharSequence
      // instances from different sources may not compare equal.
      if (!savedParameters.contains(parameter.getNameCS().toString())) {
        unsavedParameters.add(parameter);
      }
    }

    return unsavedParameters;
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
    final PsiFile file = element.getContainingFile();
    if (!(file instanceof PhpFile) || !file.isWritable() || !PhpWorkaroundUtil.isIntentionAvailable(element)) {
      return false;
    }

    if (!isInvokedOnConstructor(element)) {
      return false;
    }

    final Method constructor = PhpPsiUtil.getParentByCondition(element, true, Method.INSTANCEOF);
    // A constructor without a body group statement never offers the action.
    final PsiElement groupStatement = PhpPsiUtil.getChildByCondition(constructor, GroupStatement.INSTANCEOF);
    if (groupStatement == null) {
      return false;
    }

    final Collection<Parameter> parameters = getUnsavedParameters(element);
    // An empty collection means every parameter is already stored, so the action is hidden.
    return parameters != null && !parameters.isEmpty();
  }

  private static boolean isInvokedOnConstructor(@NotNull PsiElement element) {
    // The search is non-strict, so the element may itself be the parameter list. Any caret
    // position inside the list qualifies when its owner is a constructor.
    PsiElement parameter = PhpPsiUtil.getParentByCondition(element, false, ParameterList.INSTANCEOF);
    if (parameter != null) {
      return PhpRefactoringUtil.isElementConstructor(parameter.getParent());
    }
    else {
      // Outside the parameter list, the element must be a direct child of the constructor. It must
      // be its name identifier, the function keyword, or one of its parentheses, and not something
      // in its body.
      final PsiElement parent = element.getParent();
      if (PhpRefactoringUtil.isElementConstructor(parent)) {
        return ((Function) parent).getNameIdentifier() == element ||
               PhpPsiUtil.isOfType(element, PhpTokenTypes.kwFUNCTION) ||
               PhpPsiUtil.isOfType(element, PhpTokenTypes.chLPAREN) ||
               PhpPsiUtil.isOfType(element, PhpTokenTypes.chRPAREN);
      }
    }
    return false;
  }
}

/*
 * Rewrites an assignment whose value is a call with a closure and a source array into an
 * empty-array initialiser followed by a foreach. The loop stores each value the closure returns
 * under the current key. applyFix walks up from the problem element to the call, its enclosing
 * assignment and that assignment's statement. createForeach checks the call's shape and builds the
 * loop, and getForeachBody turns the closure body into the loop body. Each early exit happens
 * before the tree is touched, so a failed step leaves the code unchanged.
 */
package com.jetbrains.php.lang.inspections.quickfix;

import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.Statement;

import java.util.List;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpConvertArrayMapToLoopQuickFix extends PhpQuickFixBase {
  @Nls
  public static final String NAME = PhpBundle.message("quickfix.convert.arraymap.to.loop");

  @Nls
  @NotNull
  @Override
  public String getName() {
    return NAME;
  }

  @Nls
  @NotNull
  @Override
  public String getFamilyName() {
    return NAME;
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    FunctionReference arrayMapCall = PhpPsiUtil.getParentByCondition(descriptor.getStartElement(), false, FunctionReference.INSTANCEOF);
    if (arrayMapCall == null) {
      return;
    }

    // The nearest enclosing assignment supplies the target variable; the call is not required to
    // be that assignment's direct value.
    AssignmentExpression assignment = PhpPsiUtil.getParentByCondition(arrayMapCall, AssignmentExpression.INSTANCEOF);
    if (assignment == null) {
      return;
    }

    PhpPsiElement declaredArray = assignment.getVariable();
    if (declaredArray == null) {
      return;
    }

    Statement assignmentStatement = PhpPsiUtil.getParentByCondition(assignment, Statement.INSTANCEOF);
    if (assignmentStatement == null) {
      return;
    }

    // The target's source text is reused verbatim, both in the initialiser and in each store
    // inside the loop.
    String declaredArrayName = declaredArray.getText();
    ForeachStatement foreach = createForeach(project, arrayMapCall, declaredArrayName);

    if (foreach != null) {
      PhpConvertLoopToArrayMapQuickFix.restoreComments(assignmentStatement);
      PsiElement parent = assignmentStatement.getParent();
      // New statements go after the old one, which is deleted last, so the anchor stays valid
      // while inserting and the result reads as initialiser, then loop.
      PsiElement newAssignment =
        parent.addAfter(PhpPsiElementFactory.createStatement(project, declaredArrayName + " = [];"), assignmentStatement);
      parent.addAfter(foreach, newAssignment);
      assignmentStatement.delete();
    }
  }

  @Nullable
  private static ForeachStatement createForeach(@NotNull Project project, @NotNull FunctionReference callExpression, @NotNull String declaredArrayName) {
    PsiElement[] arguments = callExpression.getParameters();
    // Only the two-argument form is converted: closure first, source array second. Any other
    // argument count returns null.
    if (arguments.length != 2) {
      return null;
    }

    Function closure = PhpPsiUtil.getChildByCondition(arguments[0], Function.INSTANCEOF);
    if (closure == null) {
      return null;
    }

    // Only the first closure parameter is used, and its full source text becomes the loop's value
    // variable.
    Parameter parameter = ArrayUtil.getFirstElement(closure.getParameters());
    if (parameter == null) {
      return null;
    }

    GroupStatement statement =
      PhpConvertLoopToArrayMapQuickFix.unwrapGroupStatement(PhpPsiUtil.getChildByCondition(closure, GroupStatement.INSTANCEOF), 0);

    String foreachBody = getForeachBody(statement, declaredArrayName);
    if (foreachBody == null) {
      return null;
    }
    // Example: $r = array_map(function($x){ return $x * 2; }, $xs); yields foreach($xs as $key =>
    // $x){\n$r[$key] = $x * 2;}. The loop key is always named $key.
    String template = String.format("foreach(%s as $key => %s){%s}",
                                    arguments[1].getText(), parameter.getText(),
                                    foreachBody);
    return PhpPsiElementFactory.createFromText(project, ForeachStatement.class, template);
  }

  @Contract("null, _ -> null")
  @Nullable
  private static String getForeachBody(@Nullable GroupStatement closureBody,
                                       @NotNull String declaredArrayName) {
    if (closureBody == null) {
      return null;
    }

    // Only Statement children count. All but the last are copied as the loop prefix, and the last
    // must be a return with a value, otherwise null is returned and applyFix makes no change.
    List<PsiElement> statements = ContainerUtil.filter(closureBody.getStatements(), Statement.INSTANCEOF);
    String bodyText =
      StreamEx.of(statements).limit(Math.max(0, statements.size() - 1))
        .map(PsiElement::getText).joining("\n");
    PhpReturn phpReturn = ObjectUtils.tryCast(ContainerUtil.getLastItem(statements), PhpReturn.class);
    PsiElement returnValue = phpReturn != null ? phpReturn.getArgument() : null;

    // the returned value becomes the element stored under the current key
    return returnValue != null ? String.format("%s\n%s[$key] = %s;", bodyText, declaredArrayName, returnValue.getText()) : null;
  }
}

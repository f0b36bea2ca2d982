/*
 * Flags calls to the global PHP array_fill whose start and count are number literals or variables
 * and whose fill value is a scalar or variable, and offers to rewrite the call as a for loop. The
 * visitor only registers the problem. The nested quick fix climbs back from the highlighted
 * element to the call and picks result and counter names that are not yet declared in scope. It
 * then asks getForStatementTemplate for the loop text and hands the parsed For statement to the
 * shared replacement helper.
 */
package com.jetbrains.php.lang.inspections.codeStyle;

import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.quickfix.PhpConvertArrayFilterToLoopQuickFix;
import com.jetbrains.php.lang.inspections.quickfix.PhpQuickFixBase;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.For;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.impl.VariableImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.refactoring.PhpNameStyle;
import com.jetbrains.php.refactoring.PhpNameSuggestionUtil;

import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpArrayFillCanBeConvertedToLoopInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFunctionCall(FunctionReference arrayFillCall) {
        // The call is resolved first, so a same-named function outside the global namespace is not
        // reported.
        if (!PhpArrayMapCanBeConvertedToLoopInspection.isGlobalFunctionCallWithName(arrayFillCall, "array_fill")) return;
        PsiElement[] arguments = arrayFillCall.getParameters();

        // array_fill takes a start index, a count and a value, so anything other than exactly
        // three arguments is left alone.
        if (arguments.length != 3) return;
        // Start and count must be number literals or variables because the template either joins
        // them as text or parses them as ints; the value must be a scalar or variable because its
        // text is written into the loop body's assignment.
        if (!(PhpPsiUtil.isOfType(arguments[0], PhpElementTypes.NUMBER, PhpStubElementTypes.VARIABLE) &&
            PhpPsiUtil.isOfType(arguments[1], PhpElementTypes.NUMBER, PhpStubElementTypes.VARIABLE) &&
            PhpLoopCanBeConvertedToArrayFillInspection.isScalarOrVariable(ObjectUtils.tryCast(arguments[2], PhpPsiElement.class)))) {
          return;
        }
        // The problem is anchored on the call's first child rather than the whole call; applyFix
        // walks up from that element to find the call again.
        holder.registerProblem(arrayFillCall.getFirstChild(), PhpBundle.message("inspection.arrayfill.can.be.converted.to.loop"),
                               PhpConvertArrayFillToLoopQuickFix.INSTANCE);
      }
    };
  }

  private static class PhpConvertArrayFillToLoopQuickFix extends PhpQuickFixBase {
    private static final String NAME = PhpBundle.message("quickfix.convert.arrayfill.to.loop");
    private static final PhpConvertArrayFillToLoopQuickFix INSTANCE = new PhpConvertArrayFillToLoopQuickFix();

    /**
     * Candidate counter names are single letters from i through z and then a through h, passed to
     * generateName when i is already taken.
     */
    private static final String[] ITERATOR_NAMES = "ijklmnopqrstuvwxyzabcdefgh".split("");

    @Override
    public @Nls @NotNull String getFamilyName() {
      return NAME;
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      FunctionReference arrayFillCall = PhpPsiUtil.getParentByCondition(descriptor.getStartElement(), false, FunctionReference.INSTANCEOF);
      if (arrayFillCall == null) return;

      // Names of variables already declared around the call, so the generated names can be checked
      // against existing code.
      Set<String> occupiedNames = StreamEx.of(VariableImpl.collectDeclarations(arrayFillCall, false, null)).map(PhpNamedElement::getName).toSet();

      // The result array name comes from the first name suggested for the call, or x when there is
      // none, made unique against occupiedNames.
      String resultArrayName = PhpConvertArrayFilterToLoopQuickFix.generateName(
        ContainerUtil.getFirstItem(PhpNameSuggestionUtil.nameByReference(arrayFillCall, PhpNameStyle.DECAPITALIZE), "x"),
        occupiedNames);
      // Reserved before picking the counter, so the counter name is chosen against it too.
      occupiedNames.add(resultArrayName);

      String iteratorName = PhpConvertArrayFilterToLoopQuickFix.generateName("i", occupiedNames, ITERATOR_NAMES);

      String template = getForStatementTemplate(resultArrayName, iteratorName, arrayFillCall.getParameters());
      // A null template means the loop bound could not be computed, and the fix then leaves the
      // code unchanged.
      if (template == null) {
        return;
      }

      PhpConvertArrayFilterToLoopQuickFix.replaceCallWithStatement(project, arrayFillCall, resultArrayName,
                                                                  PhpPsiElementFactory.createFromText(project, For.class, template));
    }
  }

  /**
   * Builds for-loop source text that fills resultArrayName the way array_fill would. It returns
   * null for the wrong argument count or when literal bounds do not parse as int, for example a
   * float literal or a value beyond int range.
   */
  public static @Nullable String getForStatementTemplate(@NotNull String resultArrayName,
                                                   @NotNull String iteratorName,
                                                   @NotNull PsiElement @NotNull [] arguments) {
    if (arguments.length != 3) {
      return null;
    }
    try {
      String initialValue = arguments[0].getText();
      String limitValue = arguments[1].getText();
      // The loop bound is folded into a single number when both values are numeric literals
      String conditionalValue = initialValue.startsWith("$") || limitValue.startsWith("$")
                                      ? initialValue + "+" + limitValue
                                      : String.valueOf(Integer.parseInt(initialValue) + Integer.parseInt(limitValue));

      // For array_fill(5, 3, 0) with names x and i this yields for ($i = 5; $i < 8; $i++)
      // {$x[$i]=0;}; with a variable start $s the bound stays $s+3.
      return String.format("for ($%s = %s; $%s < %s; $%s++) {$%s[$%s]=%s;}",
                           iteratorName, initialValue,
                           iteratorName, conditionalValue, iteratorName,
                           resultArrayName, iteratorName, arguments[2].getText());
    }
    catch (NumberFormatException exception) {
       // Integer.parseInt rejected one of the literals, so no template is produced.
       return null;
    }
  }
}

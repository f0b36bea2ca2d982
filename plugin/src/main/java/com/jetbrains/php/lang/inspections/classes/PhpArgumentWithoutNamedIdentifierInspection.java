/*
 * Works per argument list. It finds the last argument passed without a name and resolves the call,
 * which must resolve to exactly one function that is not a PHPDoc `@method`. It then reports
 * positional arguments from that last one backwards. The walk stops at the first argument that
 * maps to no parameter or to a variadic one, and everything before that stays unreported. Because
 * PHP rejects a positional argument after a named one, the fix offered on an earlier argument
 * names every positional argument from there through the last. The last argument's fix names only
 * itself.
 */
package com.jetbrains.php.lang.inspections.classes;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.codeInspection.util.IntentionName;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.annotator.PhpAnnotatorVisitor;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.type.PhpParamsInspection;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.ParameterListOwner;
import com.jetbrains.php.lang.psi.elements.impl.ParameterListImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reports every positional argument (one passed without a name) whose parameter could be named; only
 * from PHP 8.0, where named arguments exist.
 */
public class PhpArgumentWithoutNamedIdentifierInspection extends PhpInspection {

  @Override
  protected @Nullable PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    return PhpLanguageLevel.PHP800;
  }

  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, final boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpParameterList(ParameterList list) {
        List<PsiElement> arguments = Arrays.asList(list.getParameters());
        // Equals -1 when the list is empty or every argument is already named, and then nothing is
        // reported.
        int indexOfLastPositionalArgument = getIndexOfLastPositionalArgument(arguments);
        if (indexOfLastPositionalArgument < 0) return;

        List<Parameter> parameters = resolveParameters(list);
        if (parameters == null) return;

        // For example, in `f(1, 2, c: 3)` the last positional index is 1. Index 1 gets a fix
        // naming just that argument, and index 0 gets the fix naming both. A variadic parameter at
        // index 1 would end the walk with no reports.
        for (int i = indexOfLastPositionalArgument; i >= 0; i--) {
          Parameter param = PhpParamsInspection.getMappedParam(arguments, parameters, i);
          if (param == null || param.isVariadic()) {
            break;
          }
          LocalQuickFix instance = i == indexOfLastPositionalArgument
                                   ? new PhpAddNameToLastArgumentQuickFix(param.getName())
                                   : PhpAddNameToAllArgumentsStartingFromCurrentQuickFix.INSTANCE;

          holder.registerProblem(arguments.get(i), PhpBundle.message("inspection.message.argument.without.name.identifier"), instance);
        }
      }
    };
  }

  public static @Nullable List<Parameter> resolveParameters(ParameterList list) {
    ParameterListOwner parameterListOwner = ObjectUtils.tryCast(list.getParent(), ParameterListOwner.class);
    Function singleFunction = parameterListOwner != null
                              ? ContainerUtil.getOnlyItem(PhpAnnotatorVisitor.resolveFunctions(parameterListOwner))
                              : null;

    if (singleFunction == null || singleFunction instanceof PhpDocMethod) return null;
    return Arrays.asList(singleFunction.getParameters());
  }

  public static int getIndexOfLastPositionalArgument(List<PsiElement> arguments) {
    return ContainerUtil.lastIndexOf(arguments, argument -> ParameterListImpl.getNameIdentifier(argument) == null);
  }

  /**
   * Changes only the displayed name, which adds the parameter name. The inherited `applyFix`
   * starts and ends at the same index here, so it names just this argument.
   */
  private static class PhpAddNameToLastArgumentQuickFix extends PhpAddNameToAllArgumentsStartingFromCurrentQuickFix {
    private final String myName;

    private PhpAddNameToLastArgumentQuickFix(String name) {this.myName = name;}

    @Override
    public @NotNull @IntentionName String getName() {
      return PhpBundle.message("intention.name.add.name.identifier", myName);
    }
  }

  private static class PhpAddNameToAllArgumentsStartingFromCurrentQuickFix implements LocalQuickFix {
    /**
     * Holds no state, so one shared instance serves every earlier argument.
     */
    private static final LocalQuickFix INSTANCE = new PhpAddNameToAllArgumentsStartingFromCurrentQuickFix();

    @Override
    public @NotNull @IntentionFamilyName String getFamilyName() {
      return PhpBundle.message("intention.family.name.add.name.identifiers.to.all.arguments.starting.from.current");
    }

    /**
     * Resolves the call again and names every argument from the reported one through the last
     * positional one. It relies on each of those arguments still mapping to a parameter, because
     * `requireNonNull` throws otherwise. All names are gathered before any insertion.
     */
    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      PsiElement argument = descriptor.getStartElement();
      ParameterList parameterList = (ParameterList)argument.getParent();
      Function function = ContainerUtil.getOnlyItem(PhpAnnotatorVisitor.resolveFunctions((ParameterListOwner)parameterList.getParent()));
      assert function != null;
      List<Parameter> parameters = Arrays.asList(function.getParameters());
      List<PsiElement> arguments = Arrays.asList(parameterList.getParameters());

      int startIndex = PhpCodeInsightUtil.getParameterIndex(argument);
      int endIndex = getIndexOfLastPositionalArgument(arguments);
      List<String> parameterNames = IntStream.rangeClosed(startIndex, endIndex)
        .mapToObj(i -> PhpParamsInspection.getMappedParam(arguments, parameters, i))
        .map(p -> Objects.requireNonNull(p).getName())
        .collect(Collectors.toList());

      for (int i = startIndex; i <= endIndex; i++) {
        // Inserts the colon before the argument and then the name before the colon. For a
        // parameter named b and argument `2`, the result is `b: 2`.
        PsiElement colon = parameterList.addBefore(PhpPsiElementFactory.createColon(project), arguments.get(i));
        parameterList.addBefore(PhpPsiElementFactory.createNamedArgumentNameIdentifier(project, parameterNames.get(i - startIndex)), colon);
      }
    }
  }
}

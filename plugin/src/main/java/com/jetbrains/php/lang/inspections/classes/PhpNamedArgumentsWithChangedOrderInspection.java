/*
 * Flags calls whose named arguments are written out of the order in which the resolved function
 * declares its parameters, and offers a fix that rewrites them in declaration order. The visitor
 * inspects each argument list, resolves the first function the call can refer to, and walks the
 * named arguments from the first one; only an out-of-order pair raises a problem. The quick fix
 * finds the enclosing argument list and passes it to the public sortNamedArguments. The check runs
 * only from PHP 8.0.
 */
package com.jetbrains.php.lang.inspections.classes;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.annotator.PhpAnnotatorVisitor;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.ParameterListOwner;
import com.jetbrains.php.lang.psi.elements.impl.ParameterListImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpNamedArgumentsWithChangedOrderInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpParameterList(final ParameterList list) {
        List<PsiElement> arguments = Arrays.asList(list.getParameters());

        // Both indexes are -1 when no argument is named and equal when exactly one is, so lists
        // with one named argument or none are skipped.
        int firstIndex = ContainerUtil.indexOf(arguments, (it) -> isNamedArgument(it));
        if (firstIndex == ContainerUtil.lastIndexOf(arguments, (it) -> isNamedArgument(it))) return;

        List<Parameter> parameters = resolveParameters(list);
        if (parameters.isEmpty()) return;
        // Stops unless some named argument follows one bound to a later parameter; e.g. for f($a,
        // $b, $c) the call f(c: 1, a: 2) maps to indexes 2 then 0 and is reported.
        if (!argumentsAlreadySorted(arguments, firstIndex, parameters)) return;

        PsiElement identifier = ParameterListImpl.getNameIdentifier(arguments.get(firstIndex));
        if (identifier == null) return;

        // The highlight runs from the name of the first named argument to the end of the last
        // argument, with offsets taken relative to the list.
        holder.registerProblem(list,
                               TextRange.create(identifier.getTextRangeInParent().getStartOffset(),
                                                ContainerUtil.getLastItem(arguments).getTextRangeInParent().getEndOffset()),
                               PhpBundle.message("inspection.php.named.arguments.with.changed.order"),
                               PhpSortArgumentsQuickFix.INSTANCE);
      }
    };
  }

  /**
   * Takes the first function resolved from the call that owns the list; if the parent is not an
   * owner or nothing resolves, the empty result makes the visitor skip the call.
   */
  private static @NotNull List<Parameter> resolveParameters(ParameterList list) {
    ParameterListOwner owner = ObjectUtils.tryCast(list.getParent(), ParameterListOwner.class);
    Function function = owner != null ? ContainerUtil.getFirstItem(PhpAnnotatorVisitor.resolveFunctions(owner)) : null;
    return function != null ? Arrays.asList(function.getParameters()) : Collections.emptyList();
  }

  private static boolean isNamedArgument(PsiElement argument) {
    return ParameterListImpl.getNameIdentifier(argument) != null;
  }

  // Returns true when a named argument precedes one whose parameter is declared earlier
  private static boolean argumentsAlreadySorted(List<PsiElement> arguments, int index, List<Parameter> parameters) {
    int lastIndex = -1;
    // A positional argument after the first named one, or a name that maps to no parameter, ends
    // the check with false, so only fully resolvable calls are reported.
    for (int i = index; i < arguments.size(); i++) {
      PsiElement nameIdentifier = ParameterListImpl.getNameIdentifier(arguments.get(i));
      if (nameIdentifier == null) return false;

      int parameterIndex = PhpWorkaroundUtil.resolveMappedParameterIndex(nameIdentifier.getText(), parameters);
      if (parameterIndex < 0) return false;
      if (parameterIndex < lastIndex) return true;

      lastIndex = parameterIndex;
    }
    return false;
  }

  @Override
  protected @Nullable PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    return PhpLanguageLevel.PHP800;
  }

  /**
   * Reorders everything from the first named argument onward, all of which must be named, or the
   * requireNonNull and the assert fail; does nothing when no argument is named.
   */
  public static void sortNamedArguments(@NotNull Project project, ParameterList list) {
    List<PsiElement> arguments = Arrays.asList(list.getParameters());

    int index = ContainerUtil.indexOf(arguments, (it) -> isNamedArgument(it));
    if (index < 0) return;

    // Sorted copies are taken before any replacement, so rewriting slot i cannot disturb elements
    // still to be placed; the stream sort is stable, so arguments with equal mapped indexes keep
    // their written order.
    List<Pair<String, PsiElement>> sortedArguments =
      IntStream.range(index, arguments.size()).mapToObj(arguments::get)
        .sorted(Comparator.comparingInt(PhpWorkaroundUtil::resolveMappedParameterIndex))
        .map(a -> Pair.create(Objects.requireNonNull(ParameterListImpl.getNameIdentifier(a)).getText(), a.copy()))
        .collect(Collectors.toList());

    for (int i = index; i < arguments.size(); i++) {
      Pair<String, PsiElement> sortedPair = sortedArguments.get(i - index);

      PsiElement identifier = ParameterListImpl.getNameIdentifier(arguments.get(i));
      assert identifier != null;

      // Each slot receives the name and then the whole copied argument of the element sorted into
      // that position.
      identifier.replace(PhpPsiElementFactory.createNamedArgumentNameIdentifier(project, sortedPair.first));

      arguments.get(i).replace(sortedPair.second);
    }
  }

  private static class PhpSortArgumentsQuickFix implements LocalQuickFix {
    private static final LocalQuickFix INSTANCE = new PhpSortArgumentsQuickFix();

    @Override
    public @IntentionFamilyName @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.sort.arguments");
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      // The search is non-strict, so the start element itself counts if it is the registered
      // argument list.
      ParameterList list = PhpPsiUtil.getParentByCondition(descriptor.getStartElement(), false, ParameterList.INSTANCEOF);
      if (list == null) return;

      sortNamedArguments(project, list);
    }
  }
}

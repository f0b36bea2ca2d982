/*
 * Reports call arguments that pass the value a parameter already has as its default, and offers to
 * delete them. For each function or method call, the visitor resolves every candidate declaration.
 * It gives up unless all candidates agree on which positions are optional, and each can take every
 * argument without a variadic parameter. It then keeps only the argument indexes found redundant
 * for every candidate. Runs of consecutive redundant indexes become one highlighted range, and the
 * quick fix finds those arguments again by index when it is applied.
 */
package com.jetbrains.php.lang.inspections.codeSmell;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.ResolveResult;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.type.PhpParamsInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.impl.ParameterListImpl;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpParametersDefaultValueMatchersIndex;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import gnu.trove.TIntHashSet;
import gnu.trove.TIntObjectHashMap;

import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

public class PhpRedundantOptionalArgumentInspection extends PhpInspection {
  /**
   * Shared result for functions with no optional parameter within reach of the arguments; it is
   * only read through contains, so no caller may add to it.
   */
  private static final TIntHashSet EMPTY = new TIntHashSet();

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpMethodReference(MethodReference reference) {
        visitPhpFunctionCall(reference);
      }

      @Override
      public void visitPhpFunctionCall(FunctionReference reference) {
        super.visitPhpFunctionCall(reference);
        PsiElement[] arguments = reference.getParameters();
        if (arguments.length == 0) {
          return;
        }
        // multiResolve can yield several declarations, such as same-named methods in different
        // classes, and targets that are not functions are dropped; an argument is flagged only if
        // it is redundant for all of them.
        var functions = StreamEx.of(reference.multiResolve(false))
          .map(ResolveResult::getElement)
          .select(Function.class)
          .toList();
        if (functions.isEmpty()
            || !allFunctionsHaveSameOptionalSignatures(functions)
            || !allFunctionsHaveMatchingSignatureToArgumentList(functions, arguments)) {
          return;
        }
        // Indexes come back in ascending order, which the run merging below relies on.
        int[] indexes = getRedundantIndexes(Arrays.asList(arguments), functions);
        registerProblemsOnMonotonicIndexesRanges(arguments, indexes, holder);
      }
    };
  }

  private static void registerProblemsOnMonotonicIndexesRanges(PsiElement[] arguments, int[] indexes,
                                                               @NotNull ProblemsHolder holder) {
    // Walks runs of consecutive indexes: for [1, 2, 4] the inner loop stops end at 2 for the first
    // run, and the next run starts and ends at 4, giving two problems.
    for (int start = 0, end; start < indexes.length; start = end + 1) {
      for (end = start; end < indexes.length - 1 && indexes[end + 1] == indexes[end] + 1; ++end) ;
      // The range is relative to the argument list and starts at the name of a named argument, so
      // a name: value pair is highlighted whole.
      TextRange range = TextRange.create(getFirstAnchorToDelete(arguments[indexes[start]]).getTextRangeInParent().getStartOffset(),
                                         arguments[indexes[end]].getTextRangeInParent().getEndOffset());
      // Choice 0 selects the singular wording for both message and fix, 1 the plural.
      int singleArgumentMessageChoice = start == end ? 0 : 1;
      holder.registerProblem(arguments[start].getParent(),
                             PhpBundle.message("inspection.message.redundant.argument", singleArgumentMessageChoice),
                             ProblemHighlightType.LIKE_UNUSED_SYMBOL,
                             range,
                             new PhpDeleteRedundantArguments(indexes[start], indexes[end], singleArgumentMessageChoice));
    }
  }

  /**
   * An index survives only if every candidate's set contains it; with one function this is just
   * that function's set.
   */
  public static int[] getRedundantIndexes(List<PsiElement> arguments, List<Function> functions) {
    var allPossibleRedundantIndexes = ContainerUtil.map(functions,
                                                        function -> getRedundantArgumentIndexes(arguments, function,
                                                                                                ContainerUtil.newArrayList(function.getParameters())));
    return IntStream.range(0, arguments.size())
      .filter(i -> ContainerUtil.all(allPossibleRedundantIndexes, redundant -> redundant.contains(i)))
      .toArray();
  }

  private static boolean allFunctionsHaveMatchingSignatureToArgumentList(List<Function> functions, PsiElement[] arguments) {
    // Each function must declare at least as many parameters as there are arguments and none may
    // be variadic, so every argument can map to a declared parameter.
    return ContainerUtil.all(functions, f ->
      f.getParameters().length >= arguments.length &&
      ContainerUtil.find(f.getParameters(), p -> p.isVariadic()) == null);
  }

  private static boolean allFunctionsHaveSameOptionalSignatures(List<Function> functions) {
    if (functions.isEmpty()) {
      return false;
    }
    var parameters = functions.get(0).getParameters();
    // Every function is compared with the first; lengths must be equal and each position must
    // agree on being optional.
    return IntStream.range(1, functions.size()).allMatch(i -> haveSameOptionalSignatures(functions.get(i).getParameters(), parameters));
  }

  private static boolean haveSameOptionalSignatures(Parameter[] f, Parameter[] s) {
    return f.length == s.length &&
      IntStream.range(0, f.length).noneMatch(i -> f[i].isOptional() != s[i].isOptional());
  }

  /**
   * For f($a, $b = 1, $c = 2), the call f(x, 1, 2) yields {1, 2}, while f(x, 1, 3) yields an empty
   * set because argument 2 is positional and does not match its default.
   */
  private static TIntHashSet getRedundantArgumentIndexes(List<PsiElement> arguments, Function function, List<Parameter> parameters) {
    int firstOptional = ContainerUtil.indexOf(parameters, p -> p.isOptional());
    if (firstOptional < 0 || firstOptional >= arguments.size()) {
      return EMPTY;
    }
    TIntObjectHashMap<PhpParametersDefaultValueMatchersIndex.PhpParameterDefaultValueMatcher> parameterDefaultValuesMatchers =
      PhpParametersDefaultValueMatchersIndex.getParameterDefaultValuesMatchers(function);

    TIntHashSet res = new TIntHashSet();
    for (int i = 0; i < arguments.size(); ++i) {
      var param = PhpParamsInspection.getMappedParam(arguments, parameters, i);
      // Matchers are keyed by parameter position; a required parameter, an unmapped argument or a
      // position without a matcher gives null, so that argument counts as not redundant.
      var matcher = param != null && param.isOptional() ? parameterDefaultValuesMatchers.get(parameters.indexOf(param)) : null;
      if (matcher != null && matcher.matches(arguments.get(i))) {
        res.add(i);
      }
      // A non-redundant positional argument keeps all earlier arguments in place
      else if (ParameterListImpl.getNameIdentifier(arguments.get(i)) == null) {
        res.clear();
      }
    }
    return res;
  }

  @NotNull
  private static PsiElement getFirstAnchorToDelete(@NotNull PsiElement parameter) {
    // A named argument's name precedes its value, so deletion must start at the name to remove
    // both.
    PsiElement nameIdentifier = ParameterListImpl.getNameIdentifier(parameter);
    return nameIdentifier != null ? nameIdentifier : parameter;
  }

  private static class PhpDeleteRedundantArguments implements LocalQuickFix {
    /**
     * Indexes are stored instead of elements; the arguments are looked up again in the list when
     * the fix runs.
     */
    private final int myFirstRedundantIndex;
    private final int myLastRedundantIndex;
    private final @NotNull @IntentionFamilyName String myMessage;

    private PhpDeleteRedundantArguments(int firstRedundantIndex, int lastRedundantIndex, int singleArgumentMessageChoice) {
      myFirstRedundantIndex = firstRedundantIndex;
      myLastRedundantIndex = lastRedundantIndex;
      myMessage = PhpBundle.message("intention.family.name.remove.redundant.arguments", singleArgumentMessageChoice);
    }

    @Override
    public @IntentionFamilyName @NotNull String getFamilyName() {
      return myMessage;
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      var list = (ParameterList)descriptor.getStartElement();
      var parameters = list.getParameters();
      PsiElement firstAnchorToDelete = PhpRedundantOptionalArgumentInspection.getFirstAnchorToDelete(parameters[myFirstRedundantIndex]);
      PsiElement lastAnchorToDelete = parameters[myLastRedundantIndex];
      PsiElement prev = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(firstAnchorToDelete, true);
      PsiElement next = PhpPsiUtil.getNextSiblingIgnoreWhitespace(lastAnchorToDelete, true);
      // One separating comma goes with the range: the preceding one if present, so f(a, 1, 2)
      // becomes f(a), otherwise the following one, so removing a first argument leaves no leading
      // comma.
      if (PhpPsiUtil.isOfType(prev, PhpTokenTypes.opCOMMA)) {
        firstAnchorToDelete = prev;
      }
      else if (PhpPsiUtil.isOfType(next, PhpTokenTypes.opCOMMA)) {
        lastAnchorToDelete = next;
      }
      list.deleteChildRange(firstAnchorToDelete, lastAnchorToDelete);
    }
  }
}

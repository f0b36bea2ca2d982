/*
 * Collects the exception types thrown inside a PHP scope, keeps only names that resolve to
 * throwable classes, optionally drops those covered by the configured unchecked exceptions, and
 * renders the survivors as display names. The five-argument getExceptionClasses drives the flow:
 * it asks PhpExceptionAnalysisService for thrown items, expands each item's type through
 * filterNonThrowable and isException against the project's PhpIndex, then filters by
 * PhpAnalysisConfiguration. The shorter overloads reduce the resulting items to their types.
 * getDistinctExceptionNames formats those types against the function's namespace scope.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.config.PhpAnalysisConfiguration;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.inspections.exception.PhpExceptionAnalysisService;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import gnu.trove.THashSet;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpThrownExceptionsAnalyzer {

  /**
   * Only static helpers are offered, so no instance is ever created.
   */
  private PhpThrownExceptionsAnalyzer() {
  }

  @NotNull
  public static Collection<String> filterNonThrowable(@NotNull Set<String> exceptions, @NotNull Project project) {
    final List<String> types = new SmartList<>();
    final PhpIndex index = PhpIndex.getInstance(project);
    for (String fqn : exceptions) {
      if (isException(fqn, index)) {
        types.add(fqn);
      }
    }
    return types;
  }

  @NotNull
  public static Collection<String> filterNonThrowable(@NotNull PhpType exceptions, @NotNull Project project) {
    // The type is made global first so the names checked against the index are fully qualified.
    return filterNonThrowable(exceptions.global(project).getTypes(), project);
  }

  public static boolean isException(@NotNull String fqn, @NotNull PhpIndex index) {
    // A name qualifies if it is neither null nor primitive and either ends in "Exception" and has
    // some index entry with that FQN, or has \Throwable as a supertype; for example a defined
    // "\A\FooException" passes without a hierarchy check, while "\A\Foo" passes only through
    // \Throwable.
    return !PhpType.isNull(fqn) &&
           !PhpType.isPrimitiveType(fqn) &&
           ((fqn.endsWith("Exception") && !index.getAnyByFQN(fqn).isEmpty()) || PhpType.findSuper("\\Throwable", fqn, index));
  }

  @NotNull
  public static Set<PhpType> getExceptionClasses(@NotNull PhpScopeHolder scopeHolder) {
    // Passes a null range and ignores unchecked exceptions, as the two-argument overload does.
    return getExceptionClasses(scopeHolder, null);
  }

  @NotNull
  public static Set<PhpType> getExceptionClasses(@NotNull PhpScopeHolder scopeHolder, @Nullable TextRange thrownRange) {
    // The one range serves as both thrown and caught range, with unchecked exceptions ignored and
    // non-strict range comparison; thrown ranges are discarded, so equal types from different
    // throw sites collapse into one set entry.
    return ContainerUtil.map2Set(
      getExceptionClasses(scopeHolder, thrownRange, thrownRange, true, false),
      PhpExceptionAnalysisService.PhpThrownExceptionItem::getException);
  }

  @NotNull
  public static Set<PhpType> getExceptionClasses(@NotNull PhpScopeHolder scopeHolder,
                                                 @Nullable TextRange thrownRange,
                                                 boolean ignoreExceptions) {
    return ContainerUtil.map2Set(
      getExceptionClasses(scopeHolder, thrownRange, thrownRange, ignoreExceptions, false),
      PhpExceptionAnalysisService.PhpThrownExceptionItem::getException);
  }

  @NotNull
  public static Set<PhpExceptionAnalysisService.PhpThrownExceptionItem> getExceptionClasses(@NotNull PhpScopeHolder scopeHolder,
                                                                                            @Nullable TextRange thrownRange,
                                                                                            @Nullable TextRange coughRange,
                                                                                            boolean ignoreExceptions,
                                                                                            boolean strictThrownRangeComparison) {
    // Items are kept in a set, so the same exception name with the same thrown range is added only
    // once.
    Set<PhpExceptionAnalysisService.PhpThrownExceptionItem> results = new THashSet<>();
    Project project = scopeHolder.getProject();
    Set<PhpExceptionAnalysisService.PhpThrownExceptionItem> thrownExceptions =
      PhpExceptionAnalysisService.getThrownExceptions(scopeHolder, thrownRange, coughRange, strictThrownRangeComparison);
    Collection<String> uncheckedExceptions = PhpAnalysisConfiguration.getInstance(project).getUncheckedExceptions();
    PhpIndex index = PhpIndex.getInstance(project);
    for (PhpExceptionAnalysisService.PhpThrownExceptionItem thrownException : thrownExceptions) {
      for (String exception : filterNonThrowable(thrownException.getException(), project)) {
        // With ignoreExceptions false every throwable name is kept; otherwise a name is dropped as
        // soon as any configured unchecked type is a supertype of it.
        if (!ignoreExceptions || uncheckedExceptions.stream().noneMatch(uncheckedException -> PhpType
          .findSuper(uncheckedException, exception, index))) {
          // Each name of a union type becomes its own item that carries the thrown range of the
          // source item.
          results.add(new PhpExceptionAnalysisService.PhpThrownExceptionItem(exception, thrownException.getThrownRange()));
        }
      }

      // the generic exception type is dropped once more specific ones are known
      if (results.size() > 1) {
        // This check runs after every source item, so with \Exception and \LogicException
        // collected the generic entry is removed, whereas a lone \Exception is kept.
        PhpExceptionAnalysisService.PhpThrownExceptionItem exception = ContainerUtil.find(results, item -> item.getException().equals(PhpType.EXCEPTION));
        if (exception != null) {
          results.remove(exception);
        }
      }
    }
    return results;
  }

  public static Set<String> getDistinctExceptionNames(@NotNull PhpScopeHolder function, @NotNull Project project) {
    // A TreeSet returns the names sorted and merges names that render identically.
    Set<String> exceptionNames = new TreeSet<>();
    for (PhpType rawType : getExceptionClasses(function)) {
      for (String typeName : rawType.getTypesSorted()) {
        // Each name is turned into a one-type PhpType and rendered relative to the scope found for
        // the function's use statements, so the printed form depends on the surrounding namespace.
        PhpPsiElement nsScope = PhpCodeInsightUtil.findScopeForUseOperator(function);
        String exceptionName = PhpDocUtil.getTypePresentation(project, new PhpType().add(typeName), nsScope);
        exceptionNames.add(exceptionName);
      }
    }
    return exceptionNames;
  }
}

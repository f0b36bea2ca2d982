package com.jetbrains.php.lang.inspections;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.config.PhpAnalysisConfiguration;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.inspections.exception.PhpExceptionAnalysisService;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.Collection;
import java.util.List;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helper methods for analysis of thrown exceptions.
 */
public final class PhpThrownExceptionsAnalyzer {

  private PhpThrownExceptionsAnalyzer() {
  }

  /**
   * Returns the exception classes from the passed type, dropping null, primitive and non-throwable names.
   *
   * @param exceptionClass type whose FQNs are to be filtered.
   * @return filtered collection containing only exception classes.
   */
  @NotNull
  public static Collection<String> filterNonThrowable(@NotNull PhpType exceptionClass, Project project) {
    return filterNonThrowable(exceptionClass.getTypes(), project);
  }

  /**
   * Returns the exception classes from the passed set, dropping null, primitive and non-throwable names.
   *
   * @param exceptions set of class FQNs to be filtered.
   * @param project    current project
   * @return filtered collection containing only exception classes.
   */
  @NotNull
  public static Collection<String> filterNonThrowable(@NotNull Set<String> exceptions, @NotNull Project project) {
    List<String> resultExceptions = ContainerUtil.newSmartList();
    final PhpIndex phpIndex = PhpIndex.getInstance(project);
    for (String exception : exceptions) {
      if (isException(exception, phpIndex)) {
        resultExceptions.add(exception);
      }
    }
    return resultExceptions;
  }

  public static boolean isException(@NotNull String fqn, @NotNull PhpIndex index) {
    // Null and primitive names are rejected first. A name passes if it ends in "Exception" and is
    // indexed, or if "\Throwable" is among its supertypes, so an unindexed "FooException" fails
    // unless the supertype check succeeds.
    return !PhpType.isNull(fqn)
           && !PhpType.isPrimitiveType(fqn)
           && (fqn.endsWith("Exception") && !index.getAnyByFQN(fqn).isEmpty()
               || PhpType.findSuper("\\Throwable", fqn, index));
  }

  /**
   * Provides exception types for every throwable element in passed scope.
   *
   * @param scopeHolder code scope to be analyzed.
   * @return set of thrown exception types.
   * @see PhpThrownExceptionsAnalyzer#getExceptionClasses(PhpScopeHolder, TextRange, TextRange, boolean, boolean)
   */
  @NotNull
  public static Set<PhpType> getExceptionClasses(@NotNull PhpScopeHolder scopeHolder) {
    return getExceptionClasses(scopeHolder, null);
  }

  /**
   * Provides exception types for throwable elements in passed text range.
   *
   * @param scopeHolder code scope to be analyzed.
   * @param thrownRange range of thrown elements to analyze, or null.
   * @return set of thrown exception types.
   * @see PhpThrownExceptionsAnalyzer#getExceptionClasses(PhpScopeHolder, TextRange, TextRange, boolean, boolean)
   */
  @NotNull
  public static Set<PhpType> getExceptionClasses(@NotNull PhpScopeHolder scopeHolder, @Nullable TextRange thrownRange) {
    // The same range serves as both thrown and caught range; unchecked exceptions are ignored and
    // range comparison is not strict.
    return getExceptionClasses(scopeHolder, thrownRange, thrownRange, true, false);
  }

  /**
   * Provides exception types for every throwable element in passed scope.
   *
   * @param scopeHolder      code scope to be analyzed.
   * @param thrownRange      range of thrown elements to analyze, or null.
   * @param ignoreExceptions if true, returned set won't contain exceptions that are subclasses of exceptions from
   *                         {@link PhpAnalysisConfiguration#getUncheckedExceptions()}.
   * @return set of thrown exception types.
   * @see PhpThrownExceptionsAnalyzer#getExceptionClasses(PhpScopeHolder, TextRange, TextRange, boolean, boolean)
   */
  @NotNull
  public static Set<PhpType> getExceptionClasses(@NotNull PhpScopeHolder scopeHolder,
                                                 @Nullable TextRange thrownRange,
                                                 boolean ignoreExceptions) {
    return getExceptionClasses(scopeHolder, thrownRange, thrownRange, ignoreExceptions, false);
  }

  /**
   * Provides exception types for every throwable element in passed scope.
   *
   * @param scopeHolder      code scope to be analyzed.
   * @param thrownRange      range of thrown elements to analyze, or null.
   * @param ignoreExceptions if true, returned set won't contain exceptions that are subclasses of exceptions from
   *                         {@link PhpAnalysisConfiguration#getUncheckedExceptions()}.
   * @return set of thrown exception types.
   */
  @NotNull
  public static Set<PhpType> getExceptionClasses(@NotNull PhpScopeHolder scopeHolder,
                                                 @Nullable TextRange thrownRange,
                                                 @Nullable TextRange coughRange,
                                                 boolean ignoreExceptions,
                                                 boolean strictThrownRangeComparison) {
    // Each result is a single-class PhpType, so the set holds one entry per distinct thrown class.
    final Set<PhpType> results = ContainerUtil.newTroveSet();
    Project project = scopeHolder.getProject();
    final PhpAnalysisConfiguration phpAnalysisConfiguration = PhpAnalysisConfiguration.getInstance(project);
    // The configured call-tree depth limits how far nested calls are followed when collecting
    // thrown exceptions.
    final int analysisDepth = phpAnalysisConfiguration.getCallTreeAnalysisDepth();
    final Set<String> thrownExceptions = PhpExceptionAnalysisService.getThrownExceptions(scopeHolder, analysisDepth, thrownRange, coughRange,
                                                                                         strictThrownRangeComparison);
    final Collection<String> uncheckedExceptions = phpAnalysisConfiguration.getUncheckedExceptions();
    final PhpIndex phpIndex = PhpIndex.getInstance(project);

    for (String possibleException : PhpThrownExceptionsAnalyzer.filterNonThrowable(thrownExceptions, project)) {
      // Skips an exception when ignoring is on and some configured unchecked class is its
      // supertype; the double negation is just "anyMatch".
      boolean skip = ignoreExceptions &&
                     !uncheckedExceptions.stream().noneMatch(uncheckedThrowable -> PhpType.findSuper(uncheckedThrowable, possibleException,
                                                                                                     phpIndex));
      if (!skip) {
        results.add(new PhpType().add(possibleException));
      }
    }

    // drop the generic Exception type when more specific types are present
    if (results.size() > 1) {
      results.remove(PhpType.EXCEPTION);
    }
    return results;
  }

  /**
   * The thrown items (from PhpExceptionAnalysisService.getThrownExceptions) that are throwable, less
   * the unchecked ones when ignoreExceptions is set; the generic Exception goes when more specific
   * types are present.
   */
  @NotNull
  public static Set<PhpExceptionAnalysisService.PhpThrownExceptionItem> getExceptionClasses(@NotNull PhpScopeHolder scopeHolder,
                                                                                            boolean ignoreExceptions,
                                                                                            @NotNull Collection<PhpExceptionAnalysisService.PhpThrownExceptionItem> thrownItems) {
    Project project = scopeHolder.getProject();
    Collection<String> uncheckedExceptions = PhpAnalysisConfiguration.getInstance(project).getUncheckedExceptions();
    PhpIndex phpIndex = PhpIndex.getInstance(project);
    Set<PhpExceptionAnalysisService.PhpThrownExceptionItem> items = new HashSet<>();
    for (PhpExceptionAnalysisService.PhpThrownExceptionItem item : thrownItems) {
      Collection<String> throwable = filterNonThrowable(item.getException(), project);
      if (throwable.isEmpty()) continue;
      if (ignoreExceptions && throwable.stream().allMatch(
        exception -> uncheckedExceptions.stream().anyMatch(unchecked -> PhpType.findSuper(unchecked, exception, phpIndex)))) continue;
      items.add(item);
    }
    if (items.stream().map(PhpExceptionAnalysisService.PhpThrownExceptionItem::getException).distinct().count() > 1) {
      items.removeIf(item -> PhpType.EXCEPTION.equals(item.getException()));
    }
    return items;
  }

  /**
   * The exceptions getExceptionClasses(scopeHolder, thrownRange, coughRange, ignoreExceptions, strictThrownRangeComparison)
   * gives, each with the range of the throw or call it comes from.
   */
  @NotNull
  public static Set<PhpExceptionAnalysisService.PhpThrownExceptionItem> getThrownExceptionItems(@NotNull PhpScopeHolder scopeHolder,
                                                                                                @Nullable TextRange thrownRange,
                                                                                                @Nullable TextRange coughRange,
                                                                                                boolean ignoreExceptions,
                                                                                                boolean strictThrownRangeComparison) {
    Project project = scopeHolder.getProject();
    PhpAnalysisConfiguration configuration = PhpAnalysisConfiguration.getInstance(project);
    Collection<String> uncheckedExceptions = configuration.getUncheckedExceptions();
    PhpIndex phpIndex = PhpIndex.getInstance(project);
    Set<PhpExceptionAnalysisService.PhpThrownExceptionItem> items = new HashSet<>();
    for (Pair<TextRange, String> thrown : getExceptionClassesWithRanges(scopeHolder, thrownRange, coughRange, strictThrownRangeComparison)) {
      String exception = thrown.second;
      if (filterNonThrowable(Set.of(exception), project).isEmpty()) continue;
      if (ignoreExceptions && uncheckedExceptions.stream().anyMatch(unchecked -> PhpType.findSuper(unchecked, exception, phpIndex))) continue;
      items.add(new PhpExceptionAnalysisService.PhpThrownExceptionItem(exception, thrown.first));
    }
    // As in getExceptionClasses, the generic Exception type goes when more specific types are present.
    if (items.stream().map(PhpExceptionAnalysisService.PhpThrownExceptionItem::getException).distinct().count() > 1) {
      items.removeIf(item -> PhpType.EXCEPTION.equals(item.getException()));
    }
    return items;
  }

  @NotNull
  public static Set<Pair<TextRange, String>> getExceptionClassesWithRanges(@NotNull PhpScopeHolder scopeHolder,
                                                                           @Nullable TextRange thrownRange,
                                                                           @Nullable TextRange coughRange,
                                                                           boolean strictThrownRangeComparison) {
    final Project project = scopeHolder.getProject();
    final PhpAnalysisConfiguration phpAnalysisConfiguration = PhpAnalysisConfiguration.getInstance(project);
    final int analysisDepth = phpAnalysisConfiguration.getCallTreeAnalysisDepth();
    final Set<Pair<TextRange, String>> thrownExceptionsWithRanges =
      PhpExceptionAnalysisService.getThrownExceptionsWithRanges(scopeHolder, analysisDepth, thrownRange, coughRange,
                                                                strictThrownRangeComparison);
    // Unlike getExceptionClasses, this returns raw names with their ranges: nothing is filtered by
    // throwability, unchecked settings or the generic Exception rule.
    return thrownExceptionsWithRanges;
  }

  /**
   * Collects the presentation names of exceptions thrown in the function, sorted and without duplicates.
   *
   * @return all exception names that will be presented to users.
   */
  public static Set<String> getDistinctExceptionNames(@NotNull PhpScopeHolder function, @NotNull Project project) {
    // A TreeSet sorts names and merges classes that present the same text after use-import
    // shortening.
    final Set<String> exceptionNames = new TreeSet<>();
    for (PhpType typeSet : getExceptionClasses(function)) {
      for (String exceptionName : typeSet.getTypesSorted()) {
        // The scope is looked up for each name, so presentation depends on the imports visible at
        // the function.
        PhpPsiElement scopeForUseOperator = PhpCodeInsightUtil.findScopeForUseOperator(function);
        String displayText = PhpDocUtil.getTypePresentation(project, new PhpType().add(exceptionName), scopeForUseOperator);
        exceptionNames.add(displayText);
      }
    }
    return exceptionNames;
  }
}

/*
 * Reports array literal keys that evaluate to the same value. Each key of an array creation
 * expression is reduced to a pair of resolved value and unresolved signature. Plain keys use their
 * text form. Constant and class-constant references follow indexed default values through up to
 * `MAX_RESOLVE_JUMPS` chained constants. Keys with equal pairs are grouped, and every member of a
 * group of two or more is reported. On-the-fly runs add a fix that navigates to the next
 * duplicate. A key whose resolution gives more than one outcome is left out of grouping.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.SmartHashSet;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.quickfix.PhpNavigateToDuplicateElementQuickFix;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ArrayHashElement;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpFieldsDefaultValueMatcherIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpFileConstantsDefaultValueMatcherIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpParametersDefaultValueMatchersIndex;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDuplicateArrayKeysInspection extends PhpInspection {
  /**
   * Limits how deep constants defined by other constants are followed; when the limit is reached,
   * the remaining constant is kept as a signature instead of a value.
   */
  private static final int MAX_RESOLVE_JUMPS = 5;

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpArrayCreationExpression(ArrayCreationExpression expression) {
        for (Map.Entry<Pair<String, String>, List<PsiElement>> entry : getKeyValueToKeyElementMap(expression).entrySet()) {
          List<PsiElement> duplicates = entry.getValue();
          // A key that occurs once is not a duplicate and is not reported.
          if (duplicates.size() >= 2) {
            Pair<String, String> valueWithSignature = entry.getKey();
            // A pair with neither a value nor a signature carries nothing comparable, so such
            // groups are skipped.
            if (valueWithSignature.first != null || valueWithSignature.second != null) {
              // Only the value is passed on, so groups matched by signature alone get the generic
              // message.
              highlightDuplicates(valueWithSignature.first, duplicates, holder, isOnTheFly);
            }
          }
        }
      }
    };
  }

  private static void highlightDuplicates(@Nullable String keyValue,
                                          @NotNull List<PsiElement> duplicateKeys,
                                          @NotNull ProblemsHolder holder,
                                          boolean isOnTheFly) {
    for (int i = 0; i < duplicateKeys.size(); i++) {
      final PsiElement key = duplicateKeys.get(i);
      if (isOnTheFly) {
        // Each duplicate navigates to the next one, the last wraps around to the first.
        PsiElement nexKey = duplicateKeys.get((i + 1) % duplicateKeys.size());
        holder.registerProblem(key, getProblem(key, keyValue), new PhpNavigateToDuplicateElementQuickFix(nexKey, PhpBundle.message(
          "quickfix.navigate.to.duplicate.array.key")));
      } else {
        // Batch runs register the problem without the navigation fix.
        holder.registerProblem(key, getProblem(key, keyValue));
      }
    }
  }

  private static @NotNull Map<Pair<String, String>, List<PsiElement>> getKeyValueToKeyElementMap(ArrayCreationExpression expression) {
    // Grouping relies on `Pair` equality over both parts: two keys resolving to value 1 both map
    // to (1, null), while unresolved constants group by their signature.
    Map<Pair<String, String>, List<PsiElement>> keyValueToKeyElement = new HashMap<>();
    for (ArrayHashElement hashElement : expression.getHashElements()) {
      PhpPsiElement keyElement = hashElement.getKey();
      // Entries without a key cannot collide and are skipped.
      if (keyElement == null) continue;

      Pair<String, String> keyValueWithSignature = getKeyValueWithSignature(keyElement);
      // A null pair means an ambiguous or unresolved key, which is left out rather than risk a
      // false duplicate.
      if (keyValueWithSignature == null) continue;

      // `SmartList` keeps source order, which fixes the order of the navigation cycle.
      keyValueToKeyElement.computeIfAbsent(keyValueWithSignature, s -> new SmartList<>()).add(keyElement);
    }

    return keyValueToKeyElement;
  }

  // Returns (resolved key value, unresolved constant signature); null if the key resolves ambiguously.
  private static @Nullable Pair<String, String> getKeyValueWithSignature(@NotNull PhpPsiElement firstChild) {
    if (firstChild instanceof ConstantReference || firstChild instanceof ClassConstantReference) {
      final Collection<PhpNamedElement> resolveResults =
        ((PhpReference)firstChild).multiResolveStrict(PhpNamedElement.class);
      // A plain constant reference takes this branch even with no resolve results; the list is
      // then empty, `getOnlyItem` yields null, and the key is skipped.
      if (!resolveResults.isEmpty() || !(firstChild instanceof ClassConstantReference)) {
        final Set<String> alreadyPresentKeyValues = new SmartHashSet<>();
        final List<Pair<String, String>> values =
          resolveResults.stream().filter(resolve -> resolve instanceof Constant || isClassConstant(resolve))
            .flatMap(resolve -> multiResolveToFinalValue(resolve, MAX_RESOLVE_JUMPS).stream())
            .filter(keyValueToSignature -> keyValueToSignature.first == null || alreadyPresentKeyValues.add(keyValueToSignature.first))
            .collect(Collectors.toCollection(SmartList::new));
        return ContainerUtil.getOnlyItem(values);
      }
      else {
        // An unresolved class constant on a named class is keyed by class FQN and name, for
        // example `\Foo::BAR`, so identical unresolved references still group.
        final PhpExpression classReference = ((ClassConstantReference)firstChild).getClassReference();
        if (classReference instanceof ClassReference) {
          return Pair.create(((ClassReference)classReference).getFQN() + "::" + firstChild.getName(), null);
        }
      }
    }

    // Literals and other expressions are compared by their text form.
    return Pair.create(PhpCodeInsightUtil.toString(firstChild), null);
  }

  private static @NotNull List<Pair<String, String>> multiResolveToFinalValue(@NotNull PhpNamedElement element, int resolveJumpsLeft) {
    final Collection<PhpParametersDefaultValueMatchersIndex.PhpParameterDefaultValueMatcher> matchers = getValueMatchers(element);
    // An element without indexed default values contributes nothing, which can leave the caller
    // with no result.
    if (matchers.isEmpty()) return Collections.emptyList();

    final List<Pair<String, String>> finalValues = new SmartList<>();
    for (PhpParametersDefaultValueMatchersIndex.PhpParameterDefaultValueMatcher matcher : matchers) {
      String value = matcher.getValue();
      // A constant matcher's value is the signature of another constant, which needs a further
      // resolve step.
      if (matcher instanceof PhpParametersDefaultValueMatchersIndex.PhpParameterConstantDefaultValueMatcher) {
        if (resolveJumpsLeft > 0) {
          multiResolveToConstantFinalValue(element.getProject(), value, finalValues, resolveJumpsLeft);
        }
        else {
          finalValues.add(Pair.create(null, value));
        }
      }
      else {
        // Any other matcher already holds a final literal value.
        finalValues.add(Pair.create(value, null));
      }
    }

    return finalValues;
  }

  private static void multiResolveToConstantFinalValue(@NotNull Project project,
                                                       String value,
                                                       List<Pair<String, String>> finalValues,
                                                       int resolveJumpsLeft) {
    // Only global constants and class constants found by the signature are followed.
    final List<? extends PhpNamedElement> constants = ContainerUtil.filter(
      PhpIndex.getInstance(project).getBySignature(value),
      candidate -> candidate instanceof Constant || isClassConstant(candidate)
    );
    for (PhpNamedElement constant : constants) {
      final List<Pair<String, String>> resolvedValues =
        multiResolveToFinalValue(constant, resolveJumpsLeft - 1);
      finalValues.addAll(resolvedValues);
      // A constant whose value cannot be resolved still counts as one outcome, recorded by its
      // signature.
      if (resolvedValues.isEmpty()) {
        finalValues.add(Pair.create(null, value));
      }
    }

    // A signature that matches no constant is also recorded, so it is not silently dropped.
    if (constants.isEmpty()) {
      finalValues.add(Pair.create(null, value));
    }
  }

  private static @NotNull Collection<PhpParametersDefaultValueMatchersIndex.PhpParameterDefaultValueMatcher> getValueMatchers(@NotNull PhpNamedElement element) {
    // Global constants and class constants are read from different indexes; any other element
    // yields no matchers.
    if (element instanceof Constant) {
      return PhpFileConstantsDefaultValueMatcherIndex.getDefaultValueMatchers((Constant)element);
    }
    else if (isClassConstant(element)) {
      return PhpFieldsDefaultValueMatcherIndex.getDefaultValueMatcher((Field)element);
    }

    return Collections.emptyList();
  }

  private static boolean isClassConstant(PsiElement element) {
    return element instanceof Field && ((Field)element).isConstant();
  }

  private static @Nls String getProblem(@NotNull PsiElement key, @Nullable String keyValue) {
    // Only references that are not built-in constants get the message naming the resolved value;
    // literal keys and built-ins get the generic message.
    if (keyValue != null && key instanceof PhpReference && !PhpLangUtil.isBuiltInConstant(((PhpReference)key).getName())) {
      return PhpBundle.message("inspection.duplicate.array.keys.problem.0", keyValue);
    }

    return PhpBundle.message("inspection.duplicate.array.keys.problem");
  }
}

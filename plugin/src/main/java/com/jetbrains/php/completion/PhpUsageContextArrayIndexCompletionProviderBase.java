package com.jetbrains.php.completion;

import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ArrayIndex;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionScalarArgument;

import java.util.Collection;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

/**
 * Completes the key inside $array[...] with the keys that the code around the array shows it to
 * have; subclasses say where those keys come from.
 */
public abstract class PhpUsageContextArrayIndexCompletionProviderBase extends CompletionProvider<CompletionParameters> {
  @Override
  protected void addCompletions(@NotNull CompletionParameters parameters, @NotNull ProcessingContext context, @NotNull CompletionResultSet result) {
    ArrayIndex arrayIndex = PhpPsiUtil.getParentOfClass(parameters.getPosition(), false, ArrayIndex.class);
    if (arrayIndex == null || !(arrayIndex.getParent() instanceof ArrayAccessExpression arrayAccess)) {
      return;
    }
    PsiElement array = arrayAccess.getValue();
    if (array == null) {
      return;
    }
    Collection<String> keys = getArrayIndexKeysFromUsageContext(array);
    if (!keys.isEmpty()) {
      getLookupElements(arrayIndex.getValue(), keys).forEach(result::addElement);
    }
  }

  /** Lookup items for the keys, written as string literals unless the caret already is in one. */
  protected Stream<LookupElement> getLookupElements(PhpPsiElement parent, Collection<String> arrayIndexKeysFromUsageContext) {
    return PhpCompletionContributor.expectedValues(parent, StreamEx.of(arrayIndexKeysFromUsageContext).map(
      PhpUsageContextArrayIndexCompletionProviderBase::createArgument));
  }

  /** The keys the array is known to have where the variable (or other expression) stands. */
  protected abstract Collection<String> getArrayIndexKeysFromUsageContext(@NotNull PsiElement variable);

  /** A key as an expected string argument: quoted, of type string. */
  public static @NotNull PhpExpectedFunctionScalarArgument createArgument(@NotNull String key) {
    return new PhpExpectedFunctionScalarArgument("'" + key + "'", 0, 0, null, false, PhpType._STRING, false);
  }
}

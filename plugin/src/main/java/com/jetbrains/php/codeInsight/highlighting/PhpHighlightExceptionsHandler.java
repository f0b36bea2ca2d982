/*
 * Highlights the caret element together with the places inside one scope element where exceptions
 * are thrown. The factory supplies the scope, a set of types to accept and a set to reject.
 * computeUsages gets every thrown class name and its text range from PhpThrownExceptionsAnalyzer,
 * keeps the names that filterNonThrowable returns, and marks each range whose type passes
 * shouldHighlight as a read usage. An undefined type in either set places no restriction from that
 * set.
 */
package com.jetbrains.php.codeInsight.highlighting;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.Consumer;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.lang.inspections.PhpThrownExceptionsAnalyzer;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpHighlightExceptionsHandler extends PhpHighlightUsagesHandlerBase<PsiElement> {

  private final @NotNull PsiElement myTarget;
  /**
   * Element whose text range bounds the search; its scope holder supplies the context for the
   * analysis.
   */
  private final @NotNull PsiElement myScope;

  private final @NotNull PhpType myExceptions;
  /**
   * Types already handled elsewhere; a thrown type this accepts stays unmarked even when
   * myExceptions accepts it.
   */
  private final @NotNull PhpType myExceptionsToFilter;

  public PhpHighlightExceptionsHandler(@NotNull Editor editor,
                                       @NotNull PsiFile file,
                                       @NotNull PsiElement target,
                                       @NotNull PsiElement scope,
                                       @NotNull PhpType exceptions,
                                       @NotNull PhpType exceptionsToFilter) {
    super(editor, file);
    myTarget = target;
    myExceptions = exceptions;
    myExceptionsToFilter = exceptionsToFilter;
    myScope = scope;
  }

  @Override
  public List<PsiElement> getTargets() {
    return Collections.singletonList(myTarget);
  }

  @Override
  protected void selectTargets(List<PsiElement> targets, Consumer<List<PsiElement>> selectionConsumer) {
    selectionConsumer.consume(targets);
  }

  @Override
  public void computeUsages(List<PsiElement> targets) {
    // The caret element is marked first, so it stays highlighted even when the scope has no scope
    // holder or throws nothing.
    addOccurrence(myTarget);

    PhpScopeHolder scopeHolder = PhpPsiUtil.getScopeHolder(myScope);
    if (scopeHolder != null) {
      Project project = scopeHolder.getProject();

      TextRange thrownRange = myScope.getTextRange();

      Set<Pair<TextRange, String>> rangeExceptions = PhpThrownExceptionsAnalyzer.getExceptionClassesWithRanges(scopeHolder,
                                                                                                               thrownRange,
                                                                                                               thrownRange,
                                                                                                               false);
      Set<String> exceptions = StreamEx.of(rangeExceptions)
        .map(pair -> pair.second)
        .toSet();

      // Filtering runs once over the distinct names; the loop then checks each range's name
      // against the result.
      Collection<String> filtered = PhpThrownExceptionsAnalyzer.filterNonThrowable(exceptions, project);
      PhpIndex index = PhpIndex.getInstance(project);

      for (Pair<TextRange, String> rangException : rangeExceptions) {
        String exception = rangException.second;

        // Each name is wrapped in a single-type PhpType so it can be tested against the two sets.
        if (filtered.contains(exception) && shouldHighlight(new PhpType().add(exception), index)) {
          myReadUsages.add(rangException.first);
        }
      }
    }
  }

  /**
   * For the second clause of try {...} catch (A $a) {...} catch (B $b) {...}, myExceptions is B
   * and the filter is A, so a thrown type that A accepts is skipped because the first clause would
   * catch it.
   */
  private boolean shouldHighlight(@NotNull PhpType type, @NotNull PhpIndex index) {
    return (myExceptions.isUndefined() || myExceptions.isConvertibleFrom(type, index))
           && (myExceptionsToFilter.isUndefined() || !myExceptionsToFilter.isConvertibleFrom(type, index));
  }

  @Override
  public @Nullable String getFeatureId() {
    return "codeassists.highlight.throws";
  }
}

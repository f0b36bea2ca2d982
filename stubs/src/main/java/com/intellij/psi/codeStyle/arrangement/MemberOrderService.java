// Stand-in for the IDE platform's MemberOrderService: where a new class member goes under the arrangement rules. The
// rearranger registered for the context's language (lang.rearranger) parses the context's members and the new one; with
// its default rules, a member ranks by the first rule that matches it, and the new member goes after the last member that
// does not rank after it.
package com.intellij.psi.codeStyle.arrangement;

import com.intellij.lang.LanguageExtension;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.codeStyle.arrangement.match.StdArrangementMatchRule;
import com.intellij.psi.codeStyle.arrangement.settings.ArrangementStandardSettingsAware;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public class MemberOrderService {
  private static final LanguageExtension<Rearranger<?>> REARRANGERS = new LanguageExtension<>("lang.rearranger");

  /** The child of the context to insert the member after; the context itself where it goes first; null where no rules say. */
  @Nullable
  public PsiElement getAnchor(@NotNull PsiElement member, @NotNull CommonCodeStyleSettings settings, @NotNull PsiElement context) {
    Rearranger<?> rearranger = REARRANGERS.forLanguage(context.getLanguage());
    if (!(rearranger instanceof ArrangementStandardSettingsAware aware)) return null;
    StdArrangementSettings arrangement = aware.getDefaultSettings();
    if (arrangement == null) return null;
    Pair<? extends ArrangementEntry, ? extends List<? extends ArrangementEntry>> parsed =
      rearranger.parseWithNew(context, null, List.of(context.getTextRange()), member, arrangement);
    if (parsed == null || parsed.second.isEmpty()) return null;
    int rank = rank(parsed.first, arrangement.getRules());
    ArrangementEntry anchor = null;
    for (ArrangementEntry entry : parsed.second.get(0).getChildren()) {
      if (rank(entry, arrangement.getRules()) <= rank) anchor = entry;
    }
    if (anchor == null) return context;
    PsiElement element = context.getContainingFile().findElementAt(anchor.getEndOffset() - 1);
    while (element != null && element.getParent() != context) element = element.getParent();
    return element;
  }

  /** The index of the first rule that matches the entry; past the last rule where none does. */
  private static int rank(@NotNull ArrangementEntry entry, @NotNull List<StdArrangementMatchRule> rules) {
    for (int i = 0; i < rules.size(); i++) {
      if (rules.get(i).getMatcher().isMatched(entry)) return i;
    }
    return rules.size();
  }
}

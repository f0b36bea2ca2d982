// Stand-in for the IDE platform's StdArrangementEntryMatcher: matches an entry's types and modifiers against a condition.
package com.intellij.psi.codeStyle.arrangement.match;

import com.intellij.psi.codeStyle.arrangement.ArrangementEntry;
import com.intellij.psi.codeStyle.arrangement.ModifierAwareArrangementEntry;
import com.intellij.psi.codeStyle.arrangement.TypeAwareArrangementEntry;
import com.intellij.psi.codeStyle.arrangement.model.ArrangementAtomMatchCondition;
import com.intellij.psi.codeStyle.arrangement.model.ArrangementCompositeMatchCondition;
import com.intellij.psi.codeStyle.arrangement.model.ArrangementMatchCondition;
import com.intellij.psi.codeStyle.arrangement.model.ArrangementSettingType;

import org.jetbrains.annotations.NotNull;

public class StdArrangementEntryMatcher implements ArrangementEntryMatcher {
  private final ArrangementMatchCondition myCondition;

  public StdArrangementEntryMatcher(@NotNull ArrangementMatchCondition condition) {
    myCondition = condition;
  }

  @NotNull
  public ArrangementMatchCondition getCondition() {
    return myCondition;
  }

  /** An atom matches when the entry has its type (TYPE) or modifier (MODIFIER); a composite when all operands do. */
  @Override
  public boolean isMatched(@NotNull ArrangementEntry entry) {
    return matches(myCondition, entry);
  }

  private static boolean matches(@NotNull ArrangementMatchCondition condition, @NotNull ArrangementEntry entry) {
    if (condition instanceof ArrangementCompositeMatchCondition) {
      for (ArrangementMatchCondition operand : ((ArrangementCompositeMatchCondition)condition).getOperands()) {
        if (!matches(operand, entry)) return false;
      }
      return true;
    }
    ArrangementAtomMatchCondition atom = (ArrangementAtomMatchCondition)condition;
    if (atom.getType() == ArrangementSettingType.TYPE) {
      // The stub's type set may hold enum values as well as tokens, while the platform's holds
      // tokens only; a token never equals an enum constant, so each value matches only its own
      // kind.
      return entry instanceof TypeAwareArrangementEntry && ((TypeAwareArrangementEntry)entry).getTypes().contains(atom.getValue());
    }
    if (atom.getType() == ArrangementSettingType.MODIFIER) {
      return entry instanceof ModifierAwareArrangementEntry
             && ((ModifierAwareArrangementEntry)entry).getModifiers().contains(atom.getValue());
    }
    return false;
  }
}

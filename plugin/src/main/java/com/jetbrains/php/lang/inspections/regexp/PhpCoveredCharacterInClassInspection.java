/*
 * Reports elements of a regular-expression character class that another element of the same class
 * already covers, and offers to delete them. The visitor hands each class to
 * checkEnumeratedElements, which pairs every not-yet-covered element with every element. The
 * callback maps both elements to a CharRange through getRange and reports the second when the
 * first strictly contains it. CharRange models a closed code-point interval. The SPACE and
 * AnyCharRange instances change containment and equality, so whitespace and the ANY kind are
 * compared by identity or kind rather than by their bounds.
 */
package com.jetbrains.php.lang.inspections.regexp;

import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.source.tree.injected.InjectedLanguageUtil;
import com.jetbrains.php.PhpBundle;

import java.util.Collection;
import java.util.HashSet;
import java.util.function.BiFunction;

import org.intellij.lang.regexp.psi.RegExpChar;
import org.intellij.lang.regexp.psi.RegExpCharRange;
import org.intellij.lang.regexp.psi.RegExpClass;
import org.intellij.lang.regexp.psi.RegExpClassElement;
import org.intellij.lang.regexp.psi.RegExpElement;
import org.intellij.lang.regexp.psi.RegExpElementVisitor;
import org.intellij.lang.regexp.psi.RegExpSimpleClass;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpCoveredCharacterInClassInspection extends LocalInspectionTool {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
    return new RegExpElementVisitor() {
      @Override
      public void visitRegExpClass(final RegExpClass regExpClass) {
        PsiFile file = regExpClass.getContainingFile();
        // The check stops before any pairing, so a class in such a file gets no reports at all.
        if (file == null || Boolean.TRUE.equals(file.getUserData(InjectedLanguageUtil.FRANKENSTEIN_INJECTION))) {
          return;
        }
        // Returning true marks s as covered, so s is reported once and never later acts as the
        // coverer f; for [a-zcx], a-z reports c and x, and the outer loop then skips both.
        checkEnumeratedElements(regExpClass, (f, s) -> {
          if (isCoveredBy(f, s)) {
            holder.registerProblem(s, PhpBundle.message("inspection.message.element.already.covered.by", s.getText(), f.getText()),
                                   new PhpDeleteCoveredElementFix(s));
            return true;
          }
          return false;
        });
      }

      // Equal ranges do not count as coverage, so comparing an element with itself, or the two a's
      // in [aa], gives no report; a null range on either side also gives false.
      private boolean isCoveredBy(RegExpClassElement f, RegExpClassElement s) {
        CharRange fRange = getRange(f);
        CharRange sRange = getRange(s);
        return fRange != null && sRange != null && fRange.contains(sRange) && !fRange.equals(sRange);
      }
    };
  }

  @Nullable
  public static CharRange getRange(RegExpClassElement f) {
    // Null means the covered set cannot be stated, so such an element is neither reported nor used
    // to cover others.
    if (f instanceof RegExpChar) {
      int value = ((RegExpChar)f).getValue();
      // A negative value is treated as an unresolved character.
      if (value >= 0) {
        return new CharRange(value, value);
      } else {
        return null;
      }
    }
    else if (f instanceof RegExpCharRange) {
      RegExpChar from = ((RegExpCharRange)f).getFrom();
      RegExpChar to = ((RegExpCharRange)f).getTo();
      int fromValue = from.getValue();
      // A range with no upper end gets -1 here, and a range with either end unresolved yields
      // null.
      int toValue = to != null ? to.getValue() : -1;
      if (fromValue >= 0 && toValue >= 0) {
        return new CharRange(fromValue, toValue);
      } else {
        return null;
      }
    }
    else if (f instanceof RegExpSimpleClass) {
      RegExpSimpleClass.Kind kind = ((RegExpSimpleClass)f).getKind();
      if (kind == RegExpSimpleClass.Kind.DIGIT) {
        // \d is modelled as '0'..'9', so [\d5] reports 5, because 53 lies within 48..57.
        return CharRange.DIGIT;
      }
      else if (kind == RegExpSimpleClass.Kind.SPACE) {
        return CharRange.SPACE;
      }
      else if (kind == RegExpSimpleClass.Kind.ANY) {
        return AnyCharRange.INSTANCE;
      }
      else {
        return null;
      }
    }
    return null;
  }

  public static void checkEnumeratedElements(RegExpClass regExpClass,
                                             BiFunction<? super RegExpClassElement, ? super RegExpClassElement, Boolean> function) {
    // Holds elements already reported as covered.
    final Collection<RegExpClassElement> visited = new HashSet<>();
    RegExpClassElement[] elements = regExpClass.getElements();
    // the pairwise check below is quadratic, so very large classes are skipped
    if (elements.length > 1000) {
      return;
    }
    for (RegExpClassElement f : elements) {
      // A covered element is skipped as a coverer, because anything it contains is also contained
      // by the element that covered it.
      if (!visited.contains(f)) {
        for (RegExpClassElement s : elements) {
          // A reported s is skipped as well, so each element gets at most one problem even when
          // several elements cover it.
          if (!visited.contains(s) &&
              function.apply(f, s)) {
            visited.add(s);
          }
        }
      }
    }
  }

  private static final class PhpDeleteCoveredElementFix implements LocalQuickFix {
    /**
     * Text taken when the problem is registered and used only for the fix's display name.
     */
    private final String myText;

    private PhpDeleteCoveredElementFix(RegExpElement predefinedCharacterClass) {
      myText = predefinedCharacterClass.getText();
    }

    @Override
    public @NotNull String getName() {
      return PhpBundle.message("quick.fix.delete", myText);
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.delete.covered.element");
    }


    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      // Deletes the element the problem was registered on, which is the covered element s.
      descriptor.getPsiElement().delete();
    }
  }

  public static class CharRange {
    /**
     * The bounds are those of a single space, but identity-only equals keeps \s apart from a
     * literal ' ': SPACE contains 32..32 and does not equal it, so [\s ] reports the space.
     */
    private static final CharRange SPACE = new CharRange(' ', ' ') {
      @Override
      public boolean equals(Object o) {
        return o == this;
      }
    };
    private static final CharRange DIGIT = new CharRange('0', '9');
    private final int myFrom;
    private final int myTo;

    private CharRange(int from, int to) {
      myFrom = from;
      myTo = to;
    }

    public boolean contains(CharRange another) {
      // No ordinary range contains ANY. Only ANY covers ANY, and ANY equals ANY, so ANY is never
      // reported. Only \s holds every character of \s, though a space has its bounds.
      if (another instanceof AnyCharRange || another == SPACE) return this == another;
      // This is plain interval inclusion; for example, a-z (97..122) contains c (99..99).
      return myFrom <= another.myFrom && myTo >= another.myTo;
    }

    public int getFrom() {
      return myFrom;
    }

    public int getTo() {
      return myTo;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      // The getClass comparison keeps plain ranges unequal to SPACE's anonymous subclass and to
      // AnyCharRange, even when their bounds match.
      if (o == null || getClass() != o.getClass()) return false;
      CharRange range = (CharRange)o;
      return myFrom == range.myFrom && myTo == range.myTo;
    }
  }

  private static class AnyCharRange extends CharRange {
    private static final CharRange INSTANCE = new AnyCharRange();

    private AnyCharRange() {
      // The 0..0 bounds play no part in containment, because contains is overridden here and
      // CharRange.contains checks for this type first.
      super(0, 0);
    }

    @Override
    public boolean contains(CharRange another) {
      // Every other element of the class with a known range is therefore reported as covered by
      // ANY; only another ANY is exempt, through equals.
      return true;
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof AnyCharRange;
    }
  }
}

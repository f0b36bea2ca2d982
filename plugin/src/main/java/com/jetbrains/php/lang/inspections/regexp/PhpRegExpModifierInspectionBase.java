/*
 * Visits each string literal and, when it is a regular expression pattern with a modifiers part,
 * passes each modifier letter to the subclass's doCheck. With each letter go the full modifier
 * list, the letter's one-character range in the literal text and the injected RegExpPattern. A
 * subclass can set a minimum language level, which switches the check off in projects below it.
 * The nested quick fix rebuilds the literal without a given letter through the same
 * getModifiersStart, so the check and the fix agree on where the modifiers begin.
 */
package com.jetbrains.php.lang.inspections.regexp;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.injection.PhpRegExpInjector;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.ArrayList;
import java.util.List;

import org.intellij.lang.regexp.psi.RegExpPattern;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base of the inspections of the modifiers of a PCRE pattern literal ("/a(b)/in"): calls doCheck for each modifier
 * letter after the closing delimiter, with the pattern's parsed (injected) regular expression.
 */
public abstract class PhpRegExpModifierInspectionBase extends PhpInspection {
  /**
   * Called once for each letter, in order; a letter that appears twice in the literal is passed
   * twice and appears twice in the list.
   */
  protected abstract void doCheck(@NotNull ProblemsHolder holder,
                                  @NotNull List<Character> phpRegExpModifiers,
                                  @NotNull Character modifier,
                                  @NotNull TextRange textRange,
                                  @NotNull StringLiteralExpression expression,
                                  @NotNull RegExpPattern pattern);

  /** The language level the checked modifiers need; null when any level will do. */
  protected @Nullable PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    // The default null makes the visitor skip the language-level test.
    return null;
  }

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpStringLiteralExpression(StringLiteralExpression expression) {
        PhpLanguageLevel minimum = getMinimumSupportedLanguageLevel();
        // The level test comes before any injection lookup.
        if (minimum != null && !PhpLanguageLevel.current(expression.getProject()).isAtLeast(minimum)) return;
        if (!PhpRegExpInjector.isLiteralInRegExp(expression)) return;
        int modifiersStart = getModifiersStart(expression);
        if (modifiersStart < 0) return;
        RegExpPattern pattern = getPattern(expression);
        // Without a parsed injected pattern no check runs, even when a modifiers part exists.
        if (pattern == null) return;
        String text = expression.getText();
        // The last character of the text is the closing quote and is excluded. For the text
        // '/a(b)/in' (length 10) and a pattern range ending at offset 6, the modifiers start at 7
        // and end is 9, so 'i' and 'n' are checked and the quote is not.
        int end = text.length() - 1;
        List<Character> modifiers = new ArrayList<>();
        // The whole list is built before the first doCheck, so each check can see every letter,
        // including those after it.
        for (int i = modifiersStart; i < end; i++) modifiers.add(text.charAt(i));
        for (int i = modifiersStart; i < end; i++) {
          // The range is relative to the literal's own text and one character wide, so a problem
          // covers just that letter.
          doCheck(holder, modifiers, text.charAt(i), new TextRange(i, i + 1), expression, pattern);
        }
      }
    };
  }

  /** The offset in the literal's text of the first modifier letter (after the closing delimiter); -1 with none. */
  static int getModifiersStart(@NotNull StringLiteralExpression expression) {
    char delimiter = PhpRegExpInjector.getRegExpDelimiter(expression);
    TextRange range = PhpRegExpInjector.getRegExpRange(expression, delimiter);
    // A delimiter of ' ' or a missing range yields -1, which callers here treat as having no
    // modifiers.
    if (delimiter == ' ' || range == null) return -1;
    // Adding one steps over the closing delimiter, which follows the end of the range.
    return range.getEndOffset() + 1;
  }

  private static @Nullable RegExpPattern getPattern(@NotNull StringLiteralExpression expression) {
    List<Pair<PsiElement, TextRange>> injected = InjectedLanguageManager.getInstance(expression.getProject()).getInjectedPsiFiles(expression);
    // A literal with no injection gives null and is skipped.
    if (injected == null) return null;
    for (Pair<PsiElement, TextRange> pair : injected) {
      // The first injected file holding a RegExpPattern wins, and later ones are ignored.
      RegExpPattern pattern = PsiTreeUtil.findChildOfType(pair.getFirst(), RegExpPattern.class);
      if (pattern != null) return pattern;
    }
    return null;
  }

  /** Removes a modifier letter from the pattern literal. */
  public static class PhpRemoveRegExpModifierQuickFix implements LocalQuickFix {
    private final char myModifier;

    public PhpRemoveRegExpModifierQuickFix(char modifier) {
      myModifier = modifier;
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("inspection.php.regexp.remove.modifier", myModifier);
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      // Does nothing when the problem element is not a string literal.
      if (descriptor.getPsiElement() instanceof StringLiteralExpression expression) {
        deleteModifier(expression, myModifier, project);
      }
    }

    /** The literal's contents with the modifier letter dropped from the modifiers; null when it has no modifiers part. */
    public static @Nullable String constructRegExpWithModifiers(@NotNull StringLiteralExpression expression, char modifierToDelete) {
      int start = getModifiersStart(expression);
      if (start < 0) return null;
      String text = expression.getText();
      // Removes every occurrence of the letter, not just one, and leaves out the closing quote,
      // which is the last character.
      String modifiers = text.substring(start, text.length() - 1).replace(String.valueOf(modifierToDelete), "");
      // Drops the opening quote at index 0. For '/a(b)/in' with modifiers starting at 7 and the
      // letter n, this gives "/a(b)/" plus "i", which is /a(b)/i.
      return text.substring(1, start) + modifiers;
    }

    public static void deleteModifier(@NotNull StringLiteralExpression expression, char modifierToDelete, @NotNull Project project) {
      String contents = constructRegExpWithModifiers(expression, modifierToDelete);
      // Without a modifiers part there is nothing to remove, so the literal stays unchanged.
      if (contents == null) return;
      // Keeps the literal's quote style and replaces the whole literal element.
      expression.replace(PhpPsiElementFactory.createStringLiteralExpression(project, contents, expression.isSingleQuote()));
    }
  }
}

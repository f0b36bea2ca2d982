/*
 * Finds trailing commas in parameter, argument and closure use lists and reports the ones in
 * one-line lists, with a fix that deletes the comma. buildVisitor reads the file's PHP code style
 * once and turns it into three flags. The flags say whether one-line lists of each kind keep a
 * trailing comma, and they go to Visitor together with a consumer. Visitor checks each list it is
 * handed, finds a comma that ends it and passes the comma on. The caller-supplied consumer decides
 * what to do with each comma.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.application.options.CodeStyle;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.formatter.PhpCodeStyleSettings;
import com.jetbrains.php.lang.formatter.PhpCommaAfterLastElementPostFormatProcessor;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import org.jetbrains.annotations.NotNull;

/**
 * Reports a comma after the last parameter, argument or closure use variable of a list written on
 * one line, unless the code style adds such commas to one-line lists too.
 */
public class PhpUselessTrailingCommaInspection extends PhpInspection {

  /** Gets each trailing comma found, the element after it and whether its list spans lines. */
  public interface TrailingCommaConsumer {
    /**
     * isMultiline is computed by Visitor.check from the list text and the whitespace after the
     * list; nextSibling is never null, since check falls back to the comma itself.
     */
    void consume(@NotNull PsiElement comma, @NotNull PsiElement nextSibling, boolean isMultiline);
  }

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    PsiFile file = holder.getFile();
    PhpCodeStyleSettings settings = CodeStyle.getCustomSettings(file, PhpCodeStyleSettings.class);
    // Multiline commas reach this consumer but are ignored, and allowed one-line commas never
    // reach it, so only commas the style does not keep are reported.
    return new Visitor((comma, next, isMultiline) -> {
      if (!isMultiline) holder.registerProblem(comma, PhpBundle.message("inspection.useless.trailing.comma"), new RemoveTrailingCommaFix());
    },
      PhpCommaAfterLastElementPostFormatProcessor.isTrailingCommaAllowedInOneLineParameterList(file, settings),
      PhpCommaAfterLastElementPostFormatProcessor.isTrailingCommaAllowedInOneLineFunctionCall(file, settings),
      PhpCommaAfterLastElementPostFormatProcessor.isTrailingCommaAllowedInOneLineUseList(file, settings));
  }

  /** Visits one list at a time (it does not descend); one-line lists of the kinds where the style keeps the comma are skipped. */
  public static class Visitor extends PhpElementVisitor {
    private final TrailingCommaConsumer myConsumer;
    private final boolean myAllowedInOneLineParameterList;
    private final boolean myAllowedInOneLineFunctionCall;
    private final boolean myAllowedInOneLineUseList;

    public Visitor(@NotNull TrailingCommaConsumer consumer, boolean allowedInOneLineParameterList, boolean allowedInOneLineFunctionCall,
                   boolean allowedInOneLineUseList) {
      myConsumer = consumer;
      myAllowedInOneLineParameterList = allowedInOneLineParameterList;
      myAllowedInOneLineFunctionCall = allowedInOneLineFunctionCall;
      myAllowedInOneLineUseList = allowedInOneLineUseList;
    }

    @Override
    public void visitPhpParameterList(ParameterList parameterList) {
      // A list whose parent is a Function is a declaration's parameters; any other parent is
      // treated as call arguments, so `foo(1, 2,)` is judged by the function-call flag.
      check(parameterList, parameterList.getParent() instanceof Function ? myAllowedInOneLineParameterList : myAllowedInOneLineFunctionCall);
    }

    @Override
    public void visitPhpUseList(PhpUseList useList) {
      // Only use lists of the USE_LIST stub type that sit directly under a Function are checked;
      // other use lists are skipped.
      if (PhpPsiUtil.isOfType(useList, PhpStubElementTypes.USE_LIST) && useList.getParent() instanceof Function) {
        check(useList, myAllowedInOneLineUseList);
      }
    }

    private void check(@NotNull PsiElement list, boolean allowedInOneLine) {
      PsiElement last = list.getLastChild();
      while (last instanceof PsiWhiteSpace || last instanceof PsiComment) last = last.getPrevSibling();
      // A list whose last meaningful child is not a comma has nothing to report.
      if (!PhpPsiUtil.isOfType(last, PhpTokenTypes.opCOMMA)) return;
      PsiElement after = list.getNextSibling();
      // A line break in whitespace right after the list also counts, so a list whose closing
      // parenthesis sits on its own line is multiline even when the list text has no break.
      boolean isMultiline = StringUtil.containsLineBreak(list.getText()) || after instanceof PsiWhiteSpace && StringUtil.containsLineBreak(after.getText());
      // Multiline lists are always passed on; one-line lists are passed on only when their kind
      // does not allow the comma.
      if (!isMultiline && allowedInOneLine) return;
      // The fallback goes first to the element after the list and then to the comma itself, which
      // keeps the consumer's @NotNull nextSibling.
      PsiElement next = last.getNextSibling() != null ? last.getNextSibling() : after != null ? after : last;
      myConsumer.consume(last, next, isMultiline);
    }
  }

  private static class RemoveTrailingCommaFix implements LocalQuickFix {
    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("inspection.useless.trailing.comma.remove");
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      // The descriptor's element is the comma registered in buildVisitor, so only that comma is
      // deleted.
      descriptor.getPsiElement().delete();
    }
  }
}

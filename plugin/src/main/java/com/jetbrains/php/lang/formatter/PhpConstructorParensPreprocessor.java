/*
 * Runs before PHP formatting to add or remove the parentheses after the class name in new
 * expressions, as the PLACE_PARENS_FOR_CONSTRUCTOR setting asks. The visitor first walks the PSI
 * and collects the ranges to edit. It then applies every edit to the document and commits it.
 * Finally it returns the formatting range, adjusted by the net change in length.
 */
package com.jetbrains.php.lang.formatter;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiInvalidElementAccessException;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CodeStyleSettingsManager;
import com.intellij.psi.impl.source.codeStyle.PreFormatProcessor;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PhpConstructorParensPreprocessor implements PreFormatProcessor {
  @NotNull
  @Override
  public TextRange process(@NotNull ASTNode element, @NotNull TextRange range) {
    PsiElement psiElement = element.getPsi();
    if (psiElement != null && psiElement.getLanguage().is(PhpLanguage.INSTANCE) && psiElement.isValid()) {
      Project project = psiElement.getProject();
      CodeStyleSettings settings = CodeStyleSettingsManager.getSettings(project);
      PhpCodeStyleSettings customSettings = settings.getCustomSettings(PhpCodeStyleSettings.class);
      // 0 leaves constructor parentheses untouched
      if (customSettings.PLACE_PARENS_FOR_CONSTRUCTOR != 0) {
        return new PhpConstructorVisitor(psiElement, range, customSettings.PLACE_PARENS_FOR_CONSTRUCTOR).process();
      }
    }
    return range;
  }

  private static class PhpConstructorVisitor extends PhpRecursiveElementVisitor {
    private final PsiElement myElement;
    private final TextRange myRange;
    // 1 adds missing parentheses, 2 removes empty ones
    private final int myPlaceParens;
    /**
     * Offsets refer to the text before any edit, because every edit is applied only after the walk
     * has finished.
     */
    private final List<TextRange> myRangesToProcess = ContainerUtil.newSmartList();

    private PhpConstructorVisitor(@NotNull PsiElement element,
                                  @NotNull TextRange range,
                                  int placeParens) {
      super();
      myElement = element;
      myRange = range;
      myPlaceParens = placeParens;
    }

    @NotNull
    private TextRange process() {
      Document document;
      PsiDocumentManager documentManager;
      // An element that is no longer valid can throw here, and then nothing is edited and the
      // range is returned unchanged.
      try {
        documentManager = PsiDocumentManager.getInstance(myElement.getProject());
        document = documentManager.getDocument(myElement.getContainingFile());
      }
      catch (PsiInvalidElementAccessException e) {
        return myRange;
      }
      if (document == null) {
        return myRange;
      }
      // Pending PSI-driven changes are flushed and the document is unblocked, so it can be edited
      // directly below.
      documentManager.doPostponedOperationsAndUnblockDocument(document);

      myElement.accept(this);
      if (myRangesToProcess.isEmpty()) {
        return myRange;
      }
      // Edits run in ascending offset order, so delta holds the total shift from all earlier
      // edits.
      Collections.sort(myRangesToProcess, Comparator.comparingInt(TextRange::getStartOffset));

      int delta = 0;
      // For example, removing pairs at 5..7 and 20..22 deletes 5..7 and sets delta to -2, then
      // deletes 18..20. Inserting at 10 and 30 puts '()' at 10, then at 32.
      for (TextRange range : myRangesToProcess) {
        if (myPlaceParens == 2) {
          document.deleteString(delta + range.getStartOffset(), delta + range.getEndOffset());
          delta -= range.getLength();
        }
        else if (myPlaceParens == 1) {
          document.insertString(delta + range.getStartOffset(), "()");
          delta += 2;
        }
      }
      // Committing rebuilds the PSI from the edited text before formatting goes on.
      documentManager.commitDocument(document);

      // grown moves only the end offset, so the range keeps covering the same code after deletions
      // or insertions.
      return myRange.grown(delta);
    }

    @Override
    public void visitPhpNewExpression(NewExpression expression) {
      // Expressions not wholly inside the formatted range are skipped, together with anything
      // nested in them.
      if (myRange.contains(expression.getTextRange())) {
        ParameterList parameterList = expression.getParameterList();
        if (parameterList != null) {
          if (ArrayUtil.isEmpty(parameterList.getParameters())) {
            if (myPlaceParens == 2) {
              PsiElement rParen = expression.getLastChild();
              // Removal needs ')' as the last child, preceded by the empty parameter list and then
              // '(', so only a plain pair of parentheses is deleted.
              if (PhpPsiUtil.isOfType(rParen, PhpTokenTypes.chRPAREN) &&
                  PhpPsiUtil.getPrevSiblingIgnoreWhitespace(rParen, true) == parameterList) {
                PsiElement lParen = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(parameterList, true);
                if (PhpPsiUtil.isOfType(lParen, PhpTokenTypes.chLPAREN)) {
                  // The end is one past ')'. For 'new A()' starting at offset 0, this is 5..7.
                  myRangesToProcess.add(TextRange.create(lParen.getTextOffset(), rParen.getTextOffset() + 1));
                }
              }
            }
          }
          else {
            // Non-empty arguments may contain new expressions of their own, so the walk continues
            // into them.
            super.visitPhpNewExpression(expression);
          }
        }
        else if (myPlaceParens == 1) {
          // Without a parameter list, a zero-length range at the end of the expression marks where
          // '()' is inserted.
          myRangesToProcess.add(TextRange.from(expression.getTextRange().getEndOffset(), 0));
        }
      }
    }
  }
}

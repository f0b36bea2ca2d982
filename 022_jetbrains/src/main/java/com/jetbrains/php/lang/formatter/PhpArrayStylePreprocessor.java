/*
 * Before formatting, rewrites long-form PHP array creation expressions inside the range being
 * formatted into short bracket syntax, but only when the project language level has short array
 * syntax and the PHP code style forces short declarations. The outer processor drops elements
 * without PSI or not in PHP and hands the rest to a visitor. The visitor's process method walks
 * the tree and collects the offsets of each qualifying array into a list. It then applies all
 * replacements to the document in one batch and returns the range with its end moved by the change
 * in text length.
 */
package com.jetbrains.php.lang.formatter;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiInvalidElementAccessException;
import com.intellij.psi.codeStyle.CodeStyleSettingsManager;
import com.intellij.psi.impl.source.codeStyle.PreFormatProcessor;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.intentions.array.OffsetPair;
import com.jetbrains.php.lang.intentions.array.OffsetTriple;
import com.jetbrains.php.lang.intentions.array.PhpConvertArraySyntaxBase;
import com.jetbrains.php.lang.intentions.array.PhpConvertToShortArraySyntaxIntention;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PhpArrayStylePreprocessor implements PreFormatProcessor {

  @NotNull
  public TextRange process(@NotNull final ASTNode element, @NotNull TextRange range) {
    PsiElement psiElement = element.getPsi();
    // An element without PSI, or in another language, leaves the range as given, so such text is
    // not edited here.
    if (psiElement == null) return range;
    if (!psiElement.getLanguage().is(PhpLanguage.INSTANCE)) return range;
    return new PhpArrayFormatter(psiElement).process(range);
  }

  private static class PhpArrayFormatter extends PhpElementVisitor {
    private PsiDocumentManager myDocumentManager;
    private Document myDocument;
    private PhpCodeStyleSettings myPhpCodeStyleSettings;
    private Project myProject;
    private PsiElement myElement;
    private PhpConvertArraySyntaxBase myIntention = new PhpConvertToShortArraySyntaxIntention();
    /**
     * Filled during the tree walk and applied only afterwards, so the recorded PSI offsets all
     * refer to the same unchanged text.
     */
    private List<OffsetPair> offsetList;
    /**
     * Set by process before the walk, because the visitor reads it to skip arrays outside the
     * range being formatted.
     */
    TextRange myRange;


    private PhpArrayFormatter(@NotNull final PsiElement element) {
      try {
        myElement = element;
        myProject = element.getProject();
        PsiFile file = element.getContainingFile();
        myDocumentManager = PsiDocumentManager.getInstance(myProject);
        myDocument = myDocumentManager.getDocument(file);
        myPhpCodeStyleSettings = CodeStyleSettingsManager.getSettings(myProject).getCustomSettings(PhpCodeStyleSettings.class);
        offsetList = new ArrayList<OffsetPair>();
      } catch (PsiInvalidElementAccessException e) {
        // A null project marks an element that could not be read, and it makes process return the
        // range unchanged.
        myProject = null;
      }
    }

    TextRange process(@NotNull final TextRange range) {
      myRange = range;

      if (myProject == null) {
        return range;
      }

      if (myDocument == null) {
        return range;
      }

      final PhpLanguageLevel preferableLanguageLevel = PhpProjectConfigurationFacade.getInstance(myProject).getLanguageLevel();

      if (preferableLanguageLevel.hasFeature(PhpLanguageFeature.SHORT_ARRAY_SYNTAX) &&
          myPhpCodeStyleSettings.FORCE_SHORT_DECLARATION_ARRAY_STYLE)
      {
        // Pending PSI operations are flushed and the document unblocked before its text is edited
        // directly.
        myDocumentManager.doPostponedOperationsAndUnblockDocument(myDocument);
        myElement.accept(this);
        final int lengthBefore = myDocument.getTextLength();
        myIntention.makeReplaces(myDocument, offsetList);
        // Example: if the replacements shorten the text by 5 characters, a range 10..100 becomes
        // 10..95, while text that grows moves the end the other way.
        myRange = new TextRange(range.getStartOffset(),
                                range.getEndOffset() + myDocument.getTextLength() - lengthBefore);
        // Committing re-parses the edited text, so later PSI access sees the rewritten arrays.
        myDocumentManager.commitDocument(myDocument);
      }

      // The range end is shifted by the change in text length caused by the replacements.
      return myRange;
    }

    @Override
    public void visitPhpArrayCreationExpression(ArrayCreationExpression expression) {

      // An array not wholly inside the range is skipped, and because neither super nor
      // acceptChildren runs for it, arrays nested inside it are not collected either.
      if (myRange.contains(expression.getTextRange())) {
        super.visitPhpArrayCreationExpression(expression);
        final PhpLanguageLevel preferableLanguageLevel = PhpProjectConfigurationFacade.getInstance(expression.getProject()).getLanguageLevel();
        if (PhpConvertToShortArraySyntaxIntention.isAvailableOnArrayExpression(preferableLanguageLevel, expression) &&
            myPhpCodeStyleSettings.FORCE_SHORT_DECLARATION_ARRAY_STYLE
          ) {
          final int endOffset = myIntention.getEndOffset(expression);
          final int leftStartOffset = myIntention.getLeftStartOffset(expression);
          final int rightStartOffset = myIntention.getRightStartOffset(expression);
          // The left start offset serves both as the pair's key and as the first of the three
          // offsets the intention uses to rewrite the array.
          offsetList.add(new OffsetPair(leftStartOffset,
                                        new OffsetTriple(leftStartOffset, rightStartOffset, endOffset)));
        }
      }
    }

    @Override
    public void visitElement(PsiElement element) {
      // Descends into every child, so arrays at any depth reach the array handler.
      element.acceptChildren(this);
    }
  }
}

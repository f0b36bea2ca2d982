/*
 * Before formatting, rewrites the letter case of true, false and null constant references inside
 * the format range, according to the four case flags in the PHP custom settings. The preprocessor
 * checks that the element is PHP, then a visitor walks the element's whole PSI subtree. It edits
 * the document text directly and commits the document afterwards.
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
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PhpConstFormatPreprocessor implements PreFormatProcessor {

  @Override
  @NotNull
  public TextRange process(@NotNull ASTNode element,
                            @NotNull TextRange range) {
    PsiElement psiElement = element.getPsi();
    // Elements without PSI, and elements of other languages, pass through with the range
    // unchanged.
    if (psiElement == null) return range;
    if (!psiElement.getLanguage().is(PhpLanguage.INSTANCE)) return range;
    TextRange processedRange = new PhpConstFormatter(psiElement).process(range);
    if (processedRange != null) {
      return processedRange;
    }
    return range;
  }

  /**
   * Visitor that walks one element's subtree and edits its document; it keeps per-run state, so
   * one instance is used for a single process call.
   */
  private static class PhpConstFormatter extends PhpElementVisitor {
    private Project myProject;
    private TextRange myRange;
    private Document myDocument;
    private PsiElement myElement;
    private PsiDocumentManager myDocumentManager;
    private PhpCodeStyleSettings myPhpCodeStyleSettings;

    private PhpConstFormatter(@NotNull PsiElement element) {
      try {
        myProject = element.getProject();
        myElement = element;
        PsiFile file = element.getContainingFile();
        myDocumentManager = PsiDocumentManager.getInstance(myProject);
        myDocument = myDocumentManager.getDocument(file);
        myPhpCodeStyleSettings = CodeStyleSettingsManager.getSettings(myProject).getCustomSettings(PhpCodeStyleSettings.class);
      }
      catch (PsiInvalidElementAccessException e) {
        myProject = null;
      }
    }

    public TextRange process(TextRange range) {
      if (myProject == null) return range;
      if (myDocument == null) return range;
      // If no case flag is set, the document is not unblocked or edited at all.
      if (!(myPhpCodeStyleSettings.UPPER_CASE_BOOLEAN_CONST ||
            myPhpCodeStyleSettings.UPPER_CASE_NULL_CONST ||
            myPhpCodeStyleSettings.LOWER_CASE_BOOLEAN_CONST ||
            myPhpCodeStyleSettings.LOWER_CASE_NULL_CONST)) return range;
      myRange = new TextRange(range.getStartOffset(), range.getEndOffset());
      // Pending PSI operations are flushed first so the document can be edited with replaceString
      // while PSI is being changed.
      myDocumentManager.doPostponedOperationsAndUnblockDocument(myDocument);
      myElement.accept(this);
      // Commits the edits so the PSI tree matches the changed text before formatting goes on.
      myDocumentManager.commitDocument(myDocument);
      // Changing only letter case keeps these words the same length, so the returned range still
      // covers the same text.
      return myRange;
    }

    @Override
    public void visitPhpConstantReference(ConstantReference reference) {
      super.visitPhpConstantReference(reference);

      PsiElement child = reference.getFirstChild();
      // Only a reference whose first child is a bare identifier inside the range is renamed.
      if (child == null || child.getNode().getElementType() != PhpTokenTypes.IDENTIFIER || !myRange.contains(child.getTextRange())) return;

      String constText = child.getText();
      TextRange constRange = child.getTextRange();

      // A null replacement means the text is left as is, for example when only the null flags are
      // set and the constant is a boolean.
      String replacementText = null;
      if ("true".equalsIgnoreCase(constText) || "false".equalsIgnoreCase(constText)) {
        if (myPhpCodeStyleSettings.UPPER_CASE_BOOLEAN_CONST) {
          // For example, False with UPPER_CASE_BOOLEAN_CONST set becomes FALSE.
          replacementText = constText.toUpperCase();
        }
        else if (myPhpCodeStyleSettings.LOWER_CASE_BOOLEAN_CONST) {
          replacementText = constText.toLowerCase();
        }
      }
      else if ("null".equalsIgnoreCase(constText)) {
        if (myPhpCodeStyleSettings.UPPER_CASE_NULL_CONST) {
          replacementText = constText.toUpperCase();
        }
        else if (myPhpCodeStyleSettings.LOWER_CASE_NULL_CONST) {
          replacementText = constText.toLowerCase();
        }
      }

      if (replacementText != null) {
        myDocument.replaceString(constRange.getStartOffset(), constRange.getEndOffset(), replacementText);
      }
    }

    @Override
    public void visitElement(PsiElement element) {
      // Recurses into all children, so references at any depth below the starting element are
      // visited.
      element.acceptChildren(this);
    }
  }
}

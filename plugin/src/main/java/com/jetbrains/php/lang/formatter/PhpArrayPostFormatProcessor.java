/*
 * After formatting, inserts a comma after the last element of a PHP array whose closing
 * parenthesis or bracket stands on a later line, when the PHP code style asks for a trailing
 * comma. Both entry points create a visitor that walks the tree inside a range and writes commas
 * straight into the document while counting them. It commits the document only if something
 * changed and returns the range grown by that count.
 */
package com.jetbrains.php.lang.formatter;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiRecursiveElementVisitor;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.impl.source.codeStyle.PostFormatProcessor;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpArrayPostFormatProcessor implements PostFormatProcessor {

  public PsiElement processElement(@NotNull PsiElement source, @NotNull CodeStyleSettings settings) {
    if (source.isValid() && source.getContainingFile().getFileType() == PhpFileType.INSTANCE) {
      PhpCodeStyleSettings phpCodeStyleSettings = settings.getCustomSettings(PhpCodeStyleSettings.class);
      if (phpCodeStyleSettings.COMMA_AFTER_LAST_ARRAY_ELEMENT) {
        // The element's own text range is used, so every array inside it can qualify, and the
        // grown range is discarded.
        new ArrayVisitor(source, source.getTextRange()).processTree();
      }
    }
    return source;
  }

  public TextRange processText(@NotNull PsiFile source, @NotNull TextRange rangeToReformat, @NotNull CodeStyleSettings settings) {
    if (source.isValid() && source.getFileType() == PhpFileType.INSTANCE) {
      PhpCodeStyleSettings phpCodeStyleSettings = settings.getCustomSettings(PhpCodeStyleSettings.class);
      if (phpCodeStyleSettings.COMMA_AFTER_LAST_ARRAY_ELEMENT) {
        return new ArrayVisitor(source, rangeToReformat).processTree();
      }
    }
    return rangeToReformat;
  }

  private static class ArrayVisitor extends PsiRecursiveElementVisitor {
    @NotNull private TextRange myRange;
    @NotNull private PsiElement myElement;
    @Nullable private Document myDocument;
    /**
     * Number of commas inserted so far; the PSI offsets lag behind the document by this amount,
     * because the document is not committed until the walk ends.
     */
    private int myDelta = 0;
    private Project myProject;


    public ArrayVisitor(@NotNull PsiElement element, @NotNull TextRange range) {

      myRange = range;
      myElement = element;
      // For an invalid element the document stays null, so processTree makes no change and returns
      // the range as given.
      if (myElement.isValid()) {
        myProject = myElement.getProject();
        PsiFile file = myElement.getContainingFile();
        PsiDocumentManager documentManager = PsiDocumentManager.getInstance(myProject);
        myDocument = documentManager.getDocument(file);
      }
    }

    public TextRange processTree() {
      if (myDocument != null) {
        myElement.accept(this);
        if (myDelta > 0) {
          PsiDocumentManager documentManager = PsiDocumentManager.getInstance(myProject);
          documentManager.commitDocument(myDocument);
        }
      }

      // Example: two commas inserted into the range 0..50 yield 0..52.
      return myRange.grown(myDelta);
    }

    @Override
    public void visitElement(PsiElement element) {
      // Children are visited first, so insertions happen in document order, and every earlier
      // comma lies before the current spot, which keeps adding myDelta correct.
      super.visitElement(element);

      if (myRange.contains(element.getTextRange())) {
        final IElementType elementType = element.getNode().getElementType();
        if (elementType == PhpElementTypes.HASH_ARRAY_ELEMENT ||
            elementType == PhpElementTypes.ARRAY_VALUE
          ) {
          PsiElement parent = element.getParent();
          if (myDocument != null && parent != null &&
              parent.getNode().getElementType() == PhpElementTypes.ARRAY_CREATION_EXPRESSION
            ) {
            PsiElement next = element.getNextSibling();
            PsiWhiteSpace whiteSpaceAfter = next instanceof PsiWhiteSpace ? (PsiWhiteSpace)next : null;
            // Only whitespace followed directly by the closing token qualifies, so an existing
            // comma breaks the pattern and no second comma is added. When there is no whitespace,
            // next becomes null, so whiteSpaceAfter is not dereferenced below.
            next = (whiteSpaceAfter != null) ? next.getNextSibling() : null;
            if (next != null) {
              IElementType nextType = next.getNode().getElementType();
              if ((nextType == PhpTokenTypes.chRPAREN || nextType == PhpTokenTypes.chRBRACKET) &&
                  whiteSpaceAfter.textContains('\n')) {
                // Example: in "[1,\n 2\n]" the element 2 ends at PSI offset 6, so the comma goes
                // to 6, or to 7 if one comma was inserted earlier.
                myDocument.insertString(element.getTextRange().getEndOffset() + myDelta, ",");
                myDelta += 1;
              }
            }
          }
        }
      }
    }
  }
}

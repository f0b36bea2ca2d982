/*
 * Rewraps PHPDoc comments in PHP files to fit the PHP right margin after formatting, but only when
 * the PHP option for wrapping long PHPDoc lines is on. Both entry points build a PhpDocVisitor,
 * record the range to work on and walk the tree from the source element. The walk descends through
 * files, namespaces, classes and group statements and replaces the text of each doc comment lying
 * wholly inside that range. Replacements go straight into the document, and a running length delta
 * keeps later offsets and the returned range correct. The document is committed after the walk so
 * the tree matches the new text.
 */
package com.jetbrains.php.lang.psi.codeStyle;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.impl.source.codeStyle.PostFormatProcessor;
import com.intellij.webcore.formatter.comments.CommentWrapper;
import com.intellij.webcore.formatter.comments.DocCommentLineDataBuilder;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.formatter.PhpCodeStyleSettings;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PhpDocPostFormatProcessor implements PostFormatProcessor {
  @Override
  public PsiElement processElement(@NotNull final PsiElement source, @NotNull CodeStyleSettings settings) {
    // Any failed check returns the element untouched; validity is tested first, before the
    // containing file is read.
    if (source.isValid() && source.getContainingFile().getFileType() == PhpFileType.INSTANCE && shouldWrapLongComments(settings)) {
      return new PhpDocVisitor(settings, source, source.getProject()).process();
    }
    return source;
  }

  @NotNull
  @Override
  public TextRange processText(@NotNull PsiFile source, @NotNull final TextRange rangeToReformat, @NotNull CodeStyleSettings settings) {
    if (source.getFileType() == PhpFileType.INSTANCE && shouldWrapLongComments(settings) && source.isValid()) {
      PhpDocVisitor v = new PhpDocVisitor(settings, source, source.getProject());
      // The range is the one passed in, with its end moved by the net change in length from all
      // rewrapped comments.
      TextRange range = v.processText(rangeToReformat);
      return range;
    }
    return rangeToReformat;
  }

  private static class PhpDocVisitor extends PhpElementVisitor {

    private final CodeStyleSettings mySettings;
    /**
     * Set by process or processText before the walk starts, and read by visitElement to pick which
     * comments to rewrap.
     */
    private TextRange myOriginalRange;

    private final PsiElement mySource;
    private final Document myDocument;
    /**
     * Running total of new length minus old length for each comment replaced so far. The tree is
     * not committed until after the walk, so its offsets still describe the old text. Later
     * comments must be shifted by this total: if a 100-char comment becomes 112 chars, a comment
     * at 300–350 is replaced at 312–362.
     */
    private int myDelta;
    private final Project myProject;
    private final int myRightMargin;
    private final boolean myAlignDocComments;
    private final CommonCodeStyleSettings myPhpSettings;

    PhpDocVisitor(@NotNull CodeStyleSettings settings, @NotNull PsiElement source, @NotNull Project project) {
      mySettings = settings;
      mySource = source;
      // May be null; both entry points then return their input without walking.
      myDocument = source.getContainingFile().getViewProvider().getDocument();
      myPhpSettings = settings.getCommonSettings(PhpLanguage.INSTANCE);
      myRightMargin = mySettings.getRightMargin(PhpLanguage.INSTANCE);
      myAlignDocComments = settings.getCustomSettings(PhpCodeStyleSettings.class).ALIGN_PHPDOC_COMMENTS;
      myProject = project;
    }

    PsiElement process() {
      if (myDocument == null) {
        return mySource;
      }
      // For a single element, the element's whole range is the filter.
      myOriginalRange = mySource.getTextRange();
      mySource.accept(this);
      PsiDocumentManager documentManager = PsiDocumentManager.getInstance(myProject);
      // Commits so that the tree reflects the replaced comment text before the element is handed
      // back.
      documentManager.commitDocument(myDocument);
      return mySource;
    }

    TextRange processText(@NotNull TextRange rangeToReformat) {
      if (myDocument == null) {
        return rangeToReformat;
      }
      myOriginalRange = rangeToReformat;
      mySource.accept(this);
      PsiDocumentManager documentManager = PsiDocumentManager.getInstance(myProject);
      documentManager.commitDocument(myDocument);
      // grown adds the delta to the end offset: range 0–500 with delta +12 becomes 0–512, and a
      // negative delta shrinks it.
      return myOriginalRange.grown(myDelta);
    }

    @Override
    public void visitPhpFile(PhpFile phpFile) {
      super.visitPhpFile(phpFile);
      // Only the overrides for files, namespaces, classes and group statements pass the walk on to
      // children; visitElement does not descend further.
      phpFile.acceptChildren(this);
    }

    @Override
    public void visitPhpNamespace(PhpNamespace namespace) {
      namespace.acceptChildren(this);
    }

    @Override
    public void visitPhpClass(PhpClass clazz) {
      clazz.acceptChildren(this);
    }

    @Override
    public void visitPhpGroupStatement(GroupStatement groupStatement) {
      groupStatement.acceptChildren(this);
    }

    @Override
    public void visitElement(final PsiElement element) {
      // A comment only partly inside the range is left alone.
      if ((element instanceof PhpDocComment) && myOriginalRange.contains(element.getTextRange())) {
        TextRange docRange = element.getTextRange();
        // Converts the comment's old offsets into current document offsets.
        int start = docRange.getStartOffset() + myDelta;
        int end = docRange.getEndOffset() + myDelta;

        String newDoc = CommentWrapper.wrapCommentLines(new DocCommentLineDataBuilder(element, myAlignDocComments, myPhpSettings), myRightMargin);

        // A null result means the comment needs no change; the delta and the document stay as they
        // are.
        if (newDoc != null) {
          int newLength = newDoc.length();
          // Uses the element's old length, which is still valid because the tree has not been
          // committed yet.
          myDelta += newLength - element.getTextLength();
          myDocument.replaceString(start, end, newDoc);
        }
      }
    }
  }

  private static boolean shouldWrapLongComments(CodeStyleSettings settings) {
    return settings.getCustomSettings(PhpCodeStyleSettings.class).PHPDOC_WRAP_LONG_LINES;
  }
}

/*
 * Finds each array() creation expression lying fully inside the formatted range and converts them
 * all in one pass through the short-array intention's replacement routine. A fresh visitor is
 * built for each call. Its constructor resolves the project, document and settings. process checks
 * those, the language level, the setting and any read-only injected fragments, then walks the
 * element tree to fill offsetList. It sorts the list, hands it to makeReplaces and commits the
 * document.
 */
package com.jetbrains.php.lang.formatter;

import com.intellij.injected.editor.DocumentWindow;
import com.intellij.lang.ASTNode;
import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Segment;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiInvalidElementAccessException;
import com.intellij.psi.codeStyle.CodeStyleSettingsManager;
import com.intellij.psi.impl.source.codeStyle.PreFormatProcessor;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.lang.intentions.array.OffsetPair;
import com.jetbrains.php.lang.intentions.array.OffsetTriple;
import com.jetbrains.php.lang.intentions.array.PhpConvertArraySyntaxBase;
import com.jetbrains.php.lang.intentions.array.PhpConvertToShortArraySyntaxIntention;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Pre-format step that turns long array() syntax into the short [] form inside the range being
 * formatted. It edits the document directly and returns the range it was given, its end moved by the change in length.
 */
public class PhpArrayStylePreprocessor implements PreFormatProcessor {
  @NotNull
  @Override
  public TextRange process(@NotNull ASTNode n, @NotNull TextRange r) {
    final PsiElement element = n.getPsi();
    // Without a PSI element there is nothing to walk, so the range is returned unchanged.
    if (element == null) {
      return r;
    }
    return new PhpArrayFormatter(element).process(r);
  }

  private static class PhpArrayFormatter extends PhpElementVisitor {
    private PsiDocumentManager myDocumentManager;
    private Document myDocument;
    private PhpCodeStyleSettings myPhpCodeStyleSettings;
    private Project myProject;

    @NotNull private PsiElement myElement;
    private PhpConvertArraySyntaxBase myIntention = new PhpConvertToShortArraySyntaxIntention();
    /**
     * Gets one entry per convertible array, filled during the walk and consumed by makeReplaces.
     */
    private List<OffsetPair> offsetList;
    TextRange myRange;

    /**
     * If the element is invalid, myProject is set to null, and process takes that as the signal to
     * leave the range untouched; the other fields may then stay unset.
     */
    private PhpArrayFormatter(@NotNull PsiElement element) {
      try {
        myElement = element;
        myProject = element.getProject();
        final PsiFile file = element.getContainingFile();
        myDocumentManager = PsiDocumentManager.getInstance(myProject);
        myDocument = myDocumentManager.getDocument(file);
        myPhpCodeStyleSettings = CodeStyleSettingsManager.getSettings(myProject).getCustomSettings(PhpCodeStyleSettings.class);
        offsetList = new ArrayList<OffsetPair>();
      } catch (PsiInvalidElementAccessException e) {
        myProject = null;
      }
    }

    TextRange process(@NotNull TextRange r) {
      myRange = r;
      if (myProject == null) {
        return r;
      }
      if (myDocument == null) {
          return r;
      }
      final PhpLanguageLevel preferableLanguageLevel = PhpProjectConfigurationFacade.getInstance(myProject).getLanguageLevel();
      // Both the project language level and the user setting must allow short arrays; otherwise
      // nothing is converted and r comes back as given.
      if (!preferableLanguageLevel.hasFeature(PhpLanguageFeature.SHORT_ARRAY_SYNTAX) || !myPhpCodeStyleSettings.FORCE_SHORT_DECLARATION_ARRAY_STYLE) {
        return r;
      }
      // For injected code the document is a DocumentWindow that may contain non-editable
      // fragments; if any of them overlaps r, the whole conversion is skipped rather than partly
      // applied.
      final List<TextRange> readOnlyFragments = myDocument instanceof DocumentWindow
                                                ? InjectedLanguageManager.getInstance(myProject).getNonEditableFragments(((DocumentWindow)myDocument))
                                                : ContainerUtil.<TextRange>emptyList();
      if (intersect(readOnlyFragments, r)) {
        return r;
      }

      // Pending PSI-driven changes are flushed so the document can be edited directly;
      // commitDocument afterwards brings the PSI back in line with the edited text.
      myDocumentManager.doPostponedOperationsAndUnblockDocument(myDocument);
      myElement.accept(this);
      // OffsetPair must be Comparable for this call; the pairs are put in sorted order before
      // replacement, whatever order the walk found them in.
      Collections.sort(offsetList);
      // With r = [10, 50] and the text going from 200 to 190 characters, the result is [10, 40].
      final int lengthBefore = myDocument.getTextLength();
      myIntention.makeReplaces(myDocument, offsetList);
      myDocumentManager.commitDocument(myDocument);
      // The range end moves by as much as the replacements shortened the text.
      return new TextRange(r.getStartOffset(), r.getEndOffset() + myDocument.getTextLength() - lengthBefore);
    }

    /**
     * Returns true as soon as any fragment overlaps r; an empty list, as for a non-injected
     * document, gives false.
     */
    private static boolean intersect(@NotNull List<TextRange> trs, @NotNull TextRange r) {
      for (TextRange tr : trs) {
        if (tr.intersects(r)) {
          return true;
        }
      }
      return false;
    }
            
    private static boolean less(Segment s1, Segment s2) {
      return s1.getEndOffset() < s2.getStartOffset();
    }

    private static void filter(List<TextRange> readOnlyRanges, List<OffsetPair> offsetPairs) {
      int j = 0;
      int i = 0;
      int deleted = 0;
      final int readOnlySize = readOnlyRanges.size();
      final int offsetSize = offsetPairs.size();

      while (j < offsetSize - deleted && i < readOnlySize) {
        if (less(offsetPairs.get(j), readOnlyRanges.get(i))) {
          j++;
        }
        else {
          if (less(readOnlyRanges.get(i), offsetPairs.get(j))) {
            i++;
          }
          else {
            offsetPairs.remove(j);
            deleted++;
          }
        }
      }
    }

    @Override
    public void visitPhpArrayCreationExpression(ArrayCreationExpression expression) {
      // Only arrays lying wholly inside the range are converted. An out-of-range array is not
      // converted, but its children are still visited.
      if (!myRange.contains(expression.getTextRange())) {
        super.visitPhpArrayCreationExpression(expression);
        return;
      }
      // The super call runs before this array is recorded, so anything it visits is added first;
      // the later sort fixes the replacement order anyway.
      super.visitPhpArrayCreationExpression(expression);
      final PhpLanguageLevel preferableLanguageLevel = PhpProjectConfigurationFacade.getInstance(expression.getProject()).getLanguageLevel();
      if (PhpConvertToShortArraySyntaxIntention.isAvailableOnArrayExpression(preferableLanguageLevel, expression)
       && myPhpCodeStyleSettings.FORCE_SHORT_DECLARATION_ARRAY_STYLE) {
        int v = myIntention.getEndOffset(expression);
        int l = myIntention.getLeftStartOffset(expression);
        int r = myIntention.getRightStartOffset(expression);
        // The left start offset is both the pair's first value and the first of the triple,
        // alongside the right start and end offsets.
        offsetList.add(new OffsetPair(l, new OffsetTriple(l, r, v)));
      }
    }

    @Override
    public void visitElement(PsiElement element) {
      // Recurses into every child, so arrays nested at any depth under the element are reached,
      // not only direct children.
      element.acceptChildren(this);
    }
  }
}

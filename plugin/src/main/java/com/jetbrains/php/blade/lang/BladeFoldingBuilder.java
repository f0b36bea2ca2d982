/*
 * Builds editor fold regions for a Blade file: one between each pair of neighbouring directives in
 * a matched block, and one for the body of each terminated Blade comment. Directives are replayed
 * through a BladeDirectiveStack whose directiveClosed callback adds the block folds, and a tree
 * walk then adds the comment folds. All regions use the '...' placeholder and start expanded.
 * DumbAware lets folding run while indexes are being built.
 */
package com.jetbrains.php.blade.lang;

import com.intellij.lang.ASTNode;
import com.intellij.lang.folding.FoldingBuilder;
import com.intellij.lang.folding.FoldingDescriptor;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.blade.parser.BladeDirectiveStack;
import com.jetbrains.php.blade.psi.BladeFileImpl;
import com.jetbrains.php.blade.psi.BladePsiDirective;
import com.jetbrains.php.blade.psi.BladeTokenTypes;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class BladeFoldingBuilder implements FoldingBuilder, DumbAware {

  @Override
  public FoldingDescriptor @NotNull [] buildFoldRegions(@NotNull ASTNode node, @NotNull final Document document) {
    final PsiElement element = node.getPsi();
    if (element instanceof BladeFileImpl file) {
      List<FoldingDescriptor> descriptors = new ArrayList<>();

      BladePsiDirective[] directives = file.getDirectives();

      BladeDirectiveStack stack = new BladeDirectiveStack() {
        @Override
        protected void reportMissingOpeningProblem(BladePsiDirective directive) {

        }

        @Override
        protected void reportMissingClosingProblem(BladePsiDirective directive) {

        }

        @Override
        protected void directiveClosed(@NotNull List<BladePsiDirective> directives) {
          // For a closed block such as '@if', '@else', '@endif', folds run from the end of '@if'
          // to the start of '@else' and from the end of '@else' to the start of '@endif'.
          // Zero-length gaps are skipped.
          int start = -1;

          for (BladePsiDirective directive : directives) {
            if (start != -1) {
              int endOffset = directive.getTextRange().getStartOffset();

              if (endOffset > start) {
                descriptors.add(new FoldingDescriptor(element, new TextRange(start, endOffset)));
              }
            }

            start = directive.getTextRange().getEndOffset();
          }
        }
      };

      for (BladePsiDirective directive : directives) {
        stack.pushDirective(directive);
      }

      int commentPrefixLength = "{{--".length();
      int commentPrefixAndSuffixLength = commentPrefixLength + "--}}".length();
      PsiTreeUtil.processElements(file, (e) -> {
        if (e.getNode().getElementType() == BladeTokenTypes.COMMENT) {
          TextRange range = e.getTextRange();

          // Only the text inside the delimiters is folded. Example: '{{-- hi --}}' at 0..12 has
          // length 12 > 8, shifts to 4..16 and shrinks to 4..8, the ' hi ' part.
          if (range.getLength() > commentPrefixAndSuffixLength && e.getText().endsWith("--}}")) { // don't collapse unterminated
            descriptors.add(new FoldingDescriptor(e, range.shiftRight(commentPrefixLength).grown(-1 * commentPrefixAndSuffixLength)));
          }
        }

        return true;
      });

      return descriptors.toArray(FoldingDescriptor.EMPTY_ARRAY);
    }

    return FoldingDescriptor.EMPTY_ARRAY;
  }

  @Override
  public @Nullable String getPlaceholderText(@NotNull ASTNode node) {
    return "...";
  }

  @Override
  public boolean isCollapsedByDefault(@NotNull ASTNode node) {
    return false;
  }
}

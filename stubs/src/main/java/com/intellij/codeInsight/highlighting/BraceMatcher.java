// Stand-in for the IDE platform's BraceMatcher: tells the editor which tokens of a file type are matching braces.
package com.intellij.codeInsight.highlighting;

import com.intellij.openapi.editor.highlighter.HighlighterIterator;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeExtensionPoint;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;

public interface BraceMatcher {
  ExtensionPointName<FileTypeExtensionPoint<BraceMatcher>> EP_NAME = ExtensionPointName.create("com.intellij.braceMatcher");

  int getBraceTokenGroupId(IElementType tokenType);

  boolean isLBraceToken(HighlighterIterator iterator, CharSequence fileText, FileType fileType);

  boolean isRBraceToken(HighlighterIterator iterator, CharSequence fileText, FileType fileType);

  boolean isPairBraces(IElementType tokenType, IElementType tokenType2);

  boolean isStructuralBrace(HighlighterIterator iterator, CharSequence text, FileType fileType);

  IElementType getOppositeBraceTokenType(IElementType type);

  boolean isPairedBracesAllowedBeforeType(IElementType lbraceType, IElementType contextType);

  int getCodeConstructStart(PsiFile file, int openingBraceOffset);
}

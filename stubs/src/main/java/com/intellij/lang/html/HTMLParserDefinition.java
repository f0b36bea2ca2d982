// Stand-in for the IDE platform's HTMLParserDefinition: HTML files lexed by the HtmlLexer stand-in and parsed into tags (HtmlTagImpl).
package com.intellij.lang.html;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.PsiParser;
import com.intellij.lexer.HtmlLexer;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.project.Project;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.source.html.HtmlFileImpl;
import com.intellij.psi.impl.source.html.HtmlTagImpl;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.IFileElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.xml.XmlElementType;

import org.jetbrains.annotations.NotNull;

public class HTMLParserDefinition implements ParserDefinition {
  public static final IFileElementType HTML_FILE = new IFileElementType("HTML_FILE", HTMLLanguage.INSTANCE);
  public static final IElementType HTML_TEXT = new IElementType("HTML_TEXT", HTMLLanguage.INSTANCE);

  @Override
  public @NotNull Lexer createLexer(Project project) {
    return new HtmlLexer();
  }

  @Override
  public @NotNull PsiParser createParser(Project project) {
    return new HTMLParser();
  }

  @Override
  public @NotNull IFileElementType getFileNodeType() {
    return HTML_FILE;
  }

  /**
   * The platform's definition returns the XML comment tokens here; with none named, this stub's
   * builder does not skip comment tokens but hands them to the parser.
   */
  @Override
  public @NotNull TokenSet getCommentTokens() {
    return TokenSet.EMPTY;
  }

  @Override
  public @NotNull TokenSet getStringLiteralElements() {
    return TokenSet.EMPTY;
  }

  @Override
  public @NotNull PsiElement createElement(ASTNode node) {
    return node.getElementType() == XmlElementType.HTML_TAG ? new HtmlTagImpl(node) : new ASTWrapperPsiElement(node);
  }

  @Override
  public @NotNull PsiFile createFile(@NotNull FileViewProvider viewProvider) {
    return new HtmlFileImpl(viewProvider, HTML_FILE);
  }
}

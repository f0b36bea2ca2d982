// Stand-in for the IDE platform's JsonParserDefinition: how JSON files are lexed, parsed and made into PSI.
package com.intellij.json;

import com.intellij.json.psi.impl.JsonPsiElements;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.PsiParser;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.project.Project;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.IFileElementType;
import com.intellij.psi.tree.TokenSet;
import org.jetbrains.annotations.NotNull;

public class JsonParserDefinition implements ParserDefinition {
  @Override
  public @NotNull Lexer createLexer(Project project) {
    return new JsonLexer();
  }

  @Override
  public @NotNull PsiParser createParser(Project project) {
    return new JsonParser();
  }

  @Override
  public @NotNull IFileElementType getFileNodeType() {
    return JsonElementTypes.FILE;
  }

  @Override
  public @NotNull TokenSet getCommentTokens() {
    return TokenSet.create(JsonElementTypes.COMMENT);
  }

  @Override
  public @NotNull TokenSet getStringLiteralElements() {
    return TokenSet.create(JsonElementTypes.STRING);
  }

  @Override
  public @NotNull PsiElement createElement(ASTNode node) {
    IElementType type = node.getElementType();
    if (type == JsonElementTypes.OBJECT) return new JsonPsiElements.JsonObjectImpl(node);
    if (type == JsonElementTypes.ARRAY) return new JsonPsiElements.JsonArrayImpl(node);
    if (type == JsonElementTypes.PROPERTY) return new JsonPsiElements.JsonPropertyImpl(node);
    if (type == JsonElementTypes.STRING_LITERAL) return new JsonPsiElements.JsonStringLiteralImpl(node);
    // Every type not matched above becomes a plain literal in this stub, whereas the platform's
    // generated element factory throws an AssertionError for a type it does not know.
    return new JsonPsiElements.JsonLiteralImpl(node);
  }

  @Override
  public @NotNull PsiFile createFile(@NotNull FileViewProvider viewProvider) {
    return new JsonPsiElements.JsonFileImpl(viewProvider);
  }
}

// Stand-in for the YAML plug-in's YAMLParserDefinition: how YAML files are lexed, parsed and made into PSI.
package org.jetbrains.yaml;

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
import org.jetbrains.yaml.lexer.YAMLLexer;
import org.jetbrains.yaml.parser.YAMLParser;
import org.jetbrains.yaml.psi.impl.YAMLPsiElements;

public class YAMLParserDefinition implements ParserDefinition {
  @Override
  public @NotNull Lexer createLexer(Project project) {
    return new YAMLLexer();
  }

  @Override
  public @NotNull PsiParser createParser(Project project) {
    return new YAMLParser();
  }

  @Override
  public @NotNull IFileElementType getFileNodeType() {
    return YAMLElementTypes.FILE;
  }

  @Override
  public @NotNull TokenSet getCommentTokens() {
    return TokenSet.create(YAMLElementTypes.COMMENT);
  }

  @Override
  public @NotNull TokenSet getStringLiteralElements() {
    return TokenSet.create(YAMLElementTypes.SCALAR_TEXT);
  }

  @Override
  public @NotNull PsiElement createElement(ASTNode node) {
    IElementType type = node.getElementType();
    if (type == YAMLElementTypes.MAPPING) return new YAMLPsiElements.YAMLMappingImpl(node);
    if (type == YAMLElementTypes.KEY_VALUE_PAIR) return new YAMLPsiElements.YAMLKeyValueImpl(node);
    if (type == YAMLElementTypes.SEQUENCE) return new YAMLPsiElements.YAMLSequenceImpl(node);
    if (type == YAMLElementTypes.SEQUENCE_ITEM) return new YAMLPsiElements.YAMLSequenceItemImpl(node);
    // Every node type not matched above becomes a scalar element in this stub, whereas the YAML
    // plug-in gives types it has no dedicated class for a generic YAML element.
    return new YAMLPsiElements.YAMLScalarImpl(node);
  }

  @Override
  public @NotNull PsiFile createFile(@NotNull FileViewProvider viewProvider) {
    return new YAMLPsiElements.YAMLFileImpl(viewProvider);
  }
}

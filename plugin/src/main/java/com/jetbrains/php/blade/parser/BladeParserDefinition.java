package com.jetbrains.php.blade.parser;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.PsiParser;
import com.intellij.lexer.Lexer;
import com.intellij.lexer.MergingLexerAdapter;
import com.intellij.openapi.project.Project;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.IFileElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.blade.BladeLanguage;
import com.jetbrains.php.blade.lexer.BladeCustomizedLexer;
import com.jetbrains.php.blade.psi.BladeDirectiveParameterPsiImpl;
import com.jetbrains.php.blade.psi.BladeDirectivePsiImpl;
import com.jetbrains.php.blade.psi.BladeFileImpl;
import com.jetbrains.php.blade.psi.BladePhpBlockPsiImpl;
import com.jetbrains.php.blade.psi.BladePsiLanguageInjectionHost;
import com.jetbrains.php.blade.psi.BladeTokenSets;
import com.jetbrains.php.blade.psi.BladeTranslatableElementImpl;
import com.jetbrains.php.blade.psi.BladeTokenTypes;

import org.jetbrains.annotations.NotNull;

/**
 * Joins the Blade lexer, parser and PSI: directives, their parameters and the echo and @php blocks
 * that hold PHP.
 */
public class BladeParserDefinition implements ParserDefinition {
  public static final IFileElementType BLADE_FILE = new IFileElementType("BLADE_FILE", BladeLanguage.INSTANCE);

  @Override
  public @NotNull Lexer createLexer(Project project) {
    // The lexer gives template text a char at a time; the parser expects each run as one token.
    return new MergingLexerAdapter(BladeCustomizedLexer.newInstance(project), BladeTokenSets.TOKENS_TO_MERGE);
  }

  @Override
  public @NotNull PsiParser createParser(Project project) {
    return new BladeParser();
  }

  @Override
  public @NotNull IFileElementType getFileNodeType() {
    return BLADE_FILE;
  }

  @Override
  public @NotNull TokenSet getWhitespaceTokens() {
    return BladeTokenTypes.WHITESPACES;
  }

  @Override
  public @NotNull TokenSet getCommentTokens() {
    return BladeTokenTypes.COMMENTS;
  }

  @Override
  public @NotNull TokenSet getStringLiteralElements() {
    return BladeTokenTypes.STRING_LITERALS;
  }

  @Override
  public @NotNull PsiElement createElement(ASTNode node) {
    IElementType type = node.getElementType();
    if (type == BladeElementTypes.DIRECTIVE) return new BladeDirectivePsiImpl(node);
    if (type == BladeElementTypes.DIRECTIVE_PARAMETER) return new BladeDirectiveParameterPsiImpl(node);
    // An @php ... @endphp block is what its callers (suppressor, variable types) know as a PHP block.
    if (type == BladeElementTypes.PHP_DIRECTIVE_BLOCK) return new BladePhpBlockPsiImpl(node);
    if (type == BladeElementTypes.TEXT_BLOCK || type == BladeElementTypes.RAW_TEXT_BLOCK || type == BladeElementTypes.ESCAPED_TEXT_BLOCK) {
      return new BladeTranslatableElementImpl(node);
    }
    // The one host of the template: its echoes, @php blocks and directive parameters are injected as one PHP file.
    if (type == BladeElementTypes.INJECTION_HOST) return new BladePsiLanguageInjectionHost(node, true);
    return new BladeCompositeElement(node);
  }

  @Override
  public @NotNull PsiFile createFile(@NotNull FileViewProvider viewProvider) {
    return new BladeFileImpl(viewProvider);
  }
}

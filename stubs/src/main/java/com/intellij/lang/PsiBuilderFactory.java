// Stand-in for the IDE platform's PsiBuilderFactory: makes PsiBuilders over a lexer and a text.
package com.intellij.lang;

import com.intellij.lang.impl.PsiBuilderImpl;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PsiBuilderFactory {
  private static final PsiBuilderFactory INSTANCE = new PsiBuilderFactory();

  public static @NotNull PsiBuilderFactory getInstance() {
    return INSTANCE;
  }

  public @NotNull PsiBuilder createBuilder(@NotNull ParserDefinition definition, @NotNull Lexer lexer, @NotNull CharSequence text) {
    return createBuilder(null, definition, lexer, text);
  }

  public @NotNull PsiBuilder createBuilder(@Nullable Project project, @NotNull ParserDefinition definition, @NotNull Lexer lexer, @NotNull CharSequence text) {
    // Unlike the platform's factory, this stub also registers the definition for the language of
    // its file node type. LanguageParserDefinitions.forLanguage can then find it later without a
    // plugin.xml entry.
    LanguageParserDefinitions.INSTANCE.register(definition);
    return new PsiBuilderImpl(project, definition, lexer, text);
  }

  /** A builder for a chameleon's text; the lexer, when null, comes from the language's parser definition. */
  public @NotNull PsiBuilder createBuilder(@Nullable Project project, @NotNull ASTNode chameleon, @Nullable Lexer lexer,
                                          @NotNull Language language, @NotNull CharSequence text) {
    ParserDefinition definition = LanguageParserDefinitions.INSTANCE.forLanguage(language);
    if (definition == null) {
      definition = PsiBuilderImpl.findDefinition(chameleon);
    }
    if (lexer == null) {
      if (definition == null) throw new IllegalStateException("No parser definition for " + language);
      lexer = definition.createLexer(project);
    }
    return new PsiBuilderImpl(project, definition, lexer, text);
  }
}

/*
 * Colors Blade template text. Blade comments, directives, directive braces and text block
 * delimiters are mapped to Blade attribute keys in a static table. Any other token type is handed
 * to a shared PHP file highlighter. Tokens come from a Blade injecting lexer, which is created for
 * the project given to the constructor.
 */
package com.jetbrains.php.blade.highlighter;

import com.intellij.lexer.Lexer;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.fileTypes.SyntaxHighlighter;
import com.intellij.openapi.fileTypes.SyntaxHighlighterBase;
import com.intellij.openapi.project.Project;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.blade.injection.BladeInjectingLexer;
import com.jetbrains.php.blade.psi.BladeTokenSets;
import com.jetbrains.php.blade.psi.BladeTokenTypes;
import com.jetbrains.php.lang.highlighter.PhpFileSyntaxHighlighter;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BladeSyntaxHighlighter extends SyntaxHighlighterBase implements SyntaxHighlighter
{
	/**
	 * Filled once in the static block and only read afterwards; an absent token type means the PHP
	 * fallback is used.
	 */
	private final static Map<IElementType, TextAttributesKey> ATTRIBUTES = new HashMap<>();

	static
	{
		ATTRIBUTES.put(BladeTokenTypes.COMMENT, BladeHighlighter.COMMENT);

        // Every token type in the directives set gets the directive color.
        fillMap(ATTRIBUTES, BladeTokenSets.DIRECTIVES, BladeHighlighter.DIRECTIVE);
        // The brace tokens around directive arguments get the same color as the directive name.
        ATTRIBUTES.put(BladeTokenTypes.DIRECTIVE_LBRACE, BladeHighlighter.DIRECTIVE);
        ATTRIBUTES.put(BladeTokenTypes.DIRECTIVE_RBRACE, BladeHighlighter.DIRECTIVE);

        // Normal, raw and escaped text block delimiters all share one boundary color.
        ATTRIBUTES.put(BladeTokenTypes.TEXT_BLOCK_START, BladeHighlighter.TEXT_BLOCK_BOUNDARY);
        ATTRIBUTES.put(BladeTokenTypes.TEXT_BLOCK_END, BladeHighlighter.TEXT_BLOCK_BOUNDARY);

        ATTRIBUTES.put(BladeTokenTypes.RAW_TEXT_BLOCK_START, BladeHighlighter.TEXT_BLOCK_BOUNDARY);
        ATTRIBUTES.put(BladeTokenTypes.RAW_TEXT_BLOCK_END, BladeHighlighter.TEXT_BLOCK_BOUNDARY);

        ATTRIBUTES.put(BladeTokenTypes.ESCAPED_TEXT_BLOCK_START, BladeHighlighter.TEXT_BLOCK_BOUNDARY);
        ATTRIBUTES.put(BladeTokenTypes.ESCAPED_TEXT_BLOCK_END, BladeHighlighter.TEXT_BLOCK_BOUNDARY);
    }

	private static final PhpFileSyntaxHighlighter PHP_FILE_SYNTAX_HIGHLIGHTER = new PhpFileSyntaxHighlighter();

	/**
	 * May be null, for example when the highlighter is created without a project.
	 */
	private final Project myProject;

	public BladeSyntaxHighlighter(@Nullable Project project) {
		myProject = project;
	}

	@NotNull
	@Override
	public Lexer getHighlightingLexer() {
		// A new lexer is created on every call, so no lexer state is shared between highlighting
		// passes.
		final BladeInjectingLexer lexer = new BladeInjectingLexer(myProject);

		return lexer;
	}

    @NotNull
    @Override
	public TextAttributesKey[] getTokenHighlights(IElementType tokenType) {
        // Blade mappings take priority over PHP mappings for the same token type.
        final TextAttributesKey key = ATTRIBUTES.get(tokenType);
        if (key != null) {
            // pack wraps the single key into a one-element array.
            return pack(key);
        }

		// everything else is highlighted as PHP
		return PHP_FILE_SYNTAX_HIGHLIGHTER.getTokenHighlights(tokenType);
	}
}

/*
 * Colors the PHP settings preview beyond what the plain lexer can tell, by forcing chosen token
 * types at fixed offsets of the sample text. buildTypeMap scans the sample once for each entry of
 * PATTERNS and records, at the offset where the wanted token starts, the type it should get.
 * ColorPageLexer then replaces the lexer's type for any token starting at a recorded offset, and
 * getTokenHighlights turns those types into attribute keys through ATTRIBUTE_MAP. The static block
 * fills PATTERNS before buildTypeMap can run, which class initialization ensures.
 */
package com.jetbrains.php.lang.highlighter;

import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.containers.HashMap;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class PhpColorPageHighlighter extends PhpFileSyntaxHighlighter {


    /**
     * Types created here, so they reach the lexer output only through the type map; they serve as
     * keys linking pattern hits to attributes that no real element type carries.
     */
    private static final IElementType INTERFACE = new HighlightingType("interface");
    private static final IElementType STATIC_METHOD_CALL = new HighlightingType("static_method_call");
    private static final IElementType INSTANCE_METHOD_CALL = new HighlightingType("instance_method_call");
    private static final IElementType MAGIC_MEMBER = new HighlightingType("magic_member");
    private static final IElementType STATIC_FIELD = new HighlightingType("static_field");
    private static final IElementType VAR_VAR = new HighlightingType("var_var"); 
    /**
     * Patterns run in list order, and a later one that hits the same offset replaces the earlier
     * type.
     */
    private static final List<TokenPattern> PATTERNS = new ArrayList<TokenPattern>();

    private static final Map<IElementType, TextAttributesKey[]> ATTRIBUTE_MAP;
    static {
        // Each pattern names the token text and the wider text that locates it; "foo" inside
        // "foo();" marks only the call, not the declaration. "$def" matches each occurrence,
        // including the one inside "$$def", whose leading "$" is typed separately by the VAR_VAR
        // pattern.
        PATTERNS.add(new TokenPattern("foo", "function foo", PhpStubElementTypes.FUNCTION));
        PATTERNS.add(new TokenPattern("doSmth", "function doSmth", PhpStubElementTypes.FUNCTION));
        PATTERNS.add(new TokenPattern("foo", "foo();", PhpElementTypes.FUNCTION_CALL));
        PATTERNS.add(new TokenPattern("self", "self", PhpTokenTypes.kwNEW));
        PATTERNS.add(new TokenPattern("CONSTANT", "CONSTANT", PhpElementTypes.CONSTANTS));
        PATTERNS.add(new TokenPattern("SomeClass", "SomeClass", PhpStubElementTypes.CLASS));
        PATTERNS.add(new TokenPattern("Another", "interface Another", INTERFACE));
        PATTERNS.add(new TokenPattern("convert", "Helper::convert", STATIC_METHOD_CALL));
        PATTERNS.add(new TokenPattern("invent", "$this->invent", INSTANCE_METHOD_CALL));
        PATTERNS.add(new TokenPattern("magic", "self::magic", MAGIC_MEMBER));
        PATTERNS.add(new TokenPattern("$my", "private $my", PhpElementTypes.CLASS_FIELDS));
        PATTERNS.add(new TokenPattern("result", "$q->result", PhpElementTypes.CLASS_FIELDS));
        PATTERNS.add(new TokenPattern("$shared", "$shared", STATIC_FIELD));
        PATTERNS.add(new TokenPattern("$abc", "$abc", PhpStubElementTypes.PARAMETER));
        PATTERNS.add(new TokenPattern("$def", "$def", PhpStubElementTypes.PARAMETER));
        PATTERNS.add(new TokenPattern("Label", "Label:", PhpElementTypes.GOTO_LABEL));
        PATTERNS.add(new TokenPattern("$", "$$def", VAR_VAR));
        PATTERNS.add(new TokenPattern("№", "№", TokenType.BAD_CHARACTER));
        PATTERNS.add(new TokenPattern("Helper", "Helper::", PhpStubElementTypes.CLASS));
        PATTERNS.add(new TokenPattern("__FILE__", "__FILE__", PhpElementTypes.CONSTANTS));

        // Only these types get custom keys; any other type, including kwNEW used for "self", falls
        // through to the parent highlighter.
        ATTRIBUTE_MAP = new HashMap<IElementType, TextAttributesKey[]>();
        ATTRIBUTE_MAP.put(PhpStubElementTypes.FUNCTION, phpScript(PhpHighlightingData.FUNCTION));
        ATTRIBUTE_MAP.put(PhpElementTypes.FUNCTION_CALL, phpScript(PhpHighlightingData.FUNCTION_CALL));
        ATTRIBUTE_MAP.put(PhpElementTypes.CONSTANTS, phpScript(PhpHighlightingData.CONSTANT));
        ATTRIBUTE_MAP.put(PhpStubElementTypes.CLASS, phpScript(PhpHighlightingData.CLASS));
        ATTRIBUTE_MAP.put(INTERFACE, phpScript(PhpHighlightingData.INTERFACE));
        ATTRIBUTE_MAP.put(STATIC_METHOD_CALL, phpScript(PhpHighlightingData.STATIC_METHOD_CALL));
        ATTRIBUTE_MAP.put(INSTANCE_METHOD_CALL, phpScript(PhpHighlightingData.INSTANCE_METHOD_CALL));
        ATTRIBUTE_MAP.put(PhpElementTypes.CLASS_FIELDS, phpScript(PhpHighlightingData.INSTANCE_FIELD));
        ATTRIBUTE_MAP.put(MAGIC_MEMBER, phpScript(PhpHighlightingData.MAGIC_MEMBER_ACCESS));
        ATTRIBUTE_MAP.put(STATIC_FIELD, phpScript(PhpHighlightingData.STATIC_FIELD));
        ATTRIBUTE_MAP.put(PhpStubElementTypes.PARAMETER, phpScript(PhpHighlightingData.PARAMETER));
        ATTRIBUTE_MAP.put(PhpElementTypes.GOTO_LABEL, phpScript(PhpHighlightingData.GOTO_LABEL));
        ATTRIBUTE_MAP.put(VAR_VAR, phpScript(PhpHighlightingData.VAR_VAR));
        ATTRIBUTE_MAP.put(TokenType.BAD_CHARACTER, phpScript(PhpHighlightingData.BAD_CHARACTER));
    }

    /**
     * Uses pack to pair PHP_SCRIPTING with the given key, so the token gets the script base
     * attributes plus the specific key.
     */
    private static TextAttributesKey[] phpScript(@NotNull TextAttributesKey key) {
        return pack(PhpHighlightingData.PHP_SCRIPTING, key);
    }

    /**
     * The map must come from buildTypeMap on the same text this highlighter will lex, since its
     * keys are absolute offsets.
     */
    public PhpColorPageHighlighter(@NotNull Map<Integer, IElementType> typeMap) {
        super(new ColorPageLexer(typeMap));
    }


    // Maps the offset of each pattern's token text inside every occurrence of the pattern in the sample
    // to the type used for highlighting that token.
    static Map<Integer, IElementType> buildTypeMap(@NotNull String sample) {
        Map<Integer, IElementType> typeMap = new HashMap<Integer, IElementType>();
        for (TokenPattern pattern : PATTERNS) {
            int searchOffset = 0;
            // Skipping an empty pattern is needed because indexOf of "" returns searchOffset
            // itself, which would never advance and loop forever.
            if (pattern.patternText.length() > 0) {
                int patternOffset;
                while ((patternOffset = sample.indexOf(pattern.patternText, searchOffset)) >= 0) {
                    // The token is searched from the start of the match; for "function foo" at
                    // offset p, "foo" is found at p+9, below p+12, so p+9 maps to FUNCTION. The
                    // bound rejects a token found only after the match ends.
                    int tokenOffset = sample.indexOf(pattern.tokenText, patternOffset);
                    if (tokenOffset >= 0 && tokenOffset < patternOffset + pattern.patternText.length()) {
                        typeMap.put(tokenOffset, pattern.mappedType);
                    }
                    // Resuming past the whole match means overlapping occurrences of one pattern
                    // are not found.
                    searchOffset = patternOffset + pattern.patternText.length();
                }
            }
        }
        return typeMap;
    }

    @NotNull
    @Override
    public TextAttributesKey[] getTokenHighlights(IElementType tokenType) {
        if (ATTRIBUTE_MAP.containsKey(tokenType)) {
            return ATTRIBUTE_MAP.get(tokenType);
        }
        return super.getTokenHighlights(tokenType);
    }


    private static class ColorPageLexer extends PhpHighlightingLexer {
        private final Map<Integer, IElementType> myTypeMap;

        private ColorPageLexer(Map<Integer, IElementType> map) {
            myTypeMap = map;
        }

        @Override
        public IElementType getTokenType() {
            // Only a token starting exactly at a recorded offset is retyped; a token that merely
            // spans that offset keeps its lexer type.
            int tokenOffset = getTokenStart();
            if (myTypeMap.containsKey(tokenOffset)) {
                return myTypeMap.get(tokenOffset);
            }
            return super.getTokenType();
        }
    }

    private static class TokenPattern {
        /**
         * tokenText is the part to retype; patternText is the surrounding text that must contain
         * it.
         */
        public String tokenText;
        public String patternText;
        public IElementType mappedType;

        public TokenPattern(String tokenText, String patternText, IElementType mappedType) {
            this.tokenText = tokenText;
            this.patternText = patternText;
            this.mappedType = mappedType;
        }
    }

    /**
     * Element types tied to the PHP language, created with the register flag set.
     */
    private static class HighlightingType extends IElementType {
        public HighlightingType(@NotNull @NonNls String debugName) {
            super(debugName, PhpLanguage.INSTANCE, true);
        }
    }

}

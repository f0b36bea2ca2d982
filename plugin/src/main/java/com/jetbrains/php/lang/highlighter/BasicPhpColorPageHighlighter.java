/*
 * Supplies what is needed to highlight a sample of PHP text. PATTERNS pairs a snippet of sample
 * code with the token inside it and the element type that token should show as. buildTypeMap finds
 * each snippet in a sample and records the token's start offset against that type. ATTRIBUTE_MAP
 * then turns each such type into the text attribute keys used to color it. The extra element types
 * declared here are HighlightingType instances, which appear in both tables.
 */
package com.jetbrains.php.lang.highlighter;

import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.fileTypes.SyntaxHighlighterBase;
import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.parser.BasicPhpStubElementTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public interface BasicPhpColorPageHighlighter {
  /**
   * One lookup rule: wherever patternText occurs, the first tokenText at or after that occurrence
   * gets mappedType, but only if it starts inside the occurrence. The surrounding pattern text
   * narrows the match, so "$this->invent" colors only "invent" in that context.
   */
  class TokenPattern {
    public String tokenText;
    public String patternText;
    public IElementType mappedType;

    TokenPattern(String tokenText, String patternText, IElementType mappedType) {
      this.tokenText = tokenText;
      this.patternText = patternText;
      this.mappedType = mappedType;
    }
  }

  /**
   * Element types below have no matching parser element and are used only as keys linking PATTERNS
   * entries to ATTRIBUTE_MAP entries.
   */
  IElementType INTERFACE = new HighlightingType("interface");

  IElementType STATIC_METHOD_CALL = new HighlightingType("static_method_call");
  IElementType INSTANCE_METHOD_CALL = new HighlightingType("instance_method_call");
  IElementType PROTECTED_INSTANCE_METHOD_CALL = new HighlightingType("protected_instance_method_call");
  IElementType PRIVATE_INSTANCE_METHOD_CALL = new HighlightingType("private_instance_method_call");
  IElementType MAGIC_MEMBER = new HighlightingType("magic_member");

  IElementType STATIC_FIELD = new HighlightingType("static_field");
  IElementType VAR_VAR = new HighlightingType("var_var");
  IElementType THIS_VARIABLE = new HighlightingType("this_variable");
  IElementType ALIAS_REFERENCE = new HighlightingType("alias_reference");
  IElementType PROTECTED_INSTANCE_FIELD = new HighlightingType("protected_instance_field");
  IElementType PRIVATE_INSTANCE_FIELD = new HighlightingType("private_instance_field");

  IElementType PRIMITIVE_TYPE_HINT = new HighlightingType("primitive_type_hint");

  /**
   * Order matters: buildTypeMap walks this list in sequence and stores results by offset, so when
   * two entries resolve to the same offset, the later entry's type replaces the earlier one. For
   * example, "$" in "$$def" maps only the first dollar sign, because tokenText is searched from
   * the pattern's own start.
   */
  final static List<TokenPattern> PATTERNS = List.of(
    new TokenPattern("CONSTANT", "CONSTANT", PhpElementTypes.CONSTANTS),//constant
    new TokenPattern("SomeClass", "SomeClass", BasicPhpStubElementTypes.CLASS),//class
    new TokenPattern("SomeAlias", "new SomeAlias();", ALIAS_REFERENCE), //alias reference
    new TokenPattern("Another", "interface Another", INTERFACE), //interface
    new TokenPattern("convert", "Helper::convert", STATIC_METHOD_CALL), //static method call
    new TokenPattern("invent", "$this->invent", INSTANCE_METHOD_CALL), //instance method call (i.e. invoke from $this)
    new TokenPattern("createQueryBuilder", "$this->createQueryBuilder", INSTANCE_METHOD_CALL), //instance method call (i.e. invoke from $this)
    new TokenPattern("where", "->where", INSTANCE_METHOD_CALL), //instance method call
    new TokenPattern("setParameter", "->setParameter", INSTANCE_METHOD_CALL), //instance method call
    new TokenPattern("protectedInvent", "$this->protectedInvent", PROTECTED_INSTANCE_METHOD_CALL), //protected instance method call (i.e. invoke from $this)
    new TokenPattern("privateInvent", "$this->privateInvent", PRIVATE_INSTANCE_METHOD_CALL), //private instance method call (i.e. invoke from $this)
    new TokenPattern("magic", "self::magic", MAGIC_MEMBER), // magic member access
    new TokenPattern("$my", "public $my", PhpElementTypes.CLASS_FIELDS), // any instance field
    new TokenPattern("$myProtected", "protected $myProtected", PROTECTED_INSTANCE_FIELD), // protected instance field
    new TokenPattern("$myPrivate", "private $myPrivate", PRIVATE_INSTANCE_FIELD), // private instance field
    new TokenPattern("result", "$q->result", PhpElementTypes.CLASS_FIELDS), // instance field access
    new TokenPattern("$shared", "$shared", STATIC_FIELD), // static field
    new TokenPattern("$this", "$this", THIS_VARIABLE), // this-variables
    new TokenPattern("$abc", "$abc", BasicPhpStubElementTypes.NOT_PROMOTED_PARAMETER), // parameter
    new TokenPattern("$def", "$def", BasicPhpStubElementTypes.NOT_PROMOTED_PARAMETER), // parameter
    new TokenPattern("Label", "Label:", PhpElementTypes.GOTO_LABEL), // goto labels
    new TokenPattern("$", "$$def", VAR_VAR),
    new TokenPattern("№", "№", TokenType.BAD_CHARACTER), // bad character
    new TokenPattern("Helper", "Helper::", BasicPhpStubElementTypes.CLASS),
    new TokenPattern("__FILE__", "__FILE__", PhpElementTypes.CONSTANTS),
    new TokenPattern("int $foo", "int", PRIMITIVE_TYPE_HINT)
  );

  /**
   * Wraps one key in the single-element array shape that the highlighter's token-highlights API
   * returns.
   */
  private static TextAttributesKey[] phpScript(@NotNull TextAttributesKey key) {
    return SyntaxHighlighterBase.pack(key);
  }

  /**
   * Every mappedType in PATTERNS has an entry here, and Map.ofEntries throws if any key is
   * repeated.
   */
  Map<IElementType, TextAttributesKey[]> ATTRIBUTE_MAP = Map.ofEntries(
    Map.entry(BasicPhpStubElementTypes.FUNCTION, phpScript(PhpHighlightingData.FUNCTION)),
    Map.entry(PhpElementTypes.FUNCTION_CALL, phpScript(PhpHighlightingData.FUNCTION_CALL)),
    Map.entry(PhpElementTypes.CONSTANTS, phpScript(PhpHighlightingData.CONSTANT)),
    Map.entry(BasicPhpStubElementTypes.CLASS, phpScript(PhpHighlightingData.CLASS)),
    Map.entry(INTERFACE, phpScript(PhpHighlightingData.INTERFACE)),
    Map.entry(STATIC_METHOD_CALL, phpScript(PhpHighlightingData.STATIC_METHOD_CALL)),
    Map.entry(INSTANCE_METHOD_CALL, phpScript(PhpHighlightingData.INSTANCE_METHOD_CALL)),
    Map.entry(PROTECTED_INSTANCE_METHOD_CALL, phpScript(PhpHighlightingData.PROTECTED_INSTANCE_METHOD_CALL)),
    Map.entry(PRIVATE_INSTANCE_METHOD_CALL, phpScript(PhpHighlightingData.PRIVATE_INSTANCE_METHOD_CALL)),
    Map.entry(PhpElementTypes.CLASS_FIELDS, phpScript(PhpHighlightingData.INSTANCE_FIELD)),
    Map.entry(PROTECTED_INSTANCE_FIELD, phpScript(PhpHighlightingData.PROTECTED_INSTANCE_FIELD)),
    Map.entry(PRIVATE_INSTANCE_FIELD, phpScript(PhpHighlightingData.PRIVATE_INSTANCE_FIELD)),
    Map.entry(MAGIC_MEMBER, phpScript(PhpHighlightingData.MAGIC_MEMBER_ACCESS)),
    Map.entry(STATIC_FIELD, phpScript(PhpHighlightingData.STATIC_FIELD)),
    Map.entry(ALIAS_REFERENCE, phpScript(PhpHighlightingData.ALIAS_REFERENCE)),
    Map.entry(BasicPhpStubElementTypes.NOT_PROMOTED_PARAMETER, phpScript(PhpHighlightingData.PARAMETER)),
    Map.entry(PhpElementTypes.GOTO_LABEL, phpScript(PhpHighlightingData.GOTO_LABEL)),
    Map.entry(VAR_VAR, phpScript(PhpHighlightingData.VAR_VAR)),
    Map.entry(THIS_VARIABLE, phpScript(PhpHighlightingData.THIS_VAR)),
    Map.entry(TokenType.BAD_CHARACTER, phpScript(PhpHighlightingData.BAD_CHARACTER)),
    Map.entry(PRIMITIVE_TYPE_HINT, phpScript(PhpHighlightingData.PRIMITIVE_TYPE_HINT))
  );

  // maps the offset of each pattern's token in the sample text to its highlighting type
  static Map<Integer, IElementType> buildTypeMap(@NotNull String sample) {
    // Keys are token start offsets in the sample, so two patterns can never both hold the same
    // offset.
    var result = new HashMap<Integer, IElementType>();
    for (var pattern : PATTERNS) {
      int searchOffset = 0;
      // An empty pattern would make indexOf return searchOffset forever without advancing, looping
      // endlessly, so it is skipped.
      if (pattern.patternText.equals("")) continue;
      // Each pass resumes just past the previous match, so overlapping occurrences of the same
      // pattern are not found. For example, with "Helper::convert" at offset 0, the next search
      // starts at 15.
      for (int patternOffset; (patternOffset = sample.indexOf(pattern.patternText, searchOffset)) >= 0;
           searchOffset = patternOffset + pattern.patternText.length()) {
        // The token is searched from the pattern's start rather than anywhere in the sample, so an
        // earlier occurrence of the same text elsewhere is not picked up.
        int tokenOffset = sample.indexOf(pattern.tokenText, patternOffset);
        // Rejects a token found beyond the end of this pattern occurrence, so a token belonging to
        // unrelated later text is not mapped. For example, the pattern "Helper::convert" at 0
        // finds "convert" at 8, and 8 < 0 + 15 passes.
        if (tokenOffset >= 0 && tokenOffset < patternOffset + pattern.patternText.length()) {
          // A later pattern or later occurrence at the same offset overwrites this value.
          result.put(tokenOffset, pattern.mappedType);
        }
      }
    }
    return result;
  }

  /**
   * Only holds a debug name and the PHP language, which is enough to act as a distinct map key in
   * PATTERNS and ATTRIBUTE_MAP.
   */
  class HighlightingType extends IElementType {
    HighlightingType(@NotNull @NonNls String debugName) {
      // The third argument is IElementType's register flag; passing true adds the type to the
      // platform's element type registry on construction.
      super(debugName, PhpLanguage.INSTANCE, true);
    }
  }
}

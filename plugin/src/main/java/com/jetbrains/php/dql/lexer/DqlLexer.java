package com.jetbrains.php.dql.lexer;

import com.intellij.lexer.DelegateLexer;
import com.intellij.lexer.FlexAdapter;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.dql.DqlTypes;
import com.jetbrains.php.dql.psi.DqlTokenType;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * The DQL lexer: _DqlLexer reads every word as DQL_ID, and a word that is a DQL keyword, in any
 * letter case, becomes that keyword's token. The parser may still take a keyword as an identifier.
 */
public class DqlLexer extends DelegateLexer {
  public static final IElementType DQL_ID = new DqlTokenType("identifier");
  public static final IElementType DQL_STRING_UNCLOSED = new DqlTokenType("unclosed string");

  private static final Map<String, IElementType> KEYWORDS = collectKeywords();

  public DqlLexer() {
    super(new FlexAdapter(new _DqlLexer()));
  }

  /**
   * Keyword text in upper case, mapped to its token type.
   */
  public static @NotNull Map<String, IElementType> getKeywordMap() {
    return KEYWORDS;
  }

  @Override
  public IElementType getTokenType() {
    IElementType type = super.getTokenType();
    if (type != DQL_ID) return type;
    String text = getBufferSequence().subSequence(getTokenStart(), getTokenEnd()).toString();
    IElementType keyword = KEYWORDS.get(text.toUpperCase(Locale.ROOT));
    return keyword != null ? keyword : type;
  }

  private static Map<String, IElementType> collectKeywords() {
    // The keyword tokens of DqlTypes are those whose name is the upper-case keyword itself.
    Map<String, IElementType> map = new HashMap<>();
    for (Field field : DqlTypes.class.getFields()) {
      try {
        Object value = field.get(null);
        if (value instanceof DqlTokenType && value.toString().matches("[A-Z][A-Z_]*")) {
          map.put(value.toString(), (IElementType)value);
        }
      }
      catch (IllegalAccessException e) {
        throw new IllegalStateException(e);
      }
    }
    map.put("TRUE", DqlTypes.DQL_BOOLEAN);
    map.put("FALSE", DqlTypes.DQL_BOOLEAN);
    return Collections.unmodifiableMap(map);
  }
}

/*
 * Lexes PHPT test files by running the generated flex lexer through adapters and keeps a shared,
 * case-insensitive table from section header text such as --FILE-- to its element type. The table
 * is filled once when the class loads and is exposed both as a key set and as the full map.
 */
package com.jetbrains.php.phpt.lexer;

import com.intellij.lexer.FlexAdapter;
import com.intellij.lexer.LookAheadLexer;
import com.intellij.lexer.MergingLexerAdapter;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.text.CaseInsensitiveStringHashingStrategy;
import com.jetbrains.php.phpt.grammar._PhpTLexer;
import com.jetbrains.php.phpt.parser.PhpTParserDefinition;
import com.jetbrains.php.phpt.psi.PhpTTypes;

import gnu.trove.THashMap;

import java.util.Map;
import java.util.Set;

public class PhpTLexer extends LookAheadLexer {

  /**
   * Keys are hashed and compared without regard to case, so "--file--" and "--FILE--" find the
   * same entry, PhpTTypes.FILE.
   */
  private static final Map<String, IElementType> myKeywordMap = new THashMap<>(CaseInsensitiveStringHashingStrategy.INSTANCE);

  static {
    myKeywordMap.put("--FILE--", PhpTTypes.FILE);
    myKeywordMap.put("--TEST--", PhpTTypes.TEST);
    myKeywordMap.put("--CREDITS--", PhpTTypes.CREDITS);
    myKeywordMap.put("--SKIPIF--", PhpTTypes.SKIPIF);
    myKeywordMap.put("--CONFLICTS--", PhpTTypes.CONFLICTS);
    myKeywordMap.put("--CAPTURE_STDIO--", PhpTTypes.CAPTURE_STDIO);
    myKeywordMap.put("--EXTENSIONS--", PhpTTypes.EXTENSIONS);
    myKeywordMap.put("--POST--", PhpTTypes.POST);
    myKeywordMap.put("--PUT--", PhpTTypes.PUT);
    // The header text keeps its underscore but maps to POSTRAW, which has none.
    myKeywordMap.put("--POST_RAW--", PhpTTypes.POSTRAW);
    myKeywordMap.put("--DEFLATE_POST--", PhpTTypes.DEFLATE_POST);
    myKeywordMap.put("--GZIP_POST--", PhpTTypes.GZIP_POST);
    myKeywordMap.put("--GET--", PhpTTypes.GET);
    myKeywordMap.put("--COOKIE--", PhpTTypes.COOKIE);
    myKeywordMap.put("--STDIN--", PhpTTypes.STDIN);
    myKeywordMap.put("--INI--", PhpTTypes.INI);
    myKeywordMap.put("--ARGS--", PhpTTypes.ARGS);
    myKeywordMap.put("--ENV--", PhpTTypes.ENV);
    myKeywordMap.put("--PHPDBG--", PhpTTypes.PHPDBG);
    myKeywordMap.put("--FILEEOF--", PhpTTypes.FILEEOF);
    myKeywordMap.put("--FILE_EXTERNAL--", PhpTTypes.FILE_EXTERNAL);
    myKeywordMap.put("--EXPECT_EXTERNAL--", PhpTTypes.EXPECT_EXTERNAL);
    myKeywordMap.put("--REDIRECTTEST--", PhpTTypes.REDIRECTTEST);
    myKeywordMap.put("--CGI--", PhpTTypes.CGI);
    myKeywordMap.put("--XFAIL--", PhpTTypes.XFAIL);
    myKeywordMap.put("--EXPECTHEADERS--", PhpTTypes.EXPECTHEADERS);
    myKeywordMap.put("--EXPECTF--", PhpTTypes.EXPECTF);
    myKeywordMap.put("--EXPECT--", PhpTTypes.EXPECT);
    myKeywordMap.put("--EXPECTREGEX--", PhpTTypes.EXPECTREGEX);
    myKeywordMap.put("--EXPECTF_EXTERNAL--", PhpTTypes.EXPECTF_EXTERNAL);
    myKeywordMap.put("--EXPECTREGEX_EXTERNAL--", PhpTTypes.EXPECTREGEX_EXTERNAL);
    myKeywordMap.put("--DESCRIPTION--", PhpTTypes.DESCRIPTION);
    myKeywordMap.put("--CLEAN--", PhpTTypes.CLEAN);
  }

  /**
   * Consecutive whitespace tokens from the flex lexer are merged into one token by the
   * MergingLexerAdapter. LookAheadLexer then reads the merged stream.
   */
  public PhpTLexer() {
    super(new MergingLexerAdapter(new FlexAdapter(new _PhpTLexer()), PhpTParserDefinition.WS));
  }

  /**
   * Returns the key set of the shared static map, not a copy.
   */
  public Set<String> getKeywords() {
    return myKeywordMap.keySet();
  }

  /**
   * Returns the single static map itself, so every lexer instance and caller sees the same
   * entries.
   */
  public static Map<String, IElementType> getKeywordMap() {
    return myKeywordMap;
  }

}

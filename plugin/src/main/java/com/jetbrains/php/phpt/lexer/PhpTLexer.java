/*
 * Tokenizes PHPT files by wrapping the generated flex lexer. Runs of the parser definition's
 * whitespace token are merged into single tokens, and a look-ahead lexer sits on top. The lexer
 * also owns the static table from section header text to element type. Completion offers this
 * table's keys as headers, and the highlighter uses it to decide which tokens are keywords.
 */
package com.jetbrains.php.phpt.lexer;

import com.intellij.lexer.FlexAdapter;
import com.intellij.lexer.LookAheadLexer;
import com.intellij.lexer.MergingLexerAdapter;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.containers.CollectionFactory;
import com.jetbrains.php.phpt.grammar._PhpTLexer;
import com.jetbrains.php.phpt.parser.PhpTParserDefinition;
import com.jetbrains.php.phpt.psi.PhpTTypes;

import java.util.Map;
import java.util.Set;

public final class PhpTLexer extends LookAheadLexer {
  /**
   * Keys are compared without regard to case, so "--file--" finds the FILE entry. A second key
   * differing only in case would replace the first rather than add an entry.
   */
  private static final Map<String, IElementType> myKeywordMap = CollectionFactory.createCaseInsensitiveStringMap();

  static {
    // The keys are the exact header strings that completion inserts. For example, "--POST_RAW--"
    // is offered even though its element type is named POSTRAW.
    myKeywordMap.put("--FILE--", PhpTTypes.FILE);
    myKeywordMap.put("--TEST--", PhpTTypes.TEST);
    myKeywordMap.put("--CREDITS--", PhpTTypes.CREDITS);
    myKeywordMap.put("--SKIPIF--", PhpTTypes.SKIPIF);
    myKeywordMap.put("--CONFLICTS--", PhpTTypes.CONFLICTS);
    myKeywordMap.put("--CAPTURE_STDIO--", PhpTTypes.CAPTURE_STDIO);
    myKeywordMap.put("--EXTENSIONS--", PhpTTypes.EXTENSIONS);

    myKeywordMap.put("--POST--", PhpTTypes.POST);
    myKeywordMap.put("--PUT--", PhpTTypes.PUT);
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

  public PhpTLexer() {
    // MergingLexerAdapter joins consecutive WS tokens into one token, so later stages see a single
    // whitespace token per run.
    super(new MergingLexerAdapter(new FlexAdapter(new _PhpTLexer()), PhpTParserDefinition.WS));
  }

  public Set<String> getKeywords() {
    // This returns the same key set as the static map, so it is identical for every instance.
    return myKeywordMap.keySet();
  }

  public static Map<String, IElementType> getKeywordMap() {
    // This is the shared static instance rather than a copy, so a caller that adds or removes
    // entries changes completion and highlighting everywhere.
    return myKeywordMap;
  }
}

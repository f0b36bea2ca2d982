// Stand-in for the RegExp plugin's RegExpTT: the token types of regular expressions (those callers name, and those the
// lexer stand-in gives for characters, escapes, classes, groups, alternation and quantifiers).
package org.intellij.lang.regexp;

import com.intellij.psi.tree.IElementType;

public interface RegExpTT {
  IElementType CHARACTER = new IElementType("CHARACTER", RegExpLanguage.INSTANCE);
  IElementType GROUP_BEGIN = new IElementType("GROUP_BEGIN", RegExpLanguage.INSTANCE);
  IElementType GROUP_END = new IElementType("GROUP_END", RegExpLanguage.INSTANCE);
  IElementType POS_LOOKAHEAD = new IElementType("POS_LOOKAHEAD", RegExpLanguage.INSTANCE);
  IElementType NEG_LOOKAHEAD = new IElementType("NEG_LOOKAHEAD", RegExpLanguage.INSTANCE);
  IElementType POS_LOOKBEHIND = new IElementType("POS_LOOKBEHIND", RegExpLanguage.INSTANCE);
  IElementType NEG_LOOKBEHIND = new IElementType("NEG_LOOKBEHIND", RegExpLanguage.INSTANCE);
  IElementType PYTHON_COND_REF = new IElementType("PYTHON_COND_REF", RegExpLanguage.INSTANCE);
  IElementType PCRE_COND_REF = new IElementType("PCRE_COND_REF", RegExpLanguage.INSTANCE);
  IElementType NON_CAPT_GROUP = new IElementType("NON_CAPT_GROUP", RegExpLanguage.INSTANCE);
  IElementType NAMED_GROUP = new IElementType("NAMED_GROUP", RegExpLanguage.INSTANCE);
  IElementType SET_OPTIONS = new IElementType("SET_OPTIONS", RegExpLanguage.INSTANCE);
  IElementType UNION = new IElementType("UNION", RegExpLanguage.INSTANCE);
  IElementType CLASS_BEGIN = new IElementType("CLASS_BEGIN", RegExpLanguage.INSTANCE);
  IElementType CLASS_END = new IElementType("CLASS_END", RegExpLanguage.INSTANCE);
  IElementType MINUS = new IElementType("MINUS", RegExpLanguage.INSTANCE);
  /** A predefined class: \d, \w, \s, ... or the dot. */
  IElementType CHAR_CLASS = new IElementType("CHAR_CLASS", RegExpLanguage.INSTANCE);
  /** A Unicode property (\p{L}) or a POSIX bracket expression ([:alpha:]). */
  IElementType PROPERTY = new IElementType("PROPERTY", RegExpLanguage.INSTANCE);
  IElementType QUANTIFIER = new IElementType("QUANTIFIER", RegExpLanguage.INSTANCE);
  IElementType BOUNDARY = new IElementType("BOUNDARY", RegExpLanguage.INSTANCE);
  IElementType COMMENT = new IElementType("COMMENT", RegExpLanguage.INSTANCE);
}

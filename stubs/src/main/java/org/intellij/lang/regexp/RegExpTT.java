// Stand-in for the RegExp plugin's RegExpTT: the token types of regular expressions (those callers name, plus a plain character).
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
}

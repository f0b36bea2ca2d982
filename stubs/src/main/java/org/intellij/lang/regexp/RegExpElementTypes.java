// Stand-in for the RegExp plugin's RegExpElementTypes: the node types of a parsed regular expression.
package org.intellij.lang.regexp;

import com.intellij.psi.tree.IElementType;

/**
 * This stub declares only eight node types, while the plugin's interface also declares
 * quantifiers, back references, boundaries and more.
 */
public interface RegExpElementTypes {
  IElementType PATTERN = new IElementType("PATTERN", RegExpLanguage.INSTANCE);
  IElementType BRANCH = new IElementType("BRANCH", RegExpLanguage.INSTANCE);
  IElementType GROUP = new IElementType("GROUP", RegExpLanguage.INSTANCE);
  IElementType CLASS = new IElementType("CLASS", RegExpLanguage.INSTANCE);
  IElementType CHAR = new IElementType("CHAR", RegExpLanguage.INSTANCE);
  IElementType CHAR_RANGE = new IElementType("CHAR_RANGE", RegExpLanguage.INSTANCE);
  IElementType SIMPLE_CLASS = new IElementType("SIMPLE_CLASS", RegExpLanguage.INSTANCE);
  IElementType PROPERTY = new IElementType("PROPERTY", RegExpLanguage.INSTANCE);
}

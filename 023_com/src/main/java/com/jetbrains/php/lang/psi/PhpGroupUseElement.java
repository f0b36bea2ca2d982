/*
 * Holds one entry of a PHP use statement as keyword, name and alias strings, built either from raw
 * values or from a PhpUse element. Entries sort by keyword first, then by fully qualified name,
 * then by alias ignoring case. Entries with no keyword come before those with one, and a longer
 * keyword comes before a shorter one.
 */
package com.jetbrains.php.lang.psi;

import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.impl.PhpUseImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpGroupUseElement implements Comparable<PhpGroupUseElement> {
  @Nullable
  public final String keyword;
  @NotNull
  public final String name;
  @Nullable
  public final String alias;

  public PhpGroupUseElement(@Nullable String keyword, @NotNull String name, @Nullable String alias) {
    this.keyword = keyword;
    this.name = name;
    this.alias = alias;
  }

  public PhpGroupUseElement(@NotNull PhpUse use) {
    // Plain imports give an empty keyword, which nullize turns into null.
    keyword = StringUtil.nullize(getKeyword(use, null));
    name = PhpUseImpl.getReferenceText(use);
    alias = use.getAliasName();
  }

  @Override
  public int compareTo(PhpGroupUseElement o) {
    if (!StringUtil.equalsIgnoreCase(keyword, o.keyword)) {
      if (StringUtil.isEmpty(keyword)) return -1;
      if (StringUtil.isEmpty(o.keyword)) return +1;
      // Longer keyword sorts first: "function" (8) against "const" (5) gives 5 - 8 = -3, so
      // "function" comes before "const".
      return o.keyword.length() - keyword.length();
    }
    final int fqnCompared = PhpLangUtil.compareFQN(PhpLangUtil.toFQN(name), PhpLangUtil.toFQN(o.name));
    if (fqnCompared != 0) return fqnCompared;

    return StringUtil.compare(alias, o.alias, true);
  }

  @Override
  public String toString() {
    return "PhpGroupUseElement{" +
        "keyword='" + keyword + '\'' +
        ", name='" + name + '\'' +
        ", alias='" + alias + '\'' +
        '}';
  }

  @NotNull
  public static String getKeyword(@Nullable PhpUse use, @Nullable PhpUseList useList) {
    // The const flag is checked before function, and a flag on either the single use or its list
    // counts.
    if (use != null && use.isOfConst() || useList != null && useList.isOfConst()) {
      return "const"; // NON-NLS
    } else if ((use != null && use.isOfFunction()) || (useList != null && useList.isOfFunction())) {
      return "function"; // NON-NLS
    }
    return "";
  }
}

// Stand-in for the IDE platform's JsonFile: a JSON file's PSI.
package com.intellij.json.psi;

import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;

public interface JsonFile extends PsiFile {
  /** The first top-level value, or null for an empty file. */
  default JsonValue getTopLevelValue() {
    return PsiTreeUtil.getChildOfType(this, JsonValue.class);
  }
}

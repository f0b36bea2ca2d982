// Stand-in for the YAML plugin's YAMLUtil: helpers over YAML PSI.
package org.jetbrains.yaml;

import com.intellij.psi.PsiElement;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.yaml.psi.YAMLFile;
import org.jetbrains.yaml.psi.YAMLMapping;
import org.jetbrains.yaml.psi.YAMLKeyValue;

public final class YAMLUtil {
  private YAMLUtil() {
  }

  /** The key-value pairs of the file's top-level mapping; none when the file holds no mapping at the top. */
  public static @NotNull Collection<YAMLKeyValue> getTopLevelKeys(@NotNull YAMLFile file) {
    for (PsiElement child : file.getChildren()) {
      if (child instanceof YAMLMapping) {
        return ((YAMLMapping)child).getKeyValues();
      }
    }
    return Collections.emptyList();
  }
}

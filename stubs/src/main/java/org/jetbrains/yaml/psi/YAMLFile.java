// Stand-in for the YAML plugin's YAMLFile: the PSI root of a YAML file.
package org.jetbrains.yaml.psi;

import com.intellij.psi.PsiFile;

public interface YAMLFile extends PsiFile {
}

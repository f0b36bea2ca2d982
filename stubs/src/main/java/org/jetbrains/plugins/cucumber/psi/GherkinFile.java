// Stand-in for the Gherkin plug-in's GherkinFile: a feature file.
package org.jetbrains.plugins.cucumber.psi;

import com.intellij.psi.PsiFile;

public interface GherkinFile extends PsiFile {
}

// Stand-in for the IDE platform's DummyHolder: a file-less holder of PSI made from text; its context is where the text belongs.
package com.intellij.psi.impl.source;

import com.intellij.psi.PsiFile;

public interface DummyHolder extends PsiFile {
}

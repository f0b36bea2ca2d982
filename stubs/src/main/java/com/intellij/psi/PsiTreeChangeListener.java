// Stand-in for the IDE platform's PsiTreeChangeListener: hears changes of PSI trees (the stand-in sends none).
package com.intellij.psi;

import java.util.EventListener;

public interface PsiTreeChangeListener extends EventListener {
}

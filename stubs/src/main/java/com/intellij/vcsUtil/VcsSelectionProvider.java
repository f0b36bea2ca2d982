// Stand-in for the IDE platform's VcsSelectionProvider: finds the code element whose history can be shown.
package com.intellij.vcsUtil;

import com.intellij.openapi.vcs.actions.VcsContext;

public interface VcsSelectionProvider {
  VcsSelection getSelection(VcsContext context);
}

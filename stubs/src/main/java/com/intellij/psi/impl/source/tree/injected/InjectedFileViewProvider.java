// Stand-in for the IDE platform's InjectedFileViewProvider: the view provider of an injected language fragment.
package com.intellij.psi.impl.source.tree.injected;

import com.intellij.psi.FileViewProvider;

public interface InjectedFileViewProvider extends FileViewProvider {
}

// Stand-in for the IDE platform's HighlightInfoHolder: collects the highlights that visitors report for a file.
package com.intellij.codeInsight.daemon.impl.analysis;

import com.intellij.codeInsight.daemon.impl.HighlightInfo;
import com.intellij.psi.PsiFile;

import java.util.ArrayList;
import java.util.List;

public class HighlightInfoHolder {
  private final PsiFile myContextFile;
  private final List<HighlightInfo> myInfos = new ArrayList<>();

  public HighlightInfoHolder(PsiFile contextFile) {
    myContextFile = contextFile;
  }

  public PsiFile getContextFile() {
    return myContextFile;
  }

  /** Adds the info; a null info is skipped. True when one was added. */
  public boolean add(HighlightInfo info) {
    return info != null && myInfos.add(info);
  }

  public int size() {
    return myInfos.size();
  }

  public HighlightInfo get(int i) {
    return myInfos.get(i);
  }
}

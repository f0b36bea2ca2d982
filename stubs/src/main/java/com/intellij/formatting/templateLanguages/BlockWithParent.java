// Stand-in for the IDE platform's BlockWithParent: a formatter block that knows the block it sits in.
package com.intellij.formatting.templateLanguages;

public interface BlockWithParent {
  BlockWithParent getParent();

  void setParent(BlockWithParent newParent);
}

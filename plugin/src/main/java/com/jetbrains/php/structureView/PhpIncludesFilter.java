/*
 * Hides Include elements from the PHP structure tree and leaves every other node visible. Like the
 * other filters here, it inspects only PhpStructureViewTreeElement nodes and reads the PSI element
 * they wrap.
 */
package com.jetbrains.php.structureView;

import com.intellij.ide.util.treeView.smartTree.ActionPresentation;
import com.intellij.ide.util.treeView.smartTree.ActionPresentationData;
import com.intellij.ide.util.treeView.smartTree.Filter;
import com.intellij.ide.util.treeView.smartTree.TreeElement;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.lang.psi.elements.Include;

import org.jetbrains.annotations.NotNull;

public class PhpIncludesFilter implements Filter {
  private static final String INCLUDES_FILTER_TEXT = "Show Includes";

  public boolean isVisible(final TreeElement treeNode) {
    if (treeNode instanceof PhpStructureViewTreeElement) {
      PhpStructureViewTreeElement element = (PhpStructureViewTreeElement) treeNode;
      // The check is by type alone, so every Include node is hidden wherever it sits in the file.
      if (element.getPsiElement() instanceof Include) {
        return false;
      }
    }
    return true;
  }

  public boolean isReverted() {
    return true;
  }

  @NotNull
  public ActionPresentation getPresentation() {
    return new ActionPresentationData(INCLUDES_FILTER_TEXT, null, PhpIcons.INCLUDE);
  }

  @NotNull
  public String getName() {
    return INCLUDES_FILTER_TEXT;
  }
}

/*
 * Hides private class members from the PHP structure tree by reading the modifier of any wrapped
 * element that is a PhpClassMember. All other nodes stay visible, and the toolbar toggle uses the
 * platform's private-node icon.
 */
package com.jetbrains.php.structureView;

import com.intellij.icons.AllIcons;
import com.intellij.ide.util.treeView.smartTree.ActionPresentation;
import com.intellij.ide.util.treeView.smartTree.ActionPresentationData;
import com.intellij.ide.util.treeView.smartTree.Filter;
import com.intellij.ide.util.treeView.smartTree.TreeElement;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpModifier;

import org.jetbrains.annotations.NotNull;

public class PhpPrivateMembersFilter implements Filter {
  private static final String PRIVATE_MEMBERS_FILTER_TEXT = "Show Private Members";

  public boolean isVisible(final TreeElement treeNode) {
    if (treeNode instanceof PhpStructureViewTreeElement) {
      PhpStructureViewTreeElement element = (PhpStructureViewTreeElement) treeNode;
      if (element.getPsiElement() instanceof PhpClassMember) {
        // A PhpClassMember here must return a non-null modifier, because the result is used
        // directly.
        PhpModifier modifier = ((PhpClassMember)(element.getPsiElement())).getModifier();
        // Public and protected members return true; only a modifier that reports isPrivate hides
        // the node.
        return !modifier.isPrivate();
      }
    }
    return true;
  }

  public boolean isReverted() {
    return true;
  }

  @NotNull
  public ActionPresentation getPresentation() {
    return new ActionPresentationData(PRIVATE_MEMBERS_FILTER_TEXT, null, AllIcons.Nodes.C_private);
  }

  @NotNull
  public String getName() {
    return PRIVATE_MEMBERS_FILTER_TEXT;
  }
}

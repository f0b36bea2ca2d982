/*
 * Hides protected class members from the PHP structure tree, working like PhpPrivateMembersFilter
 * but testing isProtected. Nodes that are not PhpClassMember elements stay visible.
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

public class PhpProtectedMembersFilter implements Filter {
  /**
   * Holds the toggle text, which getName also returns as the filter's name.
   */
  private static final String PRIVATE_MEMBERS_FILTER_TEXT = "Show Protected Members";

  public boolean isVisible(final TreeElement treeNode) {
    if (treeNode instanceof PhpStructureViewTreeElement) {
      PhpStructureViewTreeElement element = (PhpStructureViewTreeElement) treeNode;
      if (element.getPsiElement() instanceof PhpClassMember) {
        PhpModifier modifier = ((PhpClassMember)(element.getPsiElement())).getModifier();
        // Private and public members stay visible; only a modifier that reports isProtected hides
        // the node. When both visibility filters hide their members, only public class members
        // remain.
        return !modifier.isProtected();
      }
    }
    return true;
  }

  public boolean isReverted() {
    return true;
  }

  @NotNull
  public ActionPresentation getPresentation() {
    return new ActionPresentationData(PRIVATE_MEMBERS_FILTER_TEXT, null, AllIcons.Nodes.C_protected);
  }

  @NotNull
  public String getName() {
    return PRIVATE_MEMBERS_FILTER_TEXT;
  }
}

/*
 * Gives the structure view toggle for inherited members its label and name, both taken from the
 * one constant below.
 */
package com.jetbrains.php.structureView;

import com.intellij.ide.util.treeView.smartTree.ActionPresentation;
import com.intellij.ide.util.treeView.smartTree.ActionPresentationData;
import com.intellij.ide.util.treeView.smartTree.NodeProvider;
import com.intellij.ide.util.treeView.smartTree.TreeElement;

import org.jetbrains.annotations.NotNull;

/**
 * The structure view toggle that shows the members a class inherits beside its own.
 */
public class PhpInheritedMembersNodeProvider implements NodeProvider<TreeElement> {
  private static final String INHERITED_MEMBERS_TEXT = "Show Inherited";

  @NotNull
  public ActionPresentation getPresentation() {
    // The two nulls leave the action with no description and no icon.
    return new ActionPresentationData(INHERITED_MEMBERS_TEXT, null, null);
  }

  @NotNull
  public String getName() {
    // Matches the shown text, so changing the constant changes both.
    return INHERITED_MEMBERS_TEXT;
  }
}

/*
 * Shows a tree-and-search dialog for picking a PHP class within the PHP index scope, narrowed to
 * project code unless the dialog's checkbox is ticked. Name lookups go through
 * PhpGotoClassContributor. A file picked in the tree counts as a choice only when it yields a
 * single class that passes the filter.
 */
package com.jetbrains.php.config;

import com.intellij.ide.projectView.impl.nodes.PsiFileNode;
import com.intellij.ide.util.AbstractTreeClassChooserDialog;
import com.intellij.ide.util.TreeChooser;
import com.intellij.openapi.project.Project;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.navigation.PhpGotoClassContributor;

import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpTreeClassChooserDialog extends AbstractTreeClassChooserDialog<PhpClass> {

  public PhpTreeClassChooserDialog(final String title, @NotNull Project project, final @Nullable TreeChooser.Filter<PhpClass> filter
  ) {
    super(title, project, PhpIndex.getInstance(project).getSearchScope(), PhpClass.class, filter, null);
  }

  @NotNull
  protected List<PhpClass> getClassesByName(final String name, final boolean checkBoxState, final String pattern,
                                            final GlobalSearchScope searchScope) {
    final Project project = getProject();
    // With the checkbox set, the whole given scope is searched; with it cleared, only what lies in
    // both the project scope and the given scope.
    GlobalSearchScope finalSearchScope = checkBoxState ? searchScope : GlobalSearchScope.projectScope(project).intersectWith(searchScope);

    // The name and the narrowed scope decide the result; the pattern argument is not passed on.
    return PhpGotoClassContributor.getClassesByName(name, project, finalSearchScope);
  }

  @Override
  protected PhpClass getSelectedFromTreeUserObject(final DefaultMutableTreeNode node) {
    PsiFileNode fileNode = ObjectUtils.tryCast(node.getUserObject(), PsiFileNode.class);
    if (fileNode != null) {
      PhpFile file = ObjectUtils.tryCast(fileNode.getValue(), PhpFile.class);
      if (file != null) {
        List<PhpClass> classes = StreamEx.of(file.getTopLevelDefs().values()).select(PhpClass.class).toList();
        if (classes.size() == 1) {
          PhpClass phpClass = ContainerUtil.getFirstItem(classes);
          if (getFilter().isAccepted(phpClass)) {
            return phpClass;
          }
        }
      }
    }
    return null;
  }
}

/*
 * A project view node for a PSI file that adds no behaviour beyond PsiFileNode.
 */
package com.jetbrains.php.phar;

import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.projectView.impl.nodes.PsiFileNode;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

public class PharFileNode extends PsiFileNode {

  /**
   * Being protected, this constructor is reachable only from this package or from subclasses.
   */
  protected PharFileNode(Project project, PsiFile value, ViewSettings settings) {
    super(project, value, settings);
  }
}

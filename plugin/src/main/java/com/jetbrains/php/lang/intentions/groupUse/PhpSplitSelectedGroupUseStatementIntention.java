package com.jetbrains.php.lang.intentions.groupUse;

import com.intellij.openapi.project.Project;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpGroupUseElement;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.impl.PhpUseImpl;
import org.jetbrains.annotations.NotNull;

/**
 * Helpers of the intention that splits a group use statement into single use statements.
 */
public final class PhpSplitSelectedGroupUseStatementIntention {
  private PhpSplitSelectedGroupUseStatementIntention() {
  }

  /**
   * Replaces a group use with one use statement per entry, each keeping its keyword and alias; for
   * example, use A\{B, C as D}; becomes use A\B; use A\C as D;. A list without a group prefix stays.
   */
  public static void splitUseList(@NotNull Project project, @NotNull PhpUseList useList) {
    PhpNamespaceReference namespaceReference = useList.getNamespaceReference();
    if (namespaceReference == null) return;
    String prefix = PhpLangUtil.toFQN(namespaceReference.getFullName());
    for (PhpUse use : useList.getDeclarations()) {
      PhpUseList newUseList =
        PhpPsiElementFactory.createUseStatementWithKeyword(project, PhpGroupUseElement.getKeyword(use, useList),
                                                           PhpLangUtil.concat(prefix, PhpUseImpl.getReferenceText(use)), use.getAliasName());
      useList.getParent().addBefore(newUseList, useList);
    }
    useList.delete();
  }
}

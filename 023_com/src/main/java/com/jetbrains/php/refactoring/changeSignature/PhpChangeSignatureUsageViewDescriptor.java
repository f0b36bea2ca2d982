/*
 * Supplies the usage view with the elements named under its declarations header: the element of
 * each FunctionDeclarationUsageInfo among the usages, gathered once at construction.
 */
package com.jetbrains.php.refactoring.changeSignature;

import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.refactoring.ui.UsageViewDescriptorAdapter;
import com.intellij.usageView.UsageInfo;
import com.jetbrains.php.PhpBundle;

import java.util.ArrayList;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class PhpChangeSignatureUsageViewDescriptor extends UsageViewDescriptorAdapter {
  protected PsiElement[] myDeclarationsElements;

  public PhpChangeSignatureUsageViewDescriptor(UsageInfo[] usages) {
    Collection<PsiElement> declarationsElements = new ArrayList<>();
    for (UsageInfo info : usages) {
      // Other usage kinds, such as calls, are left out of the header list.
      if (info instanceof PhpChangeSignatureUsageProcessor.FunctionDeclarationUsageInfo) {
        declarationsElements.add(info.getElement());
      }
    }
    myDeclarationsElements = PsiUtilCore.toPsiElementArray(declarationsElements);
  }

  public @NotNull PsiElement[] getElements() {
    return myDeclarationsElements;
  }

  public String getProcessedElementsHeader() {
    return PhpBundle.message("change.signature.usage.view.declarations.header");
  }
}

/*
 * Lists as processed elements only the declaration-only usages (FunctionDeclarationUsageInfo)
 * among the usages it is given; body, call and propagation usages are ignored.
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

  /**
   * The elements are collected once, in usage order, when the descriptor is built.
   */
  public PhpChangeSignatureUsageViewDescriptor(UsageInfo[] usages) {
    Collection<PsiElement> declarationsElements = new ArrayList<PsiElement>();
    for (UsageInfo info : usages) {
      if (info instanceof PhpChangeSignatureUsageProcessor.FunctionDeclarationUsageInfo) {
        declarationsElements.add(info.getElement());
      }
    }
    myDeclarationsElements = PsiUtilCore.toPsiElementArray(declarationsElements);
  }

  @NotNull
  public PsiElement[] getElements() {
    final PsiElement[] myDeclarationsElements = this.myDeclarationsElements;
    // The null check keeps the @NotNull contract if the protected field is later set to null.
    if (myDeclarationsElements == null) {
      throw new IllegalStateException();
    }
    return myDeclarationsElements;
  }

  /**
   * The header text comes from the PhpBundle message key.
   */
  public String getProcessedElementsHeader() {
    return PhpBundle.message("change.signature.usage.view.declarations.header");
  }
}

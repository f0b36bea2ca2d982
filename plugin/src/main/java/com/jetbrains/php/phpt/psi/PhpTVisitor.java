/*
 * Visitor with one method per PHPT PSI interface. Each method forwards to the method for its
 * supertype, so overriding a general method also catches the specific kinds. The external, INI and
 * PHP name visits go to visitInjectedSectionName. The injected body goes to
 * visitPsiLanguageInjectionHost. The other element visits end in visitElement(PhpTElement), which
 * calls the platform's PsiElementVisitor.visitElement.
 */
package com.jetbrains.php.phpt.psi;

import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiLanguageInjectionHost;

import org.jetbrains.annotations.NotNull;

public class PhpTVisitor extends PsiElementVisitor {

  public void visitExternalSectionName(@NotNull PhpTExternalSectionName o) {
    // An external section name is also an injected section name, so a subclass can override either
    // method to handle it.
    visitInjectedSectionName(o);
  }

  public void visitIniSectionName(@NotNull PhpTIniSectionName o) {
    visitInjectedSectionName(o);
  }

  public void visitInjectedBody(@NotNull PhpTInjectedBody o) {
    visitPsiLanguageInjectionHost(o);
  }

  public void visitInjectedSection(@NotNull PhpTInjectedSection o) {
    visitElement(o);
  }

  public void visitInjectedSectionName(@NotNull PhpTInjectedSectionName o) {
    visitElement(o);
  }

  public void visitPhpSectionName(@NotNull PhpTPhpSectionName o) {
    visitInjectedSectionName(o);
  }

  public void visitSection(@NotNull PhpTSection o) {
    visitElement(o);
  }

  public void visitSectionBody(@NotNull PhpTSectionBody o) {
    visitElement(o);
  }

  public void visitSectionName(@NotNull PhpTSectionName o) {
    visitElement(o);
  }

  public void visitPsiLanguageInjectionHost(@NotNull PsiLanguageInjectionHost o) {
    // Here o is typed only as a PsiLanguageInjectionHost, not a PhpTElement. This call therefore
    // binds to PsiElementVisitor.visitElement(PsiElement), not to visitElement(PhpTElement) below,
    // so overriding that method does not see injected bodies.
    visitElement(o);
  }

  public void visitElement(@NotNull PhpTElement o) {
    // Passing on to the base visitor keeps its default handling for any element a subclass leaves
    // unhandled.
    super.visitElement(o);
  }

}

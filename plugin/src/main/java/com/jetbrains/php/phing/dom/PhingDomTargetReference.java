package com.jetbrains.php.phing.dom;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.LocalQuickFixProvider;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.DomManager;
import com.jetbrains.php.phing.dom.predefined.PhingPredefinedElement;
import com.jetbrains.php.phing.dom.predefined.PhingPredefinedProject;
import com.jetbrains.php.phing.dom.predefined.PhingPredefinedTarget;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A reference from an attribute value that lists target names to the targets. It resolves only
 * when every listed name does, and offers to create each missing target.
 */
public class PhingDomTargetReference implements PsiReference, LocalQuickFixProvider {
  private final PsiElement myElement;

  public PhingDomTargetReference(PsiElement element) {
    myElement = element;
  }

  @Override
  public PsiElement getElement() {
    return myElement;
  }

  @Override
  public TextRange getRangeInElement() {
    // The value text without its quotes.
    String text = myElement.getText();
    int length = text.length();
    boolean quoted = length >= 2 && (text.charAt(0) == '"' || text.charAt(0) == '\'');
    return quoted ? new TextRange(1, length - 1) : new TextRange(0, length);
  }

  private String getValue() {
    return getRangeInElement().substring(myElement.getText());
  }

  @Nullable
  private PhingPredefinedProject findProject() {
    XmlTag tag = myElement.getParent() == null ? null : (XmlTag)myElement.getParent().getParent();
    DomElement domElement = tag == null ? null : DomManager.getDomManager(myElement.getProject()).getDomElement(tag);
    return domElement instanceof PhingPredefinedElement ? ((PhingPredefinedElement)domElement).findPhingProject() : null;
  }

  @Nullable
  private TargetResolver.Result resolveAll() {
    PhingPredefinedProject project = findProject();
    return project == null ? null : TargetResolver.resolve(project, null, getValue());
  }

  @Override
  @Nullable
  public PsiElement resolve() {
    TargetResolver.Result result = resolveAll();
    if (result == null || !result.getUnresolvedNames().isEmpty()) return null;
    String first = getValue().split(",")[0];
    Pair<PhingPredefinedTarget, String> target = result.getResolvedTarget(first);
    return target == null ? null : target.getFirst().getXmlTag();
  }

  @Override
  @NotNull
  public String getCanonicalText() {
    return getValue();
  }

  @Override
  public PsiElement handleElementRename(String newElementName) {
    throw new IncorrectOperationException("rename");
  }

  @Override
  public PsiElement bindToElement(PsiElement element) {
    throw new IncorrectOperationException("bind");
  }

  @Override
  public boolean isReferenceTo(PsiElement element) {
    return element != null && element == resolve();
  }

  @Override
  public boolean isSoft() {
    return false;
  }

  @Override
  public LocalQuickFix[] getQuickFixes() {
    PhingPredefinedProject project = findProject();
    TargetResolver.Result result = resolveAll();
    if (project == null || result == null) return LocalQuickFix.EMPTY_ARRAY;
    List<String> names = result.getUnresolvedNames();
    LocalQuickFix[] fixes = new LocalQuickFix[names.size()];
    for (int i = 0; i < fixes.length; i++) {
      fixes[i] = new PhingCreateTargetQuickFix(project, names.get(i));
    }
    return fixes;
  }
}

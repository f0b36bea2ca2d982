/*
 * Splits an attribute value that lists target names into one reference per name, each covering
 * only that name's text. resolve reads the value's converted TargetResolver.Result on every call
 * and asks it for the name, so the target it finds follows the converter's current result.
 * Renaming and binding are refused. The create-target fix is offered only when the result carries
 * a project and the name does not resolve.
 */
package com.jetbrains.php.phing.dom;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.LocalQuickFixProvider;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.ElementManipulators;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.xml.GenericDomValue;
import com.jetbrains.php.phing.dom.predefined.PhingPredefinedProject;
import com.jetbrains.php.phing.dom.predefined.PhingPredefinedTarget;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A reference from one name of an attribute value that lists target names to its target, as the value's converter
 * resolved it (in the called build file for a phing task); it offers to create the target when missing.
 */
public class PhingDomTargetReference implements PsiReference, LocalQuickFixProvider {
  // A name: the text between two commas, without the white space around it.
  private static final Pattern NAME = Pattern.compile("[^,\\s]+(?:[^,]*[^,\\s])?");

  private final PsiElement myElement;
  private final TextRange myRange;
  private final GenericDomValue<TargetResolver.Result> myValue;

  private PhingDomTargetReference(PsiElement element, TextRange range, GenericDomValue<TargetResolver.Result> value) {
    myElement = element;
    myRange = range;
    myValue = value;
  }

  /**
   * One reference for each comma-separated name of the value.
   */
  public static PsiReference[] create(GenericDomValue<TargetResolver.Result> value, PsiElement element) {
    TextRange range = ElementManipulators.getValueTextRange(element);
    List<PsiReference> references = new ArrayList<>();
    // The matcher runs over the whole element text, limited to the value range, so its offsets are
    // already relative to the element. For example, with element text "a, my b", the value range
    // is 1 to 8 and the names are a (1 to 2) and my b (4 to 8), because inner spaces stay part of
    // a name.
    Matcher name = NAME.matcher(element.getText()).region(range.getStartOffset(), range.getEndOffset());
    while (name.find()) {
      references.add(new PhingDomTargetReference(element, new TextRange(name.start(), name.end()), value));
    }
    return references.toArray(PsiReference.EMPTY_ARRAY);
  }

  @Override
  public PsiElement getElement() {
    return myElement;
  }

  @Override
  public TextRange getRangeInElement() {
    return myRange;
  }

  @Override
  @Nullable
  public PsiElement resolve() {
    TargetResolver.Result result = myValue.getValue();
    // A missing result, or a name that the result cannot resolve, leaves the reference unresolved.
    Pair<PhingPredefinedTarget, String> target = result == null ? null : result.getResolvedTarget(getCanonicalText());
    return target == null ? null : target.getFirst().getXmlTag();
  }

  @Override
  @NotNull
  public String getCanonicalText() {
    // The name cut from the element by the range, without the spaces around it.
    return myRange.substring(myElement.getText());
  }

  @Override
  public PsiElement handleElementRename(String newElementName) {
    // Renaming through this reference is refused, as is binding below.
    throw new IncorrectOperationException("rename");
  }

  @Override
  public PsiElement bindToElement(PsiElement element) {
    throw new IncorrectOperationException("bind");
  }

  @Override
  public boolean isReferenceTo(PsiElement element) {
    // Compares by identity against a fresh resolve.
    return element != null && element == resolve();
  }

  @Override
  public boolean isSoft() {
    // Not soft, so an unresolved target name is reported by highlighting.
    return false;
  }

  @Override
  public LocalQuickFix[] getQuickFixes() {
    TargetResolver.Result result = myValue.getValue();
    PhingPredefinedProject project = result == null ? null : result.getProject();
    // Offers no fix when there is no project to add the target to, or when the name already
    // resolves.
    if (project == null || resolve() != null) return LocalQuickFix.EMPTY_ARRAY;
    return new LocalQuickFix[]{new PhingCreateTargetQuickFix(project, getCanonicalText())};
  }
}

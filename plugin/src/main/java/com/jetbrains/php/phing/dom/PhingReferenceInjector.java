package com.jetbrains.php.phing.dom;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.LocalQuickFixProvider;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.xml.ConvertContext;
import com.intellij.util.xml.DomReferenceInjector;
import com.intellij.util.xml.GenericDomValue;
import com.jetbrains.php.phing.dom.predefined.PhingPredefinedElement;
import com.jetbrains.php.phing.dom.predefined.PhingPredefinedProject;
import com.jetbrains.php.phing.dom.predefined.PhingPredefinedPropertyTask;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Expands ${name} property uses in attribute values, and makes each use a reference to its
 * property declaration.
 */
public class PhingReferenceInjector implements DomReferenceInjector {
  private static final Pattern PROPERTY_USE = Pattern.compile("\\$\\{([^}]*)}");

  /**
   * Replaces each ${name} declared in the project with its value; others stay as written.
   */
  @Override
  public String resolveString(@Nullable String unresolvedText, @NotNull ConvertContext context) {
    if (unresolvedText == null || !unresolvedText.contains("${")) return unresolvedText;
    PhingPredefinedElement element = PhingUtils.getInvocationBFDomElement(context);
    PhingPredefinedProject project = element == null ? null : element.findPhingProject();
    if (project == null) return unresolvedText;
    Matcher matcher = PROPERTY_USE.matcher(unresolvedText);
    StringBuilder result = new StringBuilder();
    while (matcher.find()) {
      PhingPredefinedPropertyTask property = findProperty(project, matcher.group(1));
      String value = property == null ? null : property.findValue().getStringValue();
      matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? matcher.group() : value));
    }
    matcher.appendTail(result);
    return result.toString();
  }

  @Override
  public PsiReference @NotNull [] inject(@Nullable String unresolvedText, @NotNull PsiElement element, @NotNull ConvertContext context) {
    PhingPredefinedElement domElement = PhingUtils.getInvocationBFDomElement(context);
    if (unresolvedText == null || domElement == null || domElement.findPhingProject() == null) return PsiReference.EMPTY_ARRAY;
    String text = element.getText();
    List<PsiReference> references = new ArrayList<>();
    Matcher matcher = PROPERTY_USE.matcher(text);
    while (matcher.find()) {
      references.add(new PropertyReference(element, domElement, new TextRange(matcher.start(1), matcher.end(1))));
    }
    return references.toArray(PsiReference.EMPTY_ARRAY);
  }

  @Nullable
  static PhingPredefinedPropertyTask findProperty(PhingPredefinedProject project, String name) {
    for (PhingPredefinedPropertyTask property : project.findProperties()) {
      if (name.equals(property.findName().getStringValue())) return property;
    }
    return null;
  }

  private static final class PropertyReference implements PsiReference, LocalQuickFixProvider {
    private final PsiElement myElement;
    private final PhingPredefinedElement myDomElement;
    private final TextRange myRange;

    private PropertyReference(PsiElement element, PhingPredefinedElement domElement, TextRange range) {
      myElement = element;
      myDomElement = domElement;
      myRange = range;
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
    public PsiElement resolve() {
      PhingPredefinedPropertyTask property = findProperty(myDomElement.findPhingProject(), getCanonicalText());
      return property == null ? null : property.getXmlTag();
    }

    @Override
    @NotNull
    public String getCanonicalText() {
      return myRange.substring(myElement.getText());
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
      return new LocalQuickFix[]{new PhingCreatePropertyQuickFix(myDomElement, getCanonicalText())};
    }
  }
}

/*
 * Registers Phing build files with the DOM framework: the root tag project maps to
 * PhingPredefinedProject, a reference injector is installed at initialisation, and an annotator
 * reports errors from tag-defining elements. A file is accepted only when the base check passes
 * and isPhingFile agrees.
 */
package com.jetbrains.php.phing.dom;

import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.xml.XmlDocument;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.PlatformUtils;
import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.DomFileDescription;
import com.intellij.util.xml.highlighting.DomElementAnnotationHolder;
import com.intellij.util.xml.highlighting.DomElementsAnnotator;
import com.jetbrains.php.phing.dom.predefined.PhingPredefinedProject;
import com.jetbrains.php.phing.dom.predefined.PhingPredefinedTagDefiningNamedElement;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhingDomFileDescription extends DomFileDescription<PhingPredefinedProject> {

  /**
   * The only root tag name this description accepts.
   */
  @NonNls private static final String ROOT_TAG_NAME = "project";

  public PhingDomFileDescription() {
    super(PhingPredefinedProject.class, ROOT_TAG_NAME);
  }

  @Override
  protected void initializeFileDescription() {
    registerReferenceInjector(new PhingReferenceInjector());
  }

  @Override
  public boolean isMyFile(@NotNull XmlFile file, @Nullable Module module) {
    // Both checks must pass; a project root alone is not enough.
    return super.isMyFile(file, module) && isPhingFile(file);
  }

  public static boolean isPhingFile(XmlFile xmlFile) {
    XmlDocument document = xmlFile.getDocument();
    if (document != null) {
      XmlTag tag = document.getRootTag();
      if (tag != null) {
        // Outside IntelliJ IDEA Ultimate, a top-level project tag that has both name and default
        // is enough, so the start tag project name="a" default="b" qualifies, while one without
        // default does not.
        if (!PlatformUtils.isIdeaUltimate() &&
            ROOT_TAG_NAME.equals(tag.getName()) && tag.getContext() instanceof XmlDocument && //only project tag
            (tag.getAttributeValue("name") != null) &&
            (tag.getAttributeValue("default") != null)) {
          return true;
        }
      }
      // Otherwise, a file explicitly marked as Phing qualifies; the original file's virtual file
      // is checked, so a copy is judged by its original.
      VirtualFile vFile = xmlFile.getOriginalFile().getVirtualFile();
      if (vFile != null) {
        if (PhingUtils.isPhingMarkedFile(vFile)) {
          return true;
        }
      }
    }
    // A file with no XML document is never a Phing file.
    return false;
  }

  @Override
  public DomElementsAnnotator createAnnotator() {
    return new PhingTagDefAnnotator();
  }

  private static class PhingTagDefAnnotator implements DomElementsAnnotator {
    @SuppressWarnings("unchecked")
    @Override
    public void annotate(final DomElement element, final DomElementAnnotationHolder holder) {
      // Any tag-defining element that reports an error message gets it shown as an error on the
      // whole element.
      if (element instanceof PhingPredefinedTagDefiningNamedElement) {
        PhingPredefinedTagDefiningNamedElement namedElement = (PhingPredefinedTagDefiningNamedElement)element;
        String errorMessage = namedElement.getErrorMessage();
        if (errorMessage != null) {
          holder.createProblem(element, HighlightSeverity.ERROR, errorMessage);
        }
      }
    }
  }
}

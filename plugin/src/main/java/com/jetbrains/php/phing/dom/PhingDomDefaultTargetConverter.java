/*
 * Converts a Phing attribute that names targets into a resolved result and back, and supplies the
 * references that the editor uses for it. fromString finds the DOM element being converted and its
 * enclosing project. If the value sits inside a phing task, targets are looked up in the project
 * of the file that task names: its phing file first, then its buildfile. Otherwise they are looked
 * up in the enclosing project. The raw text is stored on the result, so toString can return it
 * unchanged.
 */
package com.jetbrains.php.phing.dom;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiReference;
import com.intellij.util.xml.ConvertContext;
import com.intellij.util.xml.Converter;
import com.intellij.util.xml.CustomReferenceConverter;
import com.intellij.util.xml.GenericDomValue;
import com.jetbrains.php.phing.dom.predefined.PhingPredefinedElement;
import com.jetbrains.php.phing.dom.predefined.PhingPredefinedPhingTask;
import com.jetbrains.php.phing.dom.predefined.PhingPredefinedProject;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Converter for a string containing target references.
 */
public class PhingDomDefaultTargetConverter extends Converter<TargetResolver.Result> implements CustomReferenceConverter<TargetResolver.Result> {

  /**
   * One PhingDomTargetReference for each target named in the attribute value.
   */
  public PsiReference@NotNull [] createReferences(GenericDomValue<TargetResolver.Result> value, PsiElement element, ConvertContext context) {
    // Reference creation is handed to PhingDomTargetReference.create with both the DOM value and
    // its PSI element.
    @SuppressWarnings("UnnecessaryLocalVariable") final PsiReference[] references = PhingDomTargetReference.create(value, element);
    return references;
  }

  @Nullable
  @Override
  public TargetResolver.Result fromString(@Nullable @NonNls String value, @NotNull ConvertContext context) {
    // Without a DOM element or a value there is nothing to resolve, so conversion yields null.
    PhingPredefinedElement element = PhingUtils.getInvocationBFDomElement(context);
    if (element == null || value == null) return null;
    PhingPredefinedProject project = element.findPhingProject();
    // A value outside any Phing project resolves to null, even when the search would use another
    // file's project.
    if (project == null) return null;
    // Passing false lets the element itself match, so a value placed directly on the phing task is
    // handled too.
    PhingPredefinedPhingTask phingDomPhing = element.getParentOfType(PhingPredefinedPhingTask.class, false);
    PhingPredefinedProject projectToSearchFrom = null;
    if (phingDomPhing != null) {
      // Only a target that resolves to a PsiFile counts, so a directory or an unresolved path
      // leaves the search project null.
      PsiFileSystemItem phingFile = phingDomPhing.findPhingFile().getValue();
      projectToSearchFrom = phingFile instanceof PsiFile
                            ? PhingUtils.getPhingDomProjectForcePhingFile(((PsiFile)phingFile)) : null;
      // Falls back to the buildfile attribute when the phing file gives no project.
      if (projectToSearchFrom == null) {
        PsiFileSystemItem buildFile = phingDomPhing.findBuildfile().getValue();
        projectToSearchFrom = buildFile instanceof PsiFile
                              ? PhingUtils.getPhingDomProjectForcePhingFile(((PsiFile)buildFile)) : null;
      }
    }
    else {
      projectToSearchFrom = project;
    }

    // When a phing task names no usable file, conversion yields null rather than searching the
    // current project.
    if (projectToSearchFrom == null) return null;
    final TargetResolver.Result result = TargetResolver.resolve(projectToSearchFrom, null, value);
    // Keeping the raw value lets toString give back exactly what was typed, so a round trip does
    // not rewrite the attribute.
    result.setRefsString(value);
    return result;
  }

  @Nullable
  @Override
  public String toString(@Nullable TargetResolver.Result target, @NotNull ConvertContext context) {
    return target != null ? target.getRefsString() : null;
  }
}

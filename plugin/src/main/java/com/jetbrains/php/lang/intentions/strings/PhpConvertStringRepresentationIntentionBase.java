/*
 * Base for intentions that convert a string expression from one representation to another. A parts
 * supplier finds the element at the caret and splits it into parts, and a converter builds the new
 * expression from those parts. isAvailable asks the supplier for the target and whether it
 * applies, then gives subclasses a hook to inspect the parts. invoke repeats the lookup instead of
 * caching it, so nothing is kept between the two calls.
 */
package com.jetbrains.php.lang.intentions.strings;

import com.intellij.codeInsight.intention.BaseElementAtCaretIntentionAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.intentions.strings.converters.PhpStringPartDescriptor;
import com.jetbrains.php.lang.intentions.strings.converters.PhpStringRepresentationConverter;
import com.jetbrains.php.lang.intentions.strings.converters.PhpStringRepresentationPartsSupplier;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public abstract class PhpConvertStringRepresentationIntentionBase<F extends PsiElement, T extends PsiElement> extends BaseElementAtCaretIntentionAction {

  @Override
  public boolean isAvailable(@NotNull Project project, @NotNull Editor editor, @NotNull PsiElement element) {
    final PhpStringRepresentationPartsSupplier<F> fromRepresentationPartsSupplier = getFromRepresentationPartsSupplier();
    final F targetElement = fromRepresentationPartsSupplier.getTargetElement(element);
    if (targetElement == null) return false;
    return fromRepresentationPartsSupplier.isAvailable(targetElement, editor)
           && isAvailable(project, targetElement, fromRepresentationPartsSupplier.getStringParts(targetElement, editor));
  }

  /**
   * Check more parts specific to the concrete string representation
   */
  protected boolean isAvailable(Project project, F targetElement, List<PhpStringPartDescriptor> parts) {
    return true;
  }

  @Override
  public void invoke(@NotNull Project project, @NotNull Editor editor, @NotNull PsiElement element) throws IncorrectOperationException {
    F targetElement = getFromRepresentationPartsSupplier().getTargetElement(element);
    if (targetElement == null) return;
    // Only the PSI elements of the descriptors are passed on to the converter.
    List<PsiElement> parts =
      ContainerUtil.map(getFromRepresentationPartsSupplier().getStringParts(targetElement, editor), PhpStringPartDescriptor::getElement);
    // The whole target is replaced by the single expression the converter creates.
    targetElement.replace(getToConverter().createExpression(project, parts));
  }

  /**
   * Source side: locates the element of type F at the caret and yields its parts.
   */
  protected abstract PhpStringRepresentationPartsSupplier<F> getFromRepresentationPartsSupplier();

  /**
   * Target side: builds an expression of type T from the parts.
   */
  protected abstract PhpStringRepresentationConverter<T> getToConverter();
}

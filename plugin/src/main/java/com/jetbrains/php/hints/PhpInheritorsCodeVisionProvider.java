/*
 * Supplies the code vision hint that counts subclasses, implementations or trait users of PHP
 * classes and overriders of class members, and handles clicks on it. acceptsElement chooses where
 * a hint may appear. getHint counts matches up to a configurable limit, and getText turns that
 * count into a localized message. Before counting, navigating or logging, elements pass through
 * PhpReferencesCodeVisionProvider.adjustElement, so all three work on the same target.
 */
package com.jetbrains.php.hints;

import com.intellij.codeInsight.codeVision.CodeVisionRelativeOrdering;
import com.intellij.codeInsight.hints.codeVision.InheritorsCodeVisionProvider;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.options.advanced.AdvancedSettings;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.RenameableFakePsiElement;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpLineMarkerProvider;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocPsiElement;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassAlias;
import com.jetbrains.php.lang.psi.elements.PhpClassFieldsList;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpEnumCase;

import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * @see InheritorsCodeVisionProvider
 */
public class PhpInheritorsCodeVisionProvider extends InheritorsCodeVisionProvider {
  static final String ID = "php.inheritors";

  @Override
  public boolean acceptsFile(@NotNull PsiFile file) {
    return file instanceof PhpFile;
  }

  @Override
  public boolean acceptsElement(@NotNull PsiElement element) {
    // Because && binds tighter than ||, three cases are accepted: a named, non-alias, non-enum
    // class; a field list with exactly one field; or a class member that is not an enum case,
    // field, doc element or fake element.
    return element instanceof PhpClass && !((PhpClass)element).isAnonymous()
           && !(element instanceof PhpClassAlias) && !((PhpClass)element).isEnum()
           || element instanceof PhpClassFieldsList && ((PhpClassFieldsList)element).getFields().size() == 1
           || element instanceof PhpClassMember &&
              !(element instanceof PhpEnumCase) &&
              !(element instanceof Field) &&
              !(element instanceof PhpDocPsiElement) &&
              !(element instanceof RenameableFakePsiElement);
  }

  @Override
  public @Nullable String getHint(@NotNull PsiElement element, @NotNull PsiFile file) {
    // A one-element array lets the lambdas below increment the count.
    final int[] count = new int[1];
    final int limit = AdvancedSettings.getInt("php.code.vision.hierarchy.limit");
    String previewHint = PhpReferencesCodeVisionProvider.getHintForPreview(file, element, true);
    if (previewHint != null) return previewHint;

    if (PhpReferencesCodeVisionProvider.adjustElement(element) instanceof PhpClassMember member) {
      PhpClass clazz = member.getContainingClass();
      // A member without a containing class gets no hint, and the class branch below is not tried.
      if (clazz != null) {
        PhpClassHierarchyUtils.processOverridingMembers(member, (curMember, subClass, baseClass) ->
        {
          count[0]++;
          // Returning false once the count passes the limit stops the walk. With a limit of 10 the
          // count ends at 11, so getText shows 10 and flags the overflow.
          return count[0] <= limit;
        });
        return getText(count[0], member, clazz, "code.vision.overrides.hint", limit);
      }
    }
    else if (element instanceof PhpClass clazz) {
      PhpIndex phpIndex = PhpIndex.getInstance(element.getProject());
      if (clazz.isTrait()) {
        // Trait usages are counted in full without the limit, but getText still caps the number
        // shown.
        count[0] = phpIndex.getTraitUsages(clazz).size();
      }
      else {
        phpIndex.processAllSubclasses(clazz.getFQN(), ph -> ++count[0] <= limit);
      }
      return getText(count[0], clazz, clazz, "code.vision.inheritors.hint", limit);
    }

    return null;
  }

  @Nullable
  @Nls
  private static String getText(final int count,
                                final PsiElement element,
                                final PhpClass elementClass,
                                final String inheritorsHintKey,
                                final int limit) {
    // Zero matches produce no hint at all.
    if (count <= 0) {
      return null;
    }

    int countOutput = Math.min(count, limit);
    boolean hasCountOverflow = count > limit;
    // The trait wording applies only to the trait itself. The interface wording covers both an
    // interface and members of one, since elementClass is the member's containing class. The last
    // argument tells the message whether the shown number was capped.
    if (element == elementClass && elementClass.isTrait()) {
      return PhpBundle.message("code.vision.used.in.hint", countOutput, hasCountOverflow ? 1 : 0);
    }
    else if (elementClass.isInterface()) {
      return PhpBundle.message("code.vision.implementations.hint", countOutput, hasCountOverflow ? 1 : 0);
    }
    else {
      return PhpBundle.message(inheritorsHintKey, countOutput, hasCountOverflow ? 1 : 0);
    }
  }

  @Override
  public void handleClick(@NotNull Editor editor, @NotNull PsiElement element, @Nullable MouseEvent event) {
    element = PhpReferencesCodeVisionProvider.adjustElement(element);
    // Anything that is not a class is cast to PhpClassMember, so adjustElement must yield a member
    // for every other accepted element.
    if (element instanceof PhpClass) {
      new PhpLineMarkerProvider.PhpClassGutterIconNavigationHandler((PhpClass)element).navigate(event, element);
    }
    else {
      new PhpLineMarkerProvider.PhpMemberGutterIconNavigationHandler(
        (PhpClassMember)element,
        PhpLineMarkerProvider::findChildrenMembers
      ).navigate(event, element);
    }
  }

  @Override
  public void logClickToFUS(@NotNull final PsiElement element, @NotNull final String hint) {
    // The adjusted element is logged so the recorded location matches the element the hint was
    // computed for.
    PhpCodeVisionUsageCollector.logInheritorsHintClicked(PhpReferencesCodeVisionProvider.adjustElement(element), hint);
  }

  @Override
  public @NotNull List<CodeVisionRelativeOrdering> getRelativeOrderings() {
    // This provider declares no ordering relative to other providers.
    return Collections.emptyList();
  }

  @NotNull
  @Override
  public String getId() {
    return ID;
  }
}

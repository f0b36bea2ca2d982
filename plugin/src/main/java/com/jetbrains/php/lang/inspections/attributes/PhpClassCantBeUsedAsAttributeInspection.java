/*
 * An inspection for PHP 8.0 and later that flags attribute usages whose class is found in the
 * index but has no \Attribute attribute on any of its indexed declarations. A usage whose class
 * cannot be resolved is not reported. When exactly one declaration exists, the problem carries a
 * quick fix. The fix looks the class up again by FQN and prepends an attribute list naming
 * \Attribute to it. Its preview shows the same change as a text diff on the class header.
 */
package com.jetbrains.php.lang.inspections.attributes;

import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpAttributesList;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpClassCantBeUsedAsAttributeInspection extends PhpInspection {
  /**
   * Fully qualified name of the marker attribute, always compared through equalsClassNames rather
   * than plain string equality.
   */
  public static final String ROOT_ATTRIBUTE = "\\Attribute";

  @Override
  protected @Nullable PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    return PhpLanguageLevel.PHP800;
  }

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpAttribute(PhpAttribute attribute) {
        String fqn = attribute.getFQN();
        // Usages of the marker itself are skipped, since \Attribute is the root that every other
        // attribute class must carry.
        if (PhpLangUtil.equalsClassNames(ROOT_ATTRIBUTE, fqn)) return;
        Collection<PhpClass> classes = PhpIndex.getInstance(holder.getProject()).getAnyByFQN(fqn);
        // An empty index result means the class is unresolved, so nothing can be said about it and
        // nothing is reported.
        if (fqn != null && !classes.isEmpty()) {
          // With several same-FQN declarations, one carrying the marker is enough to suppress the
          // warning.
          if (classes.stream().noneMatch(c -> rootAttributes(c).findAny().isPresent())) {
            ClassReference reference = attribute.getClassReference();
            if (reference != null) {
              // The fix edits the first class the index returns for the FQN, so it is offered only
              // when that class is the sole candidate.
              LocalQuickFix[] fixes = classes.size() == 1 ? new LocalQuickFix[]{new PhpAddRootAttributeQuickFix(fqn)} : LocalQuickFix.EMPTY_ARRAY;
              holder.registerProblem(reference, PhpBundle.message("inspection.message.class.does.not.have.attribute", reference.getName()),
                                     fixes);
            }
          }
        }
      }
    };
  }

  /**
   * Yields the class's own attributes that name \Attribute; an empty stream means the class is not
   * marked.
   */
  public static Stream<PhpAttribute> rootAttributes(PhpClass c) {
    return c.getAttributes().stream().filter(attr -> PhpLangUtil.equalsClassNames(attr.getFQN(), ROOT_ATTRIBUTE));
  }

  private static class PhpAddRootAttributeQuickFix implements LocalQuickFix {
    private final String myFqn;

    private PhpAddRootAttributeQuickFix(String fqn) {
      myFqn = fqn;
    }

    @IntentionFamilyName
    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.add.attribute.attribute");
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      // The target is re-resolved from the stored FQN rather than from the descriptor, and the fix
      // does nothing if it no longer resolves.
      PhpClass phpClass = getClass(project);
      if (phpClass == null) return;
      PhpAttributesList list = createAttributeList(project, phpClass);
      // Adding before the first child places the attribute list ahead of the whole class
      // declaration.
      phpClass.addBefore(list, phpClass.getFirstChild());
    }

    @Override
    public @NotNull IntentionPreviewInfo generatePreview(@NotNull Project project, @NotNull ProblemDescriptor previewDescriptor) {
      PhpClass phpClass = getClass(project);
      if (phpClass == null) return IntentionPreviewInfo.EMPTY;
      PhpAttributesList list = createAttributeList(project, phpClass);
      String classPrefix = getClassPrefix(phpClass);
      // The file is not edited for the preview: for an interface Foo, the text "interface Foo" is
      // shown replaced by the list text, a space, then "interface Foo".
      return new IntentionPreviewInfo.CustomDiff(PhpFileType.INSTANCE, phpClass.getContainingFile().getName(), classPrefix,
                                                 list.getText() + " " + classPrefix);
    }

    /**
     * Kind checks run as interface, then trait, then enum, with class as the default; modifiers
     * such as abstract are not included.
     */
    private static @NotNull String getClassPrefix(PhpClass phpClass) {
      String prefix = "class";
      if (phpClass.isInterface()) prefix = "interface";
      else if (phpClass.isTrait()) prefix = "trait";
      else if (phpClass.isEnum()) prefix = "enum";
      return prefix + " " + phpClass.getName();
    }

    private PhpClass getClass(@NotNull Project project) {
      return ContainerUtil.getFirstItem(PhpIndex.getInstance(project).getAnyByFQN(myFqn));
    }

    private static @NotNull PhpAttributesList createAttributeList(@NotNull Project project, PhpClass phpClass) {
      // When no scope for use statements is found, the class itself is used as the scope in which
      // \Attribute is qualified.
      PhpPsiElement scope = ObjectUtils.notNull(PhpCodeInsightUtil.findScopeForUseOperator(phpClass), phpClass);
      return PhpPsiElementFactory
        .createAttributesList(project, PhpCodeInsightUtil.createQualifiedName(scope, ROOT_ATTRIBUTE));
    }
  }
}

/*
 * Reports a PHP attribute whose class is found in the index but none of whose declarations carries
 * the root #[\Attribute] marker. The visitor resolves the attribute's FQN through PhpIndex and
 * accepts it if any matching class is marked; otherwise it flags the class reference.
 * rootAttributes is the shared test for the marker. When exactly one class matches, the quick fix
 * looks that class up again by the same FQN and prepends an #[\Attribute] list to it.
 */
package com.jetbrains.php.lang.inspections.attributes;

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
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpClassCantBeUsedAsAttributeInspection extends PhpInspection {
  public static final String ROOT_ATTRIBUTE = "\\Attribute";

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpAttribute(PhpAttribute attribute) {
        String fqn = attribute.getFQN();
        // \Attribute itself is the root marker, so a usage of it is never reported.
        if (PhpLangUtil.equalsClassNames(ROOT_ATTRIBUTE, fqn)) {
          return;
        }

        Collection<PhpClass> classes = PhpIndex.getInstance(holder.getProject()).getAnyByFQN(fqn);
        // An FQN that resolves to no class is not reported, since only a known class can be tested
        // for the marker.
        if (fqn == null || classes.isEmpty()) {
          return;
        }

        // When several declarations share the FQN, one marked declaration is enough to accept the
        // usage.
        if (ContainerUtil.exists(classes, aClass -> rootAttributes(aClass).findAny().isPresent())) return;

        ClassReference reference = attribute.getClassReference();
        if (reference == null) {
          return;
        }

        // The fix is offered only for a single match, because applyFix edits the first class found
        // by the FQN and with two or more it could not tell which one was meant.
        LocalQuickFix[] fixes = classes.size() == 1
                                ? new LocalQuickFix[]{new PhpAddRootAttributeQuickFix(fqn)}
                                : LocalQuickFix.EMPTY_ARRAY;

        holder.registerProblem(reference,
                               PhpBundle.message("inspection.message.class.does.not.have.attribute", reference.getName()),
                               fixes);
      }
    };
  }

  /**
   * Compares each attribute's FQN with \Attribute through equalsClassNames rather than plain
   * string equality; an empty stream means the class carries no marker.
   */
  public static Stream<PhpAttribute> rootAttributes(PhpClass phpClass) {
    return phpClass.getAttributes().stream().filter(attribute -> PhpLangUtil.equalsClassNames(attribute.getFQN(), ROOT_ATTRIBUTE));
  }

  @Override
  protected @Nullable PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    // Attributes exist only from PHP 8.0, so the inspection does not run below that level.
    return PhpLanguageLevel.PHP800;
  }

  private static class PhpAddRootAttributeQuickFix implements LocalQuickFix {
    private final String myFqn;

    private PhpAddRootAttributeQuickFix(String fqn) {myFqn = fqn;}

    @Override
    public @IntentionFamilyName @NotNull String getFamilyName() {return PhpBundle.message("intention.family.name.add.attribute.attribute");}

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      // Resolves the class again at apply time from the stored FQN instead of holding a PSI
      // element; if none is found, nothing is changed.
      PhpClass phpClass = ContainerUtil.getFirstItem(PhpIndex.getInstance(project).getAnyByFQN(myFqn));
      if (phpClass == null) return;

      // Builds the qualified name relative to the scope where use statements apply, falling back
      // to the class itself, so the inserted name can be shortened when an import allows it.
      PhpPsiElement scope = ObjectUtils.notNull(PhpCodeInsightUtil.findScopeForUseOperator(phpClass), phpClass);

      // Inserting before the first child puts the new attribute list ahead of the whole class
      // declaration.
      phpClass.addBefore(
        PhpPsiElementFactory.createAttributesList(project, PhpCodeInsightUtil.createQualifiedName(scope, ROOT_ATTRIBUTE)),
        phpClass.getFirstChild());
    }
  }
}

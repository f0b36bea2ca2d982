/*
 * Reports every attribute on a declaration whose class appears more than once there, unless the
 * attribute class's declaration marks it repeatable. The visitor runs doCheck on each attributes
 * owner and leaves fields to an empty handler. doCheck groups the attributes by lowercased fully
 * qualified name and keeps only groups with more than one member. It then resolves each group's
 * root attribute declarations through PhpInapplicableAttributeTargetDeclarationInspection and
 * looks for IS_REPEATABLE among their arguments.
 */
package com.jetbrains.php.lang.inspections.attributes;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpAttributesOwner;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.List;
import java.util.Map;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

public class PhpAttributeIsNotRepeatableInspection extends PhpInspection {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      // Fields get no check from this visitor.
      @Override
      public void visitPhpField(Field field) {

      }

      @Override
      public void visitPhpElement(@NotNull PhpPsiElement element) {
        if (element instanceof PhpAttributesOwner) {
          doCheck((PhpAttributesOwner)element);
        }
      }

      private void doCheck(@NotNull PhpAttributesOwner owner) {
        // Keys are lowercased because PHP class names ignore case, so #[Foo] and #[\foo] fall into
        // one group of two. A null FQN becomes an empty key, and that group is dropped.
        List<List<@NotNull PhpAttribute>> repeatedAttributes = StreamEx.of(owner.getAttributes())
          .groupingBy(attr -> StringUtil.notNullize(StringUtil.toLowerCase(attr.getFQN())))
          .entrySet()
          .stream()
          .filter((e) -> StringUtil.isNotEmpty(e.getKey()))
          .map(Map.Entry::getValue)
          .filter(duplicates -> duplicates.size() > 1)
          .toList();

        for (List<PhpAttribute> attributes : repeatedAttributes) {
          List<@NotNull PhpAttribute> rootAttributes = attributes.stream()
            .flatMap(attr -> PhpInapplicableAttributeTargetDeclarationInspection.getRootAttributes(attr).stream()).toList();
          // A group whose root attributes come back empty is skipped without a report.
          if (rootAttributes.isEmpty()) {
            continue;
          }
          // One root declaration carrying IS_REPEATABLE among its argument values is enough to
          // allow the repeats.
          boolean isRepeatable = ContainerUtil.exists(rootAttributes,
                                                      attr -> PhpInapplicableAttributeTargetDeclarationInspection.existsRootDeclaration(attr.getArgumentsValues(), "IS_REPEATABLE"));

          if (!isRepeatable) {
            // Every attribute in the group is reported, including the first occurrence.
            for (PhpAttribute attribute : attributes) {
              holder.registerProblem(attribute, PhpBundle.message("inspection.message.attribute.is.not.repeatable"));
            }
          }
        }
      }
    };
  }
}

/*
 * Reports attributes repeated on one declaration when their attribute class is not declared
 * repeatable. The visitor checks every attribute owner except fields and groups the owner's
 * attributes by case-insensitive fully qualified name. For each group of two or more, it looks up
 * root attribute declarations through PhpInapplicableAttributeTargetDeclarationInspection to see
 * whether any of them declares IS_REPEATABLE.
 */
package com.jetbrains.php.lang.inspections.attributes;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpAttributesOwner;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

public class PhpAttributeIsNotRepeatableInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpField(Field field) {
        // fields are not checked
      }

      @Override
      public void visitPhpElement(PhpPsiElement element) {
        if (element instanceof PhpAttributesOwner) {
          doCheck((PhpAttributesOwner)element);
        }
      }

      private void doCheck(@NotNull PhpAttributesOwner owner) {
        // PHP class names are case-insensitive, so keys are lower-cased; attributes without an FQN
        // fall under the empty key, which is dropped. For #[Foo] #[foo] #[Bar] in one namespace,
        // only the two Foo attributes form a group.
        List<List<@NotNull PhpAttribute>> repeatedAttributes = StreamEx.of(owner.getAttributes())
          .groupingBy(attr -> StringUtil.notNullize(StringUtil.toLowerCase(attr.getFQN()))).entrySet().stream()
          .filter(e -> StringUtil.isNotEmpty(e.getKey()))
          .map(Map.Entry::getValue)
          .filter(duplicates -> duplicates.size() > 1)
          .collect(Collectors.toList());

        for (List<PhpAttribute> attributes : repeatedAttributes) {
          List<@NotNull PhpAttribute> rootAttributes = attributes.stream()
            .flatMap(attr -> PhpInapplicableAttributeTargetDeclarationInspection.getRootAttributes(attr).stream())
            .collect(Collectors.toList());
          // With no root declaration found, repeatability cannot be decided and the group is left
          // unreported.
          if (rootAttributes.isEmpty()) {
            continue;
          }
          boolean isRepeatable = rootAttributes
            .stream().anyMatch(attr -> PhpInapplicableAttributeTargetDeclarationInspection.existsRootDeclaration(attr.getArguments(), "IS_REPEATABLE"));
          if (!isRepeatable) {
            // Every attribute in the group is marked, including the first occurrence.
            for (PhpAttribute attribute : attributes) {
              holder.registerProblem(attribute, PhpBundle.message("inspection.message.attribute.is.not.repeatable"));
            }
          }
        }
      }
    };
  }
}

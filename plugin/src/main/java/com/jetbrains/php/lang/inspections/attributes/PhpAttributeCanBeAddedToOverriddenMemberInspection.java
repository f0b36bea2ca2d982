/*
 * Reports attributes on a PHP 8 method or its parameters that an overriding method lacks, and
 * offers a fix that copies the attribute onto the overriding member. The visitor and both fix
 * entry points go through processOverridingAttributes. It gathers the method's own attributes and
 * its parameter attributes by position, walks every overriding method, and passes each attribute
 * whose class name is absent on the matching overriding member to a consumer. The fix re-runs that
 * walk from the reported attribute's method and inserts a copy whose references are first expanded
 * to fully qualified names and then shortened with imports.
 */
package com.jetbrains.php.lang.inspections.attributes;

import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpAttributesList;
import com.jetbrains.php.lang.psi.elements.PhpAttributesOwner;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.refactoring.move.constant.PhpMoveFileConstantProcessor;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.function.BiConsumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpAttributeCanBeAddedToOverriddenMemberInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpMethod(Method originalMethod) {
        // When several overriding methods lack the same attribute, the consumer receives it once
        // per method, but the problem is anchored on the original attribute. This set keeps it to
        // one registration: #[A] missing from two subclasses gives two callbacks and one problem.
        Collection<PhpAttribute> processed = new HashSet<>();

        processOverridingAttributes(originalMethod, (owner, attribute) -> {
          if (!processed.add(attribute)) {
            return;
          }
          // The code treats the attribute's grandparent, past the attributes list, as its owner. A
          // Method owner selects the method message and fix; any other owner is handled as a
          // parameter.
          final boolean isMethod = attribute.getParent().getParent() instanceof Method;
          final String message = isMethod
                                 ? PhpBundle.message("attribute.can.be.added.to.overridden.method")
                                 : PhpBundle.message("attribute.can.be.added.to.overridden.parameter");
          LocalQuickFix fix = isMethod ? getFix(originalMethod) : PhpAddAttributeToOverriddenEntityQuickFix.PARAMETER_INSTANCE;

          // For a non-abstract method in the editor the problem is only INFORMATION, so the fix is
          // offered without a visible warning. Abstract methods and batch runs get the default
          // highlight.
          if (!originalMethod.isAbstract() && isOnTheFly) {
            holder.registerProblem(attribute, message, ProblemHighlightType.INFORMATION, fix);
          } else {
            holder.registerProblem(attribute, message, fix);
          }
        });
      }

      private static @NotNull LocalQuickFix getFix(Method originalMethod) {
        return originalMethod.isAbstract() ? PhpAddAttributeToOverriddenEntityQuickFix.ABSTRACT_METHOD_INSTANCE : PhpAddAttributeToOverriddenEntityQuickFix.METHOD_INSTANCE;
      }
    };
  }

  /**
   * Returns early when neither the method nor any parameter carries attributes, which skips the
   * hierarchy search. The callback returns true so every overriding method is visited.
   */
  private static void processOverridingAttributes(Method method, BiConsumer<PhpAttributesOwner, PhpAttribute> consumer) {
    Collection<PhpAttribute> attributes = method.getAttributes();
    Int2ObjectMap<Collection<PhpAttribute>> parametersAttributes = getParametersWithIndicesAttributes(method);

    if (attributes.isEmpty() && parametersAttributes.isEmpty()) {
      return;
    }

    PhpClassHierarchyUtils.processOverridingMethods(method, (member, subClass, baseClass) -> {
      processOverridingAttributes(attributes, member, consumer);
      processOverridingParameterAttributes(parametersAttributes, member, consumer);
      return true;
    });
  }

  /**
   * Keys are parameter positions, and only parameters that have attributes get an entry. For
   * f(#[A] $x, $y, #[B] $z) the map is {0: [A], 2: [B]}.
   */
  private static @NotNull Int2ObjectMap<Collection<PhpAttribute>> getParametersWithIndicesAttributes(Method method) {
    Int2ObjectMap<Collection<PhpAttribute>> parametersAttributes = new Int2ObjectOpenHashMap<>();
    Parameter[] parameters = method.getParameters();

    for (int i = 0; i < parameters.length; i++) {
      Collection<PhpAttribute> paramAttributes = parameters[i].getAttributes();

      if (!paramAttributes.isEmpty()) {
        parametersAttributes.put(i, paramAttributes);
      }
    }
    return parametersAttributes;
  }

  /**
   * Parameters are paired by position, not by name. Overriding parameters past the last key find
   * no entry, and original parameters beyond the overriding method's count are never checked.
   */
  private static void processOverridingParameterAttributes(Int2ObjectMap<Collection<PhpAttribute>> parametersAttributes,
                                                           Method method, BiConsumer<PhpAttributesOwner, PhpAttribute> consumer)
  {
    Parameter[] overridingParameters = method.getParameters();

    for (int i = 0; i < overridingParameters.length; i++) {
      if (parametersAttributes.containsKey(i)) {
        processOverridingAttributes(parametersAttributes.get(i), overridingParameters[i], consumer);
      }
    }
  }

  @Override
  protected @Nullable PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    // Attributes exist only from PHP 8.0 on.
    return PhpLanguageLevel.PHP800;
  }

  /**
   * An attribute counts as present when any attribute on the owner has an equal class name by
   * PhpLangUtil.equalsClassNames. Arguments are not compared, so #[A(1)] on the original and
   * #[A(2)] on the override produce no report.
   */
  private static void processOverridingAttributes(Collection<PhpAttribute> attributesToOverride, PhpAttributesOwner overridingAttributesOwner,
                                                  BiConsumer<PhpAttributesOwner, PhpAttribute> consumer)
  {
    final Collection<PhpAttribute> overridingAttributes = overridingAttributesOwner.getAttributes();

    for (PhpAttribute attributeToOverride : attributesToOverride) {
      if (!ContainerUtil.exists(overridingAttributes, overriding -> PhpLangUtil.equalsClassNames(attributeToOverride.getFQN(), overriding.getFQN()))) {
        consumer.accept(overridingAttributesOwner, attributeToOverride);
      }
    }
  }

  /**
   * Replaces class and constant references in the added attribute with short names, importing them where needed
   */
  public static void shortenClassReferences(PhpPsiElement addedAttribute) {
    final Collection<PhpReference> childrenToReplaceFQNs = getChildrenToReplaceFQNs(addedAttribute);

    for (PhpReference reference : childrenToReplaceFQNs) {
      PhpMoveFileConstantProcessor.replaceReferenceWithResolvedImport(reference.getProject(), addedAttribute, reference);
    }
  }

  /**
   * The three singletons differ only in family name. They share applyFix and generatePreview,
   * which recompute their targets from the descriptor instead of storing them.
   */
  private static abstract class PhpAddAttributeToOverriddenEntityQuickFix implements LocalQuickFix {
    private static final LocalQuickFix METHOD_INSTANCE = new PhpAddAttributeToOverriddenEntityQuickFix() {
      @Override
      public @NotNull @IntentionFamilyName String getFamilyName() {
        return PhpBundle.message("intention.family.name.add.attribute.to.overridden.method");
      }
    };
    private static final LocalQuickFix ABSTRACT_METHOD_INSTANCE = new PhpAddAttributeToOverriddenEntityQuickFix() {
      @Override
      public @NotNull @IntentionFamilyName String getFamilyName() {
        return PhpBundle.message("intention.family.name.add.attribute.to.overridden.method.of.abstract.method");
      }
    };
    private static final LocalQuickFix PARAMETER_INSTANCE = new PhpAddAttributeToOverriddenEntityQuickFix() {
      @Override
      public @NotNull @IntentionFamilyName String getFamilyName() {
        return PhpBundle.message("intention.family.name.add.attribute.to.overridden.parameter");
      }
    };

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      // The lookup is non-strict, so a start element that is the attribute itself is accepted.
      PhpAttribute attribute = PhpPsiUtil.getParentOfClass(descriptor.getStartElement(), false, PhpAttribute.class);

      if (attribute == null) {
        return;
      }
      final PhpAttributesOwner attributeOwner = (PhpAttributesOwner)attribute.getParent().getParent();
      // For a parameter attribute this finds the enclosing method, so the hierarchy walk starts
      // from the method in both cases.
      final Method method = PhpPsiUtil.getParentOfClass(attribute, Method.class);

      if (method == null) {
        return;
      }

      // The identity check keeps only the reported attribute. sameElements pairs a method only
      // with a method, and a parameter only with an overriding parameter of the same name. A
      // differently named parameter at the same position is reported but left unchanged here.
      processOverridingAttributes(method, (owner, missingAttribute) -> {
        // Members in read-only files are skipped without notice, while the other overriding
        // members still get the attribute.
        if (!owner.getContainingFile().isWritable()) {
          return;
        }
        if (missingAttribute != attribute || !sameElements(attributeOwner, owner)) {
          return;
        }

        PhpAttributesList attributesListToAdd = createAttributesListWithExpandedFQNs(project, attribute);
        // The attribute list is inserted before the member's first child so it precedes the
        // declaration. Its fully qualified references are then shortened, with imports added where
        // the target file needs them.
        shortenClassReferences((PhpPsiElement)owner.addBefore(attributesListToAdd, owner.getFirstChild()));
      });
    }

    @Override
    public @NotNull IntentionPreviewInfo generatePreview(@NotNull Project project, @NotNull ProblemDescriptor previewDescriptor) {
      PhpAttribute attribute = PhpPsiUtil.getParentOfClass(previewDescriptor.getStartElement(), false, PhpAttribute.class);

      if (attribute == null) {
        return IntentionPreviewInfo.EMPTY;
      }
      final PhpAttributesOwner attributeOwner = (PhpAttributesOwner)attribute.getParent().getParent();
      final Method method = PhpPsiUtil.getParentOfClass(attribute, Method.class);

      if (method == null) {
        return IntentionPreviewInfo.EMPTY;
      }

      // A Ref lets the lambda hand back a value. If several overriding members match, the last
      // one's diff wins, and EMPTY remains when none does.
      Ref<IntentionPreviewInfo> res = new Ref<>(IntentionPreviewInfo.EMPTY);

      processOverridingAttributes(method, (owner, missingAttribute) -> {
        if (missingAttribute != attribute || !sameElements(attributeOwner, owner)) {
          return;
        }

        PhpAttributesList attributesListToAdd = createAttributesListWithExpandedFQNs(project, attribute);
        // The diff shows the owner's text before and after, with the attribute list and a space
        // prepended.
        res.set(new IntentionPreviewInfo.CustomDiff(PhpFileType.INSTANCE, owner.getContainingFile().getName(), owner.getText(),
                                                    attributesListToAdd.getText() + " " + owner.getText()));
      });
      return res.get();
    }

    private static @NotNull PhpAttributesList createAttributesListWithExpandedFQNs(@NotNull Project project, PhpAttribute attribute) {
      // The copy is edited so the original attribute in the source file stays unchanged.
      PsiElement copy = attribute.copy();
      expandFQNsInCopyReferences(project, attribute, copy);
      return PhpPsiElementFactory.createAttributesList(project, copy.getText());
    }

    /**
     * Each reference in the copy is resolved through the original file. Its offset within the
     * copy, shifted by the attribute's start offset, gives the same spot in the source: a
     * reference at 2 in an attribute starting at 100 is looked up at 102. All replacements are
     * applied only after the loop, because replacing earlier would change the text ranges used for
     * later lookups. A null FQN leaves that reference as written.
     */
    private static void expandFQNsInCopyReferences(@NotNull Project project, PhpAttribute attribute, PsiElement copy) {
      Map<PhpReference, String> replacements = new HashMap<>();
      for (PhpReference reference : getChildrenToReplaceFQNs(copy)) {
        final PsiElement at = attribute.getContainingFile()
          .findElementAt(reference.getTextRange().shiftRight(attribute.getTextRange().getStartOffset()).getStartOffset());
        final PhpReference ref = PhpPsiUtil.getParentOfClass(at, false, PhpReference.class);
        assert ref != null;

        String fqn = ref.getFQN();

        if (fqn != null) {
          replacements.put(reference, fqn);
        }
      }
      for (Map.Entry<PhpReference, String> entry : replacements.entrySet()) {
        entry.getKey().replace(PhpPsiElementFactory.createClassReference(project, entry.getValue()));
      }
    }

    /**
     * Any owner that is neither a Method nor a Parameter never matches.
     */
    private static boolean sameElements(PhpAttributesOwner one, PhpAttributesOwner another) {
      if (one instanceof Method) {
        return another instanceof Method;
      } else if (one instanceof Parameter) {
        return another instanceof Parameter && PhpLangUtil.equalsParameterNames(another.getName(), one.getName());
      } else {
        return false;
      }
    }
  }

  @NotNull
  private static Collection<PhpReference> getChildrenToReplaceFQNs(PsiElement element) {
    // The search is non-strict, so the element itself is included when it is a class or constant
    // reference.
    return ContainerUtil.union(
      PhpPsiUtil.findChildrenNonStrict(element, ClassReference.class),
      PhpPsiUtil.findChildrenNonStrict(element, ConstantReference.class)
    );
  }
}

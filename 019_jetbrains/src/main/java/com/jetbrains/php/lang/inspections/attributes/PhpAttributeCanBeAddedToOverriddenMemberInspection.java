/*
 * Flags attributes on a PHP method or its parameters that an overriding method in a subclass
 * lacks, and offers a fix that copies the attribute onto that overriding member. The visitor hands
 * each method to processOverridingAttributes. That method collects the method's own attributes and
 * its parameters' attributes by position, walks the overriding methods, and passes each pair of
 * overriding owner and missing attribute to a callback. The inspection uses that callback to
 * register a problem on the base attribute, while the quick fix reruns the same walk and inserts a
 * copy where the owner matches. The copy's references are written as fully qualified names first
 * and shortened through imports once inserted.
 */
package com.jetbrains.php.lang.inspections.attributes;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.config.PhpLanguageLevel;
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

import gnu.trove.TIntObjectHashMap;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.function.BiConsumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpAttributeCanBeAddedToOverriddenMemberInspection extends PhpInspection {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpMethod(Method method) {
        // An attribute missing from several overriders is reported only once, because the problem
        // sits on the base attribute rather than on each overriding member.
        Collection<PhpAttribute> processed = new HashSet<>();
        processOverridingAttributes(method, (attributesOwner, attribute) -> {
          if (!processed.add(attribute)) {
            return;
          }
          // An attribute's parent is its attributes list and the list's parent is the owner, so
          // the grandparent tells whether the attribute is on the method itself or on one of its
          // parameters.
          boolean isMethod = attribute.getParent().getParent() instanceof Method;
          String message = isMethod
                           ? PhpBundle.message("attribute.can.be.added.to.overridden.method")
                           : PhpBundle.message("attribute.can.be.added.to.overridden.parameter");
          LocalQuickFix fix = isMethod
                              ? PhpAddAttributeToOverriddenEntityQuickFix.METHOD_INSTANCE
                              : PhpAddAttributeToOverriddenEntityQuickFix.PARAMETER_INSTANCE;

          // The problem highlights the attribute in the base method; the fix later finds the
          // overriders again rather than receiving them from here.
          holder.registerProblem(attribute, message, fix);
        });
      }
    };
  }

  /**
   * Returns early when neither the method nor any parameter has attributes, which skips the
   * hierarchy walk; otherwise the processor returns true so the walk continues through every
   * overrider.
   */
  private static void processOverridingAttributes(Method method, BiConsumer<PhpAttributesOwner, PhpAttribute> consumer) {
    Collection<PhpAttribute> attributes = method.getAttributes();
    TIntObjectHashMap<Collection<PhpAttribute>> parametersAttributes = getParametersWithIndicesAttributes(method);
    if (attributes.isEmpty() && parametersAttributes.isEmpty()) {
      return;
    }
    PhpClassHierarchyUtils.processOverridingMethods(method, (member, subClass, baseClass) -> {
      processOverridingAttributes(attributes, (Method) member, consumer);
      processOverridingParameterAttributes(parametersAttributes, (Method) member, consumer);
      return true;
    });
  }

  /**
   * Maps each parameter's zero-based position to its attributes and leaves out parameters without
   * any; for foo(#[A] $x, $y, #[B] #[C] $z) the map is {0: [A], 2: [B, C]}.
   */
  private static @NotNull TIntObjectHashMap<Collection<PhpAttribute>> getParametersWithIndicesAttributes(Method method) {
    TIntObjectHashMap<Collection<PhpAttribute>> parametersAttributes = new TIntObjectHashMap<>();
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
   * Rewrites each class and constant reference in the inserted attributes list, including the list
   * itself if it matches, so it uses an import instead of the fully qualified name the fix wrote.
   */
  public static void shortenClassReferences(PhpPsiElement addedAttribute) {
    for (PhpReference reference : getChildrenToReplaceFQNs(addedAttribute)) {
      PhpMoveFileConstantProcessor.replaceReferenceWithResolvedImport(reference.getProject(), addedAttribute, reference);
    }
  }

  private static @NotNull Collection<PhpReference> getChildrenToReplaceFQNs(PsiElement element) {
    return ContainerUtil.union(findChildrenNonStrict(element, ClassReference.class), findChildrenNonStrict(element, ConstantReference.class));
  }

  /**
   * PsiTreeUtil.findChildrenOfType only looks below the element, so the element itself is added
   * when it is of the requested type.
   */
  private static @NotNull <T extends PsiElement> Collection<T> findChildrenNonStrict(PsiElement element, Class<? extends T> aClass) {
    Collection<T> children = PsiTreeUtil.findChildrenOfType(element, aClass);
    return aClass.isInstance(element)
           ? ContainerUtil.union(Collections.singleton(aClass.cast(element)), children)
           : children;
  }

  /**
   * Parameters are paired by position: the base attributes at index i are compared with the
   * overrider's parameter i, and base indices beyond the overrider's parameter count are never
   * reached.
   */
  private static void processOverridingParameterAttributes(TIntObjectHashMap<Collection<PhpAttribute>> parametersAttributes,
                                                           Method method,
                                                           BiConsumer<PhpAttributesOwner, PhpAttribute> consumer) {
    Parameter[] overridingParameters = method.getParameters();
    for (int i = 0; i < overridingParameters.length; i++) {
      if (parametersAttributes.contains(i)) {
        processOverridingAttributes(parametersAttributes.get(i), overridingParameters[i], consumer);
      }
    }
  }

  /**
   * An attribute counts as present when the owner has any attribute whose fully qualified class
   * name matches under PhpLangUtil.equalsClassNames; arguments are not compared, so #[A(1)] on the
   * base and #[A(2)] on the overrider is not reported.
   */
  private static void processOverridingAttributes(Collection<PhpAttribute> attributesToOverride,
                                                  PhpAttributesOwner overridingAttributesOwner,
                                                  BiConsumer<PhpAttributesOwner, PhpAttribute> consumer) {
    Collection<PhpAttribute> overridingAttributes = overridingAttributesOwner.getAttributes();
    for (PhpAttribute attributeToOverride : attributesToOverride) {
      if (!ContainerUtil.exists(overridingAttributes,
                                overridingAttribute -> PhpLangUtil.equalsClassNames(attributeToOverride.getFQN(),
                                                                                    overridingAttribute.getFQN()))) {
        consumer.accept(overridingAttributesOwner, attributeToOverride);
      }
    }
  }

  @Override
  protected @Nullable PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    // Attributes exist in PHP only from version 8.0, so lower language levels are not inspected.
    return PhpLanguageLevel.PHP800;
  }

  /**
   * Stateless fix shared through two instances that differ only in their family name; applyFix
   * works out its target from the descriptor each time.
   */
  private static abstract class PhpAddAttributeToOverriddenEntityQuickFix implements LocalQuickFix {
    private static final LocalQuickFix METHOD_INSTANCE = new PhpAddAttributeToOverriddenEntityQuickFix() {
      @Override
      public @IntentionFamilyName @NotNull String getFamilyName() {
        return PhpBundle.message("intention.family.name.add.attribute.to.overridden.method");
      }
    };

    private static final LocalQuickFix PARAMETER_INSTANCE = new PhpAddAttributeToOverriddenEntityQuickFix() {
      @Override
      public @IntentionFamilyName @NotNull String getFamilyName() {
        return PhpBundle.message("intention.family.name.add.attribute.to.overridden.parameter");
      }
    };

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      // The start element may be the attribute or something inside it, so the search includes the
      // element itself.
      PhpAttribute attribute = PhpPsiUtil.getParentByCondition(descriptor.getStartElement(), false, PhpAttribute.class::isInstance);
      if (attribute == null) {
        return;
      }

      PhpAttributesOwner attributeOwner = (PhpAttributesOwner)attribute.getParent().getParent();
      Method method = PhpPsiUtil.getParentByCondition(attribute, Method.class::isInstance);
      if (method == null) {
        return;
      }

      // The walk yields each overriding member missing some attribute; the identity check keeps
      // only the highlighted attribute, and sameElements keeps the copy on the same kind of owner.
      processOverridingAttributes(method, (owner, missingAttribute) -> {
        if (missingAttribute == attribute && sameElements(attributeOwner, owner)) {
          PhpAttributesList attributesListToAdd = createAttributesListWithExpandedFQNs(project, attribute);
          // The new list is placed at the start of the owner, and its references are then
          // shortened to imports.
          shortenClassReferences((PhpPsiElement)owner.addBefore(attributesListToAdd, owner.getFirstChild()));
        }
      });
    }

    /**
     * Builds the list from text in which every reference is fully qualified, so the names still
     * resolve in a class with different imports.
     */
    private static @NotNull PhpAttributesList createAttributesListWithExpandedFQNs(@NotNull Project project, PhpAttribute attribute) {
      PsiElement copy = attribute.copy();
      expandFQNsInCopyReferences(project, attribute, copy);
      PhpAttributesList list = PhpPsiElementFactory.createAttributesList(project, copy.getText());
      return list;
    }

    private static void expandFQNsInCopyReferences(@NotNull Project project, PhpAttribute attribute, PsiElement copy) {
      Map<PhpReference, String> replacements = new HashMap<>();
      for (PhpReference reference : getChildrenToReplaceFQNs(copy)) {
        // References in the copy are resolved through the original: the range in the copy, shifted
        // by the attribute's start offset, locates the matching element in the containing file.
        PsiElement at = attribute.getContainingFile().findElementAt(
          reference.getTextRange().shiftRight(attribute.getTextRange().getStartOffset()).getStartOffset());
        PhpReference ref = PhpPsiUtil.getParentByCondition(at, false, PhpReference.INSTANCEOF);
        assert ref != null;
        String fqn = ref.getFQN();
        if (fqn != null) {
          replacements.put(reference, fqn);
        }
      }
      // Replacements run only after all lookups, since replacing a reference changes the copy's
      // text length and would throw off the offsets used for later references.
      for (Map.Entry<PhpReference, String> entry : replacements.entrySet()) {
        entry.getKey().replace(PhpPsiElementFactory.createClassReference(project, entry.getValue()));
      }
    }

    /**
     * Any two methods match; a parameter matches only a parameter with an equal name under
     * PhpLangUtil.equalsParameterNames; any other owner kind never matches.
     */
    private static boolean sameElements(PhpAttributesOwner one, PhpAttributesOwner another) {
      if (one instanceof Method) {
        return another instanceof Method;
      }
      if (one instanceof Parameter) {
        return another instanceof Parameter && PhpLangUtil.equalsParameterNames(another.getName(), one.getName());
      }
      return false;
    }
  }
}

/*
 * Reports PHP object properties that come into being by assignment instead of by declaration,
 * building on a shared visitor for undefined references. It has two paths: visitPhpClass checks
 * the synthetic fields a class gains from assignments, and checkDynamicDeclaration checks each
 * field reference the base visitor hands over. Both paths stay quiet when a class behind the
 * reference, or one of its ancestors, carries the AllowDynamicProperties attribute. For an
 * interface, any implementing subclass with the attribute is enough. At language level 8.2 or
 * later the message changes to the deprecation text, PHPDoc @property tags stop counting, and the
 * fixes become adding a declaration or adding the attribute.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.LocalQuickFixOnPsiElement;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.annotator.PhpAnnotatorVisitor;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocProperty;
import com.jetbrains.php.lang.inspections.attributes.PhpAddAttributeQuickFixBase;
import com.jetbrains.php.lang.inspections.quickfix.PhpAddFieldDeclarationQuickFix;
import com.jetbrains.php.lang.inspections.quickfix.PhpQuickFixBase;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDynamicFieldDeclarationInspection extends PhpInspection {

  /**
   * Fully qualified name with a leading backslash, used both for the attribute lookup and by the
   * quick fix that inserts it.
   */
  public static final String ALLOW_DYNAMIC_PROPERTIES_FQN = "\\AllowDynamicProperties";

  /**
   * Short name wrapped in attribute syntax, used only to build the quick-fix preview text.
   */
  public static final @NotNull @NlsSafe String ALLOW_DYNAMIC_PROPERTIES_ATTRIBUTE_TEXT = "#[" + PhpLangUtil.toShortName(ALLOW_DYNAMIC_PROPERTIES_FQN) + "]";

  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, final boolean isOnTheFly) {
    return new PhpUndefinedClassVisitorBase(holder, isOnTheFly, false) {
      @Override
      public void visitPhpClass(final PhpClass clazz) {
        if (clazz.isReadonly()) return;
        final Field[] fields = clazz.getOwnFields();
        for (Field field : fields) {
          // Only synthetic fields are checked, never real declarations. Their navigation element
          // is the field reference that introduced them.
          if (field instanceof PhpClassImpl.MyRenamableFakePsiElement) {
            final PsiElement psi = field.getNavigationElement();
            if (psi instanceof FieldReference) {
              final Collection<Field> resolvedElements = ((FieldReference)psi).multiResolveStrict(Field.class);
              // Reported only when the reference resolves to at least one field and every target
              // is synthetic. If any resolved target is a real declaration, nothing is reported.
              if (!resolvedElements.isEmpty() && ContainerUtil.all(resolvedElements, e -> e instanceof PhpClassImpl.MyRenamableFakePsiElement)) {
                if (!classWithAllowDynamicPropertiesAttributeExists(holder.getProject(), PhpType.global(((FieldReference)psi).getClassReference()))) {
                  // When the class quick-fix applicability check fails, the problem is still
                  // registered, but with an empty fix list.
                  final LocalQuickFix[] fixes = PhpUndefinedFieldInspection.isClassQuickFixApplicable(clazz.getProject(), psi) ? getFixes((FieldReference)psi) : LocalQuickFix.EMPTY_ARRAY;
                  final ASTNode node = ((FieldReference)psi).getNameNode();
                  // The name node can be null, and the introducing reference may sit in another
                  // file. The problem is registered only against the file this holder inspects.
                  if (node != null && node.getPsi().getContainingFile() == holder.getFile()) {
                    holder.registerProblem(node.getPsi(), getMessage(), fixes);
                  }
                }
              }
            }
          }
        }

      }

      // Uses the deprecation wording when the project's language level is 8.2 or later, and the
      // plain wording otherwise.
      private @Nls @NotNull String getMessage() {
        final @Nls String s = isDynamicPropertyDeclarationDeprecated()
                              ? PhpBundle.message("inspection.property.declared.dynamically.deprecated")
                              : PhpBundle.message("inspection.property.declared.dynamically");
        return s;
      }

      @Override
      protected boolean allFieldsDynamicallyInitialized(@NotNull Collection<PsiElement> elements) {
        if (isDynamicPropertyDeclarationDeprecated()) {
          // At 8.2 or later, PHPDoc @property elements are dropped before delegating, so a
          // property known only from a doc tag no longer takes part in the base check.
          elements = ContainerUtil.filter(elements, element -> !(element instanceof PhpDocProperty));
        }

        return super.allFieldsDynamicallyInitialized(elements);
      }

      private boolean isDynamicPropertyDeclarationDeprecated() {
        return PhpLanguageLevel.current(holder.getProject()).isAtLeast(PhpLanguageLevel.PHP820);
      }

      @Override
      protected void checkDynamicDeclaration(FieldReference reference, Project project, PsiElement psi, PhpAccessInstruction.Access access,
                                             PhpUndefinedMethodInspection.Reachability reachability, PhpType classReferenceType, boolean probablyUndefined) {
        // References whose reference type is not DYNAMIC are ignored.
        if (reference.getReferenceType() != PhpModifier.State.DYNAMIC) {
          return;
        }

        // Below 8.2, writes to a member that the undefined-field helper marks as explicitly not
        // defined are left alone.
        if (!isDynamicPropertyDeclarationDeprecated()
            && access.isWrite()
            && PhpUndefinedFieldInspection.isExplicitlyNotDefined(reference)) {
          return;
        }

        // Only a pure write, such as $o->x = 1, is reported. A reference that is also read is
        // skipped.
        if (access.isWrite() && !access.isRead()) {
          // When applicable, the rename-reference fix is appended to the fixes chosen by getFixes.
          final LocalQuickFix[] fixes = PhpUndefinedFieldInspection.isClassQuickFixApplicable(project, psi)
                                        ? PhpRenameWrongReferenceQuickFix.appendQuickFix(reference, getFixes(reference)) 
                                        : LocalQuickFix.EMPTY_ARRAY;

          // Three conditions must all hold to report: the reference is in the inspected file, no
          // class of the reference type allows dynamic properties, and that type is not a readonly
          // class.
          if (psi.getContainingFile() == holder.getFile()
              && !classWithAllowDynamicPropertiesAttributeExists(project, classReferenceType)
              && !PhpAnnotatorVisitor.isReadonlyClass(project, classReferenceType)
          ) {
            holder.registerProblem(psi, getMessage(), fixes);
          }
        }
      }

      @Override
      protected LocalQuickFix[] getFixes(FieldReference reference) {
        if (isDynamicPropertyDeclarationDeprecated()) {
          // At 8.2 or later the declaration fix instance is picked by on-the-fly versus batch
          // mode. The attribute fix is added only when the reference's class resolves.
          LocalQuickFix[] fixes = myIsOnTheFly
                                  ? new LocalQuickFix[]{PhpAddFieldDeclarationQuickFix.INSTANCE_ON_THE_FLY}
                                  : new LocalQuickFix[]{PhpAddFieldDeclarationQuickFix.INSTANCE_BATCH};

          final PhpClass aClass = PhpQuickFixBase.resolveClass(reference, true);
          return aClass != null
                 ? ArrayUtil.append(fixes, new PhpAddAllowDynamicPropertiesAttributeQuickFix(aClass))
                 : fixes;
        }

        return super.getFixes(reference);
      }
    };
  }

  /**
   * Every FQN in the type is looked up in the index, and one matching class with the attribute is
   * enough. For a union type A|B, a marked B suppresses the report even if A is not marked.
   */
  private static boolean classWithAllowDynamicPropertiesAttributeExists(@NotNull Project project, @NotNull PhpType classReferenceType) {
    final PhpIndex index = PhpIndex.getInstance(project);

    return classReferenceType.getTypes().stream()
      .flatMap(fqn -> index.getAnyByFQN(fqn).stream())
      .anyMatch(PhpDynamicFieldDeclarationInspection::isClassWithAllowDynamicPropertiesAttribute);
  }

  private static boolean isClassWithAllowDynamicPropertiesAttribute(final @Nullable PhpClass c) {
    if (c == null) {
      return false;
    }

    // For an interface, the subclasses are searched for the attribute instead of the interface's
    // own hierarchy.
    if (c.isInterface()) {
      //probably object with this interface has AllowDynamicProperties attribute
      return childClassWithAllowDynamicPropertiesExists(c);
    }
    else {
      return haveAllowDynamicAttributeInHierarchy(c, new HashSet<>());
    }
  }

  /**
   * One visited set is shared across all subclasses, so hierarchy walks can stop at classes an
   * earlier subclass already covered. Returning false ends the subclass scan at the first hit.
   */
  private static Boolean childClassWithAllowDynamicPropertiesExists(PhpClass c) {
    final Set<PhpClass> visited = new HashSet<>();
    Ref<Boolean> res = new Ref<>(false);

    PhpIndex.getInstance(c.getProject()).processAllSubclasses(c.getFQN(), visited, subclass -> {
      PhpClass childClass = subclass;
      if (haveAllowDynamicAttributeInHierarchy(childClass, visited)) {
        res.set(true);
        return false;
      }
      return true;
    });

    return res.get();
  }

  /**
   * Checks whether class has AllowDynamicProperties in itself or its parent hierarchy. We pass visited set to stop collecting class
   * hierarchy if we already visited class (because during checking this class we have visited its parents).
   */
  private static boolean haveAllowDynamicAttributeInHierarchy(final PhpClass c, final @NotNull Set<PhpClass> visited) {
    Ref<Boolean> res = new Ref<>(false);
    Set<PhpClass> currentVisited = new HashSet<>();

    // Returning false stops the super-class walk either when the attribute is found or when a
    // class is already in the shared visited set.
    PhpClassHierarchyUtils.processSuperClasses(c, true, true, given -> {
      currentVisited.add(c);
      if (!given.getAttributes(ALLOW_DYNAMIC_PROPERTIES_FQN).isEmpty()) {
        res.set(true);
        return false;
      }
      return !visited.contains(given);
    });

    // Classes recorded during this walk are merged into the caller's set only after the walk ends.
    visited.addAll(currentVisited);

    return res.get();
  }

  @Override
  public @NotNull Map<PhpLanguageLevel, ProblemHighlightType> getCustomSeverities() {
    // Overrides the highlight for language level 8.2 to a warning.
    return Map.of(
      PhpLanguageLevel.PHP820, ProblemHighlightType.WARNING
    );
  }

  /**
   * Anchored to the class element itself. The class name is captured at construction for the fix
   * text.
   */
  private static class PhpAddAllowDynamicPropertiesAttributeQuickFix extends LocalQuickFixOnPsiElement {

    private final @NotNull @NlsSafe String myName;

    private PhpAddAllowDynamicPropertiesAttributeQuickFix(@NotNull PhpClass aClass) {
      super(aClass);
      myName = aClass.getName();
    }

    @Override
    public @NotNull String getText() {
      // The fix text is built from the attribute's short name and the class name captured at
      // construction.
      return PhpBundle.message("intention.family.name.add.attribute.to", PhpLangUtil.toShortName(ALLOW_DYNAMIC_PROPERTIES_FQN), myName);
    }

    @Override
    public void invoke(@NotNull Project project,
                       @NotNull PsiFile file,
                       @NotNull PsiElement containingClass,
                       @NotNull PsiElement endElement) {
      // The start element passed to the super constructor is the class, so this cast holds.
      PhpAddAttributeQuickFixBase.addAttribute((PhpClass)containingClass, ALLOW_DYNAMIC_PROPERTIES_FQN);
    }

    @Override
    public @NotNull String getFamilyName() {
      // Family name and display text are the same string, so the family includes the class name.
      return getText();
    }

    @Override
    public @NotNull IntentionPreviewInfo generatePreview(@NotNull Project project, @NotNull ProblemDescriptor previewDescriptor) {
      final String className = ((PhpClass)getStartElement()).getName();
      // The preview is a synthetic diff of the class header only, not the real file text. For
      // class Foo it shows "class Foo" becoming "#[AllowDynamicProperties] class Foo".
      final String originalClass = "class " + className;
      final String modifiedClass = ALLOW_DYNAMIC_PROPERTIES_ATTRIBUTE_TEXT + " " + originalClass;
      return new IntentionPreviewInfo.CustomDiff(PhpFileType.INSTANCE, getStartElement().getContainingFile().getName(), originalClass,
                                                 modifiedClass);
    }
  }
}

/*
 * Reports PHP properties that come into being by assignment instead of by declaration, unless a
 * class reached through the indexed hierarchy carries the AllowDynamicProperties attribute. The
 * visitor has three entry points: fake fields a class collects from field references, string keys
 * in a clone-with array that name no allowed property, and write-only dynamic accesses handed over
 * by the base visitor through checkDynamicDeclaration. From PHP 8.2 the message turns into a
 * deprecation, the severity becomes a warning, @property doc tags stop counting as declarations,
 * and a fix adding the attribute is offered. Attribute lookup searches subclasses for an interface
 * and superclasses for a class.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ASTNode;
import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.annotator.PhpAnnotatorVisitor;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocProperty;
import com.jetbrains.php.lang.inspections.attributes.PhpAddAttributeQuickFixBase;
import com.jetbrains.php.lang.inspections.quickfix.PhpAddFieldDeclarationQuickFix;
import com.jetbrains.php.lang.inspections.quickfix.PhpQuickFixBase;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClone;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpCloneImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpDynamicFieldDeclarationInspection extends PhpInspection {
  public static final String ALLOW_DYNAMIC_PROPERTIES_FQN = "\\AllowDynamicProperties";
  /**
   * The attribute in source form: its short name wrapped in #[ and ].
   */
  public static final @NlsSafe @NotNull String ALLOW_DYNAMIC_PROPERTIES_ATTRIBUTE_TEXT = "#[" + PhpLangUtil.toShortName(
    ALLOW_DYNAMIC_PROPERTIES_FQN) + "]";

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder,
                                                 boolean isOnTheFly) {
    // Anonymous subclass of the undefined-class visitor that overrides its hooks and shares one
    // holder, so every problem lands in the file being inspected.
    return new PhpUndefinedClassVisitorBase(holder, isOnTheFly, false) {
      @Override
      public void visitPhpClass(PhpClass clazz) {
        // readonly compatible, cannot assign dynamic properties
        if (clazz.isReadonly()) {
          return;
        }

        Field[] fields = clazz.getOwnFields();

        for (Field field : fields) {
          // Only fake fields are candidates: their navigation element leads back to the field
          // reference that introduced them, while declared fields are skipped.
          if (field instanceof PhpClassImpl.MyRenamableFakePsiElement) {
            PsiElement psi = field.getNavigationElement();

            if (psi instanceof FieldReference) {
              Collection<Field> resolvedElements = ((FieldReference)psi).multiResolveStrict(Field.class);

              // Reported only when the reference resolves to at least one field and every resolved
              // field is fake, so no real declaration exists anywhere. An empty resolution is not
              // reported here, and neither is a class with the attribute.
              if (!resolvedElements.isEmpty() &&
                  ContainerUtil.all(resolvedElements, resolved -> resolved instanceof PhpClassImpl.MyRenamableFakePsiElement) &&
                  !classWithAllowDynamicPropertiesAttributeExists(holder.getProject(),
                                                                  PhpType.global(((FieldReference)psi).getClassReference()))) {
                // Fixes are offered only where a class-level quick fix applies; otherwise the
                // problem is registered without fixes.
                LocalQuickFix[] fixes = PhpUndefinedFieldInspection.isClassQuickFixApplicable(clazz.getProject(), psi) ?
                                        getFixes(((FieldReference)psi)) : LocalQuickFix.EMPTY_ARRAY;

                final ASTNode node = ((FieldReference)psi).getNameNode();

                // The fake field may point at a reference in another file, and problems can only
                // be registered on elements of the holder's file.
                if (node != null && node.getPsi().getContainingFile() == holder.getFile()) {
                  holder.registerProblem(node.getPsi(), getMessage(), fixes);
                }
              }
            }
          }
        }
      }

      @Override
      public void visitPhpClone(PhpClone clone) {
        // The with-properties part exists only on the implementation class and only where the
        // language level supports the feature, so both gates come first.
        if (!(clone instanceof PhpCloneImpl)) {
          return;
        }
        PhpCloneImpl phpClone = (PhpCloneImpl)clone;
        if (!PhpLanguageFeature.CLONE_WITH_PROPERTIES.isSupported(phpClone.getProject())) {
          return;
        }
        PsiElement withProperties = phpClone.getWithProperties();

        // Only an array literal can be checked key by key; any other expression is left alone.
        if (!(withProperties instanceof ArrayCreationExpression)) {
          return;
        }
        if (!(phpClone.getObject() instanceof PhpTypedElement)) {
          return;
        }
        // The attribute on any class of the object's global type suppresses the whole check.
        if (clone.getObject() instanceof PhpTypedElement && classWithAllowDynamicPropertiesAttributeExists(holder.getProject(),
                                                                                                           ((PhpTypedElement)clone.getObject()).getGlobalType())) {
          return;
        }

        // Names each key is checked against, computed once per clone expression.
        Collection<String> fieldNames = PhpCloneImpl.getAllowedPropertiesNames(phpClone);

        for (var element : ((ArrayCreationExpression)withProperties).getHashElements()) {
          var key = element.getKey();
          // Only string literal keys are checked, and computed keys are skipped; for example, the
          // key 'x' is reported when x is not among the allowed names.
          if (key instanceof StringLiteralExpression) {
            StringLiteralExpression keyText = (StringLiteralExpression)key;
            if (!fieldNames.contains(keyText.getContents())) {
              // Always uses the deprecation message, whatever the language level.
              holder.registerProblem(key, PhpBundle.message("inspection.property.declared.dynamically.deprecated", keyText.getContents()));
            }
          }
        }
      }


      // Message is chosen by language level: the deprecation text from PHP 8.2, the plain one
      // below it.
      private @NotNull @Nls String getMessage() {
        return isDynamicPropertyDeclarationDeprecated()
               ? PhpBundle.message("inspection.property.declared.dynamically.deprecated")
               : PhpBundle.message("inspection.property.declared.dynamically");
      }

      @Override
      protected boolean allFieldsDynamicallyInitialized(final Collection<PsiElement> elements) {
        // In PHP 8.2, dynamic property declaration is deprecated unless class is annotated with AllowDynamicProperties.
        // We should not exclude declared properties via @property doc tag,
        // because it may negate the deprecation warning in PhpDynamicFieldDeclarationInspection#checkDynamicDeclaration
        if (isDynamicPropertyDeclarationDeprecated()) {
          // From PHP 8.2 the declarations passed on exclude PhpDocProperty elements, so a
          // @property tag cannot mark a field as initialized.
          return super.allFieldsDynamicallyInitialized(ContainerUtil.filter(elements, e -> !(e instanceof PhpDocProperty)));
        }
        else {
          return super.allFieldsDynamicallyInitialized(elements);
        }
      }

      private boolean isDynamicPropertyDeclarationDeprecated() {
        // True for PHP 8.2.0 and every later level configured for the project.
        return PhpLanguageLevel.current(holder.getProject()).isAtLeast(PhpLanguageLevel.PHP820);
      }

      @Override
      protected void checkDynamicDeclaration(FieldReference reference,
                                             Project project,
                                             PsiElement psi,
                                             PhpAccessInstruction.Access access,
                                             PhpUndefinedMethodInspection.Reachability reachability,
                                             PhpType classReferenceType,
                                             boolean probablyUndefined) {
        // Only instance references are considered; static references return here.
        if (reference.getReferenceType() != PhpModifier.State.DYNAMIC) {
          return;
        }
        // Below PHP 8.2, a write that isExplicitlyNotDefined accepts is skipped; from 8.2 it falls
        // through and may be reported.
        if (!isDynamicPropertyDeclarationDeprecated() && access.isWrite() && PhpUndefinedFieldInspection.isExplicitlyNotDefined(reference)) {
          return;
        }

        // Only pure writes count; an access the instruction also marks as a read is not reported.
        if (access.isWrite() && !access.isRead()) {
          // The rename-reference fix is appended to the declaration fixes, and no fix is offered
          // where class fixes do not apply.
          LocalQuickFix[] fixes = PhpUndefinedFieldInspection.isClassQuickFixApplicable(project, psi) ?
                                  PhpRenameWrongReferenceQuickFix.appendQuickFix(reference, getFixes(reference)) : LocalQuickFix.EMPTY_ARRAY;

          // Suppressed for other files, for classes in the reference type that carry the
          // attribute, and for readonly classes.
          if (psi.getContainingFile() == holder.getFile() &&
              !classWithAllowDynamicPropertiesAttributeExists(project, classReferenceType) &&
              !PhpAnnotatorVisitor.isReadonlyClass(project, classReferenceType, reference)) {
            holder.registerProblem(psi, getMessage(), fixes);
          }
        }
      }

      @Override
      protected LocalQuickFix[] getFixes(FieldReference reference) {
        // Below PHP 8.2 the base visitor's fixes are used unchanged.
        if (!isDynamicPropertyDeclarationDeprecated()) {
          return super.getFixes(reference);
        }
        // From PHP 8.2, adding a field declaration is always offered, and adding the attribute
        // only when the reference resolves to a class.
        LocalQuickFix[] fixes = new LocalQuickFix[]{PhpAddFieldDeclarationQuickFix.INSTANCE};
        PhpClass aClass = PhpQuickFixBase.resolveClass(reference, true);
        return aClass != null ? ArrayUtil.append(fixes, LocalQuickFix.from(new PhpAddAllowDynamicPropertiesAttributeQuickFix(aClass)))
                              : fixes;
      }
    };
  }


  /**
   * True when any FQN in the type resolves through the index to any class that qualifies; an empty
   * type gives false.
   */
  private static boolean classWithAllowDynamicPropertiesAttributeExists(Project project, PhpType classReferenceType) {
    PhpIndex index = PhpIndex.getInstance(project);
    return classReferenceType.getTypes().stream()
      .flatMap(fqn -> index.getAnyByFQN(fqn).stream())
      .anyMatch(c -> isClassWithAllowDynamicPropertiesAttribute(c));
  }

  /**
   * A null class gives false. An interface qualifies through a subclass with the attribute in its
   * hierarchy; any other class qualifies through its own superclass chain.
   */
  private static boolean isClassWithAllowDynamicPropertiesAttribute(final @Nullable PhpClass c) {
    if (c == null) {
      return false;
    }
    if (c.isInterface()) {
      return childClassWithAllowDynamicPropertiesExists(c);
    }
    return haveAllowDynamicAttributeInHierarchy(c, new HashSet<>());
  }

  /**
   * One visited set is shared by every subclass walk, so ancestors already seen end later walks
   * early. Returning false from the processor stops the scan at the first match.
   */
  private static Boolean childClassWithAllowDynamicPropertiesExists(PhpClass c) {
    final Set<PhpClass> visited = new HashSet<>();
    final Ref<Boolean> res = new Ref<>(false);
    PhpIndex.getInstance(c.getProject()).processAllSubclasses(c.getFQN(), visited, (childClass) -> {
      if (haveAllowDynamicAttributeInHierarchy(childClass, visited)) {
        res.set(true);
        return false;
      }
      return true;
    });
    return res.get();
  }

  /**
   * Walks the superclasses of c and stops at the first one carrying the attribute, or where it
   * reaches a class already in visited. The classes recorded in currentVisited are merged into
   * visited only after the walk.
   */
  private static boolean haveAllowDynamicAttributeInHierarchy(final PhpClass c, final Set<PhpClass> visited) {
    final Ref<Boolean> res = new Ref<>(false);
    final Set<PhpClass> currentVisited = new HashSet<>();

    PhpClassHierarchyUtils.processSuperClasses(c, true, true, (superClass) -> {
      currentVisited.add(c);
      if (!(superClass.getAttributes(ALLOW_DYNAMIC_PROPERTIES_FQN)).isEmpty()) {
        res.set(true);
        return false;
      }
      return !visited.contains(superClass);
    });

    visited.addAll(currentVisited);

    return res.get();
  }

  @Override
  public Map<PhpLanguageLevel, ProblemHighlightType> getCustomSeverities() {
    // From PHP 8.2 the problem is raised at warning severity.
    return Map.of(PhpLanguageLevel.PHP820, ProblemHighlightType.WARNING);
  }

  /**
   * Fix that adds the AllowDynamicProperties attribute to the class resolved from the reference.
   */
  private static class PhpAddAllowDynamicPropertiesAttributeQuickFix extends PsiUpdateModCommandAction<PhpClass> {
    private final @NotNull
    @NlsSafe String myName;

    private PhpAddAllowDynamicPropertiesAttributeQuickFix(@NotNull PhpClass aClass) {
      super(aClass);
      // The class name is kept at construction so the family name can mention it without reading
      // the PSI again.
      myName = aClass.getName();
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.add.attribute.to", PhpLangUtil.toShortName(ALLOW_DYNAMIC_PROPERTIES_FQN), myName);
    }

    @Override
    protected void invoke(@NotNull ActionContext context, @NotNull PhpClass phpClass, @NotNull ModPsiUpdater updater) {
      // The helper inserts the attribute by its FQN on the class passed to invoke.
      PhpAddAttributeQuickFixBase.addAttribute(phpClass, ALLOW_DYNAMIC_PROPERTIES_FQN);
    }
  }
}

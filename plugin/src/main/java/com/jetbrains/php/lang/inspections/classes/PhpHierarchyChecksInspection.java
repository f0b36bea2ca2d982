/*
 * Reports PHP class-hierarchy conflicts: methods that clash with the super methods they override,
 * concrete classes that leave abstract methods unimplemented, and fields or promoted constructor
 * parameters whose type or readonly modifier differs from the super field. For each visited class,
 * doCheckClass runs first, then every own method walks its super methods, and each MethodCheck
 * yields a MethodProblem per super method. The problems are merged per check by
 * chooseProblemWithApplicableStrictness and registered only after the walk ends. Compatibility
 * values carry a verdict, an optional language level at which the construct becomes legal, and
 * quick fixes, and they register their own problems. The nested quick fixes edit the PSI to add or
 * remove modifiers, type references, a by-reference marker or missing parameters.
 */
package com.jetbrains.php.lang.inspections.classes;

import com.intellij.codeInsight.intention.FileModifier;
import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.LocalQuickFixOnPsiElement;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.ex.ProblemDescriptorImpl;
import com.intellij.codeInspection.util.InspectionMessage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.LazyInitializer;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.CollectionFactory;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.PhpPresentationUtil;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.annotator.PhpAnnotatorVisitor;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocProperty;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.attributes.PhpAddAttributeQuickFixBase;
import com.jetbrains.php.lang.inspections.codeStyle.PhpMethodMayBeStaticInspection;
import com.jetbrains.php.lang.inspections.quickfix.PhpChangeMethodModifiersQuickFix;
import com.jetbrains.php.lang.inspections.quickfix.PhpMakeMethodNonAbstractQuickFix;
import com.jetbrains.php.lang.inspections.quickfix.PhpQuickFixBase;
import com.jetbrains.php.lang.inspections.quickfix.PhpSwitchLanguageLevelQuickFix;
import com.jetbrains.php.lang.inspections.quickfix.type.PhpChangeFieldTypeToMatchSuperQuickFix;
import com.jetbrains.php.lang.inspections.quickfix.type.PhpChangeReturnTypeQuickFix;
import com.jetbrains.php.lang.inspections.type.PhpMissingReturnTypeInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ExtendsList;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.ImplementsList;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpAttributesList;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassAlias;
import com.jetbrains.php.lang.psi.elements.PhpClassFieldsList;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpModifierList;
import com.jetbrains.php.lang.psi.elements.PhpReturnType;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclaration;
import com.jetbrains.php.lang.psi.elements.impl.FieldImpl;
import com.jetbrains.php.lang.psi.elements.impl.ParameterImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassFieldsListImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpPromotedFieldParameterImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpTypeDeclarationImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.refactoring.PhpMoveClassMemberBase;
import com.jetbrains.php.refactoring.changeSignature.PhpChangeInfo;
import com.jetbrains.php.refactoring.changeSignature.PhpChangeSignatureUsageProcessor;
import com.jetbrains.php.refactoring.changeSignature.PhpMethodDescriptor;
import com.jetbrains.php.refactoring.changeSignature.PhpParameterInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import one.util.streamex.EntryStream;
import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Checks that child class does not conflict main class declaration.
 */
public class PhpHierarchyChecksInspection extends PhpInspection {
  /**
   * Super methods carrying this attribute have return-type mismatches reported as weak warnings in
   * RETURN, and areDeclarationsFullyCompatible treats their return type as always compatible.
   */
  private static final String TENTATIVE_TYPE_ATTRIBUTE_FQN = "\\JetBrains\\PhpStorm\\Internal\\TentativeType";
  /**
   * When the overriding method carries this attribute, RETURN drops the tentative-type report
   * entirely; the same name is given to the suppression fix below.
   */
  private static final String RETURN_TYPE_WILL_CHANGE_ATTRIBUTE_FQN = "\\ReturnTypeWillChange";

  /**
   * Offered only on the weak tentative-type warnings built in RETURN.
   */
  private static final LocalQuickFix SUPPRESS_TENTATIVE_TYPE_WARNING =
    new PhpAddAttributeQuickFixBase(RETURN_TYPE_WILL_CHANGE_ATTRIBUTE_FQN);

  /**
   * One shared stub fix instance, reused for every class reported by doCheckClass.
   */
  private static final PhpAddMethodStubsQuickFix FIX = new PhpAddMethodStubsQuickFix();

  /**
   * Array form of FIX, passed to descriptors only on the fly and only when at least one missing
   * method is declared in another class.
   */
  private static final LocalQuickFix[] FIXES = new LocalQuickFix[]{FIX};

  /**
   * visitPhpClass runs these checks, in this order, against every qualifying super method; each
   * check keeps one merged MethodProblem per overriding method, and subclasses may override this
   * method to change the set.
   */
  protected Collection<MethodCheck> getMethodChecks() {
    return List.of(
      MethodCheck.STATIC,
      MethodCheck.ABSTRACT,
      MethodCheck.VISIBILITY,
      MethodCheck.FINAL,
      MethodCheck.DECLARATION,
      MethodCheck.RETURN
    );
  }

  /**
   * Builds a descriptor on the whole method whose range runs from the first non-attribute child of
   * the method to the end of its name, so attributes, parameters and body stay unhighlighted. For
   * `#[A] public function foo()` the range starts at `public` and ends after `foo`.
   */
  @NotNull
  public static ProblemDescriptor getMethodSignatureDescriptor(@NotNull Method method,
                                                               @NotNull PsiElement identifier,
                                                               @InspectionMessage String descriptionTemplate,
                                                               ProblemHighlightType highlightType,
                                                               boolean isOnTheFly,
                                                               @NotNull LocalQuickFix @NotNull ... fixes) {
    // The offset is taken relative to the method, matching the in-element TextRange that
    // createProblemDescriptor expects; the end uses the identifier's range in its parent, so the
    // identifier is expected to be a direct child of the method.
    int offset = PhpClassFieldsListImpl.getFirstChildNodeSkippingAttributes(method).getPsi().getStartOffsetInParent();
    return InspectionManager.getInstance(method.getProject())
      .createProblemDescriptor(method, TextRange.create(offset, identifier.getTextRangeInParent().getEndOffset()), descriptionTemplate,
                               highlightType, isOnTheFly, fixes);
  }

  /**
   * Runs two checks on a class. First, static __clone, __construct or __destruct methods declared
   * by the class itself are flagged. Second, for classes that can be instantiated, or abstract
   * classes that use traits, it reports abstract methods that nothing in the hierarchy implements,
   * highlighting the class header.
   */
  protected void doCheckClass(PhpClass aClass, boolean isOnTheFly, ProblemsHolder holder) {
    for(Method method : aClass.getOwnMethods()) {
      String methodName = method.getName();
      PhpClass clazz = method.getContainingClass();
      PsiElement identifier = method.getNameIdentifier();
      // Skips old-style constructors named like the class (compared case-insensitively), PhpDoc
      // @method declarations, and methods of traits; visitPhpClass applies the same filter.
      if (clazz != null && identifier != null && !methodName.equalsIgnoreCase(clazz.getName()) && !(method instanceof PhpDocMethod) &&
          !clazz.isTrait()) {
        PhpModifier modifier = method.getModifier();
        // Method names are compared case-insensitively, as PHP itself does.
        if (method.isStatic() && ("__clone".equalsIgnoreCase(methodName) || "__construct".equalsIgnoreCase(methodName) ||
                                  "__destruct".equalsIgnoreCase(methodName))) {
          // The message names the exact magic method; anything that is neither __construct nor
          // __destruct here must be __clone.
          String message =
            "__construct".equalsIgnoreCase(methodName) ? PhpBundle.message("inspection.message.constructor.cannot.be.static")
                                                       : "__destruct".equalsIgnoreCase(methodName)
                                                         ? PhpBundle.message("inspection.message.destructor.cannot.be.static")
                                                         : PhpBundle.message("inspection.message.clone.method.cannot.be.static");
          // The replacement modifier keeps access and abstractness and only switches the static
          // state to dynamic.
          PhpModifier newMod =
            PhpModifier.instance(modifier.getAccess(), modifier.getAbstractness(), PhpModifier.State.DYNAMIC);
          // For interface members the fix receives null instead of the computed modifier.
          holder.registerProblem(getMethodSignatureDescriptor(method, identifier, message, ProblemHighlightType.GENERIC_ERROR_OR_WARNING,
                                                              isOnTheFly, new PhpChangeMethodModifiersQuickFix(
              clazz.isInterface() ? null : newMod
            )));
        }
      }
    }

    // Abstract classes are still checked when they use traits, because
    // getNonImplementedAbstractMethods then collects only private abstract trait methods, which an
    // abstract class cannot leave unimplemented.
    boolean clazzIsAbstract = aClass.isAbstract();
    if (aClass.isInterface() || (clazzIsAbstract && !(aClass.hasTraitUses())) || /* traits cannot be instantiated */ aClass.isTrait()) {
      return;
    }

    // An empty list means every abstract method has a concrete implementation somewhere in the
    // hierarchy.
    List<Method> abstractMethods = getNonImplementedAbstractMethods(aClass);
    if (!abstractMethods.isEmpty()) {
      // One method gives "method 'foo'"; two give "methods 'foo', 'bar'". The order follows the
      // HashMap in getNonImplementedAbstractMethods, so it is not declaration order.
      StringBuilder builder = new StringBuilder();
      if (abstractMethods.size() == 1) {
        builder.append("method '").append(abstractMethods.get(0).getName()).append("'");
      }
      else {
        builder.append("methods ");
        Iterator<Method> it = abstractMethods.iterator();
        while (it.hasNext()) {
          Method abstractMethod = it.next();
          builder.append("'").append(abstractMethod.getName()).append("'");
          if (it.hasNext()) {
            builder.append(", ");
          }
        }
      }
      // Leading attribute lists are skipped so the highlight starts at the modifiers or the class
      // keyword.
      PsiElement start = aClass.getFirstChild();
      while (start instanceof PhpAttributesList) {
        start = PhpPsiUtil.getNextSiblingIgnoreWhitespace(start, true);
      }
      PsiElement end;
      // The highlight ends at the implements list, else the extends list, else the class name,
      // else collapses to the start element; for `class A extends B` the range covers `class A
      // extends B`.
      if (aClass.getImplementedInterfaces().length > 0) {
        end = PsiTreeUtil.getChildOfType(aClass, ImplementsList.class);
      }
      else if (!aClass.getSuperClasses().isEmpty()) {
        end = PsiTreeUtil.getChildOfType(aClass, ExtendsList.class);
      }
      else if (aClass.getNameNode() != null) {
        end = aClass.getNameNode().getPsi();
      }
      else {
        end = start;
      }
      // Stubs are only offered when at least one missing method comes from another class; an
      // abstract method declared by the class itself cannot get a stub in it.
      boolean hasMethodsToImplement = ContainerUtil.exists(abstractMethods, m -> shouldAddMethodStub(m, aClass));
      // Abstract classes get the "should implement" wording. The stub fix is offered only on the
      // fly, and appendMakeClassAbstractQuickFix adds the make-abstract fix unless the class is
      // final.
      ProblemDescriptor descriptor = new ProblemDescriptorImpl(
        start, end, clazzIsAbstract
                    ? PhpBundle.message("inspection.hierarchyChecks.should.implement", builder.toString())
                    : PhpBundle.message("inspection.hierarchyChecks.descr", builder.toString()),
        appendMakeClassAbstractQuickFix(isOnTheFly && hasMethodsToImplement ? FIXES : LocalQuickFix.EMPTY_ARRAY, aClass),
        ProblemHighlightType.GENERIC_ERROR_OR_WARNING, false, null, isOnTheFly);
      holder.registerProblem(descriptor);
    }
  }

  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
    // A single visitor handles classes (method checks), promoted constructor parameters and fields
    // (type and readonly checks against super fields).
    return new PhpElementVisitor() {
      @Override
      public void visitPhpClass(PhpClass clazz) {
        // Class-level checks run before the per-method super-method comparison; the two are
        // independent and register separately.
        doCheckClass(clazz, isOnTheFly, holder);

        // Same filter as in doCheckClass: old-style constructors, PhpDoc methods and trait methods
        // are never compared with their super methods.
        for(Method method : clazz.getOwnMethods()) {
          final String methodName = method.getName();
          PhpClass methodContainingClass = method.getContainingClass();
          PsiElement identifier = method.getNameIdentifier();
          if (methodContainingClass != null && identifier != null && !methodName.equalsIgnoreCase(methodContainingClass.getName()) &&
              !(method instanceof PhpDocMethod) && !methodContainingClass.isTrait()
          ) {

            // Holds one merged problem per check across all visited super methods, so several
            // ancestors reporting the same check on this method produce at most one registration,
            // or a composite when they highlight different elements.
            final Map<MethodCheck, MethodProblem> problemsFromSuperMethods = new HashMap<>();
            // The callback returns whether the walk should continue upward; returning true keeps
            // searching for the next ancestor.
            PhpClassHierarchyUtils.processSuperMethods(method, (superMethod, subClass, baseClass) -> {
              // skip super methods that are not available at the current language level
              if (PhpClassImpl.NOT_AVAILABLE_BY_LANGUAGE_LEVEL.value(superMethod)) {
                return true;
              }

              // A null containing class skips the super method but lets the walk continue.
              final PhpClass superMethodContainingClass = superMethod.getContainingClass();

              // Super methods from traits count only at PHP 8.0 or later and only when abstract;
              // all non-trait super methods count.
              if (superMethodContainingClass != null && (!superMethodContainingClass.isTrait() ||
                                                         PhpLanguageLevel.current(holder.getProject()).isAtLeast(PhpLanguageLevel.PHP800) &&
                                                         superMethod.isAbstract())
              ) {
                // The readable super signature is only needed for on-the-fly messages, so batch
                // runs skip building it.
                String superName = !isOnTheFly ? null : buildSuperName(superMethod, superMethodContainingClass);

                for (MethodCheck methodCheck : getMethodChecks()) {
                  // PhpDoc super methods yield an empty problem for their class; merged after a
                  // real problem from the same class, that empty problem replaces it, so a @method
                  // declaration cancels the report.
                  MethodProblem problem1 =
                    superMethod instanceof PhpDocMethod
                    ? MethodProblem.empty(superMethodContainingClass)
                    : methodCheck.findProblem(clazz, subClass, baseClass, superMethod, method, superName, identifier, isOnTheFly);
                  // The first result for a check is kept as is, because
                  // chooseProblemWithApplicableStrictness returns the new problem when nothing
                  // exists yet.
                  problemsFromSuperMethods.put(methodCheck, chooseProblemWithApplicableStrictness(problemsFromSuperMethods.get(methodCheck), problem1));
                }

                // only constructors keep walking further up the hierarchy
                return PhpLangUtil.equalsMethodNames(methodName, "__construct");
              }

              // Skipped super methods (language-level unavailable, no class, or non-qualifying
              // trait methods) never stop the walk.
              return true;
            });

            // Registration happens only after the whole walk; empty problems carry no registrar
            // and report nothing.
            for (MethodProblem problem: problemsFromSuperMethods.values()) {
              if (problem.myProblemRegistar != null) problem.myProblemRegistar.accept(holder);
            }
          }
        }
      }

      @Override
      public void visitPhpParameter(Parameter parameter) {
        if (parameter.isPromotedField()) {
          checkField(parameter.getProject(), (PhpPromotedFieldParameterImpl)parameter);
        }
      }

      @Override
      public void visitPhpField(Field field) {
        Project project = field.getProject();
        // Field types are only compared where typed properties exist at the project's language
        // level.
        if (!PhpLanguageFeature.TYPED_PROPERTIES.isSupported(project)) return;

        // Class constants and PhpDoc @property entries have no redeclarable property type to
        // compare.
        if (field.isConstant() || field instanceof PhpDocProperty) return;

        checkField(project, field);
      }

      // Compares a field with the nearest super field; the callback always returns false, so only
      // the first super field reached is examined.
      private void checkField (Project project, Field field) {
        PhpClassHierarchyUtils.processSuperFields(field, (superField, superClass, baseClass) -> {
          // PhpDoc properties and fake renamable elements end the walk without any report.
          if (superField instanceof PhpDocProperty || superField instanceof PhpClassImpl.MyRenamableFakePsiElement) return false;

          // Both types are resolved with global() before comparison so that aliases and unresolved
          // signatures compare consistently.
          PhpType superType = superField.getDeclaredType().global(project);
          PsiElement identifier = field.getNameIdentifier();
          // Property types must be invariant: each member of the child type must fit the super
          // type and each member of the super type must fit the child type.
          if (!compatibleByInvariance(project, field.getDeclaredType().global(project), superType)) {
            // A null message means the super field has no containing class, and then no type
            // problem is reported.
            String superName = getMessage(superField);
            if (superName != null) {
              PhpClassFieldsList fieldsList = field.getParentList();
              PhpTypeDeclaration typeDeclaration = field.getTypeDeclaration();
              // In a grouped declaration such as `public int $a, $b;` the type declaration is
              // shared, so highlighting it would mark both fields; the name identifier is
              // highlighted instead.
              if ((field instanceof PhpPromotedFieldParameterImpl || !isGroupedDeclarations(fieldsList)) && typeDeclaration != null) {
                holder.registerProblem(typeDeclaration, superName, new PhpChangeFieldTypeToMatchSuperQuickFix(field, superType));
              }
              else if (identifier != null) {
                holder.registerProblem(identifier, superName, new PhpChangeFieldTypeToMatchSuperQuickFix(field, superType));
              }
            }
          }

          // Readonly must match in both directions once the language level supports readonly
          // properties.
          if (PhpLanguageFeature.READONLY_PROPERTIES.isSupported(project) && superField.isReadonly() != field.isReadonly()) {
            // For a grouped declaration the keyword returned belongs to the shared modifier list,
            // which is why the grouped case highlights the identifier instead.
            PsiElement readonly = getReadonlyKeyword(field);
            String message = superField.isReadonly()
                             ? PhpBundle.message("inspection.message.readonly.property.non.readonly")
                             : PhpBundle.message("inspection.message.non.readonly.property.readonly");
            // A present keyword means this field is readonly and the super field is not, so the
            // fix removes it; a missing keyword means the reverse, so the fix adds it.
            if (readonly != null) {
              if (field instanceof PhpPromotedFieldParameterImpl || !isGroupedDeclarations(field.getParentList())) {
                holder.registerProblem(readonly, message, PhpRemoveReadonlyModifierQuickFix.INSTANCE);
              } else if (identifier != null) {
                holder.registerProblem(identifier, message, PhpRemoveReadonlyModifierQuickFix.INSTANCE);
              }
            } else if (identifier != null) {
              holder.registerProblem(identifier, message, PhpAddReadonlyModifierQuickFix.INSTANCE);
            }
          }

          // Stops after the first super field, as in the type check above.
          return false;
        });
      }
    };
  }

  @Nullable
  public static PsiElement getReadonlyKeyword(Field field) {
    if (field instanceof PhpPromotedFieldParameterImpl) {
      return FieldImpl.getReadonlyKeyword(field);
    }
    PhpClassFieldsList fieldsList = field.getParentList();
    if (fieldsList == null) return null;
    PhpModifierList modifierList = fieldsList.getModifierList();
    if (modifierList == null) return null;
    return FieldImpl.getReadonlyKeyword(modifierList);
  }

  @NotNull
  private static List<Method> getNonImplementedAbstractMethods(PhpClass aClass) {
    final Map<String, Method> abstractMethods = new HashMap<>();
    final Collection<String> nonAbstractMethodNames = CollectionFactory.createCaseInsensitiveStringSet();

    PhpClassHierarchyUtils.processMethods(aClass, aClass, (method, subClass, baseClass) -> {
      // An abstract method that is not abstract in every class sharing its FQN is ignored
      // entirely: it is neither reported as missing nor counted as an implementation.
      if (method.isAbstract() && !isAbstractInAllMultiResolvedClasses(method)) return true;

      final PhpClass containingClass = method.getContainingClass();

      // Implicit enum interfaces are matched by FQN and excluded.
      if (containingClass != null && PhpClassImpl.isImplicitEnumFQN(containingClass.getFQN())) {
        // methods of the implicit enum interfaces are not required to be implemented
        return true;
      }

      // Concrete names are recorded before the abstract-class early return, so implementations
      // still hide abstract methods in abstract classes.
      if (!method.isAbstract()) {
        nonAbstractMethodNames.add(method.getName());
      }

      // In an abstract class only private abstract methods from traits are collected; all other
      // abstract methods may stay unimplemented there.
      if (aClass.isAbstract() && !(containingClass != null && containingClass.isTrait() && method.getModifier().isPrivate())) {
        return true;
      }

      if (method.isAbstract()) {
        abstractMethods.put(method.getName(), method);
      }
      return true;
    }, false, false);

    // Filtering by name happens after the walk, so a concrete method visited after the abstract
    // one still counts.
    return EntryStream.of(abstractMethods)
      .filterKeys(name -> !nonAbstractMethodNames.contains(name))
      .values()
      .collect(Collectors.toList());
  }

  @NotNull
  public static MethodProblem chooseProblemWithApplicableStrictness(@Nullable MethodProblem existingProblem, @NotNull MethodProblem newProblem) {
    if (existingProblem == null || existingProblem.myClass == null || newProblem.myClass == null) return newProblem;

    // Highlight elements are compared by identity, so two reports on the same element are never
    // duplicated.
    if (existingProblem.myProblemRegistar != null && newProblem.myProblemRegistar != null &&
        existingProblem.myElementToHighlight != newProblem.myElementToHighlight)
    {
      // We return composite problem if existingProblem and newProblem are from different elements
      // and they both not empty as both of them should be reported

      return new MethodProblem(existingProblem.myClass, existingProblem.myElementToHighlight, (holder) -> {
        existingProblem.myProblemRegistar.accept(holder);
        newProblem.myProblemRegistar.accept(holder);
      });
    }

    // Class names are compared by FQN through PhpLangUtil, so equal classes from distinct PSI
    // instances still match.
    if (PhpLangUtil.equalsClassNames(existingProblem.myClass.getFQN(), newProblem.myClass.getFQN())) {
      return existingProblem.myProblemRegistar != null && newProblem.myProblemRegistar == null ? newProblem : existingProblem;
    }

    return newProblem.myProblemRegistar != null ? newProblem : existingProblem;
  }

  /**
   * Guards against duplicate class definitions: a method counts as abstract only if every class
   * indexed under the same FQN declares its own non-PhpDoc abstract method of that name. No
   * containing class, or an empty index result, gives true.
   */
  private static boolean isAbstractInAllMultiResolvedClasses(Method method) {
    PhpClass aClass = method.getContainingClass();
    if (aClass == null) {
      return true;
    }

    Collection<PhpClass> classes = PhpIndex.getInstance(method.getProject()).getAnyByFQN(aClass.getFQN());
    return ContainerUtil.all(classes, c -> {
      Method m = c.findOwnMethodByName(method.getName());
      return m != null && m.isAbstract() && !(m instanceof PhpDocMethod);
    });
  }

  /**
   * Decides whether DECLARATION compares a constructor with its super constructor. It requires an
   * abstract super constructor and then PHP 7.4 or later, or the visited class being subClass, or
   * baseClass being an interface. Any null class gives false.
   */
  private static boolean shouldCheckConstructor(@Nullable PhpClass clazz,
                                                @Nullable PhpClass subClass,
                                                @Nullable PhpClass baseClass,
                                                Method superMethod) {
    if (clazz == null || subClass == null || baseClass == null) return false;

    if (superMethod.isAbstract()) {
      if (PhpLanguageLevel.current(clazz.getProject()).isAtLeast(PhpLanguageLevel.PHP740)) {
        return true;
      }

      if (clazz == subClass) {
        return true;
      }

      if (baseClass.isInterface()) {
        return true;
      }
    }

    return false;
  }

  /**
   * Used for property types. With type int and super type int|string, int fits int|string, but
   * string does not fit int, so the result is false.
   */
  private static boolean compatibleByInvariance(@NotNull Project project, @NotNull PhpType type, @NotNull PhpType superType) {
    return streamOfTypes(type).map(t -> compatibleByCovariance(project, t, superType)).allMatch(Compatibility::isCompatible) &&
           streamOfTypes(superType).map(superT -> compatibleByContravariance(project, type, superT)).allMatch(Compatibility::isCompatible);
  }

  @NotNull
  public static StreamEx<@NotNull PhpType> streamOfTypes(@NotNull PhpType type) {
    if (type.isEmpty()) return StreamEx.of(PhpType.EMPTY);
    return StreamEx.of(type.getTypes()).map(t -> new PhpType().add(t));
  }

  /**
   * Shortcut without a child class, so self-in-trait return types are not substituted.
   */
  public static boolean areDeclarationsFullyCompatible(@NotNull Method childMethod, @NotNull Method superMethod) {
    return areDeclarationsFullyCompatible(childMethod, superMethod, null);
  }

  /**
   * Requires both a compatible return type (or a tentative-typed super method) and compatible
   * parameters. COMPATIBLE_IN_72 and COMPATIBLE_IN_74 count as incompatible here because their
   * flag is false.
   */
  public static boolean areDeclarationsFullyCompatible(@NotNull Method childMethod,
                                                       @NotNull Method superMethod,
                                                       @Nullable PhpClass childClass) {
    boolean returnTypeCompatible = compatibleByReturnType(childMethod.getProject(), childMethod, superMethod.getDeclaredType(), childClass)
      .isCompatible() || hasTentativeReturnTypeAttribute(superMethod);

    return returnTypeCompatible && checkDeclarationsCompatibility(superMethod, childMethod).first.isCompatible();
  }

  public static Compatibility compatibleByReturnType(@NotNull Project project,
                                                     @NotNull Method childMethod,
                                                     PhpType superMethodDeclaredType) {
    return compatibleByReturnType(project, childMethod, superMethodDeclaredType, null);
  }

  /**
   * When a child class is given, anonymous classes whose return type uses the self-in-trait
   * signature pass at once; otherwise that signature is replaced by the child class FQN before
   * comparison.
   */
  public static Compatibility compatibleByReturnType(@NotNull Project project,
                                                     @NotNull Method method,
                                                     PhpType superMethodDeclaredType,
                                                     @Nullable PhpClass childClass) {
    PhpReturnType childReturnType = method.getTypeDeclaration();

    PhpType type = childReturnType != null ? childReturnType.getType() : PhpType.EMPTY;
    if (childClass != null) {
      if (childClass.isAnonymous() && ContainerUtil.exists(type.getTypes(), PhpTypeSignatureKey.SELF_CLASS_IN_TRAIT::isSigned)) {
        return Compatibility.COMPATIBLE;
      }

      type = type.map(s -> PhpTypeSignatureKey.SELF_CLASS_IN_TRAIT.isSigned(s) ? childClass.getFQN() : s);
    }

    return getCompatibility(project, method, superMethodDeclaredType, type);
  }

  /**
   * A missing child return type passes only if the super method has none either, and otherwise
   * fails with an add-return-type fix when a hint can be built. A declared type is checked member
   * by member, and only failing members are kept. A single reference or an intersection reports
   * the first failure with a change-return-type fix, while a union reports each failing member
   * separately.
   */
  public static Compatibility getCompatibility(@NotNull Project project,
                                               @NotNull Method method,
                                               PhpType superMethodDeclaredType,
                                               PhpType childType) {
    PhpReturnType childReturnType = method.getTypeDeclaration();
    if (childType.isEmpty()) {
      if (superMethodDeclaredType.isEmpty()) {
        return Compatibility.COMPATIBLE;
      }
      // The hint is built against the last declared language level, not the project's level.
      PhpLanguageLevel maxLanguageLevel = ArrayUtil.getLastElement(PhpLanguageLevel.values());
      String hint = PhpMissingReturnTypeInspection.createTypeHint(maxLanguageLevel, method, superMethodDeclaredType);
      return StringUtil.isNotEmpty(hint)
             ? Compatibility.NON_COMPATIBLE.withFixes(new PhpMissingReturnTypeInspection.PhpAddReturnTypeQuickFix(maxLanguageLevel,
                                                                                                                  hint,
                                                                                                                  superMethodDeclaredType))
             : Compatibility.NON_COMPATIBLE;
    }

    // For child type int|string against super int, only string fails, so the map holds one entry
    // for string.
    Map<PhpType, Compatibility> referenceCompatibilityMap = streamOfTypes(childType)
      .mapToEntry(t -> compatibleByReturnType(project, superMethodDeclaredType, t))
      .filterValues(Predicate.not(Compatibility::isCompatible))
      .toMap();
    if (referenceCompatibilityMap.isEmpty()) return Compatibility.COMPATIBLE;

    // A non-empty child type with no return-type declaration to point at fails without any fix.
    if (childReturnType == null) return Compatibility.NON_COMPATIBLE;

    // A single class reference or an intersection is highlighted as one unit; unions are handled
    // per member by createUnionTypeCompatibility.
    boolean standaloneTypeDeclaration = childReturnType.getClassReferences().size() == 1 || childReturnType.isIntersection();
    var changeReturnTypeFix = new PhpChangeReturnTypeQuickFix(project, childType, superMethodDeclaredType);
    if (standaloneTypeDeclaration) {
      return ContainerUtil.getFirstItem(referenceCompatibilityMap.values()).withFixes(changeReturnTypeFix);
    }

    return Compatibility.createUnionTypeCompatibility(referenceCompatibilityMap, childReturnType, changeReturnTypeFix);
  }

  /**
   * Checks one child return-type member against the super return type, and order matters. A mixed
   * super accepts everything except void. A nullable child fails against a non-empty, non-nullable
   * super (super int, child ?int). An empty super accepts anything, and never fits any super. A
   * static super is checked separately; everything else goes to covariance.
   */
  private static Compatibility compatibleByReturnType(Project project, PhpType superMethodReturnType, PhpType type) {
    boolean nullable = type.isNullable();

    PhpType superType = superMethodReturnType.global(project);
    if (superType.equals(PhpType.MIXED)) {
      return type.equals(PhpType.VOID) ? Compatibility.NON_COMPATIBLE : Compatibility.COMPATIBLE;
    }
    if (nullable && !superType.isEmpty() && !superType.isNullable()) {
      return Compatibility.NON_COMPATIBLE;
    }
    if (superType.isEmpty()) {
      return Compatibility.COMPATIBLE;
    }
    if (type.equals(PhpType.NEVER)) {
      // never is accepted in place of any return type
      return Compatibility.COMPATIBLE;
    }

    PhpType childType = type.global(project);
    // With static in the super type, a child that uses static itself passes; otherwise it must fit
    // the super type with static removed.
    if (hasStaticReference(superMethodReturnType)) {
      PhpType superTypeWithoutStatic = superMethodReturnType.filterOut(PhpTypeSignatureKey.POLYMORPHIC_CLASS::isSigned).global(project);
      return !type.getTypes().stream().anyMatch(PhpTypeSignatureKey.POLYMORPHIC_CLASS::isSigned) && !compatibleByCovariance(
        project,
        childType,
        superTypeWithoutStatic).isCompatible()
             ? Compatibility.NON_COMPATIBLE
             : Compatibility.COMPATIBLE;
    }

    return compatibleByCovariance(project, childType, superType);
  }

  /**
   * Called with the unresolved super type, where the POLYMORPHIC_CLASS signature is still present.
   */
  private static boolean hasStaticReference(PhpType superTypeUnresolved) {
    return superTypeUnresolved.getTypes().stream().anyMatch(PhpTypeSignatureKey.POLYMORPHIC_CLASS::isSigned);
  }

  @NotNull
  private static LocalQuickFix @NotNull [] getAccessFixes(PhpModifier currentMethodModifier, PhpModifier.Access superMethodAccess) {
    return StreamEx.of(PhpModifier.Access.values())
      .filter(access -> access.getLevel() >= superMethodAccess.getLevel())
      .map(targetAccess -> new PhpChangeMethodModifiersQuickFix(currentMethodModifier.copy(targetAccess)))
      .toArray(LocalQuickFix.EMPTY_ARRAY);
  }

  @NotNull
  private static LocalQuickFix @NotNull [] appendMakeClassAbstractQuickFix(@NotNull LocalQuickFix @NotNull [] fixes,
                                                                          @NotNull PhpClass clazz) {
    if (!clazz.isFinal()) {
      return ArrayUtil.append(fixes, new PhpMakeClassAbstractQuickFix(clazz.getName()));
    }
    return fixes;
  }

  @Nullable
  @InspectionMessage
  private static String getMessage(@NotNull Field superField) {
    PhpClass superContainingClass = superField.getContainingClass();
    if (superContainingClass == null) return null;

    String fqn = superContainingClass.getFQN();
    PhpType superType = superField.getDeclaredType().global(superField.getProject());
    if (superType.isEmpty()) {
      return PhpBundle.message("inspection.hierarchyChecks.field.type.redeclaration.must.not.be.defined", fqn);
    }

    return PhpBundle.message("inspection.hierarchyChecks.field.type.redeclaration.match.super.type", superType, fqn);
  }

  /**
   * True only for declarations listing more than one field, such as `public int $a, $b;`; a null
   * list gives false.
   */
  public static boolean isGroupedDeclarations(@Nullable PhpClassFieldsList fieldsList) {
    return fieldsList != null && fieldsList.getFields().size() > 1;
  }

  @NotNull
  public static String buildSuperName(@NotNull Method superMethod, @NotNull PhpClass superContainingClass) {
    return PhpPresentationUtil.formatParameters(
      new StringBuilder().append(superContainingClass.getName()).append(superMethod.isStatic() ? "::" : "->").append(superMethod.getName()),
      superMethod.getParameters()
    ).toString();
  }

  @NotNull
  public static Pair<@NotNull Compatibility, @Nullable Parameter> checkDeclarationsCompatibility(Method superMethod, Method method) {
    // Only a super method returning by reference imposes the rule; a child may add & on its own.
    if (superMethod.isReturningByReference() && !method.isReturningByReference()) {
      Pair<Compatibility, Parameter> pair =
        Pair.create(Compatibility.NON_COMPATIBLE.withFixes(PhpAddReturnByReferenceQuickFix.INSTANCE), null);
      return pair;
    }

    Parameter[] parameters = method.getParameters();
    Parameter[] superParameters = superMethod.getParameters();

    PhpLanguageLevel level = PhpProjectConfigurationFacade.getInstance(method.getProject()).getLanguageLevel();

    int paramsLen = parameters.length;
    int superParamsLen = superParameters.length;
    boolean lastSuperVariadic = superParamsLen > 0 && superParameters[superParamsLen - 1].isVariadic();
    boolean lastVariadic = paramsLen > 0 && parameters[paramsLen - 1].isVariadic();

    // Before PHP 8.0 a shorter child list always fails. From 8.0 on it may be shorter when either
    // list ends with a variadic, because the variadic can absorb the remaining super parameters.
    var checkIfLessParameters = !level.isAtLeast(PhpLanguageLevel.PHP800) || !lastVariadic && !lastSuperVariadic;
    // A child with no parameters always fails against a super method that has some, even when the
    // super list ends with a variadic.
    if ((paramsLen == 0 && superParamsLen != 0) || (paramsLen < superParamsLen && checkIfLessParameters)) {
      // From PHP 8.0, when a variadic is involved, no fix is offered, because
      // calculateMissingParameters would not apply.
      if (level.isAtLeast(PhpLanguageLevel.PHP800) && (lastVariadic || lastSuperVariadic)) {
        return Pair.create(Compatibility.NON_COMPATIBLE, null);
      }

      // The parameters to add are only computed when the fix runs; null means the child parameters
      // cannot be placed inside the super list, so no fix is offered.
      LazyInitializer.LazyValue<PhpAddMissingParamsQuickFix.MissingParameters> params = PhpAddMissingParamsQuickFix.calculateMissingParameters(method, superMethod);
      Pair<Compatibility, Parameter> pair =
        params == null ? Pair.create(Compatibility.NON_COMPATIBLE, null)
                       : Pair.create(Compatibility.NON_COMPATIBLE.withFixes(new PhpAddMissingParamsQuickFix(params)), null);
      return pair;
    }

    // Parameters at the same position are compared pairwise up to the shorter list.
    int minParamsLen = Math.min(superParamsLen, paramsLen);
    for (int index = 0; index < minParamsLen; index++) {
      Parameter superParameter = superParameters[index];
      Parameter parameter = parameters[index];
      // An empty parameter name fails without a parameter to highlight, so the signature is
      // marked.
      if (parameter.getName().isEmpty() || superParameter.getName().isEmpty()) {
        return Pair.create(Compatibility.NON_COMPATIBLE, null);
      }
      if (parameter.isPassByRef() != superParameter.isPassByRef()) {
        return Pair.create(Compatibility.NON_COMPATIBLE, parameter);
      }
      // A parameter that is optional in the super method must stay optional in the child.
      if (superParameter.isOptional() && !parameter.isOptional()) {
        return Pair.create(Compatibility.NON_COMPATIBLE, parameter);
      }
      Compatibility compatibilityByType = compatibleByType(parameter, superParameter);
      if (!compatibilityByType.isCompatible()) {
        return Pair.create(compatibilityByType, parameter);
      }
    }

    // At this point paramsLen is above zero, because a super method with a variadic and a child
    // with no parameters already returned above, so reading the last child parameter is in bounds.
    if (lastSuperVariadic) {
      Parameter lastParameter = parameters[paramsLen - 1];
      if (!lastParameter.isVariadic()) {
        Pair<Compatibility, Parameter> pair =
          Pair.create(Compatibility.NON_COMPATIBLE, !lastParameter.getName().isEmpty() ? lastParameter : null);
        return pair;
      }
    }

    int maxParamsLen = Math.max(superParamsLen, paramsLen);
    // Handles the positions present on only one side: extra child parameters, or extra super
    // parameters that a child variadic must absorb.
    for (int index = minParamsLen; index < maxParamsLen; index++) {
      if (index < paramsLen) {
        Parameter parameter = parameters[index];
        if (parameter.getName().isEmpty()) {
          return Pair.create(Compatibility.NON_COMPATIBLE, null);
        }

        // Extra child parameters must accept the super variadic element type. With super f(int
        // ...$xs) and child f(int $a = 0, int ...$rest), $rest is checked against int here.
        if (lastSuperVariadic) {
          Compatibility compatibleByType = compatibleByType(parameter, superParameters[superParamsLen - 1]);
          if (!compatibleByType.isCompatible()) {
            return Pair.create(compatibleByType, parameter);
          }
        }

        // Extra child parameters are allowed only when optional or variadic, since callers of the
        // super method do not pass them.
        if (parameter.isOptional() || parameter.isVariadic()) {
          continue;
        }
        Pair<Compatibility, Parameter> pair = Pair.create(Compatibility.NON_COMPATIBLE, parameter);
        return pair;
      } else {
        // The super method has more parameters: the last parameter here must be variadic
        Parameter lastParameter = parameters[paramsLen - 1];
        // paramsLen is above zero here, because an empty child list returned earlier whenever the
        // super list was longer.
        if (!lastParameter.isVariadic()) {
          return Pair.create(Compatibility.NON_COMPATIBLE, null);
        }

        // Each remaining super parameter must fit the child variadic's element type.
        Compatibility compatibleByType = compatibleByType(lastParameter, superParameters[index]);
        if (!compatibleByType.isCompatible()) {
          return Pair.create(compatibleByType, lastParameter);
        }
      }
    }

    return Pair.create(Compatibility.COMPATIBLE, null);
  }

  /**
   * Compares one child parameter with the matching super parameter contravariantly. A child type
   * that includes mixed accepts anything. Exactly one side being untyped is decided by the
   * language level, and otherwise every member of the super type must be accepted by the child
   * type.
   */
  private static Compatibility compatibleByType(@NotNull Parameter parameter, @NotNull Parameter superParameter) {
    PhpType superType = getParameterType(superParameter);
    PhpType type = getParameterType(parameter);

    if (PhpType.intersects(PhpType.MIXED, type)) {
      return Compatibility.COMPATIBLE;
    }

    // Null is stripped from the child type when the super type lacks null (unless the child is
    // declared exactly null), or when an untyped child has a null default against a typed nullable
    // super. Example: super `Foo $x`, child `Foo $x = null` gives Foo|null, stripped to Foo, which
    // equals the super type.
    PhpType typeDefaultNullAware = PhpType.intersects(PhpType.NULL, superType) &&
                                   (!parameter.getDeclaredType().isEmpty() ||
                                    superParameter.getDeclaredType().isEmpty() ||
                                    !superType.isNullable() ||
                                    !PhpType.NULL.equals(((ParameterImpl)parameter).getDefaultValueType())) ||
                                   PhpType.NULL.equals(parameter.getDeclaredType())
                                   ? type
                                   : type.filterNull();

    boolean variadic = parameter.isVariadic();
    boolean superVariadic = superParameter.isVariadic();
    @NotNull PhpLanguageLevel level = PhpLanguageLevel.current(parameter.getProject());
    // A variadic mismatch fails unless the child has a default value or, from PHP 8.0, the child
    // side is the variadic one.
    if (variadic != superVariadic &&
        parameter.getDefaultValue() == null &&
        !(variadic && level.isAtLeast(PhpLanguageLevel.PHP800))
    ) {
      return Compatibility.NON_COMPATIBLE;
    }

    // An untyped child against a typed super passes from PHP 7.2 and is COMPATIBLE_IN_72 below it;
    // a typed child against an untyped super always fails.
    if (typeDefaultNullAware.isEmpty() != superType.isEmpty()) {
      return typeDefaultNullAware.isEmpty() && !superType.isEmpty() ?
             level.isAtLeast(PhpLanguageLevel.PHP720) ? Compatibility.COMPATIBLE : Compatibility.COMPATIBLE_IN_72 : Compatibility.NON_COMPATIBLE;
    }

    // Each super member is checked alone, so for super int|string and child int only string is
    // collected.
    Map<PhpType, Compatibility> nonCompatible = streamOfTypes(superType)
      .mapToEntry(superT -> parameterTypeSuperCompatible(typeDefaultNullAware, superT, parameter.getProject()))
      .filterValues(Predicate.not(Compatibility::isCompatible))
      .toMap();
    return createAddNonCompatibleTypes(parameter.getProject(), nonCompatible);
  }

  @NotNull
  private static Compatibility createAddNonCompatibleTypes(Project project, Map<PhpType, Compatibility> nonCompatible) {
    if (nonCompatible.isEmpty()) {
      return Compatibility.COMPATIBLE;
    }
    if (!PhpLanguageFeature.UNION_TYPES.isSupported(project)) {
      return ContainerUtil.getFirstItem(nonCompatible.values());
    }
    return Compatibility.NON_COMPATIBLE.withFixes(
      new PhpAppendNonCompatibleClassReferencesToParameterQuickFix(nonCompatible.keySet()));
  }

  @NotNull
  private static PhpType getParameterType(@NotNull Parameter parameter) {
    PhpType type = parameter.getDeclaredType();
    if (PhpLanguageFeature.NULLABLES.isSupported(parameter.getProject()) &&
        PhpType.NULL.equals(((ParameterImpl)parameter).getDefaultValueType())) {
      type = new PhpType().add(type).add(PhpType.NULL);
    }
    if (parameter.isVariadic()) {
      PhpType elementType = type.unpluralize();
      type = PhpType.MIXED.equals(elementType) ? PhpType.EMPTY : elementType;
    }
    return type;
  }

  /**
   * Equal directly, or equal once class aliases on both sides are replaced by their original
   * classes.
   */
  private static boolean typeSuperCompatible(PhpType type, PhpType superType, Project project) {
    return type.equals(superType) || unwrapAlias(type, project).equals(unwrapAlias(superType, project));
  }

  private static Compatibility parameterTypeSuperCompatible(PhpType type, PhpType superType, Project project) {
    if (typeSuperCompatible(type, superType, project)) {
      return Compatibility.COMPATIBLE;
    }
    return compatibleByContravariance(project, type, superType);
  }

  /**
   * Contravariance is covariance with the arguments swapped: the super type must fit into the
   * child type.
   */
  private static Compatibility compatibleByContravariance(Project project, PhpType type, PhpType superType) {
    return compatibleByCovariance(project, superType, type);
  }

  /**
   * Identity comparison: only methods declared in another class get stubs.
   */
  public static boolean shouldAddMethodStub(@NotNull Method abstractMethod, @NotNull PhpClass klass) {
    return abstractMethod.getContainingClass() != klass;
  }

  /**
   * True when the method carries the tentative-type attribute at least once.
   */
  public static boolean hasTentativeReturnTypeAttribute(@NotNull Method method) {
    return !method.getAttributes(TENTATIVE_TYPE_ATTRIBUTE_FQN).isEmpty();
  }

  /**
   * An empty type never fits a typed super. Any exact or alias-equal member passes, and otherwise
   * only complete types go further. A nullable type fails against a non-nullable, non-mixed super.
   * The iterable rule passes when the iterable type hint exists and gives COMPATIBLE_IN_72
   * otherwise; class covariance passes from PHP 7.4 and gives COMPATIBLE_IN_74 below it.
   */
  private static Compatibility compatibleByCovariance(Project project, PhpType type, PhpType superType) {
    if (type.isEmpty() && !superType.isEmpty()) {
      return Compatibility.NON_COMPATIBLE;
    }
    if (streamOfTypes(superType).anyMatch(superT -> typeSuperCompatible(type, superT, project))) {
      return Compatibility.COMPATIBLE;
    }

    if (type.isComplete() && superType.isComplete()) {
      if (!superType.isNullable() && !superType.equals(PhpType.MIXED) &&
          type.isNullable()
      ) {
        return Compatibility.NON_COMPATIBLE;
      }

      if (compatibleByIterable(type, superType)) {
        return PhpLanguageFeature.ITERABLE_TYPE_HINT.isSupported(project) ? Compatibility.COMPATIBLE : Compatibility.COMPATIBLE_IN_72;
      }
      if (isCompatibleByCovariance(project, superType, type)) {
        return PhpProjectConfigurationFacade.getInstance(project).getLanguageLevel().isAtLeast(PhpLanguageLevel.PHP740) ?
               Compatibility.COMPATIBLE : Compatibility.COMPATIBLE_IN_74;
      }
    }
    return Compatibility.NON_COMPATIBLE;
  }

  /**
   * One matching pair suffices. A pair matches when the names are equal ignoring case, when false
   * or true stand under bool, when any non-primitive stands under object, or when the index finds
   * superT among the supertypes of t.
   */
  private static boolean isCompatibleByCovariance(@NotNull Project project, @NotNull PhpType superType, @NotNull PhpType type) {
    PhpIndex index = PhpIndex.getInstance(project);
    for (String t : type.getTypes()) {
      for (String superT : superType.getTypes()) {
        if (superT.equalsIgnoreCase(t) ||
            superT.equalsIgnoreCase("\\bool") && t.equalsIgnoreCase("\\false") ||
            superT.equalsIgnoreCase("\\bool") && t.equalsIgnoreCase("\\true") ||
            "\\object".equalsIgnoreCase(superT) && !PhpType.isPrimitiveType(t)) {
          return true;
        }

        if (PhpType.findSuper(superT, t, index)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * An array or Traversable type fits under iterable; a super type containing both array and
   * Traversable is also accepted by an iterable type. Example: super iterable, child array gives
   * true.
   */
  private static boolean compatibleByIterable(@NotNull PhpType type, @NotNull PhpType superType) {
    if ((PhpType.intersects(type, PhpType.ARRAY) || PhpType.intersects(type, PhpType.TRAVERSABLE)) &&
        PhpType.intersects(superType, PhpType.ITERABLE)) {
      return true;
    }
    return PhpType.intersects(superType, PhpType.ARRAY) && PhpType.intersects(superType, PhpType.TRAVERSABLE) &&
           PhpType.intersects(type, PhpType.ITERABLE);
  }

  /**
   * Applies the alias lookup to every member of the type.
   */
  public static PhpType unwrapAlias(@NotNull PhpType type, @NotNull Project project) {
    return type.map(fqn -> unwrapAlias(project, fqn));
  }

  @NotNull
  private static String unwrapAlias(@NotNull Project project, @NotNull String fqn) {
    if (!PhpType.isPrimitiveType(fqn) && !PhpType.isPluralType(fqn) && !PhpType.isAnonymousClass(fqn)) {
      PhpClass phpClass = ContainerUtil.getOnlyItem(PhpIndex.getInstance(project).getAnyByFQN(fqn));
      if (phpClass instanceof PhpClassAlias) {
        PhpClass original = ((PhpClassAlias)phpClass).getOriginal();
        if (original != null) {
          return original.getFQN();
        }
      }
    }
    return fqn;
  }

  /**
   * One rule comparing an overriding method with one super method. Each implementation returns a
   * MethodProblem tagged with the super method's class, empty when there is nothing to report, and
   * defers registration through a consumer so results can be merged first.
   */
  public abstract static class MethodCheck {
    @NotNull
    public abstract MethodProblem findProblem(PhpClass clazz,
                                      PhpClass subClass,
                                      PhpClass baseClass,
                                      Method superMethod,
                                      Method method,
                                      String superName,
                                      @NotNull PsiElement identifier,
                                      boolean isOnTheFly);

    /**
     * Flags a static mismatch in either direction; when the super method is static, the
     * make-static fix is offered only if the method could be static.
     */
    public static final MethodCheck STATIC = new MethodCheck() {
      @NotNull
      @Override
      public MethodProblem findProblem(PhpClass clazz,
                               PhpClass subClass,
                               PhpClass baseClass,
                               Method superMethod,
                               Method method,
                               String superName,
                               @NotNull PsiElement identifier,
                               boolean isOnTheFly) {
        if (superMethod.isStatic() != method.isStatic()) {
          // In batch mode the readable super name was never built, so an empty string fills the
          // message argument.
          String name = isOnTheFly ? superName : "";
          final ProblemDescriptor descriptor = superMethod.isStatic()
                                               ? getMethodSignatureDescriptor(method,
                                                                              identifier,
                                                                              PhpBundle.message(
                                                                                "inspection.message.cannot.make.static.method.non.static",
                                                                                name),
                                                                              ProblemHighlightType.GENERIC_ERROR_OR_WARNING,
                                                                              isOnTheFly,
                                                                              PhpMethodMayBeStaticInspection.methodMayBeStatic(method)
                                                                              ? new LocalQuickFix[]{
                                                                                PhpMethodMayBeStaticInspection.MAKE_METHOD_STATIC_FIX }
                                                                              : LocalQuickFix.EMPTY_ARRAY)
                                               : getMethodSignatureDescriptor(method,
                                                                              identifier,
                                                                              PhpBundle.message(
                                                                                "inspection.message.cannot.make.non.static.method.static",
                                                                                name),
                                                                              ProblemHighlightType.GENERIC_ERROR_OR_WARNING,
                                                                              isOnTheFly, PhpMakeMethodNonStaticQuickFix.INSTANCE);
          return new MethodProblem(superMethod.getContainingClass(), identifier, (h) -> h.registerProblem(descriptor));
        }
        return MethodProblem.empty(superMethod.getContainingClass());
      }
    };

    /**
     * Flags an abstract redeclaration of a concrete super method; interface and trait bases are
     * exempt.
     */
    public static final MethodCheck ABSTRACT = new MethodCheck() {
      @NotNull
      @Override
      public MethodProblem findProblem(PhpClass clazz,
                               PhpClass subClass,
                               PhpClass baseClass,
                               Method superMethod,
                               Method method,
                               String superName,
                               @NotNull PsiElement identifier,
                               boolean isOnTheFly) {
        if (baseClass != null && !baseClass.isInterface() && !baseClass.isTrait() && !superMethod.isAbstract() && method.isAbstract()) {
          String name =
            isOnTheFly ? PhpBundle.message("inspection.message.cannot.make.non.abstract.method.abstract.1", superName)
                       : PhpBundle.message("inspection.message.cannot.make.non.abstract.method.abstract");
          return new MethodProblem(superMethod.getContainingClass(), identifier, (h) -> h.registerProblem(
            getMethodSignatureDescriptor(method, identifier, name, ProblemHighlightType.GENERIC_ERROR_OR_WARNING, isOnTheFly,
                                         PhpMakeMethodNonAbstractQuickFix.INSTANCE)));
        }
        else {
          return MethodProblem.empty(superMethod.getContainingClass());
        }
      }
    };

    /**
     * Any override of a final super method is reported, with a fix built from the super method.
     */
    public static final MethodCheck FINAL = new MethodCheck() {
      @NotNull
      @Override
      public MethodProblem findProblem(PhpClass clazz,
                               PhpClass subClass,
                               PhpClass baseClass,
                               Method superMethod,
                               Method method,
                               String superName,
                               @NotNull PsiElement identifier,
                               boolean isOnTheFly) {
        if (superMethod.isFinal()) {
          String name = isOnTheFly ? PhpBundle.message("inspection.message.cannot.override.final.method.1", superName)
                                   : PhpBundle.message("inspection.message.cannot.override.final.method");
          return new MethodProblem(superMethod.getContainingClass(), identifier, (h) -> h.registerProblem(
            getMethodSignatureDescriptor(method, identifier, name, ProblemHighlightType.GENERIC_ERROR_OR_WARNING, isOnTheFly,
                                         new PhpMakeMethodNonFinalQuickFix(superMethod))));
        }
        else {
          return MethodProblem.empty(superMethod.getContainingClass());
        }
      }
    };

    /**
     * Flags a method less visible than its super method, comparing access levels. Trait super
     * methods are exempt. __construct and __destruct are exempt when PhpLangUtil.isObject holds
     * for their class, and constructors are exempt from PHP 7.2. The names here are compared
     * case-sensitively.
     */
    public static final MethodCheck VISIBILITY = new MethodCheck() {
      @NotNull
      @Override
      public MethodProblem findProblem(PhpClass clazz,
                               PhpClass subClass,
                               PhpClass baseClass,
                               Method superMethod,
                               Method method,
                               String superName,
                               @NotNull PsiElement identifier,
                               boolean isOnTheFly) {
        PhpClass superMethodContainingClass = superMethod.getContainingClass();
        if (superMethodContainingClass != null && !superMethodContainingClass.isTrait() &&
            superMethod.getAccess().getLevel() > method.getAccess().getLevel() &&
            (!("__construct".equals(superMethod.getName()) || "__destruct".equals(superMethod.getName())) || (!PhpLangUtil.isObject(
              superMethodContainingClass))) && (!"__construct".equals(superMethod.getName()) ||
                                                !(PhpProjectConfigurationFacade.getInstance(superMethod.getProject())
                                                    .getLanguageLevel()
                                                    .isAtLeast(PhpLanguageLevel.PHP720)))) {
          String name = isOnTheFly ? PhpBundle.message("inspection.message.cannot.make.method", superMethod.getAccess(), superName,
                                                       method.getAccess())
                                   : PhpBundle.message("inspection.message.cannot.make.method.visibility.lower.than.super.s");

          // The fixes are built only when the problem is registered, after merging.
          Consumer<ProblemsHolder> r = (h) -> h.registerProblem(
            getMethodSignatureDescriptor(method, identifier, name, ProblemHighlightType.GENERIC_ERROR_OR_WARNING, isOnTheFly,
                                         getAccessFixes(method.getModifier(), superMethod.getAccess())));
          return new MethodProblem(superMethodContainingClass, identifier, r);
        }
        else {
          return MethodProblem.empty(superMethodContainingClass);
        }
      }
    };

    /**
     * Compares parameter lists at PHP 8.0 and later, or for abstract super methods at any level.
     * Constructors are included only when shouldCheckConstructor agrees. The offending parameter
     * is highlighted when known and the signature otherwise.
     */
    public static final MethodCheck DECLARATION = new MethodCheck() {
      @NotNull
      @Override
      public MethodProblem findProblem(PhpClass clazz,
                               PhpClass subClass,
                               PhpClass baseClass,
                               Method superMethod,
                               Method method,
                               String superName,
                               @NotNull PsiElement identifier,
                               boolean isOnTheFly) {
        PhpClass superContainingClass = superMethod.getContainingClass();
        if ((PhpLanguageLevel.current(superMethod.getProject()).isAtLeast(PhpLanguageLevel.PHP800) || superMethod.isAbstract()) &&
            (!"__construct".equalsIgnoreCase(method.getName()) || shouldCheckConstructor(clazz, subClass, baseClass, superMethod))
        ) {
          Pair<Compatibility, Parameter> result = checkDeclarationsCompatibility(superMethod, method);
          if (!result.first.isCompatible()) {
            String name = isOnTheFly ? PhpBundle.message("declaration.must.be.compatible.with.0", superName)
                                     : PhpBundle.message("declaration.must.be.compatible.with.super");
            ProblemDescriptor descriptor = result.second != null
                                           ? InspectionManager.getInstance(result.second.getProject())
                                             .createProblemDescriptor(result.second, name, isOnTheFly, LocalQuickFix.EMPTY_ARRAY,
                                                                      ProblemHighlightType.GENERIC_ERROR_OR_WARNING)
                                           : getMethodSignatureDescriptor(method, identifier, name,
                                                                          ProblemHighlightType.GENERIC_ERROR_OR_WARNING,
                                                                          isOnTheFly);
            // The highlighted element, parameter or method, is what
            // chooseProblemWithApplicableStrictness compares when deciding whether to combine two
            // problems.
            return new MethodProblem(superContainingClass, descriptor.getPsiElement(), h -> result.first.registerProblem(h, descriptor));
          }
        }
        return MethodProblem.empty(superContainingClass);
      }
    };

    /**
     * Compares return types. For tentative-typed super methods, a mismatch becomes a weak warning
     * with the suppression fix, and it is dropped entirely below PHP 8.1 or when the method
     * already carries the suppression attribute. The return-type declaration is highlighted when
     * present and the signature otherwise.
     */
    public static final MethodCheck RETURN = new MethodCheck() {
      @NotNull
      @Override
      public MethodProblem findProblem(PhpClass clazz,
                               PhpClass subClass,
                               PhpClass baseClass,
                               Method superMethod,
                               Method method,
                               String superName,
                               @NotNull PsiElement identifier,
                               boolean isOnTheFly) {
        Compatibility compatibility =
          compatibleByReturnType(method.getProject(), method, superMethod.getDeclaredType());
        boolean isTentativeType = hasTentativeReturnTypeAttribute(superMethod);
        boolean suppressTentativeType = isTentativeType &&
                                        (!method.getAttributes(RETURN_TYPE_WILL_CHANGE_ATTRIBUTE_FQN).isEmpty() ||
                                         !PhpLanguageLevel.current(method.getProject()).isAtLeast(PhpLanguageLevel.PHP810));
        if (!compatibility.isCompatible() && !suppressTentativeType) {
          PsiElement returnType = method.getTypeDeclaration();
          String name = isOnTheFly
                        ? PhpBundle.message(
                          "inspection.message.return.type.declaration.must.be.compatible.with",
                          superName,
                          superMethod.getDeclaredType().global(method.getProject()).toString()
                        )
                        : PhpBundle.message("return.type.declaration.must.be.compatible.with.super");
          ProblemHighlightType type = isTentativeType ? ProblemHighlightType.WEAK_WARNING : ProblemHighlightType.GENERIC_ERROR_OR_WARNING;
          LocalQuickFix[] fixes = isTentativeType ? new LocalQuickFix[]{SUPPRESS_TENTATIVE_TYPE_WARNING} : LocalQuickFix.EMPTY_ARRAY;
          ProblemDescriptor descriptor = returnType != null
                                         ? InspectionManager.getInstance(returnType.getProject())
                                           .createProblemDescriptor(returnType, name, isOnTheFly, fixes, type)
                                         : getMethodSignatureDescriptor(method, identifier, name, type, isOnTheFly, fixes);
          return new MethodProblem(superMethod.getContainingClass(), descriptor.getPsiElement(), h -> compatibility.registerProblem(h, descriptor));
        }
        return MethodProblem.empty(superMethod.getContainingClass());
      }
    };
  }

  /**
   * Result of one check against one super method. A null registrar means no problem; the class and
   * the highlighted element drive merging across super methods.
   */
  public static class MethodProblem {
    /**
     * Compared by FQN when merging results from different ancestors.
     */
    @Nullable private final PhpClass myClass;
    /**
     * Compared by identity when merging; two problems on different elements are both reported.
     */
    @Nullable private final PsiElement myElementToHighlight;
    /**
     * Run against the holder only after all super methods are processed.
     */
    @Nullable final public Consumer<ProblemsHolder> myProblemRegistar;

    public MethodProblem(@Nullable PhpClass aClass, @Nullable PsiElement highlight, @Nullable Consumer<ProblemsHolder> registar) {
      myClass = aClass;
      myElementToHighlight = highlight;
      myProblemRegistar = registar;
    }

    /**
     * Empty result that still records the class, so merging can prefer it over a real problem from
     * the same class.
     */
    static public MethodProblem empty(PhpClass classFQN) {
      return new MethodProblem(classFQN, null, null);
    }
  }

  /**
   * Verdict of a type or signature comparison. COMPATIBLE_IN_72 and COMPATIBLE_IN_74 are
   * incompatible verdicts that name the level at which the construct becomes legal and carry a
   * switch-language-level fix. Fixes attached here are merged into the descriptor's fixes when
   * registering.
   */
  public static class Compatibility {
    private static final Compatibility COMPATIBLE = new Compatibility(true, null);

    private static final Compatibility NON_COMPATIBLE = new Compatibility(false, null);

    private static final Compatibility COMPATIBLE_IN_72 = new Compatibility(false, PhpLanguageLevel.PHP720,
                                                                            PhpSwitchLanguageLevelQuickFix.getInstance(PhpLanguageLevel.PHP720));
    private static final Compatibility COMPATIBLE_IN_74 = new Compatibility(false, PhpLanguageLevel.PHP740,
                                                                            PhpSwitchLanguageLevelQuickFix.getInstance(
                                                                              PhpLanguageLevel.PHP740));

    /**
     * The only value isCompatible reports; a language level does not make it true.
     */
    private final boolean myCompatible;
    /**
     * When set, registerProblem rewrites the message to say the construct is allowed from that
     * level.
     */
    @Nullable
    private final PhpLanguageLevel myCompatibleLanguageLevel;
    protected final LocalQuickFix[] myFixes;

    private Compatibility(boolean compatible, @Nullable PhpLanguageLevel compatibleLanguageLevel, @NotNull LocalQuickFix @NotNull ... fixes) {
      myCompatible = compatible;
      myCompatibleLanguageLevel = compatibleLanguageLevel;
      myFixes = fixes;
    }

    /**
     * Always returns a new instance, so the shared constants keep their own fixes unchanged.
     */
    public Compatibility withFixes(@NotNull LocalQuickFix @NotNull ... fixes) {
      return new Compatibility(myCompatible, myCompatibleLanguageLevel, ArrayUtil.mergeArrays(myFixes, fixes));
    }

    public boolean isCompatible() {
      return myCompatible;
    }

    /**
     * Registers the descriptor's data with the descriptor fixes first and this object's fixes
     * after. With a language level, the message is wrapped and the overload without a highlight
     * type is used.
     */
    public void registerProblem(ProblemsHolder holder, ProblemDescriptor descriptor) {
      LocalQuickFix[] fixes = ArrayUtil.mergeArrays(descriptor.getFixes(), myFixes);
      if (myCompatibleLanguageLevel != null) {
        holder.registerProblem(descriptor.getPsiElement(), descriptor.getTextRangeInElement(),
                               PhpBundle.message("inspection.message.from.php.this.allowed", descriptor.getDescriptionTemplate(),
                                                 myCompatibleLanguageLevel.getPresentableName()), fixes);
      } else {
        holder.registerProblem(descriptor.getPsiElement(), descriptor.getDescriptionTemplate(), descriptor.getHighlightType(),
                               descriptor.getTextRangeInElement(), fixes);
      }
    }

    /**
     * Returns an incompatible verdict that reports each failing union member on its own class
     * reference, using that member's own Compatibility so level-specific messages and fixes still
     * apply.
     */
    private static Compatibility createUnionTypeCompatibility(Map<PhpType, Compatibility> nonCompatibleReferences,
                                                              @NotNull PhpTypeDeclaration typeDeclaration,
                                                              @NotNull PhpChangeReturnTypeQuickFix changeReturnTypeFix) {
      return new Compatibility(false, null) {

        @Override
        public void registerProblem(ProblemsHolder holder, ProblemDescriptor descriptor) {
          InspectionManager manager = InspectionManager.getInstance(holder.getProject());
          for (var e : nonCompatibleReferences.entrySet()) {
            // Members whose reference cannot be found in the declaration are skipped and produce
            // no report.
            PsiElement element = findElementToHighlight(typeDeclaration, e.getKey());
            if (element == null) continue;

            LocalQuickFix[] fixes = ArrayUtil.append(descriptor.getFixes(), new PhpRemoveClassReferenceFromTypeDeclaration(element));
            if (PhpLanguageFeature.UNION_TYPES.isSupported(holder.getProject())) {
              // With union types available, the whole return type can be changed as well
              fixes = ArrayUtil.append(fixes, changeReturnTypeFix);
            }
            e.getValue().registerProblem(
              holder, manager.createProblemDescriptor(
                element, descriptor.getDescriptionTemplate(), holder.isOnTheFly(), fixes, descriptor.getHighlightType())
            );
          }
        }
      };
    }

    /**
     * Intersection members match a whole reference group by its type; other members match a single
     * class reference by its local type; null when nothing matches.
     */
    private static PsiElement findElementToHighlight(@NotNull PhpTypeDeclaration typeDeclaration, PhpType type) {
      if (type.hasIntersectionType()) {
        return ContainerUtil.find(PhpTypeDeclarationImpl.getClassReferenceGroups(typeDeclaration),
                                  e -> PhpTypeDeclarationImpl.getTypeDeclarationPartType(e).equals(type));
      }
      return ContainerUtil.find(typeDeclaration.getClassReferences(), ref -> ref.resolveLocalType().equals(type));
    }
  }

  /**
   * Removes one class reference from a type declaration, with the reference text captured at
   * creation for the fix title.
   */
  private static class PhpRemoveClassReferenceFromTypeDeclaration extends LocalQuickFixOnPsiElement {
    private final String myElementText;

    protected PhpRemoveClassReferenceFromTypeDeclaration(@NotNull PsiElement element) {
      super(element);
      myElementText = element.getText();
    }

    @NotNull
    @Override
    public String getText() {
      return PhpBundle.message("annotator.fix.remove", myElementText);
    }

    @Override
    public void invoke(@NotNull Project project, @NotNull PsiFile file,
                       @NotNull PsiElement startElement, @NotNull PsiElement endElement) {
      // Removal goes through PhpCodeEditUtil.removeStatementWithDelivery, given the `|` token
      // type.
      PhpCodeEditUtil.removeStatementWithDelivery(startElement, PhpTokenTypes.opBIT_OR);
    }

    @NotNull
    @Override
    public String getFamilyName() {
      return getText();
    }
  }

  /**
   * Adds the parameter type members that failed the contravariance check to the child parameter's
   * declaration, or switches it to mixed when that is the combined type.
   */
  private final static class PhpAppendNonCompatibleClassReferencesToParameterQuickFix implements LocalQuickFix {
    private final PhpType myNonCompatibleType;
    private final String myNonCompatibleTypePresentation;

    private PhpAppendNonCompatibleClassReferencesToParameterQuickFix(Set<PhpType> nonCompatibleTypes) {
      // Folds all failing members into one type; {\Foo, \Bar} is shown as "Foo|Bar" through the
      // short names.
      myNonCompatibleType = nonCompatibleTypes.stream().reduce(new PhpType(), (type, type2) -> type.add(type2));
      myNonCompatibleTypePresentation = StreamEx.of(myNonCompatibleType.getTypes()).map(PhpLangUtil::toShortName).joining("|");
    }

    @NotNull
    @Override
    public String getFamilyName() {
      if (myNonCompatibleType.equals(PhpType.MIXED)) {
        return PhpBundle.message("intention.family.name.change.to.mixed");
      }
      return PhpBundle.message("intention.family.name.append", myNonCompatibleTypePresentation);
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      // Starts from the highlighted element and climbs to its Parameter, then takes the
      // parameter's type-declaration child.
      Parameter parameter = PhpPsiUtil.getParentOfClass(descriptor.getStartElement(), false, Parameter.class);

      //noinspection DataFlowIssue
      PhpTypeDeclarationImpl typeDeclaration =
        (PhpTypeDeclarationImpl)PhpPsiUtil.getChildByCondition(parameter, PhpTypeDeclaration.class::isInstance);
      assert typeDeclaration != null;

      if (myNonCompatibleType.equals(PhpType.MIXED)) {
        typeDeclaration.update(PhpType.MIXED);
        return;
      }

      // Each member is added as its own reference, extending the union.
      for (String type : myNonCompatibleType.getTypes()) {
        typeDeclaration.addTypeReference(type);
      }

      // After appending, a ?T declaration with no explicit null reference is rewritten with null
      // as a union member, since PHP does not allow the ? shorthand in a union.
      if (typeDeclaration.isNullable() && typeDeclaration.findNullReference() == null) {
        //noinspection DataFlowIssue (We have already checked that typeDeclaration isNullable if condition is true)
        PhpAnnotatorVisitor.PhpReplaceNullableNotationWithNullAsPartOfUnionType.replaceNullableNotationWithNullReference(
          typeDeclaration, typeDeclaration.getFirstChild());
      }
    }
  }

  /**
   * Removes readonly to match a non-readonly super property, with three cases based on the parent
   * of the highlighted element.
   */
  private static class PhpRemoveReadonlyModifierQuickFix implements LocalQuickFix {
    private static final PhpRemoveReadonlyModifierQuickFix INSTANCE = new PhpRemoveReadonlyModifierQuickFix();

    @NotNull
    @Override
    public String getFamilyName() {
      return PhpBundle.message("intention.family.name.remove.readonly.modifier");
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      PsiElement element = descriptor.getStartElement();
      PsiElement parent = element.getParent();
      // A promoted parameter owns its keyword, so deleting it affects only that parameter.
      if (parent instanceof PhpPromotedFieldParameterImpl) {
        PsiElement keyword = getReadonlyKeyword((Field)parent);
        assert keyword != null;
        keyword.delete();
      }
      else if (parent instanceof Field) {
        // An ordinary field shares its modifier list with the other fields of its declaration. The
        // field is moved into its own copied declaration, readonly is removed from the copy, the
        // copy is placed after the original list, and the field is removed from the original.
        PhpClassFieldsList fieldsList = ((Field)parent).getParentList();
        assert fieldsList != null;
        PhpClassFieldsList copyList = FieldImpl.copyListWithSingleField((Field)parent, fieldsList);
        Field copyField = ContainerUtil.getFirstItem(copyList.getFields());
        PsiElement readonlyKeyword = getReadonlyKeyword(copyField);
        assert readonlyKeyword != null;
        readonlyKeyword.delete();
        fieldsList.getParent().addAfter(copyList, fieldsList);
        PhpMoveClassMemberBase.removeFieldWithPhpDoc((Field)parent);
      }
      else {
        // The highlighted element is the readonly keyword itself here, so it is deleted directly.
        element.delete();
      }
    }
  }

  /**
   * Adds readonly to match a readonly super property, splitting a grouped declaration first so the
   * other fields keep their modifiers.
   */
  public static class PhpAddReadonlyModifierQuickFix implements LocalQuickFix {
    public static final PhpAddReadonlyModifierQuickFix INSTANCE = new PhpAddReadonlyModifierQuickFix();

    @NotNull
    @Override
    public String getFamilyName() {
      return PhpBundle.message("intention.family.name.add.readonly.modifier");
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      // The highlight is the field's name identifier, so its parent is the field.
      Field field = ObjectUtils.tryCast(descriptor.getStartElement().getParent(), Field.class);
      assert field != null;
      PhpClassFieldsList fieldsList = field.getParentList();
      if (PhpHierarchyChecksInspection.isGroupedDeclarations(fieldsList)) {
        PhpClassFieldsList copyFieldsList = FieldImpl.copyListWithSingleField(field, fieldsList);
        insertReadonlyModifier(project, copyFieldsList);
        fieldsList.getParent().addAfter(copyFieldsList, fieldsList);
        PhpMoveClassMemberBase.removeFieldWithPhpDoc(field);
      }
      else if (field instanceof PhpPromotedFieldParameterImpl) {
        PhpTypeDeclaration declaration = field.getTypeDeclaration();
        // For promoted parameters the keyword goes before the type declaration, or before the name
        // when the parameter is untyped.
        field.addBefore(PhpPsiElementFactory.createFromText(project, PhpTokenTypes.IDENTIFIER, "readonly"),
                        declaration == null ? field.getNameIdentifier() : declaration);
      }
      else {
        assert fieldsList != null;
        insertReadonlyModifier(project, fieldsList);
      }
    }

    /**
     * Delegates to the default LocalQuickFix behaviour.
     */
    @Nullable
    @Override
    public FileModifier getFileModifierForPreview(@NotNull PsiFile target) {
      return LocalQuickFix.super.getFileModifierForPreview(target);
    }

    /**
     * Appends a space and then the readonly identifier at the end of the modifier list.
     */
    private static void insertReadonlyModifier(@NotNull Project project, @NotNull PhpClassFieldsList copyFieldsList) {
      PhpModifierList modifierList = copyFieldsList.getModifierList();
      assert modifierList != null;
      modifierList.add(PhpPsiElementFactory.createWhiteSpace(project));
      modifierList.add(PhpPsiElementFactory.createFromText(project, PhpTokenTypes.IDENTIFIER, "readonly"));
    }
  }

  /**
   * Inserts & before the function name so the child returns by reference like its super method.
   */
  private static class PhpAddReturnByReferenceQuickFix extends PhpQuickFixBase {
    private static final PhpAddReturnByReferenceQuickFix INSTANCE = new PhpAddReturnByReferenceQuickFix();

    @NotNull
    @Override
    public String getFamilyName() {
      return PhpBundle.message("intention.family.name.make.function.return.by.reference");
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      // The fix does nothing when the start element is not a function or it has no name.
      Function function = ObjectUtils.tryCast(descriptor.getStartElement(), Function.class);
      if (function == null) return;

      PsiElement identifier = function.getNameIdentifier();
      if (identifier == null) return;

      function.addBefore(PhpPsiElementFactory.createBitAnd(project), identifier);
    }
  }

  /**
   * Rewrites the child signature to include the super parameters it lacks, before and/or after its
   * existing ones, through the change-signature machinery applied to the declaration only.
   */
  private static class PhpAddMissingParamsQuickFix extends PhpQuickFixBase {
    /**
     * The lazy value is computed on first use, when the fix runs or is previewed.
     */
    @FileModifier.SafeFieldForPreview
    private final LazyInitializer.LazyValue<MissingParameters> myMissingParameters;

    protected PhpAddMissingParamsQuickFix(LazyInitializer.LazyValue<MissingParameters> missingParameters) {
      myMissingParameters = missingParameters;
    }

    @NotNull
    @Override
    public String getFamilyName() {
      return PhpBundle.message("intention.family.name.add.missing.parameters");
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      Function function = ObjectUtils.tryCast(descriptor.getStartElement(), Function.class);
      if (function == null) {
        return;
      }
      Parameter[] existingParams = function.getParameters();

      MissingParameters missingParameters = myMissingParameters.get();

      // The new list is the missing leading super parameters, then every existing parameter, then
      // the missing trailing super parameters.
      List<PhpParameterInfo> newParameters = new ArrayList<>(missingParameters.atBeginning());

      Arrays.stream(existingParams)
        .map(param -> new PhpParameterInfo(-1, param))
        .forEach(newParameters::add);

      newParameters.addAll(missingParameters.atEnd());

      PhpMethodDescriptor methodDescriptor = new PhpMethodDescriptor(function);
      PhpChangeInfo info = new PhpChangeInfo(
        methodDescriptor,
        newParameters.toArray(new PhpParameterInfo[0]),
        methodDescriptor.getVisibility(),
        methodDescriptor.getName(),
        methodDescriptor.getReturnTypeText(),
        null,
        false, true
      );
      PhpChangeSignatureUsageProcessor.processFunctionDeclaration(info, function);
    }

    @Nullable
    private static LazyInitializer.LazyValue<MissingParameters> calculateMissingParameters(@NotNull Function method, @NotNull Function superMethod) {
      Parameter[] parameters = method.getParameters();
      Parameter[] superParameters = superMethod.getParameters();
      int paramsLen = parameters.length;
      int superParamsLen = superParameters.length;
      // Smart pointers let the lazy computation still find the super parameters after PSI edits;
      // pointers that no longer resolve are dropped in takeSuperParameters.
      List<SmartPsiElementPointer<Parameter>> superParameterPointers = ContainerUtil.map(superParameters, p -> SmartPointerManager.getInstance(method.getProject()).createSmartPsiElementPointer(p));

      // A child with no parameters receives every super parameter at the end.
      if (paramsLen == 0) {
        return LazyInitializer.create(() -> new MissingParameters(Collections.emptyList(), takeSuperParameters(superParameterPointers, paramsLen, superParamsLen)));
      }

      Parameter firstParameter = parameters[0];
      Parameter lastParameter = parameters[paramsLen - 1];

      if (lastParameter.isVariadic()) {
        return null;
      }

      int indexOfFirstParameter = (int)StreamEx.of(superParameters)
        .indexOf(p -> p.getName().equals(firstParameter.getName())).orElse(-1);
      if (indexOfFirstParameter == -1) {
        return null;
      }

      int indexOfLastParameter = (int)StreamEx.of(superParameters)
        .indexOf(p -> p.getName().equals(lastParameter.getName())).orElse(-1);
      if (indexOfLastParameter == -1) {
        return null;
      }

      // Only the first and last names are matched, and the span between them must have exactly as
      // many entries as the child list: child (b, c) gives 2 - 1 + 1 = 2.
      int indexLen = indexOfLastParameter - indexOfFirstParameter + 1;
      if (indexLen != paramsLen) {
        return null;
      }

      // The child is then the single last super parameter, so every earlier super parameter is
      // prepended; child (d) against (a, b, c, d) gets a, b and c before it.
      if (indexOfFirstParameter == superParamsLen - 1) {
        return LazyInitializer.create(() -> new MissingParameters(takeSuperParameters(superParameterPointers, 0, superParamsLen - 1), Collections.emptyList()));
      }

      // The child matches the start of the super list, so only the remaining super parameters are
      // appended; child (a, b) gets c and d.
      if (indexOfFirstParameter == 0) {
        return LazyInitializer.create(() -> new MissingParameters(Collections.emptyList(), takeSuperParameters(superParameterPointers, paramsLen, superParamsLen)));
      }

      return LazyInitializer.create(
        () ->
          new MissingParameters(takeSuperParameters(superParameterPointers, 0, indexOfFirstParameter),
                                takeSuperParameters(superParameterPointers, indexOfLastParameter + 1, superParamsLen))
      );
    }

    /**
     * Builds parameter infos for super parameters in the half-open index range, skipping pointers
     * whose element no longer exists.
     */
    @NotNull
    private static List<PhpParameterInfo> takeSuperParameters(List<SmartPsiElementPointer<Parameter>> superParameters,
                                                              int startInclusive,
                                                              int endExclusive) {
      return IntStream.range(startInclusive, endExclusive)
        .mapToObj(i -> superParameters.get(i).getElement())
        .filter(Objects::nonNull)
        .map(e -> new PhpParameterInfo(-1, e))
        .toList();
    }

    /**
     * Parameters to insert before and after the child's existing parameters.
     */
    record MissingParameters(@NotNull List<PhpParameterInfo> atBeginning, @NotNull List<PhpParameterInfo> atEnd) {
    }
  }
}

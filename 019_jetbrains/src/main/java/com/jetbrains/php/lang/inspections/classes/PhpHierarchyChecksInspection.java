/*
 * Checks PHP methods and typed fields against the members they override or implement, and reports
 * each rule they break. For every class, the visitor walks each of its own methods, flags static
 * magic methods, then visits each super method through PhpClassHierarchyUtils and checks static
 * state, abstractness, finality, visibility, parameter signature and return type. Concrete
 * classes, and abstract ones that use traits, are then checked for abstract methods left
 * unimplemented. Typed fields are compared with their deepest super field by invariance. Each
 * check yields a Compatibility value that carries the verdict and registers the problem itself, so
 * subclasses can add a switch-language-level fix or per-member union-type fixes.
 */
package com.jetbrains.php.lang.inspections.classes;

import com.google.common.base.Predicates;
import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.LocalQuickFixOnPsiElement;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.ex.ProblemDescriptorImpl;
import com.intellij.codeInspection.util.InspectionMessage;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.codeInspection.util.IntentionName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.PhpPresentationUtil;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocProperty;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.codeStyle.PhpMethodMayBeStaticInspection;
import com.jetbrains.php.lang.inspections.quickfix.PhpChangeMethodModifiersQuickFix;
import com.jetbrains.php.lang.inspections.quickfix.PhpMakeMethodNonAbstractQuickFix;
import com.jetbrains.php.lang.inspections.quickfix.PhpSwitchLanguageLevelQuickFix;
import com.jetbrains.php.lang.inspections.quickfix.type.PhpChangeFieldTypeToMatchSuperQuickFix;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ExtendsList;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.ImplementsList;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpAttributesList;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassAlias;
import com.jetbrains.php.lang.psi.elements.PhpClassFieldsList;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpReturnType;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclaration;
import com.jetbrains.php.lang.psi.elements.impl.ParameterImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpTypeDeclarationImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpHierarchyChecksInspection extends PhpInspection {


  /**
   * These fix instances are created once and shared by every report; FIXES wraps FIX as the array
   * that the unimplemented-abstract-methods report passes when stubs can be added.
   */
  private static final PhpAddMethodStubsQuickFix FIX = new PhpAddMethodStubsQuickFix();
  private static final PhpChangeFieldTypeToMatchSuperQuickFix CHANGE_FIELD_TYPE_FIX = new PhpChangeFieldTypeToMatchSuperQuickFix();
  private static final LocalQuickFix[] FIXES = {FIX};

  /**
   * Builds the descriptor that every method-level report uses. The range runs from offset 0 of the
   * method to the end offset of the identifier within its parent, so it covers the modifiers and
   * the name but not the parameters or body. For example, in 'public function foo()' the range
   * ends right after 'foo'. The end offset is correct only while the identifier is a direct child
   * of the method.
   */
  @NotNull
  public static ProblemDescriptor getMethodSignatureDescriptor(@NotNull Method method, @NotNull PsiElement identifier,
                                                               @InspectionMessage String descriptionTemplate, boolean isOnTheFly,
                                                               LocalQuickFix... fixes) {
    // highlight the method from its start up to the end of its name
    return InspectionManager.getInstance(method.getProject()).createProblemDescriptor(
      method, TextRange.create(0, identifier.getTextRangeInParent().getEndOffset()), descriptionTemplate,
      ProblemHighlightType.GENERIC_ERROR_OR_WARNING, isOnTheFly, fixes);
  }

  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
    // The visitor keeps no state of its own: each callback reads the element it receives and
    // writes problems straight into holder.
    return new PhpElementVisitor() {
      @Override
      public void visitPhpClass(PhpClass clazz) {
        // Only methods declared in this class are checked here; inherited methods are checked when
        // their own class is visited.
        for (Method method : clazz.getOwnMethods()) {
          String name = method.getName();
          PhpClass containingClass = method.getContainingClass();
          PsiElement node = method.getNameIdentifier();
          // Skips methods without a containing class or name identifier, methods whose name equals
          // the class name ignoring case, @method doc declarations, and methods declared inside
          // traits.
          if (containingClass == null || node == null ||
              name.equalsIgnoreCase(containingClass.getName()) ||
              method instanceof PhpDocMethod ||
              containingClass.isTrait())   {
            continue;
          }

          // The current modifier is the starting point for the remove-static and change-visibility
          // fixes built below.
          PhpModifier modifier = method.getModifier();

          // Check for i) i.e. __construct, __clone, __destruct cannot have static modifiers
          if (method.isStatic() && ("__clone".equalsIgnoreCase(name) ||
                                    "__construct".equalsIgnoreCase(name) ||
                                    "__destruct".equalsIgnoreCase(name))) {

            // Picks the message by magic method name; any other name reaching this point is
            // __clone, so it falls to the last branch.
            String text = "__construct".equalsIgnoreCase(name) ? PhpBundle.message("inspection.message.constructor.cannot.be.static") : 
                          "__destruct".equalsIgnoreCase(name) ? PhpBundle.message("inspection.message.destructor.cannot.be.static") :
                          PhpBundle.message("inspection.message.clone.method.cannot.be.static");
            // Keeps the access level and abstractness and changes only the state to DYNAMIC, so
            // the fix removes 'static' and nothing else.
            final PhpModifier newMod = PhpModifier.instance(modifier.getAccess(), modifier.getAbstractness(), PhpModifier.State.DYNAMIC);
            // Inside an interface the fix receives null instead of the rebuilt modifier.
            PhpChangeMethodModifiersQuickFix removeStatic = new PhpChangeMethodModifiersQuickFix(containingClass.isInterface() ? null : newMod);

            ProblemDescriptor descriptor =
              getMethodSignatureDescriptor(method, node, text, isOnTheFly, removeStatic);
            holder.registerProblem(descriptor);
          }

          // Check superclass rules
          PhpClassHierarchyUtils.processSuperMethods(method, (superMemberMethod, subClass, baseClass) -> {
            Method superMethod = (Method)superMemberMethod;
            // Doc-comment @method declarations carry no real signature, so they are never
            // compared.
            if (superMethod instanceof PhpDocMethod) return true;
            PhpClass superContainingClass = superMethod.getContainingClass();
            // Trait super methods are compared only when they are abstract and the project level
            // is PHP 8.0 or later; other trait methods and orphan super methods are skipped.
            if (superContainingClass == null || 
                (superContainingClass.isTrait() && 
                 !(PhpLanguageLevel.current(holder.getProject()).isAtLeast(PhpLanguageLevel.PHP800) && superMethod.isAbstract())
                )) {
              return true;
            }

            // The formatted super signature appears only in on-the-fly messages, so it is not
            // built for batch runs.
            String superName = isOnTheFly ? buildSuperName(superMethod, superContainingClass) : null;

            // if our scope is different than super method scope, it might be an error (check for ii)
            if (superMethod.isStatic() != method.isStatic()) {
              // In batch mode an empty string fills the message placeholder instead of the super
              // signature.
              String methodName = isOnTheFly ? superName : "";
              // A non-static override of a static method is offered the make-static fix only when
              // PhpMethodMayBeStaticInspection says the body allows it. A static override of an
              // instance method always gets the make-non-static fix.
              final ProblemDescriptor descriptor =
                superMethod.isStatic() ?
                getMethodSignatureDescriptor(method, node, PhpBundle.message("inspection.message.cannot.make.static.method.non.static", methodName), isOnTheFly,
                                             PhpMethodMayBeStaticInspection.methodMayBeStatic(method) ? new LocalQuickFix[] {
                                               PhpMethodMayBeStaticInspection.MAKE_METHOD_STATIC_FIX} : LocalQuickFix.EMPTY_ARRAY) :
                getMethodSignatureDescriptor(method, node, PhpBundle.message("inspection.message.cannot.make.non.static.method.static", methodName), isOnTheFly, PhpMakeMethodNonStaticQuickFix.INSTANCE);
              holder.registerProblem(descriptor);
            }

            // Abstract over concrete is reported only when the base is an ordinary class, because
            // interface and trait members may be redeclared abstract.
            if (!baseClass.isInterface() && !baseClass.isTrait() &&
                !superMethod.isAbstract() && method.isAbstract()) {

              String descriptionTemplate = isOnTheFly ? PhpBundle
                .message("inspection.message.cannot.make.non.abstract.method.abstract.1", superName) : PhpBundle
                .message("inspection.message.cannot.make.non.abstract.method.abstract");
              ProblemDescriptor i = getMethodSignatureDescriptor(
                method, node, descriptionTemplate, isOnTheFly,
                PhpMakeMethodNonAbstractQuickFix.INSTANCE
              );
              holder.registerProblem(i);
            }

            // Overriding a final method is always reported; the fix targets the super method, not
            // the one being visited.
            if (superMethod.isFinal()) {
              String descriptionTemplate = isOnTheFly ? PhpBundle
                .message("inspection.message.cannot.override.final.method.1", superName) : PhpBundle
                .message("inspection.message.cannot.override.final.method");
              ProblemDescriptor descriptor = getMethodSignatureDescriptor(
                method, node, descriptionTemplate, isOnTheFly,
                new PhpMakeMethodNonFinalQuickFix(superMethod)
              );
              holder.registerProblem(descriptor);
            }

            // A lower access level than the super method means reduced visibility. Trait methods
            // are exempt because the using class may change their visibility.
            if (!superContainingClass.isTrait() && superMethod.getAccess().getLevel() > method.getAccess().getLevel()) {

              // The level is read from the project configuration of the super method's project.
              final boolean isPHP72atLeast = PhpProjectConfigurationFacade.getInstance(superMethod.getProject()).getLanguageLevel()
                .isAtLeast(PhpLanguageLevel.PHP720);
              // Exemptions: __construct or __destruct inherited from the class that
              // PhpLangUtil.isObject recognises, and any __construct from PHP 7.2 on. For example,
              // a public parent __construct made protected in the child passes at 7.2 but is
              // reported at 7.1 unless the parent is that object class. The names are compared
              // with case here.
              if (!(("__construct".equals(superMethod.getName()) || "__destruct".equals(superMethod.getName())) &&
                    (PhpLangUtil.isObject(superContainingClass) || 
                     ("__construct".equals(superMethod.getName())  &&
                      isPHP72atLeast)))) {
                String descriptionTemplate = isOnTheFly ? PhpBundle
                  .message("inspection.message.cannot.make.method", superMethod.getAccess(), superName, method.getAccess()) : PhpBundle
                  .message("inspection.message.cannot.make.method.visibility.lower.than.super.s");
                ProblemDescriptor i = getMethodSignatureDescriptor(
                  method, node, descriptionTemplate,
                  isOnTheFly,
                  getAccessFixes(modifier, superMethod.getAccess())
                );
                holder.registerProblem(i);
              }
            }

            // Parameter signatures are compared for every override from PHP 8.0 on, and for
            // abstract super methods at any level. Constructors are compared only when
            // shouldCheckConstructor agrees.
            if ((PhpLanguageLevel.current(superMethod.getProject()).isAtLeast(PhpLanguageLevel.PHP800) || 
                 superMethod.isAbstract()) &&
                (!"__construct".equalsIgnoreCase(name) || shouldCheckConstructor(clazz, subClass, baseClass, superMethod))) {

              //check method compatibility 
              Pair<Compatibility, Parameter> result = checkDeclarationsCompatibility(superMethod, method);
              if (!result.first.isCompatible()) {
                String descriptionTemplate = isOnTheFly ? PhpBundle.message("declaration.must.be.compatible.with.0", superName)
                                                        : PhpBundle.message("declaration.must.be.compatible.with.super");
                // Highlights the blamed parameter when there is one; otherwise it highlights the
                // method signature range.
                ProblemDescriptor descriptor = result.second != null ?
                                               InspectionManager.getInstance(result.second.getProject()).createProblemDescriptor(
                                                 result.second, descriptionTemplate, isOnTheFly, LocalQuickFix.EMPTY_ARRAY,
                                                 ProblemHighlightType.GENERIC_ERROR_OR_WARNING) :
                                               getMethodSignatureDescriptor(method, node, descriptionTemplate, isOnTheFly);
                // The problem is registered through the verdict, so language-level and union-type
                // verdicts can add their own fixes and messages.
                result.first.registerProblem(holder, descriptor);
              }
            }
            // The return type is always checked, at any language level. A method without a return
            // declaration passes null, which getTypeFromReferences turns into an empty type.
            Compatibility compatibility = compatibleByReturnType(method.getProject(), (PhpReturnType)method.getTypeDeclaration(), superMethod.getDeclaredType());
            if (!compatibility.isCompatible()) {
              // With no return declaration to point at, the report falls back to the signature
              // range below.
              PsiElement returnType = method.getTypeDeclaration();

              String descriptionTemplate = isOnTheFly
                                           ? PhpBundle.message("inspection.message.return.type.declaration.must.be.compatible.with", superName, superMethod.getDeclaredType().global(method.getProject()).toString())
                                           : PhpBundle.message("return.type.declaration.must.be.compatible.with.super");
              ProblemDescriptor descriptor = returnType != null ?
                                             InspectionManager.getInstance(returnType.getProject()).createProblemDescriptor(
                                               returnType, descriptionTemplate, isOnTheFly,
                                               LocalQuickFix.EMPTY_ARRAY, ProblemHighlightType.GENERIC_ERROR_OR_WARNING) :
                                             getMethodSignatureDescriptor(method, node, descriptionTemplate, isOnTheFly);
              compatibility.registerProblem(holder, descriptor);
            }
            return true;
          });
        }

        // Check i) classes and not interfaces must implement abstract methods
        final boolean clazzIsAbstract = clazz.isAbstract();
        // Interfaces, traits and abstract classes that use no traits may leave methods abstract,
        // so no check is needed for them.
        if (clazz.isInterface() || (clazzIsAbstract && !clazz.hasTraitUses()) || clazz.isTrait()) {
          return;
        }
        // Unlike getOwnMethods above, this takes every method PhpClass.getMethods returns for the
        // class, so abstract methods declared elsewhere can be found.
        Collection<Method> methods = clazz.getMethods();
        List<Method> abstractMethods = new ArrayList<>();
        for (Method method : methods) {
          PhpClass containingClass = method.getContainingClass();
          // An abstract class gets here only when it uses traits. For such a class, only private
          // abstract methods coming from a trait are counted, since it may leave the rest
          // abstract.
          if (clazzIsAbstract && (containingClass == null || !containingClass.isTrait() || !method.getModifier().isPrivate())) {
            continue;
          }
          if (method.isAbstract()) {
            abstractMethods.add(method);
          }
        }

        // Builds the list text for the message: one method gives "method 'foo'", three give
        // "methods 'a', 'b', 'c'".
        if (!abstractMethods.isEmpty()) {
          StringBuilder methodList = new StringBuilder();
          if (abstractMethods.size() == 1) {
            methodList.append("method '").append(abstractMethods.get(0).getName()).append('\'');
          }
          else {
            methodList.append("methods ");
            Iterator<Method> methodIterator = abstractMethods.iterator();
            while (methodIterator.hasNext()) {
              Method abstractMethod = methodIterator.next();
              methodList.append('\'').append(abstractMethod.getName()).append('\'');
              if (methodIterator.hasNext()) {
                methodList.append(", ");
              }
            }
          }
          // skip leading attributes
          PsiElement startNode = clazz.getFirstChild();
          while (startNode instanceof PhpAttributesList) {
            startNode = PhpPsiUtil.getNextSiblingIgnoreWhitespace(startNode, true);
          }
          final PsiElement endNode;
          // highlight up to the implements/extends list or the class name
          if (clazz.getImplementedInterfaces().length > 0) {
            endNode = PsiTreeUtil.getChildOfType(clazz, ImplementsList.class);
          }
          else if (clazz.getSuperClass() != null) {
            endNode = PsiTreeUtil.getChildOfType(clazz, ExtendsList.class);
          }
          else if (clazz.getNameNode() != null) {
            endNode = clazz.getNameNode().getPsi();
          }
          else {
            endNode = startNode;
          }
          // Stubs can only be generated for abstract methods declared outside this class, so the
          // add-stubs fix is offered only when at least one such method exists.
          boolean hasMethodsToImplement = ContainerUtil.exists(abstractMethods, abstractMethod -> shouldAddMethodStub(abstractMethod, clazz));

          // The descriptor spans from the start node to the end node. Abstract classes get the
          // should-implement message, others the general one. Fixes are attached only on the fly,
          // and the make-abstract fix is appended unless the class is final.
          final ProblemDescriptor descriptor =
            new ProblemDescriptorImpl(startNode, endNode,
                                      clazzIsAbstract ? PhpBundle.message("inspection.hierarchyChecks.should.implement",
                                                                          methodList.toString()) : PhpBundle
                                        .message("inspection.hierarchyChecks.descr", methodList.toString()),
                                      appendMakeClassAbstractQuickFix(isOnTheFly && hasMethodsToImplement ? FIXES : LocalQuickFix.EMPTY_ARRAY, clazz),
                                      ProblemHighlightType.GENERIC_ERROR_OR_WARNING, false, null, isOnTheFly);
          holder.registerProblem(descriptor);
        }
      }

      @Override
      public void visitPhpField(Field field) {
        final Project project = field.getProject();
        // Property types can only conflict when typed properties are supported at the project's
        // level.
        if (!PhpLanguageFeature.TYPED_PROPERTIES.isSupported(project)) {
          return;
        }

        // skip constants and phpdoc properties
        if (field.isConstant() || field instanceof PhpDocProperty) {
          return;
        }
        // The deepest super field is used, so a type is compared with the original declaration
        // rather than an intermediate redeclaration.
        Field superField = findDeepestSuperField(field);
        if (superField == null) {
          return;
        }
        // Property types must be invariant. Both types are resolved with global(project) before
        // comparing, e.g. a child 'int' against a parent 'int|string' fails.
        if (!compatibleByInvariance(project, field.getDeclaredType().global(project), superField.getDeclaredType().global(project))) {
          // No message can be built without the super field's containing class, so nothing is
          // reported in that case.
          final String message = getMessage(superField);
          if (message == null) {
            return;
          }
          final PsiElement nameIdentifier = field.getNameIdentifier();
          final PhpClassFieldsList fieldsList = field.getParentList();
          final PhpTypeDeclaration typeDeclaration = PhpPsiUtil.getPrevSiblingByCondition(field, PhpTypeDeclaration.class::isInstance);
          // Highlights the type declaration only when it is unambiguous: the field has a list, the
          // list holds this one field, and a type declaration precedes it. In every other case the
          // field name is highlighted instead.
          if (fieldsList == null || isGroupedDeclarations(fieldsList) || typeDeclaration == null) {
            if (nameIdentifier != null) {
              holder.registerProblem(nameIdentifier, message, CHANGE_FIELD_TYPE_FIX);
            }
          }
          else {
            // The type declaration's range is taken relative to its parent, which is why the
            // problem is registered on the fields list.
            holder.registerProblem(fieldsList, typeDeclaration.getTextRangeInParent(), message, CHANGE_FIELD_TYPE_FIX);
          }
        }
      }
    };
  }

  /**
   * Decides whether a constructor override has its parameters compared. Only abstract super
   * constructors qualify. From PHP 7.4 they always do; below that, only when the visited class is
   * the hierarchy step's subclass or the base is an interface.
   */
  private static boolean shouldCheckConstructor(PhpClass clazz, PhpClass subClass, PhpClass baseClass, Method superMethod) {
    if (superMethod.isAbstract()) {
      if (PhpLanguageLevel.current(clazz.getProject()).isAtLeast(PhpLanguageLevel.PHP740)) return true;
      return (clazz == subClass || baseClass.isInterface());
    }
    return false;
  }


  /**
   * Invariance is checked as two covariance passes. Each member of type must fit all of superType,
   * and each member of superType must accept all of type. For int against int|string, the first
   * pass succeeds, but the second fails on string, because int is not contravariant to it.
   */
  private static boolean compatibleByInvariance(@NotNull Project project, @NotNull PhpType type, @NotNull PhpType superType) {
    return streamOfTypes(type)
             .map(t -> compatibleByCovariance(project, t, superType))
             .allMatch(Compatibility::isCompatible) &&
           streamOfTypes(superType)
             .map(superT -> compatibleByContravariance(project, type, superT))
             .allMatch(Compatibility::isCompatible);
  }

  /**
   * Splits a type into single-member types. An empty type yields one EMPTY element rather than an
   * empty stream, so the allMatch and anyMatch callers still run a real comparison instead of
   * getting a vacuous result.
   */
  @NotNull
  public static StreamEx<PhpType> streamOfTypes(@NotNull PhpType type) {
    if (type.isEmpty()) {
      return StreamEx.of(PhpType.EMPTY);
    }
    return StreamEx.of(type.getTypes()).map(t -> new PhpType().add(t));
  }

  /**
   * Combines the return-type check and the parameter check used by the visitor into one yes or no
   * answer for callers outside this class.
   */
  public static boolean areDeclarationsFullyCompatible(@NotNull Method method, @NotNull Method superMethod) {
    return compatibleByReturnType(method.getProject(), (PhpReturnType)method.getTypeDeclaration(), superMethod.getDeclaredType()).isCompatible() && 
                 checkDeclarationsCompatibility(superMethod, method).first.isCompatible();
  }

  /**
   * The child type is built from the class references in the return declaration, not from the
   * declaration's resolved type.
   */
  public static Compatibility compatibleByReturnType(@NotNull Project project, PhpReturnType childReturnType, PhpType superMethodDeclaredType) {
    final PhpType type = getTypeFromReferences(childReturnType);
    return getCompatibility(project, superMethodDeclaredType, type, childReturnType);
  }

  /**
   * An empty child return type is compatible only with an empty super type. Otherwise each child
   * member is checked separately and only the failures are kept, so the returned verdict can point
   * at each failing member. The nullable flag is read from childReturnType, which is non-null
   * whenever the child type has members.
   */
  public static Compatibility getCompatibility(@NotNull Project project, PhpType superMethodDeclaredType, PhpType childType, @Nullable PhpReturnType childReturnType) {
    if (childType.isEmpty()) {
      return superMethodDeclaredType.isEmpty() ? Compatibility.COMPATIBLE : Compatibility.NON_COMPATIBLE;
    }
    Map<PhpType, Compatibility> referenceCompatibilityMap = StreamEx.of(childType.getTypes())
      .mapToEntry(r -> new PhpType().add(r), r -> compatibleByReturnType(project, superMethodDeclaredType, new PhpType().add(r),
                                                                         childReturnType.isNullable()))
      .filterValues(Predicates.not(Compatibility::isCompatible))
      .toMap();
    return Compatibility.createUnionTypeCompatibility(referenceCompatibilityMap, childReturnType);
  }

  @NotNull
  private static PhpType getTypeFromReferences(PhpReturnType childReturnType) {
    // A missing return declaration yields an empty type, which getCompatibility treats as no
    // declared type.
    final Collection<ClassReference> classReferences = childReturnType != null ? childReturnType.getClassReferences()
                                                                               : Collections.emptyList();
    final PhpType type;
    type = new PhpType();
    classReferences.forEach(type::add);
    return type;
  }

  /**
   * Rules are applied in order. A mixed super type accepts everything except void. A nullable
   * child requires a nullable super, unless the super has no type. When the child cannot be null,
   * null is dropped from the super, so a super '?Foo' becomes 'Foo' against a child 'Foo'. An
   * empty super then accepts anything.
   */
  private static Compatibility compatibleByReturnType(Project project, PhpType superMethodReturnType, PhpType child, boolean nullable) {
    PhpType superType = superMethodReturnType.global(project);
    // in the subclass, everything is compatible
    if (superType.equals(PhpType.MIXED)) {
      // Void is the only possible type that is not compatible with anything by covariance
      return child.equals(PhpType.VOID) ? Compatibility.NON_COMPATIBLE : Compatibility.COMPATIBLE;
    }

    // if current method type is nullable, then super should be nullable too
    if (nullable && !superType.isEmpty() && !superType.isNullable()) {
      return Compatibility.NON_COMPATIBLE;
    }

    // if super method is actually nullable, but current is not, remove nullable from the super
    if (!PhpType.intersectsGlobal(project, PhpType.NULL, child)) {
      superType = superType.filterNull();
    }

    // if in the base class, type is missing, everything is compatible
    if (superType.isEmpty()) return Compatibility.COMPATIBLE;


    // The static check reads the unresolved super type, before global() is applied. If the super
    // returns static, the child must also name static or fit the rest of the super type. For
    // example, with super 'static' and child 'Foo', the filtered super type is empty, so
    // covariance fails and the child is reported.
    if (hasStaticReference(superMethodReturnType)) {
      // return type should be strictly self, static or derived
      PhpType superTypeWithoutStatic = superMethodReturnType.filterOut(PhpTypeSignatureKey.POLYMORPHIC_CLASS::isSigned).global(project);
      return
        child.getTypes().stream().anyMatch(PhpTypeSignatureKey.POLYMORPHIC_CLASS::isSigned) ||
        compatibleByCovariance(project, child.global(project), superTypeWithoutStatic).isCompatible()
        ? Compatibility.COMPATIBLE : Compatibility.NON_COMPATIBLE;
    }
    else {
      return compatibleByCovariance(project, child.global(project), superType);
    }
  }

  /**
   * True when any member of the type carries the polymorphic-class signature key.
   */
  private static boolean hasStaticReference(PhpType superTypeUnresolved) {
    return superTypeUnresolved.getTypes().stream().anyMatch(PhpTypeSignatureKey.POLYMORPHIC_CLASS::isSigned);
  }

  /**
   * Builds one change-modifier fix per access value whose level is at least the super method's.
   * Each fix keeps the rest of the current modifier through copy().
   */
  private static LocalQuickFix[] getAccessFixes(PhpModifier currentMethodModifier, PhpModifier.Access superMethodAccess) {
    return StreamEx
      .of(PhpModifier.Access.values())
      .filter(access -> access.getLevel() >= superMethodAccess.getLevel())
      .map(targetAccess -> new PhpChangeMethodModifiersQuickFix(currentMethodModifier.copy(targetAccess)))
      .toArray(LocalQuickFix.EMPTY_ARRAY);
  }

  @NotNull
  private static LocalQuickFix[] appendMakeClassAbstractQuickFix(LocalQuickFix[] fixes, @NotNull PhpClass clazz)  {
    // A final class cannot be abstract, so it is not offered the make-abstract fix.
    if (clazz.isFinal()) {
      return fixes;
    }
    return ArrayUtil.append(fixes, new PhpMakeClassAbstractQuickFix(clazz));
  }

  @Nullable
  @InspectionMessage
  private static String getMessage(@NotNull final Field superField) {
    final PhpClass containingClass = superField.getContainingClass();
    if (containingClass == null) {
      return null;
    }
    final String fqn = containingClass.getFQN();
    final PhpType superType = superField.getDeclaredType().global(superField.getProject());
    if (superType.isEmpty()) {
      return PhpBundle.message("inspection.hierarchyChecks.field.type.redeclaration.must.not.be.defined", fqn);
    }
    return PhpBundle.message("inspection.hierarchyChecks.field.type.redeclaration.match.super.type", superType, fqn);
  }

  /**
   * True only for lists that declare several fields at once, such as 'public int $a, $b;', where
   * one type declaration is shared between them.
   */
  public static boolean isGroupedDeclarations(@Nullable PhpClassFieldsList fieldsList) {
    return fieldsList != null && fieldsList.getFields().size() > 1;
  }

  /**
   * Each non-doc super field the walk reaches overwrites the reference, so the last one visited is
   * kept. The first doc property returns false and stops the walk. The result is null when the
   * walk sets nothing.
   */
  @Nullable
  public static Field findDeepestSuperField(@NotNull final Field field) {
    final Ref<Field> superField = new Ref<>();
    PhpClassHierarchyUtils.processSuperFields(field, (superMemberObj, superClass, baseClass) -> {
      final Field superMember = (Field)superMemberObj;
      if (superMember instanceof PhpDocProperty) {
        return false;
      }
      superField.set(superMember);
      return true;
    });
    return superField.get();
  }

  @NotNull
  public static String buildSuperName(@NotNull Method superMethod, @NotNull PhpClass superContainingClass) {
    // Produces 'Base::foo' for static methods and 'Base->foo' otherwise, followed by the parameter
    // list that formatParameters appends.
    String s = PhpPresentationUtil.formatParameters(new StringBuilder()
                                                      .append(superContainingClass.getName())
                                                      .append(superMethod.isStatic() ? "::" : "->")
                                                      .append(superMethod.getName()), superMethod.getParameters())
      .toString();
    return s;
  }

  /**
   * Rules are checked in order, and the first failure is returned with the parameter to highlight,
   * or null when the method signature should be highlighted instead. Order of checks: by-reference
   * return, parameter count, each matching position, the variadic tail, then the extra positions
   * on either side.
   */
  @NotNull
  public static Pair<@NotNull Compatibility, @Nullable Parameter> checkDeclarationsCompatibility(Method superMethod, Method method) {
    // A super method that returns by reference requires the override to return by reference too;
    // the reverse is allowed.
    if (superMethod.isReturningByReference() && !method.isReturningByReference()) {
      return Pair.create(Compatibility.NON_COMPATIBLE, null);
    }
    // do superParameter checking
    final Parameter[] parameters = method.getParameters();
    final Parameter[] superParameters = superMethod.getParameters();

    final PhpLanguageLevel level = PhpProjectConfigurationFacade.getInstance(method.getProject()).getLanguageLevel();
    final int paramsLen = parameters.length;
    final int superParamsLen = superParameters.length;
    // A child without parameters never satisfies a super method that has some. Having fewer
    // parameters is rejected outright below PHP 8.0. From 8.0 on, the tail loop still requires the
    // child's last parameter to be variadic: super foo($a, $b) against child foo($a) fails, but
    // against foo(...$a) it passes.
    if (paramsLen == 0 && superParamsLen != 0 || paramsLen < superParamsLen && !level.isAtLeast(PhpLanguageLevel.PHP800)) {
      return Pair.create(Compatibility.NON_COMPATIBLE, null);
    }

    final int minParamsLen = Math.min(superParamsLen, paramsLen);

    // Positions present in both methods are compared pairwise. An unnamed parameter fails without
    // a highlight, a by-reference mismatch or an optional super parameter made required fails at
    // that parameter, and a type mismatch returns its own verdict.
    for (int i = 0; i < minParamsLen; ++i) {
      final Parameter superParameter = superParameters[i];
      final Parameter parameter = parameters[i];
      // An empty name leaves no usable parameter to highlight, so null is returned in its place.
      if (parameter.getName().isEmpty() || superParameter.getName().isEmpty()) {
        return Pair.create(Compatibility.NON_COMPATIBLE, null);
      }
      if (parameter.isPassByRef() != superParameter.isPassByRef()) {
        return Pair.create(Compatibility.NON_COMPATIBLE, parameter);
      }
      if (superParameter.isOptional() && !parameter.isOptional()) {
        return Pair.create(Compatibility.NON_COMPATIBLE, parameter);
      }
      Compatibility compatibilityByType = compatibleByType(parameter, superParameter);
      if (!compatibilityByType.isCompatible()) {
        return Pair.create(compatibilityByType, parameter);
      }
    }

    // If the super method ends with a variadic parameter, the child must end with one as well.
    // paramsLen is at least 1 here, because a child with no parameters against a non-empty super
    // method was already rejected.
    boolean superVariadic = superParamsLen > 0 && superParameters[superParamsLen - 1].isVariadic();
    if (superVariadic) {
      Parameter lastParameter = parameters[paramsLen - 1];
      if (!lastParameter.isVariadic()) return Pair.create(Compatibility.NON_COMPATIBLE,
                                                          !lastParameter.getName().isEmpty() ? lastParameter : null);
    }

    final int maxParamsLen = Math.max(superParamsLen, paramsLen);

    // Handles the positions beyond the shorter list. Extra child parameters must be optional or
    // variadic and, when the super ends variadic, must also match that variadic's type. Extra
    // super parameters must be absorbed by the child's last parameter being variadic, whose type
    // is checked against each of them.
    for (int index = minParamsLen; index < maxParamsLen; ++index) {
      if (index < paramsLen) {
        Parameter parameter = parameters[index];
        if (parameter.getName().isEmpty()) return Pair.create(Compatibility.NON_COMPATIBLE, null);

        if (superVariadic) {
          Compatibility compatibilityByType = compatibleByType(parameter, superParameters[superParamsLen - 1]);
          if (!compatibilityByType.isCompatible()) {
            return Pair.create(compatibilityByType, parameter);
          }
        }
        if (!parameter.isOptional() && !parameter.isVariadic()) {
          return Pair.create(Compatibility.NON_COMPATIBLE, parameter);
        }
      }
      else {
        Parameter lastParameter = parameters[paramsLen - 1];
        if (!lastParameter.isVariadic()) return Pair.create(Compatibility.NON_COMPATIBLE, null);

        Compatibility compatibilityByType = compatibleByType(lastParameter, superParameters[index]);
        if (!compatibilityByType.isCompatible()) {
          return Pair.create(compatibilityByType, lastParameter);
        }
      }
    }
    return Pair.create(Compatibility.COMPATIBLE, null);
  }

  /**
   * Parameter types are contravariant, so a child that accepts mixed accepts anything.
   */
  private static Compatibility compatibleByType(@NotNull Parameter parameter, @NotNull Parameter superParameter) {
    final PhpType superType = getParameterType(superParameter);
    final PhpType type = getParameterType(parameter);
    if (PhpType.intersects(PhpType.MIXED, type)) {
      return Compatibility.COMPATIBLE;
    }
    final PhpType typeDefaultNullAware;
    // Null from the child type is kept when the super type contains null, except in one case: an
    // undeclared child parameter defaulting to null against a declared nullable super. Otherwise
    // null is dropped, so a '= null' default alone never creates a mismatch.
    if (PhpType.intersects(PhpType.NULL, superType) &&
        // for union types default 'null' value should be allowed
        (!parameter.getDeclaredType().isEmpty() || superParameter.getDeclaredType().isEmpty() || !superType.isNullable() || 
         !PhpType.NULL.equals(((ParameterImpl)parameter).getDefaultValueType()))) {
      typeDefaultNullAware = type;
    }
    else {
      typeDefaultNullAware = type.filterNull();
    }

    boolean variadic = parameter.isVariadic();
    final boolean superVariadic = superParameter.isVariadic();

    final PhpLanguageLevel level = PhpLanguageLevel.current(parameter.getProject());

    // A variadic mismatch fails unless the child parameter has a default value, or, from PHP 8.0,
    // the child side is the variadic one.
    if (variadic != superVariadic && parameter.getDefaultValue() == null &&
        !(variadic && level.isAtLeast(PhpLanguageLevel.PHP800)) ) {
      return Compatibility.NON_COMPATIBLE;
    }

    // When exactly one side has a type: a typed child against an untyped super fails; an untyped
    // child against a typed super is parameter type widening, valid from PHP 7.2 and otherwise
    // reported as allowed from 7.2.
    if (typeDefaultNullAware.isEmpty() != superType.isEmpty()) {
      if (!typeDefaultNullAware.isEmpty() || superType.isEmpty()) {
        return Compatibility.NON_COMPATIBLE;
      }
      return level.isAtLeast(PhpLanguageLevel.PHP720) ? Compatibility.COMPATIBLE : LanguageBasedCompatibility.COMPATIBLE_IN_72;
    }


    // Every member of the super type must be accepted by the child type by contravariance. The
    // failing members are collected as keys, each mapped to its verdict.
    Map<PhpType, Compatibility> nonCompatible = streamOfTypes(superType)
                                                .mapToEntry((superT) -> parameterTypeSuperCompatible(typeDefaultNullAware, superT, parameter.getProject()))
                                                .filterValues(Predicates.not(Compatibility::isCompatible))
                                                .toMap();
    return createAddNonCompatibleTypes(parameter.getProject(), nonCompatible);
  }


  /**
   * With no failures the result is compatible. Without union-type support, the first failing
   * verdict is returned as is, which may be a language-level one. With union types, a
   * non-compatible verdict is returned that re-creates the descriptor on its start element with an
   * extra fix appending the failing types.
   */
  @NotNull
  private static Compatibility createAddNonCompatibleTypes(Project project, Map<PhpType, Compatibility> nonCompatible) {
    if (nonCompatible.isEmpty()) return Compatibility.COMPATIBLE;

    if (!PhpLanguageFeature.UNION_TYPES.isSupported(project)) {
      return ContainerUtil.getFirstItem(nonCompatible.values());
    }

    // if union types are supported, offer to append the non-compatible types
    return new Compatibility(false) {
      @Override
      public void registerProblem(ProblemsHolder holder, ProblemDescriptor descriptor) {
        LocalQuickFix[] fixes = ArrayUtil.append((LocalQuickFix[])descriptor.getFixes(),
                                                 new PhpAppendNonCompatibleClassReferencesToParameterQuickFix(nonCompatible.keySet()));
        super.registerProblem(holder, InspectionManager.getInstance(holder.getProject()).createProblemDescriptor(
          descriptor.getStartElement(), descriptor.getDescriptionTemplate(), holder.isOnTheFly(),
          fixes, descriptor.getHighlightType()));
      }
    };
  }

  @NotNull
  private static PhpType getParameterType(@NotNull Parameter parameter) {
    // When nullable types are supported and the default value is null, null is added to the
    // declared type. For a variadic parameter, the type describes each element: a plain array
    // becomes untyped, and anything else is unpluralized to its element type.
    PhpType type = parameter.getDeclaredType();
    // for union types default null value should be allowed
    if (PhpLanguageFeature.NULLABLES.isSupported(parameter.getProject()) && PhpType.NULL.equals(((ParameterImpl)parameter).getDefaultValueType())) {
      type = new PhpType().add(type).add(PhpType.NULL);
    }     
    if (parameter.isVariadic()) {
      type = PhpType.ARRAY.equals(type) ? PhpType.EMPTY : type.unpluralize();
    }
    return type;
  }

  /**
   * Exact equality, or equality once both sides are unwrapped from class aliases.
   */
  private static boolean typeSuperCompatible(PhpType type, PhpType superType, Project project) {
    return type.equals(superType) ||
           unwrapAlias(type, project).equals(unwrapAlias(superType, project));
  }

  private static Compatibility parameterTypeSuperCompatible(PhpType type, PhpType superType, Project project) {
    if (typeSuperCompatible(type, superType, project)) {
      return Compatibility.COMPATIBLE;
    }
    return compatibleByContravariance(project, type, superType);
  }

  /**
   * Contravariance is covariance with the roles swapped: the super type must fit the child type.
   */
  private static Compatibility compatibleByContravariance(Project project, PhpType type, PhpType superType) {
    return compatibleByCovariance(project, superType, type);
  }

  /**
   * Only abstract methods declared outside the class can get generated stubs; an abstract method
   * declared in the concrete class itself is not a stub target.
   */
  public static boolean shouldAddMethodStub(@NotNull Method abstractMethod, @NotNull PhpClass klass) {
    return (abstractMethod.getContainingClass() != klass);
  }

  /**
   * Steps in order: an empty type never fits a non-empty super type; any exact or alias match
   * succeeds; incomplete types fail; nullable into non-nullable fails unless the super is mixed;
   * the iterable rules come next, then class inheritance. For example, child Bar under super Foo,
   * where Bar extends Foo, is compatible from PHP 7.4 and reported as allowed from 7.4 below it.
   */
  private static Compatibility compatibleByCovariance(Project project, PhpType type, PhpType superType) {
    if (type.isEmpty() && !superType.isEmpty()) return Compatibility.NON_COMPATIBLE;
    // at least one type is compatible
    if (streamOfTypes(superType).anyMatch(superT -> typeSuperCompatible(type, superT, project))) return Compatibility.COMPATIBLE;
    // can be resolved, but its not in index, so can't get its definition
    if (!type.isComplete() || !superType.isComplete()) return Compatibility.NON_COMPATIBLE;
    // if nullable, lhs may not be nullable
    if (!superType.isNullable() && !superType.equals(PhpType.MIXED) && type.isNullable()) return Compatibility.NON_COMPATIBLE;
    // is parent iterable
    if (compatibleByIterable(type, superType)) {
      // The result depends on whether the iterable type hint is supported; without it, the verdict
      // is the allowed-from-7.2 one.
      return PhpLanguageFeature.ITERABLE_TYPE_HINT.isSupported(project)
             ? Compatibility.COMPATIBLE
             : LanguageBasedCompatibility.COMPATIBLE_IN_72;
    }
    // else check super type class
    if (isCompatibleByCovariance(project, superType, type)) {
      return PhpProjectConfigurationFacade.getInstance(project).getLanguageLevel().isAtLeast(PhpLanguageLevel.PHP740) 
             ? Compatibility.COMPATIBLE 
             : LanguageBasedCompatibility.COMPATIBLE_IN_74;
    }
    return Compatibility.NON_COMPATIBLE;
  }

  /**
   * Succeeds when any pair of members matches: equal names ignoring case, \false under \bool, any
   * non-primitive under \object, or a super class or interface found through the PHP index.
   */
  private static boolean isCompatibleByCovariance(@NotNull Project project, @NotNull PhpType superType, @NotNull PhpType type) {
    PhpIndex index = PhpIndex.getInstance(project);
    for (String t : type.getTypes()) {
      for (String superT : superType.getTypes()) {
        if (superT.equalsIgnoreCase(t) || ("\\bool".equalsIgnoreCase(superT) && "\\false".equalsIgnoreCase(t)) ||
            ("\\object".equalsIgnoreCase(superT) && !PhpType.isPrimitiveType(t)) ||
            PhpType.findSuper(superT, t, index)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * array or Traversable fits under iterable. Conversely, iterable fits when the other side
   * contains both array and Traversable, e.g. a super 'array|Traversable' against a child
   * 'iterable'.
   */
  private static boolean compatibleByIterable(@NotNull PhpType type, @NotNull PhpType superType) {
    if ((PhpType.intersects(type, PhpType.ARRAY) || PhpType.intersects(type, PhpType.TRAVERSABLE)) &&
        PhpType.intersects(superType, PhpType.ITERABLE)) {
      return true;
    }
    return PhpType.intersects(superType, PhpType.ARRAY) &&
           PhpType.intersects(superType, PhpType.TRAVERSABLE) &&
           PhpType.intersects(type, PhpType.ITERABLE);
  }

  /**
   * Only a single complete type that is neither primitive nor plural is unwrapped, and only when
   * the index returns exactly one class for it. If that class is an alias with a known original,
   * the original's type is returned; every other case returns the input unchanged.
   */
  public static PhpType unwrapAlias(@NotNull PhpType type, @NotNull Project project) {
    if (type.isComplete() && type.getTypes().size() == 1) {
      String fqn = ContainerUtil.getFirstItem(type.getTypes());
      if (PhpType.isPrimitiveType(fqn) || PhpType.isPluralType(fqn)) return type;
      Collection<PhpClass> classes = PhpIndex.getInstance(project).getAnyByFQN(fqn);
      if (classes.size() == 1) {
        PhpClass phpClass = ContainerUtil.getFirstItem(classes);
        if (phpClass instanceof PhpClassAlias) {
          PhpClass original = ((PhpClassAlias)phpClass).getOriginal();
          if (original != null) {
            return original.getType();
          }
        }
      }
    }
    return type;
  }

  /**
   * A failing verdict for code that becomes valid at a known language level. It reports the
   * descriptor's message wrapped with that level's name and offers only the switch-language-level
   * fix; the descriptor's own fixes are not carried over.
   */
  private static final class LanguageBasedCompatibility extends Compatibility {
    private static final Compatibility COMPATIBLE_IN_72 = new LanguageBasedCompatibility(false, PhpLanguageLevel.PHP720);
    private static final Compatibility COMPATIBLE_IN_74 = new LanguageBasedCompatibility(false, PhpLanguageLevel.PHP740);

    /**
     * The level from which the construct is allowed; the message and the switch fix both use it.
     */
    @NotNull
    private final PhpLanguageLevel myCompatibleLanguageLevel;

    private LanguageBasedCompatibility(boolean compatible, @NotNull PhpLanguageLevel level) {
      super(compatible);
      myCompatibleLanguageLevel = level;
    }

    @Override
    public void registerProblem(ProblemsHolder holder, ProblemDescriptor descriptor) {
      LocalQuickFix[] fixes = {PhpSwitchLanguageLevelQuickFix.getInstance(myCompatibleLanguageLevel)};
      holder.registerProblem(descriptor.getPsiElement(), descriptor.getTextRangeInElement(),
                             PhpBundle.message("inspection.message.from.php.this.allowed", descriptor.getDescriptionTemplate(), myCompatibleLanguageLevel.getPresentableName()),
                             fixes);
    }
  }

  /**
   * A compatibility verdict that also knows how to report itself. The base form registers the
   * descriptor's element, range, message and fixes unchanged. COMPATIBLE and NON_COMPATIBLE are
   * shared instances, which from() returns for a plain boolean.
   */
  public static class Compatibility {
    private static final Compatibility COMPATIBLE = new Compatibility(true);
    private static final Compatibility NON_COMPATIBLE = new Compatibility(false);
    protected final boolean myCompatible;

    protected Compatibility(boolean compatible) {
      myCompatible = compatible;
    }

    public boolean isCompatible() {
      return myCompatible;
    }

    public static Compatibility from(boolean value) {
      return value ? COMPATIBLE : NON_COMPATIBLE;
    }

    public void registerProblem(ProblemsHolder holder, ProblemDescriptor descriptor) {
      holder.registerProblem(descriptor.getPsiElement(), descriptor.getTextRangeInElement(), descriptor.getDescriptionTemplate(),
                             (LocalQuickFix[])descriptor.getFixes());
    }

    /**
     * Builds the return-type verdict for the members that failed. A declaration with a single
     * class reference highlights the whole declaration, without a remove fix. Otherwise each
     * failing member is highlighted at the reference whose local type equals it, and a fix to
     * remove that reference is added. Members with no matching reference are skipped, and so is
     * everything when there is no declaration. Each member reports through its own verdict, so
     * language-level messages still apply.
     */
    private static Compatibility createUnionTypeCompatibility(Map<PhpType, Compatibility> nonCompatibleReferences,
                                                             @Nullable PhpTypeDeclaration typeDeclaration) {
      if (nonCompatibleReferences.isEmpty()) {
        return COMPATIBLE;
      }

      boolean standaloneTypeDeclaration = typeDeclaration != null && typeDeclaration.getClassReferences().size() == 1;

      return new Compatibility(false) {
        @Override
        public void registerProblem(ProblemsHolder holder, ProblemDescriptor descriptor) {
          InspectionManager manager = InspectionManager.getInstance(holder.getProject());
          for (Map.Entry<PhpType, Compatibility> e : nonCompatibleReferences.entrySet()) {
            final PsiElement element =
              typeDeclaration != null && !standaloneTypeDeclaration ? ContainerUtil.find(typeDeclaration.getClassReferences(),
                                                                                         ref -> ref.resolveLocalType().equals(e.getKey())) :
              typeDeclaration;
            if (element == null) continue;

            LocalQuickFix[] fixes = !standaloneTypeDeclaration
                                    ? ArrayUtil
                                      .append((LocalQuickFix[])descriptor.getFixes(), new PhpRemoveClassReferenceFromTypeDeclaration(element))
                                    : (LocalQuickFix[])descriptor.getFixes();

            e.getValue().registerProblem(holder, manager.createProblemDescriptor(
              element, descriptor.getDescriptionTemplate(), holder.isOnTheFly(),
              fixes, descriptor.getHighlightType()));
          }
        }
      };
    }
  }

  /**
   * Removes one member from a union type declaration.
   */
  private static class PhpRemoveClassReferenceFromTypeDeclaration extends LocalQuickFixOnPsiElement {

    /**
     * The element's text is captured when the fix is created, so the label can be shown without
     * reading the element again.
     */
    private final String myElementText;

    protected PhpRemoveClassReferenceFromTypeDeclaration(@NotNull PsiElement element) {
      super(element);
      myElementText = element.getText();
    }

    @IntentionName
    @NotNull
    @Override
    public String getText() {
      final String s = PhpBundle.message("annotator.fix.remove", myElementText);
      return s;
    }


    @Override
    public void invoke(@NotNull Project project,
                       @NotNull PsiFile file,
                       @NotNull PsiElement startElement,
                       @NotNull PsiElement endElement) {
      // The '|' token type is passed so the separator next to the removed reference is handled
      // along with it.
      PhpCodeEditUtil.removeStatementWithDelivery(startElement, PhpTokenTypes.opBIT_OR);
    }

    @IntentionFamilyName
    @NotNull
    @Override
    public String getFamilyName() {
      final String s = getText();
      return s;
    }
  }

  /**
   * Widens a parameter's type declaration with the super types it failed to accept.
   */
  private final static class PhpAppendNonCompatibleClassReferencesToParameterQuickFix implements LocalQuickFix {

    /**
     * The failing types merged into one PhpType.
     */
    private final PhpType myNonCompatibleType;
    /**
     * The label text: short names joined by '|', e.g. two failing classes give 'Foo|Bar'.
     */
    private final String myNonCompatibleTypePresentation;

    private PhpAppendNonCompatibleClassReferencesToParameterQuickFix(Set<PhpType> nonCompatibleTypes) {
      myNonCompatibleType = nonCompatibleTypes.stream().reduce(new PhpType(), (type, type2) -> type.add(type2));
      myNonCompatibleTypePresentation = StreamEx.of(myNonCompatibleType.getTypes()).map(PhpLangUtil::toShortName).joining("|");
    }

    @IntentionFamilyName
    @NotNull
    @Override
    public String getFamilyName() {
      // A merged type equal to mixed is offered as a change to mixed rather than an append.
      if (myNonCompatibleType.equals(PhpType.MIXED)) {
        final String s = PhpBundle.message("intention.family.name.change.to.mixed");
        return s;
      }
      final String s = PhpBundle.message("intention.family.name.append", myNonCompatibleTypePresentation);
      return s;
    }


    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      // The target is found from the descriptor's start element: the enclosing Parameter (or the
      // element itself), then its type declaration child, which is asserted to exist.
      Parameter parameter = PhpPsiUtil.getParentByCondition(descriptor.getStartElement(), false, Parameter.class::isInstance);
      PhpTypeDeclarationImpl typeDeclaration =
        (PhpTypeDeclarationImpl)PhpPsiUtil.getChildByCondition(parameter, PhpTypeDeclaration.class::isInstance);
      assert typeDeclaration != null;
      if (myNonCompatibleType.equals(PhpType.MIXED)) {
        // mixed replaces the whole declaration, since nothing can be appended to it.
        typeDeclaration.update(PhpType.MIXED);
        return;
      }
      // Otherwise each failing type is added as another reference in the existing declaration.
      for (String type : myNonCompatibleType.getTypes()) {
        typeDeclaration.addTypeReference(type);
      }
    }
  }
}

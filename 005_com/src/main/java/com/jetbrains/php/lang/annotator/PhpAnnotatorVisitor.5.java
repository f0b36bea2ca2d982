package com.jetbrains.php.lang.annotator;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.lang.ASTNode;
import com.intellij.lang.annotation.AnnotationBuilder;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocProperty;
import com.jetbrains.php.lang.inspections.PhpClassCanBeReadonlyInspection;
import com.jetbrains.php.lang.inspections.PhpElementIsNotAvailableInCurrentPhpVersionInspection;
import com.jetbrains.php.lang.inspections.controlFlow.PhpNavigateToElementQuickFix;
import com.jetbrains.php.lang.intentions.PhpClassCanBeConvertedToEnumIntention;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ExtendsList;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.ImplementsList;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpEnumCase;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.impl.FieldImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import one.util.streamex.EntryStream;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpAnnotatorVisitor extends PhpElementVisitor {

  private final AnnotationHolder holder;

  @Override
  public void visitPhpClass(final PhpClass clazz) {
    super.visitPhpClass(clazz);

    final @Nullable ASTNode nameNode = clazz.getNameNode();
    final boolean anInterface = clazz.isInterface();


    if (clazz.isEnum()) {
      checkBackedEnumConsistency(clazz);
      for (Method method : clazz.getOwnMethods()) {
        // Methods declared only in doc comments are ignored.
        if (!(method instanceof PhpDocMethod)) {
          if (isOverriddenFromEnumImplicitInterface(method)) {
            createErrorAnnotation(holder, method.getNameNode(), PhpBundle.message("cannot.redeclare.methods.from.enum.implicit.interfaces"));
          }
        }
      }
      // findSuper also finds Serializable when it is implemented indirectly through the hierarchy.
      if (PhpType.findSuper("\\Serializable", clazz.getFQN(), PhpIndex.getInstance(clazz.getProject()))) {
        createErrorAnnotation(holder, clazz.getImplementsList(), PhpBundle.message("enums.may.not.implement.the.serializable.interface"));
      }

      if (!clazz.getBackedEnumType().isEmpty()) {
        checkBackedEnumUniqueValues(clazz.getEnumCases());
      }
    }

    // A backed type on a class that could be turned into an enum is reported with the conversion
    // intention attached. This applies only when the class has no own fields.
    if (!clazz.getBackedEnumType().isEmpty() && PhpClassCanBeConvertedToEnumIntention.canBeReplacedWithEnum(clazz) && clazz.getOwnFields().length == 0) {
      PhpClassImpl phpClass = ObjectUtils.tryCast(clazz, PhpClassImpl.class);
      if (phpClass != null) {
        PsiElement typeDeclaration = phpClass.getTypeDeclaration();
        PsiElement identifier = clazz.getNameIdentifier();
        if (typeDeclaration != null && identifier != null) {
          IntentionAction intentionAction = new PhpClassCanBeConvertedToEnumIntention();
          createErrorAnnotation(holder, typeDeclaration, PhpBundle.message("classes.can.not.have.backed.type"), intentionAction);
        }
      }
    }

    final Collection<PhpClass> superClasses = clazz.getSuperClasses();
    final PhpClass superClass = ContainerUtil.getFirstItem(superClasses);

    if (superClass != null) {
      checkSuperClassModifiers(
        clazz,
        superClasses,
        candidate -> candidate.isFinal(),
        PhpBundle.message("inspection.message.class.may.inherit.from.final.class"),
        superClass.isEnum() ? null : new PhpMakeClassNonFinalQuickFix(superClass)
      );

      final String name = superClass.getName();

      if (clazz.isReadonly()) {
        checkSuperClassModifiers(
          clazz,
          superClasses,
          Conditions.not(candidate -> candidate.isReadonly()),
          PhpBundle.message("inspection.message.readonly.class.cannot.extend.non.readonly.class", name),
          new PhpDeleteElementQuickFix(FieldImpl.getReadonlyKeyword(clazz))
        );
      }
      else {
        // Making this class readonly is offered only when it has no own fields and all of its
        // direct subclasses are already readonly. An anonymous class also needs language support
        // for anonymous readonly classes.
        final boolean canMakeClassReadonly = (!clazz.isAnonymous() || PhpLanguageFeature.ANONYMOUS_READONLY_CLASSES.isSupported(clazz.getProject()))
                                             && clazz.getOwnFields(false).length == 0
                                             && ContainerUtil.all(PhpClassHierarchyUtils.getDirectSubclasses(clazz), candidate -> candidate.isReadonly());
        checkSuperClassModifiers(
          clazz,
          superClasses,
          candidate -> candidate.isReadonly(),
          PhpBundle.message("inspection.message.non.readonly.class.cannot.extend.readonly.class", name),
          canMakeClassReadonly ? new PhpClassCanBeReadonlyInspection.PhpMakeClassReadonlyQuickFix(clazz) : null
        );
      }
    }

    final ExtendsList extendsList = clazz.getExtendsList();
    List<ClassReference> referenceElements = extendsList.getReferenceElements();

    Set<String> extendedClasses = new HashSet<>();

    for (ClassReference it : referenceElements) {
      final String itFQN = it.getFQN();

      // A reserved name is an error only when it is written without a namespace qualifier.
      if (PhpLangUtil.isPhpReservedClassName(it.getName()) && it.getImmediateNamespaceName().isEmpty()) {
        createErrorAnnotation(holder, it, PhpBundle.message("annotator.reserved.class.name", it.getName()));
      }
      else if (PhpLangUtil.equalsClassNames(clazz.getFQN(), itFQN)) {
        createErrorAnnotation(holder, extendsList, PhpBundle.message("0.should.not.extend.itself", anInterface ? "Interface" : "Class"));
      }

      // check that extending classes are not traits...
      // this is invalid: class A extends B, where B is trait...
      final PsiElement element = it.resolve();
      // Only a trait may name a trait in its extends list. Trait extension is reported separately
      // below.
      if (element instanceof PhpClass && ((PhpClass) element).isTrait()) {
        if (!clazz.isTrait()) {
          createErrorAnnotation(holder, extendsList, PhpBundle.message("class.cannot.extend.from.trait"));
        }
      }

      // extendedClasses collects each extended interface together with all of its
      // super-interfaces. Example: in "interface C extends B, A" where B extends A, A is already
      // in the set after B, so A is reported.
      if (anInterface) {
        if (extendedClasses.contains(itFQN)) {
          createErrorAnnotation(holder, it, PhpBundle.message("interface.cannot.extend.previously.extended.interface"));
        }
        addAllSuperInterfaces(it, extendedClasses);
      }
    }

    checkClassRefsOfAppropriateType(clazz, anInterface, referenceElements);

    if (clazz.isTrait() && !referenceElements.isEmpty()) {
      createErrorAnnotation(holder, extendsList, PhpBundle.message("a.trait.cannot.extend.a.class"));
    }

    // An extends keyword followed by no resolvable references counts as an empty list.
    if (extendsList.getFirstChild() != null) {
      if (clazz.isEnum()) {
        createErrorAnnotation(holder, extendsList, PhpBundle.message("enum.may.not.include.extend"), new PhpDeleteElementQuickFix(extendsList));
      }
      if (referenceElements.isEmpty()) {
        createErrorAnnotation(holder, extendsList, PhpBundle.message("empty.extends.list"));
      }
    }

    ImplementsList implementsList = clazz.getImplementsList();
    referenceElements = implementsList.getReferenceElements();

    Set<String> implementedInterfaces = new HashSet<>();

    for (ClassReference it : referenceElements) {
      String itFQN = it.getFQN();
      if (PhpLangUtil.equalsClassNames(clazz.getFQN(), itFQN)) {
        createErrorAnnotation(holder, implementsList, PhpBundle.message("class.should.not.implement.itself"));
      }
      // An implicit enum interface may not be listed explicitly. The message differs for enums and
      // for other classes.
      if (PhpClassImpl.isImplicitEnumFQN(itFQN)) {
        @Nls
        String message;
        if (clazz.isEnum()) {
          message = PhpBundle.message("cannot.implement.interface.0.directly", PhpLangUtil.toShortName(itFQN));
        }
        else {
          message = PhpBundle.message("cannot.implement.interface.0", PhpLangUtil.toShortName(itFQN));
        }
        createErrorAnnotation(holder, it, message);
      }
      if (implementedInterfaces.contains(itFQN)) {
        createErrorAnnotation(holder, it, PhpBundle.message("class.cannot.implement.previously.implemented.interface"));
      }
      // Same accumulation as for extends, so an interface that is already implemented through an
      // earlier one is reported.
      addAllSuperInterfaces(it, implementedInterfaces);
    }

    checkEnumInterracesIndirectImplementation(clazz, nameNode);


    // Implements entries are always checked as interface references, whatever kind of class this
    // is.
    checkClassRefsOfAppropriateType(clazz, true, referenceElements);

    if (clazz.isTrait() && !referenceElements.isEmpty()) {
      createErrorAnnotation(holder, implementsList, PhpBundle.message("a.trait.cannot.implement.an.interface"));
    }

    if (implementsList.getFirstChild() != null && referenceElements.isEmpty()) {
      createErrorAnnotation(holder, implementsList, PhpBundle.message("empty.implements.list"));
    }

    markDuplicateMethods(clazz, false);

    markDuplicateFields(clazz, false);

    final Map<String, Pair<Field, PhpModifier>> classConstants = new HashMap<>();
    // Walks the class's constants and properties with those it inherits. The first declaration
    // seen for each name is recorded, and each later one with that name is checked against it.
    // classConstants outlives the walk and is reused for the enum case-name check at the end.
    PhpClassHierarchyUtils.processFields(clazz, clazz, new PhpClassHierarchyUtils.HierarchyFieldProcessor() {
      final Map<String, Field> myStaticSet = new HashMap<>();
      final Map<String, Field> myNonStaticSet = new HashMap<>();
      final Map<String, Pair<Field, PhpModifier.Access>> myFieldMap = new HashMap<>();
      final Set<Field> myVisitedFields = new HashSet<>();

      @Override
      public boolean process(Field field, PhpClass subClass, final PhpClass baseClass) {
        if (field instanceof PhpDocProperty) {
          return false;
        }

        // These elements are passed over without being recorded or checked.
        if (field instanceof PhpClassImpl.MyRenamableFakePsiElement) {
          return true;
        }

        final String fieldName = field.getName();
        final PhpModifier modifier = field.getModifier();
        final PhpModifier.Access superAccess = modifier.getAccess();

        if (field.isConstant()) {
          // Constants excluded by version tags are skipped before being recorded, so they never
          // clash with anything.
          if (PhpElementIsNotAvailableInCurrentPhpVersionInspection.notAvailableByRemovedTag(field)
              || PhpElementIsNotAvailableInCurrentPhpVersionInspection.notAvailableBySinceTag(field)) {
            return true;
          }

          // Errors point at the class name by default. When the recorded constant is declared in
          // this class itself, they point at that declaration instead.
          ASTNode nameNode = clazz.getNameNode();
          if (classConstants.containsKey(fieldName)) {
            final Field f = classConstants.get(fieldName).first;
            final PhpClass containingClass = f.getContainingClass();
            final boolean isRedeclaration = containingClass == clazz;
            // True when subClass is one of the interfaces this class implements.
            final boolean isDirectRedeclaration = ArrayUtil.contains(subClass, clazz.getImplementedInterfaces());

            if (isRedeclaration) {
              nameNode = f.getNameNode();
            }

            if (!haveSameFQNs(subClass, containingClass)) {
              final PhpClass fieldContainingClass = field.getContainingClass();

              // A final constant that comes from a trait does not count as overriding a final
              // constant.
              if (modifier.isFinal() && (fieldContainingClass == null || !fieldContainingClass.isTrait())) {
                createErrorAnnotation(holder, nameNode, PhpBundle.message("cannot.override.final.constant", fieldName, subClass.getName()));
              }
              else if (!PhpLanguageFeature.FINAL_CLASS_CONSTANTS.isSupported(clazz.getProject()) && (anInterface || subClass.isInterface()) &&
                       (isDirectRedeclaration || isInheritanceChainOfInterfaces(subClass, clazz))) {
                createErrorAnnotation(holder, nameNode,
                                      PhpBundle.message("cannot.inherit.previously.inherited.or.override.constant.0.from.interface.1",
                                                        fieldName, subClass.getName()));
              }
            }

            final PhpModifier.Access childAccess = classConstants.get(fieldName).second.getAccess();

            // myVisitedFields.add is true only the first time, so each recorded declaration gets
            // at most one access-level error, however many ancestors clash with it.
            if (superAccess.isWeakerThan(childAccess) && myVisitedFields.add(f)) {
              createErrorAnnotation(holder, nameNode, PhpBundle.message("access.level.to.0.1.must.be.2.as.in.class.3.or.weaker2", clazz.getName(),
                                                                        fieldName, superAccess, subClass.getName())
              );
            }
            if (subClass.isTrait() || baseClass.isTrait()) {
              checkFieldsCompatibility(field, subClass, baseClass, fieldName, nameNode, f);
            }
          }
          else {
            classConstants.put(fieldName, Pair.create(field, modifier));
          }
        }
        else {
          // Stays null unless the recorded property belongs to this class. The access-level check
          // below needs a non-null node, so it only reports redeclarations made in this class.
          ASTNode nameNode = null;
          if (myFieldMap.containsKey(fieldName)) {
            final Field f = myFieldMap.get(fieldName).first;
            if (f != null && f.getContainingClass() == clazz) {
              nameNode = f.getNameNode();
            }
            final PhpModifier.Access childAccess = myFieldMap.get(fieldName).second;
            if (superAccess.isWeakerThan(childAccess) && nameNode != null && nameNode.getPsi() != null) {
              createErrorAnnotation(holder, nameNode.getPsi(), PhpBundle.message("access.level.to.0.1.must.be.2.as.in.class.3.or.weaker",
                                                                                 clazz.getName(),
                                                                                 fieldName, superAccess, subClass.getName()),
                                    new PhpAdjustMemberAccessFix(f, superAccess));
              return false;
            }
            if (subClass.isTrait() && !baseClass.isTrait()) {
              checkFieldsCompatibility(field, subClass, baseClass, fieldName, nameNode, f);
            }
          }
          else {
            myFieldMap.put(fieldName, Pair.create(field, superAccess));
          }
          // Each property name goes into only one of the static and non-static maps, whichever
          // kind is seen first. A private redeclaration of the other kind is not reported.
          if (myStaticSet.containsKey(fieldName)) {
            final PhpClass containingClass = myStaticSet.get(fieldName).getContainingClass();
            if (!haveSameFQNs(subClass, containingClass)) {
              if (!modifier.isStatic() && !modifier.isPrivate()) {
                createErrorAnnotation(holder, nameNode, PhpBundle.message("cannot.redeclare.non.static.0.1.as.static.2.3", subClass.getName(), fieldName,
                                                                          clazz.getName(), fieldName)
                );
                return false;
              }
            }
          }
          else if (myNonStaticSet.containsKey(fieldName)) {
            final PhpClass containingClass = myNonStaticSet.get(fieldName).getContainingClass();
            if (!haveSameFQNs(subClass, containingClass)) {
              if (modifier.isStatic() && !modifier.isPrivate()) {
                createErrorAnnotation(holder, nameNode, PhpBundle.message("cannot.redeclare.static.0.1.as.non.static.2.3", subClass.getName(), fieldName,
                                                                          clazz.getName(), fieldName)
                );
                return false;
              }
            }
          }
          else if (modifier.isStatic()) {
            myStaticSet.put(fieldName, field);
          }
          else {
            myNonStaticSet.put(fieldName, field);
          }
        }
        return true;
      }

      private void checkFieldsCompatibility(Field field,
                                            PhpClass subClass,
                                            PhpClass baseClass,
                                            String fieldName,
                                            ASTNode nameNode,
                                            Field f) {
        // Reported only when subClass is one of the traits that baseClass uses.
        if (!fieldsAreCompatible(field, f) && ArrayUtil.contains(subClass.getFQN(), baseClass.getTraitNames())) {
          if (myVisitedFields.add(f)) {
            createErrorAnnotation(holder, nameNode,
                                  PhpBundle.message("0.and.1.define.the.same.property.2", baseClass.getName(), subClass.getName(), fieldName));
          }
        }
      }

      // Breadth-first search up the interfaces of clazz. The visited set stops repeats when
      // several paths lead to the same interface.
      private static boolean isInheritanceChainOfInterfaces(PhpClass subClass, PhpClass clazz) {
        Queue<PhpClass> implementedInterfaces = new LinkedList<>();
        Set<PhpClass> visited = new HashSet<>();
        ContainerUtil.addAll(implementedInterfaces, clazz.getImplementedInterfaces());
        while (!implementedInterfaces.isEmpty()) {
          final PhpClass implementedInterface = implementedInterfaces.poll();

          if (!visited.add(implementedInterface)) continue;

          if (implementedInterface == subClass) {
            return true;
          }

          ContainerUtil.addAll(implementedInterfaces, implementedInterface.getImplementedInterfaces());
        }
        return false;
      }

      // A missing containing class counts as a different class.
      private static boolean haveSameFQNs(PhpClass subClass, PhpClass containingClass) {
        return containingClass != null && PhpLangUtil.equalsClassNames(subClass.getFQN(), containingClass.getFQN());
      }
    }, false, false);

    if (clazz.hasTraitUses()) {
      checkTraitMethodsConflictsWithAppliedMethods(clazz, holder);
    }

    checkDuplicatedCasesNames(clazz, fieldNamesToContainingClasses(classConstants));
  }

  private void checkSuperClassModifiers(@NotNull PhpClass clazz,
                                        @NotNull Collection<? extends PhpClass> superClasses,
                                        @NotNull Condition<? super PhpClass> condition,
                                        @NotNull @Nls String message,
                                        @Nullable IntentionAction fix) {
    // ContainerUtil.all is true for an empty collection, hence the emptiness check. An error is
    // raised only when every superclass matches the condition.
    if (!superClasses.isEmpty() && ContainerUtil.all(superClasses, condition)) {
      // Anonymous classes have no name node, so the "class" keyword is highlighted instead. A
      // zero-length node gets no annotation.
      ASTNode nameNode = clazz.isAnonymous() ? clazz.getNode().findChildByType(PhpTokenTypes.kwCLASS) : clazz.getNameNode();
      if (nameNode != null && nameNode.getTextLength() != 0) {
        AnnotationBuilder annotation = holder.newAnnotation(HighlightSeverity.ERROR, message).range(nameNode);
        // The fix targets a single class, so it is offered only when there is exactly one
        // superclass.
        if (superClasses.size() == 1 && fix != null) {
          annotation.withFix(fix).create();
        }
        else {
          annotation.create();
        }
      }
    }
  }

  /**
   * Compares every pair of cases in both orders. A duplicated value is therefore annotated on each
   * of the two expressions, each pointing to the other. Cases with no expression or descriptor are
   * skipped.
   */
  private void checkBackedEnumUniqueValues(Collection<? extends PhpEnumCase> cases) {
    for (PhpEnumCase fCase : cases) {
      for (PhpEnumCase sCase : cases) {
        if (fCase == sCase) continue;
        PhpExpression fExpression = fCase.getExpression();
        PhpExpression sExpression = sCase.getExpression();
        PhpEnumCase.PhpDefaultValueDescriptor fDescriptor = fCase.getDefaultValueDescriptor();
        PhpEnumCase.PhpDefaultValueDescriptor sDescriptor = sCase.getDefaultValueDescriptor();
        if (fExpression != null && sExpression != null && fDescriptor != null && sDescriptor != null &&
            ( fDescriptor.match(sExpression) == PhpEnumCase.MatchResult.MATCHES ||
              sDescriptor.match(fExpression) == PhpEnumCase.MatchResult.MATCHES ||
              PhpPsiUtil.areElementsEquivalent(fExpression, sExpression) ) ) {
          createErrorAnnotation(holder, fExpression,
                                PhpBundle.message("duplicate.value.in.enum.for.cases.0.and.1", fCase.getName(), sCase.getName()),
                                new PhpNavigateToElementQuickFix(sExpression, PhpBundle
                                  .message("quickfix.navigate.to.duplicate.case.value")));
        }
      }

    }
  }

  /**
   * Constants whose containing class cannot be determined are dropped.
   */
  private static Map<String, PhpClass> fieldNamesToContainingClasses(Map<String, Pair<Field, PhpModifier>> constants) {
    return EntryStream.of(constants)
      .mapValues(p -> p.first.getContainingClass())
      .filterValues(Objects::nonNull)
      .toMap();
  }

  @NotNull
  private static Collection<String> findForbiddenMethodNames(PhpClass e) {
    return e.getMethods().stream()
      .map(PhpNamedElement::getName)
      .filter(PhpAnnotatorVisitor::isForbiddenEnumMethodName)
      .collect(Collectors.toSet());
  }

  private void checkEnumInterracesIndirectImplementation(PhpClass clazz, ASTNode nameNode) {
    PhpIndex index = PhpIndex.getInstance(clazz.getProject());

    if (clazz.isEnum()) {
      PhpType backedEnumType = clazz.getBackedEnumType();
      // A pure enum may not reach BackedEnum anywhere in its hierarchy.
      if (backedEnumType.isEmpty() && PhpType.findSuper("\\BackedEnum", clazz.getFQN(), index)) {
        createErrorAnnotation(holder, nameNode, PhpBundle.message("non.backed.enum.cannot.implement.interface.backedenum"));
      }
    }
    else if (!clazz.isInterface()) {
      // BackedEnum is checked first so that a class reaching both interfaces gets a single error.
      if (PhpType.findSuper("\\BackedEnum", clazz.getFQN(), index)) {
        createErrorAnnotation(holder, nameNode, PhpBundle.message("non.enum.class.cannot.implement.interface", "BackedEnum"));
      }
      else if (PhpType.findSuper("\\UnitEnum", clazz.getFQN(), index)) {
        createErrorAnnotation(holder, nameNode, PhpBundle.message("non.enum.class.cannot.implement.interface", "UnitEnum"));
      }
    }
  }
}

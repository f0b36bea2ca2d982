/*
 * Reports PHP errors and adds highlighting for use lists, use declarations, constant references
 * and class declarations. Each visit method first calls the superclass visit and then checks the
 * element. Every problem goes to the single `holder` through `createErrorAnnotation` or
 * `highlightInfo`. `visitPhpClass` is the longest path: it checks the class name, nesting and
 * final superclass, walks the extends and implements lists, and checks for duplicate members. It
 * then compares fields across the hierarchy in a `processFields` callback and, when the class uses
 * traits, checks trait method names for conflicts.
 */
package com.jetbrains.php.lang.annotator;
import com.intellij.lang.ASTNode;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.text.CaseInsensitiveStringHashingStrategy;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocProperty;
import com.jetbrains.php.lang.highlighter.PhpHighlightingData;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.ExtendsList;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.ImplementsList;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpTraitUseRule;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpUseImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpUseListImpl;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpFieldsDefaultValueMatcherIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpParametersDefaultValueMatchersIndex;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.util.PhpStringUtil;

import gnu.trove.THashMap;
import gnu.trove.THashSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpAnnotatorVisitor extends PhpElementVisitor {

  /**
   * Sink for every annotation this visitor creates; all visit methods and the instance helpers
   * write to it.
   */
  private final AnnotationHolder holder;

  @Override
  public void visitPhpUseList(PhpUseList useList) {
    super.visitPhpUseList(useList);

    // The grandparent is needed because a top-level use list sits in a `GroupStatement` whose
    // parent is the file or a namespace. Any other group statement parent, for example a block
    // inside a function body, fails the first test.
    PsiElement parent = useList.getParent();
    PsiElement grandParent = parent != null ? parent.getParent() : null;
    if (!(parent instanceof Function) && !(parent instanceof PhpClass) &&
        !(parent instanceof GroupStatement && (grandParent instanceof PhpFile || grandParent instanceof PhpNamespace))) {
      createErrorAnnotation(holder, useList, PhpBundle.message("the.use.keyword.must.be.declared.in.the.outermost.scope.of.a.file" +
                                                               ".the.global.scope.or.inside.namespace.declarations"));
    }
    else if (!(parent instanceof Function) && !(parent instanceof PhpClass)) {
      // This check only runs for use lists accepted at file or namespace level, never for closure
      // or trait uses. Below PHP 7.2 a trailing comma such as `use A, B,;` is reported on the
      // comma itself.
      if (!PhpProjectConfigurationFacade.getInstance(useList.getProject()).getLanguageLevel().isAtLeast(PhpLanguageLevel.PHP720)) {
        PsiElement trailingComma = PhpUseListImpl.getTrailingComma(useList);
        if (trailingComma != null) {
          createErrorAnnotation(holder, trailingComma, PhpBundle.message("trailing.comma.is.not.allowed"));
        }
      }
    }

    // Only a closure's `use (...)` list is checked here. Names are added to the set in source
    // order, so `use ($a, $a)` reports only the second `$a`.
    if (parent instanceof Function && ((Function)parent).isClosure()) {
      final Set<String> usedVariableNames = new THashSet<>();
      for (Variable variable : PhpPsiUtil.getChildren(useList, Variable.INSTANCEOF)) {
        if (!usedVariableNames.add(variable.getName())) {
          createErrorAnnotation(holder, variable, PhpBundle.message("duplicate.variable.0", variable.getText()),
                                new PhpRemoveVariableIntention(variable));
        }

        // This runs even when the variable was already reported as a duplicate, so `use ($this,
        // $this)` gets three errors.
        if (!canBeUsedAsLexicalVariable(variable)) {
          createErrorAnnotation(holder, variable, PhpBundle.message("cannot.use.0.as.lexical.variable", variable.getName()));
        }
      }
    }
  }

  /**
   * Returns false for `$this` and for superglobals, the names a closure `use` list may not
   * capture. Otherwise returns true.
   */
  public static boolean canBeUsedAsLexicalVariable(@NotNull Variable variable) {
    String variableName = variable.getName();
    return !"this".equals(variableName) && !PhpLangUtil.isSuperGlobal(variableName);
  }

  @Override
  public void visitPhpUse(PhpUse expression) {
    super.visitPhpUse(expression);

    // `containingClass` is the `PhpClass` found by this ancestor search, with
    // `Function.INSTANCEOF` given as the second condition. When it is null, the trait checks below
    // are skipped.
    final PhpClass containingClass = PhpPsiUtil.getParentByCondition(expression, true, PhpClass.INSTANCEOF, Function.INSTANCEOF);
    PhpReference reference = expression.getTargetReference();

    if (reference != null) {
      // A leading backslash is reported only when an ancestor matching the use-brace condition is
      // found before the search reaches the `PhpUseList`. That limits the error to names inside a
      // group use `{...}`.
      if (reference.getImmediateNamespaceName().startsWith("\\") &&
          PhpPsiUtil.getParentByCondition(expression, true, PhpUseImpl.USE_BRACES_CONDITION, PhpUseList.INSTANCEOF) != null) {
        createErrorAnnotation(holder, reference, PhpBundle.message("absolute.reference.is.not.allowed"));
      }

      PsiElement resolvedElement = reference.resolve();

      // Unresolved references, or ones that resolve to something other than a class, skip the
      // trait checks. The alias check below still runs for them.
      if (resolvedElement instanceof PhpClass) {
        PhpClass resolvedClass = (PhpClass)resolvedElement;

        boolean isTrait = resolvedClass.isTrait();

        // For a trait import inside a class, two errors can both fire: the target is not a trait,
        // and the importing type is an interface.
        if (expression.isTraitImport() && containingClass != null) {
          if (!isTrait) {
            createErrorAnnotation(holder, expression.getNode(), PhpBundle.message("trait.expected.class.found"));
          }

          if (containingClass.isInterface()) {
            createErrorAnnotation(holder, expression.getNode(), PhpBundle.message("cannot.use.traits.inside.of.interfaces"));
          }
        }
      }

      String alias = expression.getAliasName();
      // Aliasing to a reserved class name is reported on the alias name node. The message includes
      // both the full reference text and the alias.
      if (PhpLangUtil.isPhpReservedClassName(alias)) {
        createErrorAnnotation(holder, expression.getNameNode(),
                              PhpBundle.message("annotator.special.class.name", reference.getText(), alias));
      }
    }
  }

  @Override
  public void visitPhpConstantReference(ConstantReference constant) {
    super.visitPhpConstantReference(constant);

    // Built-in constants get the keyword colour through a silent INFORMATION annotation, which
    // carries no message. All other constants get the constant colour on their name node only.
    if (PhpLangUtil.isBuiltInConstant(constant)) {
      holder.newSilentAnnotation(HighlightSeverity.INFORMATION).textAttributes(PhpHighlightingData.KEYWORD).create();
    }
    else {
      highlightInfo(constant.getNameNode(), PhpHighlightingData.CONSTANT);
    }
  }

  @Override
  public void visitPhpClass(PhpClass clazz) {
    super.visitPhpClass(clazz);

    final ASTNode nameNode = clazz.getNameNode();
    boolean anInterface = clazz.isInterface();

    String className = clazz.getName();

    // The reserved-name check and the class or interface colouring both use `nameNode`, which may
    // be null. The final-superclass check below tests it for null explicitly.
    if (PhpLangUtil.isPhpReservedClassName(className)) {
      createErrorAnnotation(holder, nameNode, PhpBundle.message("annotator.reserved.class.name", className));
    }

    highlightInfo(nameNode, anInterface ? PhpHighlightingData.INTERFACE : PhpHighlightingData.CLASS);

    // The first argument `true` keeps `clazz` itself out of the search, so only an enclosing class
    // triggers the nesting error.
    if (PhpPsiUtil.getParentByCondition(clazz, true, PhpClass.INSTANCEOF) != null) {
      createErrorAnnotation(holder, nameNode, PhpBundle.message("class.declarations.may.not.be.nested"));
    }

    final PhpClass superClass = clazz.getSuperClass();
    // The error needs a non-empty name node to anchor its range. The quick fix is built for the
    // final superclass, not for the class being visited.
    if (superClass != null && superClass.isFinal() && nameNode != null && nameNode.getTextLength() != 0) {
      holder
        .newAnnotation(HighlightSeverity.ERROR, PhpBundle.message("inspection.message.class.may.inherit.from.final.class"))
        .range(nameNode)
        .withFix(new PhpMakeClassNonFinalQuickFix(superClass))
        .create();
    }

    // extends list
    ExtendsList extendsList = clazz.getExtendsList();
    // Each entry of the extends list is checked on its own. Several errors can therefore stack on
    // one reference, for example a reserved name that also resolves to a trait.
    List<ClassReference> referenceElements = extendsList.getReferenceElements();
    Set<String> extendedClasses = new HashSet<>();
    for (ClassReference it : referenceElements) {
      final String itFQN = it.getFQN();
      // The reserved-name error applies only to unqualified names. A reference with a namespace
      // prefix goes on to the self-extension test instead.
      if (PhpLangUtil.isPhpReservedClassName(it.getName()) && it.getImmediateNamespaceName().isEmpty()) {
        createErrorAnnotation(holder, it, PhpBundle.message("annotator.reserved.class.name", it.getName()));
      }
      else if (PhpLangUtil.equalsClassNames(clazz.getFQN(), itFQN)) {
        createErrorAnnotation(holder, extendsList, PhpBundle.message("0.should.not.extend.itself", anInterface ? "Interface" : "Class"));
      }

      PsiElement element = it.resolve();
      // Extending a trait is an error only for non-traits. A trait with any extends entry is
      // reported separately after the loop.
      if (element instanceof PhpClass && ((PhpClass)element).isTrait() && !clazz.isTrait()) {
        createErrorAnnotation(holder, extendsList, PhpBundle.message("class.cannot.extend.from.trait"));
      }

      // For interfaces, `extendedClasses` collects whatever `addAllSuperInterfaces` adds for each
      // reference. A later reference whose FQN is already in that set is reported. `contains`
      // compares the FQN strings exactly, unlike `equalsClassNames` above.
      if (anInterface) {
        if (extendedClasses.contains(itFQN)) {
          createErrorAnnotation(holder, it, PhpBundle.message("interface.cannot.extend.previously.extended.interface"));
        }

        addAllSuperInterfaces(it, extendedClasses);
      }
    }
    // The extends list is checked with the class's own interface flag. The implements list below
    // is always checked with `true`.
    checkClassRefsOfAppropriateType(clazz, anInterface, referenceElements);
    if (clazz.isTrait() && !referenceElements.isEmpty()) {
      createErrorAnnotation(holder, extendsList, PhpBundle.message("a.trait.cannot.extend.a.class"));
    }
    // A non-null first child with no references means the `extends` keyword is present but names
    // nothing.
    if (extendsList.getFirstChild() != null && referenceElements.isEmpty()) {
      createErrorAnnotation(holder, extendsList, PhpBundle.message("empty.extends.list"));
    }
    // implements list
    ImplementsList implementsList = clazz.getImplementsList();
    // `referenceElements` is reused here for the implements list. The extends references are not
    // needed after this point.
    referenceElements = implementsList.getReferenceElements();
    Set<String> implementedInterfaces = new HashSet<>();
    for (ClassReference it : referenceElements) {
      final String itFQN = it.getFQN();
      if (PhpLangUtil.equalsClassNames(clazz.getFQN(), itFQN)) {
        createErrorAnnotation(holder, implementsList, PhpBundle.message("class.should.not.implement.itself"));
      }

      // Same duplicate scheme as for interface extends: each implemented reference adds to
      // `implementedInterfaces` through `addAllSuperInterfaces`. The duplicate test runs before
      // the add, so a reference is never reported against itself.
      if (implementedInterfaces.contains(itFQN)) {
        createErrorAnnotation(holder, it, PhpBundle.message("class.cannot.implement.previously.implemented.interface"));
      }

      addAllSuperInterfaces(it, implementedInterfaces);
    }
    checkClassRefsOfAppropriateType(clazz, true, referenceElements);
    if (clazz.isTrait() && !referenceElements.isEmpty()) {
      createErrorAnnotation(holder, implementsList, PhpBundle.message("a.trait.cannot.implement.an.interface"));
    }
    // This mirrors the empty-extends test: the `implements` keyword is present but has no
    // interface references.
    if (implementsList.getFirstChild() != null && referenceElements.isEmpty()) {
      createErrorAnnotation(holder, implementsList, PhpBundle.message("empty.implements.list"));
    }

    // Both duplicate checks run with `false`. For fields, that reports only members that are not
    // doc properties, plus any member variables in an interface.
    markDuplicateMethods(clazz, false);
    markDuplicateFields(clazz, false);
    // The anonymous processor lives for one `processFields` call. Its maps remember the first
    // field seen for each name, and every later field with that name in the hierarchy is compared
    // against that first entry.
    PhpClassHierarchyUtils.processFields(clazz, clazz, new PhpClassHierarchyUtils.HierarchyFieldProcessor() {
      // Holds each constant name with the first field seen for it and that field's access level,
      // which later same-named constants are checked against.
      final Map<String, Pair<Field, PhpModifier.Access>> classConstants = new THashMap<>();

      // A non-constant field name goes into either `myStaticSet` or `myNonStaticSet`, chosen by
      // whether the first field seen with that name is static. It never goes into both.
      final Map<String, Field> myStaticSet = new THashMap<>();
      final Map<String, Field> myNonStaticSet = new THashMap<>();
      // Holds each non-constant field name with the first field seen for it and its access, like
      // `classConstants` does for constants.
      final Map<String, Pair<Field, PhpModifier.Access>> myFieldMap = new THashMap<>();

      @Override
      public boolean process(Field field, PhpClass subClass, PhpClass baseClass) {
        // A PhpDoc property is skipped without being recorded in any map.
        if (field instanceof PhpDocProperty) {
          return true;
        }

        // Fake renamable elements, like doc properties, are left out of every map.
        if (field instanceof PhpClassImpl.MyRenamableFakePsiElement) {
          return true;
        }

        final String fieldName = field.getName();
        final PhpModifier modifier = field.getModifier();
        // `superAccess` is the current field's access. It is compared with the `childAccess`
        // stored for the first field recorded under the same name.
        final PhpModifier.Access superAccess = modifier.getAccess();

        if (field.isConstant()) {
          // The error anchor defaults to the class name. It moves to the recorded constant's own
          // name when that constant is declared in `clazz`, so the error marks the declaration
          // inside this class.
          ASTNode nameNode = clazz.getNameNode();
          if (classConstants.containsKey(fieldName)) {
            Field f = classConstants.get(fieldName).first;
            PhpClass containingClass = f.getContainingClass();
            if (containingClass == clazz) {
              nameNode = f.getNameNode();
            }
            // A constant name seen again is an error when it comes from a different class than the
            // recorded one and either the visited class or `subClass` is an interface.
            if (!haveSameFQNs(subClass, containingClass) && (anInterface || subClass.isInterface())) {
              createErrorAnnotation(holder, nameNode,
                                    PhpBundle
                                      .message("cannot.inherit.previously.inherited.or.override.constant.0.from.interface.1", fieldName,
                                               subClass.getName()));
            }

            final PhpModifier.Access childAccess = classConstants.get(fieldName).second;
            // When the current constant's access is weaker than the recorded one, the error is
            // reported and `false` is returned. Every other path in this callback returns `true`.
            if (superAccess.isWeakerThan(childAccess)) {
              createErrorAnnotation(holder, nameNode,
                                    PhpBundle
                                      .message("access.level.to.0.1.must.be.2.as.in.class.3.or.weaker2", clazz.getName(), fieldName,
                                               superAccess, subClass.getName()));
              return false;
            }
          }
          else {
            classConstants.put(fieldName, Pair.create(field, superAccess));
          }
        }
        else {
          // Unlike the constant branch, the anchor stays null unless the recorded field belongs to
          // `clazz`. The static and non-static checks below reuse this same `nameNode`.
          ASTNode nameNode = null;
          if (myFieldMap.containsKey(fieldName)) {
            final Field f = myFieldMap.get(fieldName).first;
            if (f != null && f.getContainingClass() == clazz) {
              nameNode = f.getNameNode();
            }
            final PhpModifier.Access childAccess = myFieldMap.get(fieldName).second;
            if (superAccess.isWeakerThan(childAccess)) {
              createErrorAnnotation(holder, nameNode,
                                    PhpBundle
                                      .message("access.level.to.0.1.must.be.2.as.in.class.3.or.weaker", clazz.getName(), fieldName, superAccess,
                                               subClass.getName()));
              return false;
            }

            // A property conflict between a trait and a non-trait needs four things: `baseClass`
            // lists `subClass`'s FQN among its trait names, and the two fields differ in access or
            // default value according to `fieldsAreCompatible`.
            if (subClass.isTrait() && !baseClass.isTrait() && !fieldsAreCompatible(field, f) &&
                ArrayUtil.contains(subClass.getFQN(), baseClass.getTraitNames())) {
              createErrorAnnotation(holder, nameNode, PhpBundle.message("0.and.1.define.the.same.property.2", baseClass.getName(), subClass.getName(), fieldName));
            }
          }
          else {
            myFieldMap.put(fieldName, Pair.create(field, superAccess));
          }
          // A later field whose static modifier disagrees with the first one recorded is reported.
          // This applies only when it comes from another class and is not private. A private field
          // with the opposite modifier passes.
          if (myStaticSet.containsKey(fieldName)) {
            PhpClass containingClass = myStaticSet.get(fieldName).getContainingClass();
            if (!haveSameFQNs(subClass, containingClass) && !modifier.isStatic() && !modifier.isPrivate()) {
              createErrorAnnotation(holder, nameNode,
                                    PhpBundle.message("cannot.redeclare.non.static.0.1.as.static.2.3", subClass.getName(), fieldName,
                                                      clazz.getName(), fieldName));
              return false;
            }
          }
          else {
            if (myNonStaticSet.containsKey(fieldName)) {
              PhpClass containingClass = myNonStaticSet.get(fieldName).getContainingClass();
              if (!haveSameFQNs(subClass, containingClass) && modifier.isStatic() && !modifier.isPrivate()) {
                createErrorAnnotation(holder, nameNode,
                                      PhpBundle.message("cannot.redeclare.static.0.1.as.non.static.2.3", subClass.getName(), fieldName,
                                                        clazz.getName(), fieldName));
                return false;
              }
            }
            else {
              // Only the first field for a name decides which static map it joins. Later fields
              // for that name never reach this point.
              if (modifier.isStatic()) {
                myStaticSet.put(fieldName, field);
              }
              else {
                myNonStaticSet.put(fieldName, field);
              }
            }
          }
        }

        return true;
      }

      // Returns false when there is no containing class, so fields without a class always count as
      // coming from another class.
      private boolean haveSameFQNs(PhpClass subClass, PhpClass containingClass) {
        return containingClass != null && PhpLangUtil.equalsClassNames(subClass.getFQN(), containingClass.getFQN());
      }
    }, false);

    // Trait method conflicts are checked only after all field checks, and only for classes that
    // use traits.
    if (clazz.hasTraitUses()) {
      checkTraitMethodsConflictsWithAppliedMethods(clazz, holder);
    }
  }

  /**
   * A missing field on either side counts as compatible. Different access levels make the fields
   * incompatible. Otherwise the default values are compared through index matchers, and a missing
   * matcher on either side also counts as compatible.
   */
  private static boolean fieldsAreCompatible(@Nullable Field field, @Nullable Field another) {
    if (field == null || another == null) {
      return true;
    }

    if (!field.getModifier().getAccess().equals(another.getModifier().getAccess())) {
      return false;
    }

    PhpParametersDefaultValueMatchersIndex.PhpParameterDefaultValueMatcher matcher =
      PhpFieldsDefaultValueMatcherIndex.getDefaultValueMatcher(field);

    PhpParametersDefaultValueMatchersIndex.PhpParameterDefaultValueMatcher anotherMatcher =
      PhpFieldsDefaultValueMatcherIndex.getDefaultValueMatcher(another);

    return anotherMatcher == null || matcher == null || anotherMatcher.equals(matcher);
  }

  /**
   * Constants, doc-comment properties and ordinary fields have separate name sets, so a constant
   * and a field may share a name. Every name is recorded whatever `docProperties` is. A duplicate
   * is reported only when `docProperties` matches whether the field is a `PhpDocProperty`.
   */
  private void markDuplicateFields(PhpClass clazz, boolean docProperties) {
    PhpClassHierarchyUtils.processFields(clazz, clazz, new PhpClassHierarchyUtils.HierarchyFieldProcessor() {
      final Set<String> propNames = new THashSet<>();
      final Set<String> fieldNames = new THashSet<>();
      final Set<String> constantNames = new THashSet<>();

      @Override
      public boolean process(Field field, PhpClass subClass, PhpClass baseClass) {
        Set<String> names;
        if (field.isConstant()) {
          names = constantNames;
        }
        else if (PhpPsiUtil.getParentByCondition(field, true, PhpDocComment.INSTANCEOF) != null) {
          names = propNames;
        }
        else {
          names = fieldNames;
        }
        String name = field.getName();
        // Empty names are neither recorded nor reported, so several unnamed fields never count as
        // duplicates.
        if (!StringUtil.isEmpty(name)) {
          if (!names.add(name)) {
            if (docProperties == field instanceof PhpDocProperty) {
              createErrorAnnotation(holder, field.getNameIdentifier(),
                                    PhpBundle.message("0.with.same.name.already.defined.in.this.class",
                                                      field.isConstant() ? "Constant" : "Field"));
            }
          }
        }

        // The interface member variable error is raised only on the non-doc pass, and only for
        // real non-constant fields.
        if (!docProperties && subClass.isInterface() && !(field instanceof PhpDocProperty) && !field.isConstant()) {
          createErrorAnnotation(holder, field, PhpBundle.message("interfaces.may.not.include.member.variables"));
        }

        return true;
      }
    }, true);
  }

  /**
   * `usedMethodsFromTraits` is case-insensitive and shared by every use list and alias rule of the
   * class. A trait method name taken in one `use` statement can therefore conflict with one from
   * another. Methods declared in the class itself are left out, since a class's own method
   * overrides a trait's in PHP.
   */
  private static void checkTraitMethodsConflictsWithAppliedMethods(@NotNull PhpClass phpClass, AnnotationHolder holder) {
    final PhpIndex index = PhpIndex.getInstance(phpClass.getProject());
    final Set<String> traitMethodsExcludedFromConflicts = getTraitsExcludedFromConflicts(phpClass, index, new HashSet<>());
    final Map<String, String> usedMethodsFromTraits = new THashMap<>(CaseInsensitiveStringHashingStrategy.INSTANCE);

    final Collection<PhpUseList> useListElements = PhpPsiUtil.getChildren(phpClass, PhpUseList.INSTANCEOF);

    final Collection<String> ownMethodNames =
      Arrays.stream(phpClass.getOwnMethods()).map(Method::getName).collect(PhpStringUtil.toCaseInsensitiveSet());

    for (PhpUseList useList : useListElements) {
      for (final PhpUse declaration : useList.getDeclarations()) {
        String traitFqn = getTargetReferenceFqn(declaration);
        // A use declaration whose target FQN cannot be obtained is skipped.
        if (traitFqn == null) {
          continue;
        }

        // Several traits can share one FQN, and each one's methods are collected with fresh sets.
        // `distinct` drops repeated method objects before each remaining name is checked against
        // earlier ones.
        index.getTraitsByFQN(traitFqn).stream()
          .flatMap(trait -> getMethods(trait, new HashSet<>(), new HashSet<>()))
          .filter(traitMethod -> canConflict(traitMethod) && !ownMethodNames.contains(traitMethod.getName()))
          .distinct()
          .forEach(traitMethod -> {
            checkTraitMethodDoestConflictWithExisting(holder, usedMethodsFromTraits, declaration, traitMethodsExcludedFromConflicts,
                                                      traitMethod.getName(), getConflictingTraitFqn(traitMethod, traitFqn));
          });
      }
      // The trait use rules of the same list are checked after all of its declarations.
      Collection<PhpTraitUseRule> traitMethodsAliasesAndRestructions = PsiTreeUtil.getChildrenOfTypeAsList(useList, PhpTraitUseRule.class);
      for (PhpTraitUseRule rule : traitMethodsAliasesAndRestructions) {
        String alias = rule.getAlias();
        // Only aliases matter here: rules without an alias and `insteadof` rules are skipped, as
        // is an alias that matches one of the class's own methods.
        if (alias == null || rule.isInsteadOf()) continue;
        if (ownMethodNames.contains(alias)) continue;

        Method original = rule.getOriginal();
        if (!canConflict(original)) continue;

        PhpClass containingClass = original.getContainingClass();
        if (containingClass == null) continue;

        // An alias is checked under its alias name, with no exclusions, and attributed to the FQN
        // of the class that holds the original method.
        checkTraitMethodDoestConflictWithExisting(holder, usedMethodsFromTraits, rule, Collections.emptySet(),
                                                  alias, containingClass.getFQN());
      }
    }
  }

}

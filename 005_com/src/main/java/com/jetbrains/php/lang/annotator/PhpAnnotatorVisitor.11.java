package com.jetbrains.php.lang.annotator;

import com.intellij.lang.ASTNode;
import com.intellij.lang.annotation.AnnotationBuilder;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.lang.html.HTMLLanguage;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.xml.XmlTokenType;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.lang.PhpCodeValidationUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.inspections.PhpInconsistentReturnPointsInspection;
import com.jetbrains.php.lang.inspections.quickfix.PhpExchangeExtendsImplementsQuickFix;
import com.jetbrains.php.lang.inspections.type.PhpStrictTypeCheckingInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Global;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MultiassignmentExpression;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpEnumCase;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpMatchExpression;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpModifierList;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.FieldImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpMatchExpressionImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import one.util.streamex.StreamEx;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpAnnotatorVisitor extends PhpElementVisitor {

  /**
   * Constant scalar expressions, minus those in CONSTANTS, are allowed as enum case values.
   */
  @NotNull
  private static final TokenSet ALLOWED_ENUM_CASES_EXPRESSIONS =
    TokenSet.andNot(PhpCodeValidationUtil.CONSTANT_SCALAR_EXPRESSIONS, CONSTANTS);

  private final AnnotationHolder holder;

  private static final boolean isUnitTestMode = ApplicationManager.getApplication().isUnitTestMode();

  /**
   * Each modifier keyword is checked against the counters as they stand at that point, so the
   * order of keywords matters: "final abstract" flags the abstract keyword and "abstract final"
   * flags the final one. Every error is placed on the offending keyword itself, and its quick fix
   * deletes that keyword.
   */
  static void checkMemberModifiers(@NotNull PhpClassMember member, @NotNull PhpModifierList modifierList,
                                   AnnotationHolder holder) {
    ASTNode[] nodes = modifierList.getNode().getChildren(null);

    int staticMod = 0,
      visibilityMod = 0,
      abstractnessMod = 0,
      finalityMod = 0,
      readonlyMod = 0;

    PhpClass containingClass = member.getContainingClass();
    PhpModifier modifier = member.getModifier();
    boolean isInterface = containingClass != null && containingClass.isInterface();

    Project project = member.getProject();

    // foreach children of modifier list
    for (ASTNode node : nodes) {
      IElementType type = node.getElementType();

      // readonly counts as a modifier only when the project's language level supports readonly
      // properties.
      if (PhpTokenTypes.tsVARIABLE_MODIFIERS.contains(type) || isReadonlyKeyword(project, node)) {
        // class constant?
        boolean isClassConstant = member instanceof Field && ((Field) member).isConstant();

        if (type == PhpTokenTypes.kwSTATIC) {
          staticMod++;
          if (isClassConstant) {
            createErrorAnnotation(holder, node.getPsi(), PhpBundle.message("static.modifier.is.not.allowed.here"),
                                  new PhpDeleteElementQuickFix(node.getPsi()));
          }
          // The quick fix removes the class's readonly keyword, not this static.
          if (containingClass != null && member instanceof Field && containingClass.isReadonly()) {
            createErrorAnnotation(holder, node.getPsi(), PhpBundle.message("cannot.declare.static.properties.in.readonly.class"),
                                  new PhpDeleteElementQuickFix(FieldImpl.getReadonlyKeyword(containingClass)));
          }
        }
        else if (type == PhpTokenTypes.kwABSTRACT) {
          if (member instanceof Field) {
            createErrorAnnotation(holder, node.getPsi(), PhpBundle.message("fields.cannot.be.declared.abstract"),
                                  new PhpDeleteElementQuickFix(node.getPsi()));
          }
          else if (finalityMod > 0 || isInterface || modifier.isPrivate() && (containingClass == null || !containingClass.isTrait())) {
            createErrorAnnotation(holder, node.getPsi(), PhpBundle.message("abstract.modifier.is.not.allowed.here"),
                                  new PhpDeleteElementQuickFix(node.getPsi()));
          }
          abstractnessMod++;
        }
        else if (type == PhpTokenTypes.kwFINAL) {
          if (member instanceof Field && !((Field) member).isConstant()) {
            createErrorAnnotation(holder, node.getPsi(), PhpBundle.message("fields.cannot.be.declared.final"),
                                  new PhpDeleteElementQuickFix(node.getPsi()));
          }
          else if ((abstractnessMod > 0 || isInterface) && !isClassConstant) {
            createErrorAnnotation(holder, node.getPsi(), PhpBundle.message("final.modifier.is.not.allowed.here"),
                                  new PhpDeleteElementQuickFix(node.getPsi()));
          }
          else if (isClassConstant && modifier.isPrivate() && PhpLanguageFeature.FINAL_CLASS_CONSTANTS.isSupported(project)) {
            createErrorAnnotation(holder, node.getPsi(), PhpBundle.message("private.constant.cannot.be.final"),
                                  new PhpDeleteElementQuickFix(node.getPsi()));
          }
          finalityMod++;
        }
        else if (isReadonlyKeyword(project, node)) {
          // This uses hasStatic() rather than the counter, so "readonly static" is caught as well
          // as "static readonly".
          if (modifierList.hasStatic()) {
            createErrorAnnotation(holder, node.getPsi(), PhpBundle.message("static.property.cannot.be.readonly"),
                                  new PhpDeleteElementQuickFix(node.getPsi()));
          }
          readonlyMod++;
        }
        else if (PhpTokenTypes.tsVISIBILITY_MODIFIERS.contains(type)) {
          if (isInterface && (PhpTokenTypes.kwPRIVATE == type || PhpTokenTypes.kwPROTECTED == type)) {
            createErrorAnnotation(holder, node.getPsi(), PhpBundle.message("access.type.for.interface.member.must.be.omitted"),
                                  new PhpDeleteElementQuickFix(node.getPsi()));
          }
          visibilityMod++;
        }

        // Checked after each keyword, so in "public public" the second keyword is flagged, and
        // each further repeat is flagged too.
        if (staticMod > 1 || abstractnessMod > 1 || finalityMod > 1 || visibilityMod > 1 || readonlyMod > 1) {
          createErrorAnnotation(holder, node.getPsi(), PhpBundle.message("multiple.modifiers.are.not.allowed"),
                                new PhpDeleteElementQuickFix(node.getPsi()));
        }
      }
    }
  }

  /**
   * Both the language feature and the token test must hold.
   */
  public static boolean isReadonlyKeyword(final @NotNull Project project, final @NotNull ASTNode node) {
    return PhpLanguageFeature.READONLY_PROPERTIES.isSupported(project) && FieldImpl.isReadonlyKeyword(node);
  }

  /**
   * Unresolved references are ignored. The fix swaps the reference between the extends and
   * implements lists.
   */
  private void checkClassRefsOfAppropriateType(PhpClass clazz,
                                               boolean expectingInterfaces,
                                               @NotNull List<? extends ClassReference> referenceElements) {
    for (ClassReference classRef : referenceElements) {
      PsiElement element = classRef.resolve();
      if (element instanceof PhpClass && ((PhpClass)element).isInterface() != expectingInterfaces) {
        createErrorAnnotation(
          holder, classRef,
          PhpBundle.message(expectingInterfaces ? "php.annotator.expecting.interface" : "php.annotator.expecting.class"),
          new PhpExchangeExtendsImplementsQuickFix(clazz, classRef)
        );
      }
    }
  }

  private void checkCorrectReturnGeneratorType(@NotNull com.jetbrains.php.lang.psi.elements.Function function) {
    PsiElement returnType = function.getTypeDeclaration();
    // An empty or absent return type declaration is not checked.
    if (returnType == null || returnType.getTextLength() == 0) {
      return;
    }

    PhpType declaredType = function.getDeclaredType().global(function.getProject());
    if (!PhpType.intersects(PhpInconsistentReturnPointsInspection.GENERATOR_TYPE, declaredType) &&
        !PhpInconsistentReturnPointsInspection.isProbablyGenerator(declaredType)) {
      String type = declaredType.toStringRelativized(function.getNamespaceName());
      createErrorAnnotation(holder, returnType,
                            PhpBundle.message("inspection.message.generators.may.only.declare.return.type.generator.iterator.or.traversable.or.iterable.permitted", type));
    }
  }

  public static boolean allowedPlaceForStrictTypesDeclareStatement(PsiElement place) {
    PsiElement phpOpeningTag = place.getParent().getFirstChild();
    // A shebang line before the opening tag is stepped over. The first child must still turn out
    // to be a PHP opening tag.
    if (isShebang(phpOpeningTag)) {
      phpOpeningTag = phpOpeningTag.getNextSibling();
    }
    PsiElement declare = PhpPsiUtil.getNextSibling(phpOpeningTag, Conditions.not(Statement.INSTANCEOF));

    return PhpPsiUtil.isOfType(phpOpeningTag, PhpTokenTypes.PHP_OPENING_TAG) && place == declare;
  }

  @Override
  public void visitPhpElement(PhpPsiElement element) {
    // Only a doc comment that belongs to a class triggers the duplicate checks, which run in doc
    // mode.
    if (element instanceof PhpDocComment) {
      PhpClass clazz = ObjectUtils.tryCast(((PhpDocComment)element).getOwner(), PhpClass.class);
      if (clazz == null) return;

      markDuplicateMethods(clazz, true);
      markDuplicateFields(clazz, true);
    }
  }

  /**
   * Names are lowercased because PHP method names are case-insensitive. With docMethods set, only
   * PhpDocMethods are reported. Such a method clashes with real methods of the same static-ness
   * and with doc methods of the same static-ness under the same tag name. Otherwise, methods are
   * checked against every real name and every doc name.
   */
  private void markDuplicateMethods(PhpClass clazz, boolean docMethods) {
    Set<String> dynamicMethodNames = new HashSet<>();
    Set<String> staticMethodNames = new HashSet<>();
    Map<String, Set<String>> dynamicDocMethodNames = new HashMap<>();
    Map<String, Set<String>> staticDocMethodNames = new HashMap<>();

    PhpClassHierarchyUtils.processMethods(clazz, clazz, (method, subClass, baseClass) -> {
      String name = StringUtil.toLowerCase(method.getName());
      if (!StringUtil.isEmpty(name)) {
        Collection<String> methods = method.isStatic() ? staticMethodNames : dynamicMethodNames;
        Map<String, Set<String>> phpDocMethods = method.isStatic() ? staticDocMethodNames : dynamicDocMethodNames;
        Collection<String> alreadyProcessedDocMethodsToCheck =
          getAlreadyProcessedDocMethodsToCheck(method, docMethods, dynamicDocMethodNames, staticDocMethodNames);
        Collection<String> alreadyProcessedMethodsToCheck =
          docMethods && method instanceof PhpDocMethod ?
          ContainerUtil.union(methods, alreadyProcessedDocMethodsToCheck) :
          ContainerUtil.union(ContainerUtil.union(staticMethodNames, dynamicMethodNames), alreadyProcessedDocMethodsToCheck);
        if ((docMethods == (method instanceof PhpDocMethod)) && alreadyProcessedMethodsToCheck.contains(name)) {
          createErrorAnnotation(holder, method.getNameIdentifier(),
                                PhpBundle.message("method.with.same.name.already.defined.in.this.class"));
        }
        if (docMethods && method instanceof PhpDocMethod) {
          PhpDocTag tag = PhpPsiUtil.getParentByCondition((PhpDocMethod)method, PhpDocTag.INSTANCEOF, PhpDocComment.INSTANCEOF);
          // Returning true keeps the traversal going, but this doc method is not recorded, so
          // later duplicates of it go unreported.
          if (tag == null) return true;
          phpDocMethods.computeIfAbsent(tag.getName(), k -> new HashSet<>());
          phpDocMethods.get(tag.getName()).add(name);
        }
        else {
          methods.add(name);
        }
      }

      return true;
    }, true, false);
  }

  /**
   * Outside doc mode, this returns doc names from every tag, both static and dynamic.
   */
  private static Collection<String> getAlreadyProcessedDocMethodsToCheck(@NotNull Method method, boolean docMethods,
                                                                         Map<String, Set<String>> dynamicDocMethods,
                                                                         Map<String, Set<String>> staticDocMethods) {
    if (docMethods && method instanceof PhpDocMethod) {
      PhpDocTag tag = PhpPsiUtil.getParentByCondition(method, PhpDocTag.INSTANCEOF, PhpDocComment.INSTANCEOF);
      if (tag == null) return Collections.emptyList();
      if (method.isStatic()) {
        return staticDocMethods.getOrDefault(tag.getName(), Collections.emptySet());
      }
      else {
        return dynamicDocMethods.getOrDefault(tag.getName(), Collections.emptySet());
      }
    }
    else {
      return ContainerUtil.union(staticDocMethods.values().stream().flatMap(StreamEx::of).toList(),
                                 dynamicDocMethods.values().stream().flatMap(StreamEx::of).toList()
      );
    }
  }

  /**
   * A null node is a no-op.
   */
  private void highlightInfo(@Nullable ASTNode node, TextAttributesKey textAttributeKey) {
    if (node == null) {
      return;
    }
    @NlsSafe String name = textAttributeKey.getExternalName();
    // In unit test mode the annotation's message is the key's external name. Otherwise the
    // annotation is silent and only applies the text attributes.
    AnnotationBuilder builder = isUnitTestMode ? holder.newAnnotation(HighlightSeverity.INFORMATION, name) : holder.newSilentAnnotation(
      HighlightSeverity.INFORMATION);
    builder.range(node.getTextRange()).textAttributes(textAttributeKey).create();
  }

  @Override
  public void visitPhpMatchExpression(PhpMatchExpression matchExpression) {
    super.visitPhpMatchExpression(matchExpression);

    checkMatchArgumentIsHandled(matchExpression);
  }

  @Override
  public void visitPhpEnumCase(PhpEnumCase enumCase) {
    PhpExpression enumCaseExpression = enumCase.getExpression();
    if (enumCaseExpression != null) {
      if (!PhpCodeValidationUtil.checkStaticAllowedExpression(enumCaseExpression, ALLOWED_ENUM_CASES_EXPRESSIONS)) {
        createErrorAnnotation(holder, enumCaseExpression, PhpBundle.message("enum.case.value.must.be.constant"));
      }
      else {
        // Below PHP 8.2, a case value may not reference other enum cases, so such references are
        // flagged here.
        if (!PhpLanguageLevel.current(enumCase.getProject()).isAtLeast(PhpLanguageLevel.PHP820)) {
          highlightEnumCaseReferences(enumCaseExpression);
        }

        PhpType expressionType = enumCaseExpression.getGlobalType();
        // A backed enum's value must be int or string.
        if (!isExpressionTypeIsSuitableForBackedEnum(expressionType)) {
          createErrorAnnotation(holder,
                                enumCaseExpression,
                                PhpBundle.message("enum.backing.type.must.be.int.or.string.0.given", expressionType));
        }
      }
    }

    // One fix instance is shared by all extra identifiers. In "case A B C", both B and C are
    // flagged.
    PhpSplitIdentifiersToEnumCasesQuickFix fix = new PhpSplitIdentifiersToEnumCasesQuickFix(enumCase);
    processRedundantEnumCaseNameIdentifiers(enumCase, identifier -> createErrorAnnotation(
      holder, identifier, PhpBundle.message("multiple.enum.identifiers.should.be.stated.in.different.cases"), fix));
  }

  private void highlightEnumCaseReferences(PhpExpression enumCaseExpression) {
    for (ClassConstantReference reference : PhpPsiUtil.findChildrenNonStrict(enumCaseExpression, ClassConstantReference.class)) {
      Collection<PhpClassMember> resolvedMembers = reference.multiResolveStrict(PhpClassMember.class);
      if (resolvedMembers.isEmpty() ||
          !ContainerUtil.all(resolvedMembers, PhpEnumCase.class::isInstance)) {
        continue;
      }
      createErrorAnnotation(holder, reference, PhpBundle.message("enum.value.cannot.referer.to.enum.cases"));
    }
  }

  // Passes every further identifier that follows the enum case's name
  private static void processRedundantEnumCaseNameIdentifiers(PhpEnumCase enumCase, Consumer<? super PsiElement> consumer) {
    // Walks to each later IDENTIFIER sibling in turn and stops when none is left.
    PsiElement identifier = enumCase.getNameIdentifier();
    //noinspection AssignmentUsedAsCondition
    while (identifier != null && (identifier = PhpPsiUtil.getNextSiblingByCondition(identifier,
      element -> PhpPsiUtil.isOfType(element, PhpTokenTypes.IDENTIFIER))) != null) {
      consumer.accept(identifier);
    }
  }

  private void checkMatchArgumentIsHandled(@NotNull PhpMatchExpression matchExpression) {
    PhpExpression argument = matchExpression.getArgument();
    // A match with a default arm, or with no argument, always handles every value.
    if (argument == null ||
        matchExpression.getDefaultMatchArm() != null) {
      return;
    }

    Project project = matchExpression.getProject();

    PhpType argumentType = argument.getGlobalType();
    // An empty, mixed or partly unknown argument type cannot be proved uncovered, so nothing is
    // reported.
    if (argumentType.isEmpty() || PhpType.intersects(argumentType, PhpType.MIXED) || argumentType.hasUnknown()) {
      return;
    }

    PhpType cumulativeConditionsType = new PhpType();
    // The union of all arm condition types must cover the argument type, or the argument is
    // reported.
    for (PhpExpression condition : PhpMatchExpressionImpl.getAllConditions(matchExpression)) {
      cumulativeConditionsType.add(condition.getType());
    }

    if (PhpStrictTypeCheckingInspection.isTypeCompatible(argumentType, cumulativeConditionsType.global(project))) {
      return;
    }

    createErrorAnnotation(holder, argument,
                          PhpBundle.message("annotator.unhandled.match.argument"),
                          new PhpAddDefaultMatchArmQuickFix(argument));
  }

  @Override
  public void visitPhpAttribute(PhpAttribute attribute) {
    for (PsiElement parameter : attribute.getParameters()) {
      // Every attribute argument must be a constant expression, but argument unpacking is
      // accepted.
      if (!PhpCodeValidationUtil.isAllowedAsConstantValue(parameter) && !PhpPsiUtil.isArgumentUnpacking(parameter)) {
        createErrorAnnotation(holder, parameter, PhpBundle.message("constant.expression.contains.invalid.operations"));
      }
    }
  }

  @Override
  public void visitPhpGlobal(Global globalStatement) {
    // Global $this is reported only from PHP 7.1 on.
    if (PhpProjectConfigurationFacade.getInstance(globalStatement.getProject()).getLanguageLevel()
      .isAtLeast(PhpLanguageLevel.PHP710)) {
      Variable thisVariable = ContainerUtil.find(globalStatement.getVariables(), variable -> "this".equals(variable.getName()));
      if (thisVariable != null) {
        createErrorAnnotation(holder, thisVariable, PhpBundle.message("global.this.is.deprecated"));
      }
    }
  }

  private static void removeBrackets(@NotNull ClassReference classReference) {
    PsiElement brackets;
    while (PhpPsiUtil.isOfType((brackets = classReference.getNextSibling()), PhpTokenTypes.tsBRACKETS)) {
      brackets.delete();
    }
  }

  private static void replaceMultiAssignmentElement(@NotNull Project project, @NotNull PsiElement element,
                                                    PsiElement lParen, PsiElement rParen, String format) {
    if (lParen != null &&
        rParen != null) {
      final String elementsText = element.getText().substring(lParen.getTextRangeInParent().getEndOffset(), rParen.getTextRangeInParent().getStartOffset());
      String arrayText = String.format(format, elementsText);
      MultiassignmentExpression multiAssignment = PhpPsiElementFactory
        .createPhpPsiFromText(project, MultiassignmentExpression.class, String.format("list(%s) = $a;", arrayText));
      element.replace(multiAssignment.getFirstPsiChild());
    }
  }

  /**
   * Returns true only for a "#!" line that is followed by PHP code. A PHP HTML element is first
   * mapped to the HTML tree token at the same offset, because the shebang text lives there as XML
   * data characters.
   */
  public static boolean isShebang(@NotNull PsiElement element) {
    if (PhpPsiUtil.isOfType(element, PhpElementTypes.HTML)) {
      PsiFile phpFile = element.getContainingFile();
      if (phpFile != null) {
        PsiFile htmlFile = phpFile.getViewProvider().getPsi(HTMLLanguage.INSTANCE);
        if (htmlFile != null) {
          element = htmlFile.findElementAt(element.getTextOffset());
        }
      }
    }

    if (PhpPsiUtil.isOfType(element, XmlTokenType.XML_DATA_CHARACTERS) && element.getText().startsWith("#!")) {
      PsiElement next = element.getNextSibling();

      while (next instanceof PsiWhiteSpace || PhpPsiUtil.isOfType(next, XmlTokenType.XML_DATA_CHARACTERS)) {
        if (next instanceof PsiWhiteSpace) {
          String text = next.getText();
          int lineBreak = text.indexOf('\n');
          if (lineBreak != -1) {
            // A newline that ends the whitespace moves past it, to the element after the first
            // line. Whitespace that continues after the newline, e.g. "\n\n", leaves next on that
            // whitespace, so the PHP_OUTER_TYPE check below fails.
            if (lineBreak == text.length() - 1) {
              next = next.getNextSibling();
            }
            break;
          }
        }
        next = next.getNextSibling();
      }
      // The shebang line can be the last child of its parent, so the search continues from the
      // parent's next sibling.
      if (next == null) {
        next = element.getParent().getNextSibling();
      }
      if (PhpPsiUtil.isOfType(next, PhpElementTypes.PHP_OUTER_TYPE)) {
        return true;
      }
    }
    return false;
  }
}

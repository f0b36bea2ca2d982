package com.jetbrains.php.lang.annotator;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocProperty;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayHashElement;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.ParameterListImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpBaseMemberReference;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpParametersDefaultValueMatchersIndex;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.mockery.PhpMockeryTypeInferenceUtil;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Static predicate helpers. Each takes the element under test as its last parameter, and the
 * leading parameters carry context that stays fixed for one check.
 */
public final class PhpAnnotatorVisitor extends PhpElementVisitor {

  private static boolean isThisVariable(Variable variable) {
    return "this".equalsIgnoreCase(variable.getName());
  }

  private static boolean isIdentifier(PsiElement e) {
    return PhpPsiUtil.isOfType(e, PhpTokenTypes.IDENTIFIER);
  }

  private static boolean isArrayOrPluralType(String t) {
    return PhpType.isArray(t) || PhpType.isPluralType(t);
  }

  private static boolean isNotPrimitiveType(String t) {
    return !PhpType.isPrimitiveType(t);
  }

  private static boolean isDuplicateOf(PsiElement reference, PsiElement r) {
    // Arguments are passed to isDuplicatedBy in reverse, so r is the element tested and reference
    // is the one it may duplicate.
    return PhpAnnotatorVisitor.isDuplicatedBy(r, reference);
  }

  private static boolean isResolvedTrue(ClassReference r) {
    return r.resolveLocalType().equals(PhpType.TRUE);
  }

  private static boolean isResolvedFalse(ClassReference r) {
    return r.resolveLocalType().equals(PhpType.FALSE);
  }

  private static boolean isClassReferencesGroup(PsiElement e) {
    return PhpPsiUtil.isOfType(e, PhpElementTypes.CLASS_REFERENCES_GROUP);
  }

  private static boolean isQuestionMark(PsiElement e) {
    return PhpPsiUtil.isOfType(e, PhpTokenTypes.opQUEST);
  }

  private static boolean isResolvedNull(ClassReference c) {
    // The constant is on the left, so a null local type gives false instead of throwing.
    return PhpType.NULL.equals(c.resolveLocalType());
  }

  private static boolean isCompatibleWithParameterType(Project project,
                                                       PhpType defaultValueType,
                                                       boolean strict,
                                                       boolean isComputableCompileTimeDefaultValue,
                                                       String t) {
    return PhpAnnotatorVisitor.isCompatible(project, t, defaultValueType, strict, isComputableCompileTimeDefaultValue);
  }

  private static boolean isConstructorInaccessible(PhpClass containingClass, PhpClass c) {
    return PhpAnnotatorVisitor.inaccessibleConstructorExists(containingClass, c);
  }

  private static boolean isAllowedDefineValueType(PhpIndex index, String t) {
    return PhpAnnotatorVisitor.allowedDefineValueType(index, t);
  }

  private static boolean referencesConstant(Field constant, ClassConstantReference e) {
    // Identity comparison. An unresolved reference gives null and never matches.
    return e.resolve() == constant;
  }

  private static boolean hasSameConstantName(Field constant, ClassConstantReference e) {
    return PhpLangUtil.equalsClassNames(e.getName(), constant.getName());
  }

  private static boolean collectSuperInterface(Set interfaces, PhpClass superInterface) {
    interfaces.add(superInterface.getFQN());
    // Always true, so every super interface in the hierarchy is collected.
    return true;
  }

  private static String toLowerMethodName(Method method) {
    // Lowercased because PHP method names are case-insensitive. The names checked in
    // isNotAlreadyImplemented must be lowercased the same way.
    return method.getName().toLowerCase();
  }

  private static boolean isNotAlreadyImplemented(Collection alreadyImplementedNames, Method e) {
    // The collection is expected to hold lowercased names. Mixed-case entries would never match.
    return !alreadyImplementedNames.contains(e.getName().toLowerCase());
  }

  private static boolean matchesDefaultValue(PsiElement defaultValue, PhpParametersDefaultValueMatchersIndex.PhpParameterDefaultValueMatcher m) {
    return m.matches(defaultValue);
  }

  private static boolean hasCommonSuperFromCurrent(PhpClass current,
                                                   Set superClasses,
                                                   String methodName,
                                                   boolean[] commonSuper,
                                                   PhpClass aClass) {
    // the IDE's helper "object" class is skipped while walking the hierarchy
    if (PhpLangUtil.equalsClassNames("\\___PHPSTORM_HELPERS\\object", aClass.getFQN())) {
      // Returning true continues the walk without setting the flag.
      return true;
    }
    // A match is either the current class itself, or a class already collected as a superclass
    // that declares methodName directly, not by inheritance.
    if (PhpClassHierarchyUtils.classesEqual(current, aClass) || (superClasses.contains(aClass) && aClass.findOwnMethodByName(methodName) != null)) {
      commonSuper[0] = true;
    }
    // Returning false ends the hierarchy walk once a common super is found. The one-element array
    // keeps the flag across calls, so the caller can read it afterwards.
    return !commonSuper[0];
  }

  private static boolean collectCommonSuper(PhpClass declaringClass,
                                            boolean[] commonSuper,
                                            Set superClasses,
                                            PhpClass aClass) {
    // the IDE's helper "object" class is skipped while walking the hierarchy
    if (PhpLangUtil.equalsClassNames("\\___PHPSTORM_HELPERS\\object", aClass.getFQN())) {
      // Returning true continues the walk, and the helper class is not added to superClasses.
      return true;
    }
    if (PhpClassHierarchyUtils.classesEqual(declaringClass, aClass)) {
      commonSuper[0] = true;
    }
    // The class is recorded even when it matches, so the set that hasCommonSuperFromCurrent checks
    // includes the declaring class.
    superClasses.add(aClass);
    // Stops the walk once declaringClass is reached. Only classes up to and including it are
    // collected.
    return !commonSuper[0];
  }

  private static boolean isNotMockeryMember(PhpClassMember m) {
    return !PhpMockeryTypeInferenceUtil.isMockeryNamespace(m.getFQN());
  }

  private static boolean hasMagicMember(PhpBaseMemberReference reference,
                                        PhpClassMember resolvedMember,
                                        PhpExpression classReference,
                                        String magicName,
                                        PhpClass c) {
    return PhpAnnotatorVisitor.hasMagic(reference, resolvedMember, classReference, c, magicName);
  }

  private static boolean isAvailableForAbstractCall(PhpExpression classReference, Method containingMethod, PsiElement r) {
    // The cast requires classReference to be a ClassReference.
    return PhpAnnotatorVisitor.isAvailableForCallAbstractMethodInsideHierarchy((ClassReference)classReference, r, containingMethod);
  }

  private static boolean isLocalReferencedType(String containingClassFQN, String t) {
    return PhpAnnotatorVisitor.isReferencedToCurrentClass(t, containingClassFQN);
  }

  private static boolean isRenamableFakeField(Field f) {
    return f instanceof PhpClassImpl.MyRenamableFakePsiElement;
  }

  private static boolean isPhpDocProperty(Field f) {
    return f instanceof PhpDocProperty;
  }

  private static boolean isNonClassReferenceExpression(PsiElement e) {
    return e instanceof PhpExpression && !(e instanceof ClassReference);
  }

  private static boolean hasIncompatibleOptionalArgument(PsiFile containingFile,
                                                         List callParams,
                                                         com.jetbrains.php.lang.psi.elements.Function f) {
    // The cast requires the caller to pass a PHP file. Any other PsiFile throws
    // ClassCastException.
    return PhpAnnotatorVisitor.hasOptionalArgumentWithIncompatibleDefaultType((PhpFile)containingFile, f, callParams);
  }

  private static boolean hasNameIdentifier(PsiElement p) {
    return ParameterListImpl.getNameIdentifier(p) != null;
  }

  private static boolean isInArrayHashElement(PhpPsiElement v) {
    // Tests the grandparent, not the parent, so one node sits between v and the hash element. v
    // must have a non-null parent.
    return v.getParent().getParent() instanceof ArrayHashElement;
  }
}

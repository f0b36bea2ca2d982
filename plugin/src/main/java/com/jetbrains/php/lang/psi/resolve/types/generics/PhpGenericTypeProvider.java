package com.jetbrains.php.lang.psi.resolve.types.generics;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.PhpDocTypeImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpExpressionImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpCharBasedTypeKey;
import com.jetbrains.php.lang.psi.resolve.types.PhpCharTypeKey;
import com.jetbrains.php.lang.psi.resolve.types.PhpFirstClassCallableTypeProvider;
import com.jetbrains.php.lang.psi.resolve.types.PhpParameterBasedTypeProvider;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Types with bound templates (@template). A doc type with type arguments of a class (Coll&lt;Lg&gt;) is signed as that
 * generic instantiation ("#ᢒ\Coll&lt;\Lg&gt;"). A call is signed as its subject and argument signatures, as
 * PhpParameterBasedTypeProvider signs them ("#ᢒ(#F\mk)(\Lg)"), and completes to the declared return type with the
 * function's templates bound from the arguments whose @param names them (T, class-string&lt;T&gt;, T[], ...) and a
 * method's class templates bound from the receiver's instantiation.
 */
public final class PhpGenericTypeProvider extends PhpTypeProviderEx {
  public static final PhpCharBasedTypeKey KEY = new PhpCharTypeKey('\u1892');

  @Override
  public char getKey() {
    return KEY.getKey();
  }

  @Override
  public @Nullable PhpType getType(PsiElement element) {
    if (element instanceof PhpDocType docType) {
      String instantiation = getInstantiation(docType);
      // static<T> is polymorphic, as the class around with its templates that a bare static gives (PhpDocTypeImpl).
      if (instantiation != null && PhpTypeSignatureKey.POLYMORPHIC_CLASS.isSigned(instantiation)) return PhpType.from(instantiation);
      return instantiation != null ? PhpType.from(KEY.sign(instantiation)) : null;
    }
    if (!(element instanceof FunctionReference reference)) return null;
    List<String> subjects = new ArrayList<>();
    // The receiver's instantiations (Coll<Lg>) bind the class templates; member signatures keep no type arguments. A receiver
    // still signed (a call's result, a new expression) may complete to one; a class signature names none.
    if (reference instanceof MethodReference method && method.getClassReference() != null && method.getName() != null) {
      for (String type : method.getClassReference().getType().getTypesWithParametrisedParts()) {
        if (type.startsWith("#") ? !PhpTypeSignatureKey.CLASS.isSigned(type) && !PhpGenericsExtendedTypeProvider.KEY.signed(type)
                                 : PhpType.hasParameterizedPart(type)) {
          subjects.add(PhpTypeSignatureKey.METHOD.sign(PhpTypeSignatureKey.CLASS.signIfUnsigned(type) + "." + method.getName()));
        }
      }
    }
    PsiElement[] parameters = reference.getParameters();
    if (parameters.length > 0) subjects.addAll(StringUtil.split(StringUtil.notNullize(reference.getSignature()), "|"));
    // As PhpParameterBasedTypeProvider, a subject (each receiver's) and arguments past the inference complexity limit are not signed.
    subjects.removeIf(subject -> PhpParameterBasedTypeProvider.estimateComplexity(subject) > PhpParameterBasedTypeProvider.getMaxInferenceComplexityLimit());
    if (subjects.isEmpty()) return null;
    String arguments = argumentsSignature(parameters, element);
    PhpType type = new PhpType();
    subjects.forEach(subject -> type.add("#" + getKey() + PhpParameterBasedTypeProvider.wrap(subject) + arguments));
    return type;
  }

  /**
   * A call's arguments as PhpParameterBasedTypeProvider signs them, each wrapped ("(\Lg[])(\string)"). A new expression's
   * signature that an argument holds (a variable assigned one) is its class, as a new expression passed directly is signed
   * ("\Lg" for #ᢑ(\Lg)(…)), so that the arguments of new expressions are not nested in each signature that passes them on.
   */
  static @NotNull String argumentsSignature(PsiElement @NotNull [] parameters, @NotNull PsiElement call) {
    List<String> signatures = new ArrayList<>();
    for (PsiElement parameter : parameters) {
      Collection<String> parts = new LinkedHashSet<>();
      // A closure is signed as the Closure with its parameters and return type, as a first-class callable completes.
      Collection<String> closure = PhpPsiUtil.isOfType(parameter, PhpElementTypes.CLOSURE) && parameter.getFirstChild() instanceof Function function
                                   ? PhpFirstClassCallableTypeProvider.closureType(function).getTypesWithParametrisedParts() : null;
      for (String part : closure != null ? closure : PhpParameterBasedTypeProvider.getParameterSignature(parameter, call)) {
        int dimension = PhpType.getPluralDimension(part);
        parts.add(PhpGenericConstructorTypeProvider.KEY.signed(part)
                  ? PhpType.pluralise(PhpParameterBasedTypeProvider.extractSignatures(PhpType.unpluralize(part, dimension), 2).get(0), dimension)
                  : part);
      }
      signatures.add(parts.size() > 1 ? PhpParameterBasedTypeProvider.wrapTypes(parts) : parts.stream().findFirst().orElse(""));
    }
    return PhpParameterBasedTypeProvider.wrapTypes(PhpParameterBasedTypeProvider.replaceTooLongWithEmptyParams(signatures));
  }

  /**
   * An advanced callable (callable(T): U) as PhpFirstClassCallableTypeProvider writes a callable: a Closure with its parameters,
   * each serialized with its name, then its return type (\Closure<#¶¶#ᢐT.,#ᢐU.>); null for other doc types.
   */
  private static @Nullable String getCallableType(PhpDocType docType) {
    if (PhpPsiUtil.getChildOfType(docType, PhpDocTokenTypes.DOC_LPAREN) == null || !PhpDocTypeImpl.isAdvancedCallable(docType) ||
        PhpDocTypeImpl.isConditionalType(docType.getNode())) {
      return null;
    }
    List<String> parts = new ArrayList<>();
    PhpType returnType = new PhpType();
    for (PsiElement child = docType.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof PhpDocParamTag param) {
        parts.add(PhpExpressionImpl.serializeAdvancedClosureParameter(param.getVarName(), String.join(
          PhpExpressionImpl.CALLABLE_PARAMS_TYPES_SEPARATOR, param.getType().getTypesWithParametrisedParts())));
      }
      if (child instanceof PhpDocType type) returnType = type.getType();
    }
    parts.add(String.join(PhpExpressionImpl.CALLABLE_PARAMS_TYPES_SEPARATOR, returnType.getTypesWithParametrisedParts()));
    return PhpType.createParametrizedType("\\Closure", parts);
  }

  /** The class with its type arguments (\Coll<\Lg>), each argument the union of its types; null for other doc types. */
  private static @Nullable String getInstantiation(PhpDocType docType) {
    PsiElement list = PhpPsiUtil.getChildOfType(docType, PhpDocElementTypes.phpDocAttributeList);
    if (PhpWorkaroundUtil.getGenericDocTypeName(docType) == null || PhpWorkaroundUtil.getGenericArraysNames().contains(docType.getName())) {
      return null;
    }
    PhpType raw = PhpDocTypeImpl.getLocalType(docType);
    String fqn = raw.size() == 1 ? PhpType.unpluralize(raw.getTypes().iterator().next(), PhpType.getPluralDimension(docType.getText())) : null;
    if (fqn == null || !fqn.startsWith("\\") && !PhpTypeSignatureKey.POLYMORPHIC_CLASS.isSigned(fqn) || PhpType.isPrimitiveType(fqn)) return null;
    List<String> parts = new ArrayList<>();
    PhpType part = new PhpType();
    for (PsiElement child = list.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof PhpDocType) part.add(((PhpDocType)child).getType());
      if (PhpPsiUtil.isOfType(child, PhpDocTokenTypes.DOC_COMMA, PhpDocTokenTypes.DOC_RAB)) {
        parts.add(String.join("|", part.getTypesWithParametrisedParts()));
        part = new PhpType();
      }
    }
    return PhpType.createParametrizedType(fqn, parts);
  }

  @Override
  public @Nullable PhpType complete(Project project, String expression, int depth) {
    // A generic instantiation from a doc type is the class with its type arguments.
    if (!expression.startsWith("(", 2)) return PhpType.from(expression.substring(2));
    // An array of a call's results ("#ᢒ(#F\mk)(\Lg)[]": [$v] of a variable holding one) is the array of what the call gives.
    int dimension = PhpType.getPluralDimension(expression);
    if (dimension > 0) {
      PhpType element = complete(project, PhpType.unpluralize(expression, dimension), depth);
      return element != null ? element.pluralise(dimension) : null;
    }
    List<String> signatures = PhpParameterBasedTypeProvider.extractSignatures(expression, 2);
    if (signatures.isEmpty()) return null;
    String subject = PhpParameterBasedTypeProvider.completeSubject(project, signatures.get(0));
    List<String> arguments = signatures.subList(1, signatures.size());
    PhpType result = new PhpType();
    PhpType boundTo = new PhpType();
    // A receiver class's type arguments (#M#C\Coll<\Lg>.first) are no part of the member's signature; a receiver still signed
    // keeps those it holds inside (#M#C#ᢒ(#M#C#ᢒ\Box<\Item>.copy).first).
    String member = PhpTypeSignatureKey.METHOD.isSigned(subject) && subject.startsWith("#", 4) ? subject : PhpType.removeParametrisedType(subject);
    for (PhpNamedElement element : PhpIndex.getInstance(project).getBySignature(member, null, depth + 1)) {
      if (!(element instanceof Function function)) continue;
      Map<String, String> mapping = new HashMap<>();
      boolean boundByReceiver = false;
      PhpClass containingClass = function instanceof Method ? ((Method)function).getContainingClass() : null;
      if (containingClass != null && PhpTypeSignatureKey.METHOD.isSigned(subject) && subject.lastIndexOf('.') > 2) {
        String receiver = PhpTypeSignatureKey.CLASS.unsign(subject.substring(2, subject.lastIndexOf('.')));
        String instantiation = PhpGenericsBaseExtendedWithGenericTypeProvider
          .findGenericInstantiationType(PhpType.from(receiver).global(project), containingClass.getFQN());
        if (instantiation != null) mapping.putAll(PhpClassImpl.createGenericMappingFromInstantiation(containingClass, instantiation));
        boundByReceiver = instantiation != null;
      }
      Parameter[] parameters = function.getParameters();
      Collection<String> templates = PhpGenericsBaseExtendedWithGenericTypeProvider.getTemplates(function);
      for (PhpParameterBasedTypeProvider.PhpPassedArgument argument : PhpParameterBasedTypeProvider.convertFromNamedToPositional(arguments, function)) {
        if (argument.myIndex >= parameters.length || argument.myArgument.isEmpty()) continue;
        Set<String> parameterTypes = new LinkedHashSet<>(parameters[argument.myIndex].getDocType().getTypesWithParametrisedParts());
        // An advanced callable (callable(T): U) binds from a closure's parameter and return types.
        PhpDocParamTag tag = function.getDocComment() != null ? function.getDocComment().getParamTagByName(parameters[argument.myIndex].getName()) : null;
        if (tag != null) {
          PsiTreeUtil.getChildrenOfTypeAsList(tag, PhpDocType.class).forEach(type -> ContainerUtil.addIfNotNull(parameterTypes, getCallableType(type)));
        }
        for (String template : templates) {
          for (String parameterType : parameterTypes) {
            String bound = PhpGenericsBaseExtendedWithGenericTypeProvider
              .unwrapGenericFromCallArgument(project, argument.myArgument, parameterType, template);
            if (bound != null) mapping.putIfAbsent(template, bound);
          }
        }
      }
      if (mapping.isEmpty()) continue;
      PhpType type = PhpGenericsBaseExtendedWithGenericTypeProvider.substituteTypesWithMapping(function.getType(), mapping, 0);
      PhpType returned = function.getType().filterOut(t -> !PhpGenericsExtendedTypeProvider.KEY.signed(t));
      PhpGenericsBaseExtendedWithGenericTypeProvider.substituteTypesWithMapping(returned, mapping, 0).getTypes()
        .forEach(value -> StringUtil.split(value, "|").forEach(boundTo::add));
      // static<T> of a receiver's instantiation is that instantiation: the method's class with the bound arguments.
      result.add(boundByReceiver ? type.map(PhpTypeSignatureKey.POLYMORPHIC_CLASS::unsign) : type);
    }
    return withoutBoundsOfBoundTemplates(project, result.global(project), boundTo);
  }

  /**
   * A returned template bound to a class is that class: its upper bound and a declared return type it narrows (object, a
   * base class) stand for it only while it is unbound.
   */
  private static @NotNull PhpType withoutBoundsOfBoundTemplates(Project project, @NotNull PhpType type, @NotNull PhpType boundTo) {
    Set<String> classes = boundTo.global(project).getTypes();
    PhpIndex index = PhpIndex.getInstance(project);
    return type.filterOut(t -> !classes.contains(t) && classes.stream().anyMatch(
      c -> c.startsWith("\\") && !PhpType.isPrimitiveType(c) && !PhpType.isPluralType(c) &&
           (t.equals(PhpType._OBJECT) || !PhpType.isPrimitiveType(t) && PhpType.findSuper(t, c, index))));
  }

  @Override
  public Collection<? extends PhpNamedElement> getBySignature(String expression, Set<String> visited, int depth, Project project) {
    return null;
  }
}

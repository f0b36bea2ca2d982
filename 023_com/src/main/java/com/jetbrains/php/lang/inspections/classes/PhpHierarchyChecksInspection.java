/*
 * Checks PHP class hierarchies: each own method is compared against every super method reported by
 * PhpClassHierarchyUtils.processSuperMembers, and a concrete class that still has abstract methods
 * is flagged. Per super method it reports static/non-static mismatches, concrete methods made
 * abstract, final overrides, narrowed visibility, incompatible declarations against abstract super
 * methods and incompatible return types. Declaration checks go through
 * checkDeclarationsCompatibility, which uses compatibleByType, getParameterType and the
 * alias-aware type comparisons below. Detailed messages naming the super method are built only on
 * the fly; batch runs get fixed texts.
 */
package com.jetbrains.php.lang.inspections.classes;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.ex.ProblemDescriptorImpl;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;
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
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.quickfix.PhpChangeMethodModifiersQuickFix;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.ExtendsList;
import com.jetbrains.php.lang.psi.elements.ImplementsList;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassAlias;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PhpHierarchyChecksInspection extends PhpInspection
{
	/**
	 * One shared quick-fix instance; FIXES wraps it for the abstract-methods problem, which offers
	 * it only on the fly.
	 */
	private static final PhpAddMethodStubsQuickFix FIX = new PhpAddMethodStubsQuickFix();
	private static final LocalQuickFix FIXES[] = {FIX};

	@NotNull
	public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly)
	{
		return new PhpElementVisitor()
		{
			public void visitPhpClass(PhpClass clazz)
			{
				//Class method checks
				for (Method method : clazz.getOwnMethods())
				{
					final String name = method.getName();
					final PhpClass containingClass = method.getContainingClass();
					final PsiElement node = method.getNameIdentifier();
					// Methods named like their class (case-insensitive) and doc-declared methods
					// are skipped. So are methods without a containing class or name identifier,
					// because every problem here is anchored at that identifier.
					if (containingClass != null && node != null && !name.equalsIgnoreCase(containingClass.getName()) && !(method instanceof PhpDocMethod))
					{
						if (method.isStatic() && ("__clone".equalsIgnoreCase(name) || "__construct".equalsIgnoreCase(name) || "__destruct".equalsIgnoreCase(name)))
						{
							final String text = "__construct".equalsIgnoreCase(name) ? "Constructor cannot be static"
									: "__destruct".equalsIgnoreCase(name) ? "Destructor cannot be static"
									: "Clone method cannot be static";
							final PhpModifier oldMod = method.getModifier();
							// Keeps access and abstractness and only switches the state to
							// dynamic; for an interface the quick fix receives null instead of
							// this modifier.
							final PhpModifier newMod = PhpModifier.instance(oldMod.getAccess(), oldMod.getAbstractness(), PhpModifier.State.DYNAMIC);
							holder.registerProblem(node, text, new PhpChangeMethodModifiersQuickFix(containingClass.isInterface() ? null : newMod));
						}

						//Super method signature checks
						PhpClassHierarchyUtils.processSuperMembers(method, (method1, superClass, baseClass) ->
						{
							Method superMethod = (Method) method1;
							// Each branch of this callback returns true. Doc-declared super
							// methods and super methods declared in traits are ignored.
							if(superMethod instanceof PhpDocMethod) {
								return true;
							}
							PhpClass superContainingClass = superMethod.getContainingClass();
							if(superContainingClass == null || superContainingClass.isTrait()) {
								return true;
							}
							// superName is null in batch mode, so every message that uses it has a
							// fixed alternative for that case.
							String superName = isOnTheFly ? buildSuperName(superMethod, superContainingClass) : null;
							if (superMethod.isStatic() != method.isStatic()) {
								// Example: a static super A::foo overridden by a non-static foo
								// gives "Cannot make static method " plus superName plus " non
								// static".
								holder.registerProblem(node, isOnTheFly ? "Cannot make" + (superMethod.isStatic() ? "" : " non") + " static method " + superName +
										(method.isStatic() ? "" : " non") + " static" : "Cannot make static method non static and vice versa", new LocalQuickFix[] {});
							}

							// Only a concrete super method reached through a class base, not an
							// interface or trait, makes an abstract override an error.
							if (!baseClass.isInterface() && !baseClass.isTrait() && !superMethod.isAbstract()) {
								if (method.isAbstract()) {
									holder.registerProblem(node, isOnTheFly ? "Cannot make non abstract method " + superName + " abstract" :
											"Cannot make non abstract method abstract", new LocalQuickFix[] {});
								}
							}

							if (superMethod.isFinal()) {
								holder.registerProblem(node, isOnTheFly ? "Cannot override final method " + superName :
										 "Cannot override final method ", new LocalQuickFix[]{});
							}

							// A higher access level on the super method means the own method is
							// less visible, which is reported unless the exemption below applies.
							if (superMethod.getAccess().getLevel() > method.getAccess().getLevel()) {
								// Exempt only when the super method is __construct or __destruct
								// (case-sensitive here) and either its class is the object class
								// or it is __construct at PHP 7.2 or later.
								if (!("__construct".equals(superMethod.getName()) || "__destruct".equals(superMethod.getName())) ||
										(!PhpLangUtil.isObject(superContainingClass) &&
												!("__construct".equals(superMethod.getName()) &&
														PhpProjectConfigurationFacade.getInstance(superMethod.getProject()).
															getLanguageLevel().isAtLeast(PhpLanguageLevel.PHP720)))
										) {
									holder.registerProblem(node, isOnTheFly ? "Cannot make " + superMethod.getAccess() + " method " + superName + " " +
											method.getAccess() : "Cannot make method visibility lower than super's ", new LocalQuickFix[] {});
								}
							}

							// Signatures are compared only against abstract super methods; a
							// __construct is exempt when the super member comes from another class
							// through a non-interface base.
							if (superMethod.isAbstract() && !("__construct".equalsIgnoreCase(name) && superClass != clazz && !baseClass.isInterface())) {
								Pair<Boolean, Parameter> result = checkDeclarationsCompatibility(superMethod, method);
								if (!result.first) {
									if (isOnTheFly) {
										// The problem sits on the offending parameter when one was
										// returned, otherwise on the method name.
										holder.registerProblem(result.second != null ? result.second : node,
												 "Declaration must be compatible with " + superName,
												new LocalQuickFix[]{});
									} else {
										holder.registerProblem(result.second != null ? result.second : node,
												"Declaration must be compatible with super",
												new LocalQuickFix[]{});
									}
								}
							}
							PhpType type = method.getDeclaredType();
							PhpType superType = superMethod.getDeclaredType();
							// If the own return type does not admit null, null is dropped from the
							// super type first, so a nullable super Foo compared with an own Foo
							// compares Foo with Foo.
							if (!PhpType.intersects(PhpType.NULL, type)) {
								superType = superType.filterNull();
							}
							// An undefined super return type disables the return type check.
							if (!superType.isUndefined() && !typeSuperCompatible(type, superType, holder.getProject())) {
								PsiElement returnType = method.getReturnType();
								if (isOnTheFly) {
									holder.registerProblem(returnType != null ? returnType : node,
											"Return type declaration must be compatible with " + superName + " : " + superType.toString(),
											new LocalQuickFix[]{});
								} else {
									holder.registerProblem(returnType != null ? returnType : node,
											"Return type declaration must be compatible with super",
											new LocalQuickFix[]{});
								}
							}
							return true;
						});
					}
				}

				// Only concrete classes need every abstract method implemented.
				if (!clazz.isAbstract() && !clazz.isInterface() && !clazz.isTrait())
				{
					//Class abstract methods implementation check
					Collection<Method> methods = clazz.getMethods();
					// Collects every method from getMethods that is still abstract.
					List<Method> abstractMethods = new ArrayList<>();
					for (Method method : methods)
					{
						if (method.isAbstract())
						{
							abstractMethods.add(method);
						}
					}

					if (abstractMethods.size() > 0)
					{
						StringBuilder methodList = new StringBuilder();
						// Example: one method foo gives "method 'foo'"; foo and bar give "methods
						// 'foo', 'bar'".
						if (abstractMethods.size() == 1)
						{
							methodList.append("method '").append(abstractMethods.get(0).getName()).append("'");
						}
						else
						{
							methodList.append("methods ");
							Iterator<Method> methodIterator = abstractMethods.iterator();
							while (methodIterator.hasNext())
							{
								Method abstractMethod = methodIterator.next();
								methodList.append("'").append(abstractMethod.getName()).append("'");
								if (methodIterator.hasNext())
								{
									methodList.append(", ");
								}
							}
						}
						// The highlight runs from the class's first child to the implements list
						// if interfaces exist, else the extends list if a super class exists, else
						// the name, else the first child again.
						PsiElement endNode;
						if (clazz.getImplementedInterfaces().length > 0)
						{
							endNode = PsiTreeUtil.getChildOfType(clazz, ImplementsList.class);
						}
						else if (clazz.getSuperClass() != null)
						{
							endNode = PsiTreeUtil.getChildOfType(clazz, ExtendsList.class);
						}
						else if (clazz.getNameNode() != null)
						{
							endNode = clazz.getNameNode().getPsi();
						}
						else
						{
							endNode = clazz.getFirstChild();
						}

						// The quick fixes are attached only on the fly; batch runs get an empty
						// fix array.
						ProblemDescriptor descriptor = new ProblemDescriptorImpl(clazz.getFirstChild(), endNode,
								PhpBundle.message("inspection.hierarchyChecks.descr", methodList.toString()),
								isOnTheFly ? FIXES : LocalQuickFix.EMPTY_ARRAY, ProblemHighlightType.GENERIC_ERROR_OR_WARNING, false, null, isOnTheFly);
						holder.registerProblem(descriptor);
					}
				}
			}
		};
	}

	@NotNull
	public static String buildSuperName(@NotNull Method superMethod, @NotNull PhpClass superContainingClass)
	{
		// Example: static foo in class A yields "A::foo" and instance foo yields "A->foo", each
		// followed by the parameters as formatted by formatParameters.
		return PhpPresentationUtil.formatParameters(new StringBuilder().append(superContainingClass.getName()).append(superMethod.isStatic() ? "::" : "->").append(superMethod.getName()), superMethod.getParameters()).toString();
	}

	@NotNull
	public static Pair<Boolean, Parameter> checkDeclarationsCompatibility(Method superMethod, Method method) {
		// A super method returning by reference must be overridden by one that also does.
		if (isReturningByReference(superMethod) && !isReturningByReference(method)) {
			return Pair.create(false, null);
		}

		Parameter[] parameters = method.getParameters();
		Parameter[] superParameters = superMethod.getParameters();
		// Dropping parameters is never compatible, and no parameter is blamed.
		if (parameters.length < superParameters.length) {
			return Pair.create(false, null);
		}

		for (int i = 0, sLength = superParameters.length; i < sLength; i++) {
			Parameter superParameter = superParameters[i];
			Parameter parameter = parameters[i];
			// A parameter with an empty text range cannot be highlighted, so the failure is
			// reported without one.
			if (parameter.getTextRange().getLength() == 0 || superParameter.getTextRange().getLength() == 0) {
				return Pair.create(false, null);
			}
			if (parameter.isPassByRef() != superParameter.isPassByRef()) {
				return Pair.create(false, parameter);
			}

			// An optional super parameter must stay optional.
			if (superParameter.isOptional() && !parameter.isOptional()) {
				return Pair.create(false, parameter);
			}

			if (!compatibleByType(parameter, superParameter)) {
				return Pair.create(false, parameter);
			}
		}

		boolean superVariadic = superParameters.length > 0 && superParameters[superParameters.length - 1].isVariadic();
		if (superVariadic) {
			// The earlier length check guarantees parameters has at least as many entries as
			// superParameters, so this last element exists.
			Parameter lastParameter = parameters[parameters.length - 1];
			if (!lastParameter.isVariadic()) {
				return Pair.create(false, lastParameter.getTextRange().getLength() != 0 ? lastParameter : null);
			}
		}

		// Extra trailing parameters must be optional or variadic. Example: super f($a) with own
		// f($a, $b = 1) passes, while own f($a, $b) fails at $b. After a variadic super parameter,
		// each extra must also match its type.
		for (int i = superParameters.length, count = parameters.length; i < count; ++i) {
			Parameter parameter = parameters[i];
			if (parameter.getTextRange().getLength() == 0) {
				return Pair.create(false, null);
			}

			if (superVariadic && !compatibleByType(parameter, superParameters[superParameters.length - 1])) {
				return Pair.create(false, parameter);
			}

			if (!parameter.isOptional() && !parameter.isVariadic()) {
				return Pair.create(false, parameter);
			}
		}
		return Pair.create(true, null);
	}

	private static boolean isReturningByReference(@NotNull Method method) {
		ASTNode nameNode = method.getNameNode();
		// Return by reference is detected as a & token before the method name.
		return nameNode != null && PhpPsiUtil.findPrevSiblingOfAnyType(nameNode.getPsi(), PhpTokenTypes.opBIT_AND) != null;
	}

	private static boolean compatibleByType(@NotNull Parameter parameter, @NotNull Parameter superParameter) {
		PhpType superType = getParameterType(superParameter);
		PhpType type = getParameterType(parameter);

		// Null is dropped from the own type when the super parameter does not admit null, so a
		// wider super type is not penalised.
		if (!PhpType.intersects(PhpType.NULL, superType)) {
			type = type.filterNull();
		}

		boolean variadic = parameter.isVariadic();
		boolean superVariadic = superParameter.isVariadic();

		// With equal variadic-ness the normal comparison applies; an own variadic against a
		// non-variadic super parameter fails; an own plain parameter against a super variadic must
		// pass isVarargExtension.
		if (variadic == superVariadic) {
			return parameterTypeSuperCompatible(type, superType, parameter.getProject());
		} else {
			return superVariadic && isVarargExtension(type, superType);
		}
	}

	@NotNull
	private static PhpType getParameterType(@NotNull Parameter parameter) {
		PhpType type = parameter.getDeclaredType();
		// With nullable types available, a null default widens the type, so "Foo $x = null" counts
		// as Foo plus null.
		if (PhpProjectConfigurationFacade.getInstance(parameter.getProject()).getLanguageLevel().hasFeature(
				PhpLanguageFeature.NULLABLES)) {
			PsiElement defaultValue = parameter.getDefaultValue();
			if (defaultValue instanceof ConstantReference && PhpLangUtil.isNull((ConstantReference) defaultValue)) {
				type = new PhpType().add(type).add(PhpType.NULL);
			}
		}
		return type;
	}

	private static boolean typeSuperCompatible(PhpType type, PhpType superType, Project project) {
		// Compatible when equal, equal after class aliases are resolved, or when both complete
		// types form the array/iterable pair accepted by PhpType.isBidi.
		return type.equals(superType) ||
				unwrapAlias(type, project).equals(unwrapAlias(superType, project)) ||
				(type.isComplete() && superType.isComplete() && PhpType.isBidi(type.toString(), superType.toString(), "array", "iterable"));
	}

	private static boolean parameterTypeSuperCompatible(PhpType type, PhpType superType, Project project) {
		// From PHP 7.2 an untyped own parameter is accepted against any super type.
		return typeSuperCompatible(type, superType, project) ||
				type.isEmpty() && PhpProjectConfigurationFacade.getInstance(project).getLanguageLevel().isAtLeast(PhpLanguageLevel.PHP720);
	}

	private static PhpType unwrapAlias(@NotNull PhpType type, @NotNull Project project) {
		// Only a complete single class type is resolved, and only when the index finds exactly one
		// class for it, that class is an alias and the alias has an original; otherwise the type
		// is returned unchanged.
		if (type.isComplete() && type.getTypes().size() == 1) {
			String fqn = ContainerUtil.getFirstItem(type.getTypes());
			if (!PhpType.isPrimitiveType(fqn) && !PhpType.isPluralType(fqn)) {
				Collection<PhpClass> classes = PhpIndex.getInstance(project).getAnyByFQN(fqn);
				if (classes.size() == 1) {
					PhpClass phpClass = ContainerUtil.getFirstItem(classes);
					if (phpClass instanceof PhpClassAlias) {
						PhpClass original = ((PhpClassAlias) phpClass).getOriginal();
						if (original != null) {
							return original.getType();
						}
					}
				}
			}
		}

		return type;
	}

	private static boolean isVarargExtension(@NotNull PhpType type, @NotNull PhpType superType) {
		// An untyped parameter matches a variadic super parameter whose types are all arrays;
		// otherwise the type must equal the unpluralized super type.
		return type.isEmpty() && superType.getTypes().stream().allMatch(PhpType::isArray) || type.equals(superType.unpluralize());
	}
}

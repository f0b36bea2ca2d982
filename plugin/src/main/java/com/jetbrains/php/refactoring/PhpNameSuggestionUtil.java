/*
 * Suggests candidate names for PHP variables, call parameters, constants and files, working from
 * an element's own name, the value it holds, where it sits in the tree, or its resolved type. Most
 * paths split a source name with PhpNameUtil.splitName and pass the parts to a PhpNameStyle, which
 * turns them into the final candidates. The GENERATE_MODE overloads only map the mode to a style
 * and delegate. The variable* entry points read the project's VARIABLE_NAMING_STYLE on every call.
 * The class has no fields and keeps no state between calls.
 */
package com.jetbrains.php.refactoring;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CodeStyleSettingsManager;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.formatter.PhpCodeStyleSettings;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ArrayIndex;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpNameSuggestionUtil {
	private PhpNameSuggestionUtil() {
	}

	// The introduce name providers pass a PhpNameUtil.GENERATE_MODE; SKIP leaves the case as it is.
	@NotNull
	private static PhpNameStyle style(@NotNull PhpNameUtil.GENERATE_MODE mode) {
		// A switch expression over an enum with no default has to cover every constant, so adding
		// a GENERATE_MODE constant will not compile until it is mapped here.
		return switch (mode) {
			case DECAPITALIZE -> PhpNameStyle.DECAPITALIZE;
			case UPPERCASE -> PhpNameStyle.UPPERCASE;
			case CAPITALIZE -> PhpNameStyle.CAPITALIZE;
			case SKIP -> PhpNameStyle.DEFAULT;
		};
	}

	@NotNull
	public static List<String> nameByReference(PhpReference reference, @NotNull PhpNameUtil.GENERATE_MODE mode) {
		return nameByReference(reference, style(mode));
	}

	@NotNull
	public static List<String> nameByValue(@NotNull PsiElement element, @NotNull PhpNameUtil.GENERATE_MODE mode) {
		return nameByValue(element, style(mode));
	}

	@NotNull
	public static List<String> nameByPlace(@NotNull PsiElement element, @NotNull PhpNameUtil.GENERATE_MODE mode) {
		return nameByPlace(element, style(mode));
	}

	@NotNull
	public static List<String> nameByReference(PhpReference reference, @NotNull PhpNameStyle style) {
		String name = reference.getName();
		// A reference with no name yields no candidates rather than failing inside splitName.
		if (name == null) {
			return Collections.emptyList();
		}

		List<String> parts = PhpNameUtil.splitName(name);

		String[] prefixes = PhpRefactoringUtil.getPrefixesByReference(reference);
		// The parts are trimmed only when the reference has prefixes. Leading parts that do not
		// start with a letter are dropped first, so a prefix is still found after something like
		// an underscore. For example, with parts [get, User, Name] and "get" among the prefixes,
		// the style receives [User, Name].
		if (prefixes.length > 0) {
			parts = StreamEx.of(parts).dropWhile(s -> !Character.isLetter(s.charAt(0))).collect(Collectors.toList());

			if (!parts.isEmpty()) {
				String first = parts.get(0);
				if (Arrays.stream(prefixes).anyMatch(first::equalsIgnoreCase)) {
					parts = ContainerUtil.subList(parts, 1);
				}
			}
		}

		return style.generateNames(parts);
	}

	@NotNull
	public static List<String> variableNameByType(@NotNull PhpTypedElement typedElement, @NotNull Project project, boolean suggestPrimitiveTypes) {
		// The type is made global first so that namespace-relative names resolve; an undefined
		// type gives no suggestions at all.
		PhpType type = typedElement.getType().global(project);
		if (type.isUndefined()) {
			return Collections.emptyList();
		}
		CodeStyleSettings codeStylesettings = CodeStyleSettingsManager.getSettings(project);
		PhpCodeStyleSettings settings = codeStylesettings.getCustomSettings(PhpCodeStyleSettings.class);
		Set<String> types = type.getTypes();
		List<String> names = new ArrayList<>();

		// Each member of a union type contributes its own candidates, in the order getTypes
		// returns them; mixed, unresolved and null members add nothing.
		for (String t : types) {
			if (PhpType.isMixedType(t) || PhpType.isUnresolved(t) || PhpType.isNull(t)) {
				continue;
			}

			// Primitive members are ignored unless suggestPrimitiveTypes is set. Apart from the
			// three short forms, they fall back to the first character of the presentable type
			// name.
			if (PhpType.isPrimitiveType(t)) {
				if (suggestPrimitiveTypes) {
					if (PhpType.isArray(t)) {
						names.add("arr");
					}
					else if (PhpType.isString(t)) {
						names.add("str");
					}
					else if (PhpType.isObject(t)) {
						names.add("obj");
					}
					else {
						names.add(Character.toString(PhpLangUtil.toPresentableFQN(t).charAt(0)));
					}
				}
			}
			else if (PhpType.isPluralPrimitiveType(t)) {
				// skip
			}
			else if (PhpType.isPluralType(t)) {
				// Cuts the two-character array suffix, so "\Foo[]" becomes "\Foo"; the element
				// name is then pluralized to describe the whole collection.
				String singular = t.substring(0, t.length() - 2);
				names.addAll(PhpNameStyle.DECAPITALIZE.withPluralization(PhpNameStyle.Pluralization.PLURALIZE).withStyle(settings.VARIABLE_NAMING_STYLE).generateNames(PhpNameUtil.splitName(singular)));
			}
			else if (t.equals("$this")) {
				continue;
			}
			else {
				// Stripping a trailing "Interface" means a value typed as LoggerInterface is
				// suggested from "Logger".
				String clearType = StringUtil.trimEnd(t, "Interface");

				names.addAll(PhpNameStyle.DECAPITALIZE.withStyle(settings.VARIABLE_NAMING_STYLE).generateNames(PhpNameUtil.splitName(clearType)));
			}
		}

		// One filter pass covers the candidates from every member type together.
		return PhpNameUtil.filterIdentifiers(names);
	}

	@NotNull
	public static List<String> nameByValue(@NotNull PsiElement element, @NotNull PhpNameStyle style) {
		List<String> names = new ArrayList<>();

		// extractValue may return null. Then neither branch below matches and the list stays
		// empty.
		PsiElement valueElement = extractValue(element);

		if (valueElement instanceof PhpReference) {
			names.addAll(nameByReference((PhpReference)valueElement, style));
		}
		else if (valueElement instanceof ArrayAccessExpression) {
			ArrayIndex arrayIndex = ((ArrayAccessExpression)valueElement).getIndex();
			if (arrayIndex != null) {
				PhpPsiElement firstChild = arrayIndex.getFirstPsiChild();
				if (firstChild != null) {
					// The index is turned into text only when it can be evaluated statically, as
					// with $row['user_id']. A variable index yields null, and no name is
					// suggested.
					String indexString = PhpCodeInsightUtil.toString(firstChild, false);

					if (indexString != null) {
						List<String> result = PhpNameUtil.filterIdentifiers(PhpNameUtil.splitName(indexString));
						names.addAll(style.generateNames(result));
					}
				}
			}
		}

		return names;
	}

	@NotNull
	public static List<String> variableNameByValue(@NotNull PsiElement value) {
		CodeStyleSettings codeStylesettings = CodeStyleSettingsManager.getSettings(value.getProject());
		PhpCodeStyleSettings settings = codeStylesettings.getCustomSettings(PhpCodeStyleSettings.class);
		return nameByValue(value, PhpNameStyle.DECAPITALIZE.withStyle(settings.VARIABLE_NAMING_STYLE));
	}

	@Nullable
	public static PsiElement extractValue(@NotNull PsiElement value) {
		// Recursion peels off nested parentheses one layer at a time. An empty pair gives null.
		if (value instanceof ParenthesizedExpression) {
			PhpPsiElement result = ((ParenthesizedExpression)value).extract();
			return result != null ? extractValue(result) : null;
		}

		// Casts are unary expressions too, so (int)-$x comes down to $x here. The final recursive
		// call handles parentheses found beneath the operators.
		if (value instanceof UnaryExpression) {
			PsiElement unaryValue = value;
			while (unaryValue instanceof UnaryExpression) {
				unaryValue = ((UnaryExpression)unaryValue).getValue();
			}

			return unaryValue == null ? null : extractValue(unaryValue);
		}
		return value;
	}

	@NotNull
	public static List<String> variableNameByPlace(@NotNull PsiElement element) {
		CodeStyleSettings codeStylesettings = CodeStyleSettingsManager.getSettings(element.getProject());
		PhpCodeStyleSettings settings = codeStylesettings.getCustomSettings(PhpCodeStyleSettings.class);

		return nameByPlace(element, PhpNameStyle.DECAPITALIZE.withStyle(settings.VARIABLE_NAMING_STYLE));
	}

	@NotNull
	public static List<String> nameByPlace(@NotNull PsiElement element, @NotNull PhpNameStyle style) {
		PsiElement parent = element.getParent();

		// For a call argument, each resolved target's declared parameter name at the same position
		// is restyled and added, so several targets can give several candidates.
		if (parent instanceof ParameterList) {
			List<String> parameterNames = getParameterNames((ParameterList)parent, element);
			final List<String> result = ContainerUtil.newArrayList();
			for (String name : parameterNames) {
				result.addAll(style.generateNames(PhpNameUtil.splitName(name)));
			}
			return result;
		}
		else if (parent instanceof AssignmentExpression) {
			PsiElement value = ((AssignmentExpression)parent).getValue();

			// The check against element keeps the right-hand side from naming itself. An
			// assignment with no value falls through to the empty result.
			if (value != null && value != element) {
				return nameByValue(value, style);
			}
		}
		else if (parent instanceof ForeachStatement) {
			if (element == ((ForeachStatement)parent).getValue()) {
				PsiElement phpElement = ((ForeachStatement)parent).getArray();
				List<String> result = ContainerUtil.newArrayList();
				// The array expression is singularized, so iterating $users suggests a name built
				// from "user". "item" and "value" are used only when nothing can be derived.
				nameForElement(result, phpElement, style.withPluralization(PhpNameStyle.Pluralization.UNPLURALIZE));
				return !result.isEmpty() ? result : Arrays.asList("item", "value");
			}

			if (element == ((ForeachStatement)parent).getKey()) {
				return Arrays.asList("index", "key");
			}
		}

		return Collections.emptyList();
	}

	private static void nameForElement(@NotNull List<String> result, @Nullable PsiElement phpElement, @NotNull PhpNameStyle style) {
		// After a cast is unwrapped, the checks below do not match the cast node itself, so only
		// its operand contributes.
		if (PhpPsiUtil.isOfType(phpElement, PhpElementTypes.CAST_EXPRESSION)) {
			nameForElement(result, ((UnaryExpression)phpElement).getValue(), style);
		}

		// Names from the index come first, followed by names from the array being indexed;
		// $data['users'] gives candidates from 'users' and then from $data.
		if (phpElement instanceof ArrayAccessExpression) {
			result.addAll(nameByValue(phpElement, style));
			nameForElement(result, ((ArrayAccessExpression)phpElement).getValue(), style);
		}

		if (phpElement instanceof PhpReference) {
			result.addAll(nameByReference((PhpReference)phpElement, style));
		}
	}

	@NotNull
	public static List<String> fileNameByContent(@NotNull PhpFile phpFile) {
		// With strict set to false, the search can also match the file element itself, and it
		// returns the first class found. Without a virtual file, as with an in-memory file,
		// nothing is suggested.
		PhpClass phpClass = PsiTreeUtil.findChildOfAnyType(phpFile, false, PhpClass.class);
		if (phpClass != null) {
			VirtualFile virtualFile = phpFile.getVirtualFile();
			if (virtualFile != null) {
				String extension = StringUtil.notNullize(virtualFile.getExtension());
				// The class FQN parts that are valid file names are capitalized, and the file's
				// current extension is appended, so a class in a .php file gives names ending in
				// ".php".
				return PhpNameStyle.CAPITALIZE.generateNames(PhpNameUtil.splitName(phpClass.getFQN()).stream().filter(PhpNameUtil::isValidFileName).collect(Collectors.toList()))
						.stream()
						.map(name -> StringUtil.isEmpty(extension) ? name : name + "." + extension)
						.collect(Collectors.toList());
			}
		}
		return Collections.emptyList();
	}

	@NotNull
	public static List<String> constantNameByString(StringLiteralExpression element) {
		// Only a plain STRING literal with no child elements qualifies; a string with embedded
		// parts has children and is rejected.
		if (PhpElementTypes.STRING.equals(element.getNode().getElementType()) && element.getChildren().length == 0) {
			String text = StringUtil.unquoteString(element.getText());
			List<String> parts = PhpNameUtil.splitName(text);

			// Text that spans lines or contains tabs is not turned into a constant name, even
			// though it has already been split.
			if (StringUtil.containsAnyChar(text, "\n\r\t")) {
				return Collections.emptyList();
			}

			StringBuilder sb = new StringBuilder();
			boolean firstIteration = true;
			// Only parts that start with a letter or digit are kept, joined by underscores, so
			// separators and punctuation vanish. For example, parts [max, size] become "max_size"
			// and then "MAX_SIZE".
			for (String part : parts) {
				char at = part.charAt(0);
				if (Character.isLetterOrDigit(at)) {
					if (firstIteration) {
						firstIteration = false;
					}
					else {
						sb.append("_");
					}
					sb.append(part);
				}
			}
			String result = sb.toString();
			// The identifier check runs before uppercasing, and a joined result PHP would reject
			// gives no suggestion.
			if (PhpLangUtil.isPhpIdentifier(result)) {
				return Collections.singletonList(result.toUpperCase());
			}
		}
		return Collections.emptyList();
	}

	@NotNull
	private static List<String> getParameterNames(@NotNull ParameterList parameterList, @NotNull PsiElement element) {
		List<String> result = new ArrayList<>();

		if (element.getParent() instanceof ParameterList) {
			// The argument's position is found by identity. If it is not among the parameters, the
			// index equals the argument count and the bounds check below excludes it.
			int parameterIndex = 0;
			PsiElement[] referenceParameters = parameterList.getParameters();
			for (PsiElement parameter : referenceParameters) {
				if (parameter == element) {
					break;
				}
				parameterIndex++;
			}

			PsiElement parent = parameterList.getParent();

			ResolveResult[] resolveResults;

			// Function calls resolve directly, while constructor calls resolve through the class
			// reference. Incomplete resolution can return several targets, and each one may add a
			// name, duplicates included.
			if (parent instanceof FunctionReference) {
				resolveResults = ((FunctionReference)parent).multiResolve(true);
			}
			else if (parent instanceof NewExpression) {
				ClassReference classReference = ((NewExpression)parent).getClassReference();
				if (classReference != null) {
					resolveResults = classReference.multiResolve(true);
				}
				else {
					resolveResults = ResolveResult.EMPTY_ARRAY;
				}
			}
			else {
				resolveResults = ResolveResult.EMPTY_ARRAY;
			}

			for (ResolveResult resolveResult : resolveResults) {
				PsiElement resolvedElement = resolveResult.getElement();
				if (resolvedElement instanceof Function) {
					Parameter[] originalParameters = ((Function)resolvedElement).getParameters();
					// A name is taken only when the declared parameter count equals the argument
					// count, so calls that rely on defaults or extra arguments get no suggestion
					// here.
					if (originalParameters.length == referenceParameters.length && originalParameters.length > parameterIndex) {
						result.add(originalParameters[parameterIndex].getName());
					}
				}
			}
		}

		return result;
	}

	public static String parameterNameByElement(@Nullable PsiElement idx) {
		// A reference whose name fails validation does not return here and falls through to the
		// type-based name at the end.
		if (idx instanceof PhpReference) {
			String candidate = ((PhpReference)idx).getName();
			if (candidate != null && PhpNameUtil.isValidParameterName(candidate)) {
				return candidate;
			}
		}
		else if (idx instanceof ArrayAccessExpression) {
			ArrayIndex arrayIndex = ((ArrayAccessExpression)idx).getIndex();
			PsiElement indexValue = arrayIndex == null ? null : arrayIndex.getValue();
			if (indexValue != null) {
				// A string index is preferred when it is a valid parameter name. Otherwise the
				// array itself is named; $opts['my-key'] falls back to the name of $opts.
				if (indexValue instanceof StringLiteralExpression) {
					String literal = PhpCodeInsightUtil.toString(indexValue);
					return literal != null && PhpNameUtil.isValidParameterName(literal) ? literal : parameterNameByElement(((ArrayAccessExpression)idx).getValue());
				}

				// A non-literal index, such as a variable or constant, is named recursively from
				// itself.
				return parameterNameByElement(indexValue);
			}
		}

		return parameterNameByType(idx);
	}

	public static String parameterNameByType(@Nullable PsiElement element) {
		ASTNode node = element == null ? null : element.getNode();
		// A null element, or one with no AST node, gets the generic "param".
		if (node == null) {
			return "param";
		}

		IElementType elementType = node.getElementType();

		// Integer literals give "int" and a number node with no children gives "number". Any other
		// number falls through the checks below and ends as "param".
		if (elementType == PhpElementTypes.NUMBER) {
			ASTNode firstChild = node.getFirstChildNode();
			if (firstChild == null) {
				return "number";
			}

			IElementType numberType = firstChild.getElementType();
			if (PhpTokenTypes.tsINTEGERS.contains(numberType)) {
				return "int";
			}
		}
		if (elementType == PhpElementTypes.CONSTANT_REF) {
			return constRefToParamName((ConstantReference)element);
		}
		if (PhpElementTypes.tsARRAY_EXPRESSIONS.contains(elementType)) {
			return "array";
		}
		if (elementType == PhpElementTypes.STRING || elementType == PhpElementTypes.CONCATENATION_EXPRESSION) {
			return "string";
		}

		return "param";
	}

	private static String constRefToParamName(ConstantReference ref) {
		// When the constant's resolved type renders as one word, that word is the name, as for a
		// constant whose type is a primitive.
		String clsName = ref.getType().global(ref.getProject()).toStringResolved();
		if (clsName.matches("[_\\w]+")) {
			return clsName;
		}

		String name = ref.getName();
		if (name == null) {
			return "param";
		}

		// Otherwise leading and trailing underscores are removed and the result is lowercased, so
		// __MY_FLAG__ becomes "my_flag".
		return name.replaceAll("^_*", "").replaceAll("_*$", "").toLowerCase();
	}
}

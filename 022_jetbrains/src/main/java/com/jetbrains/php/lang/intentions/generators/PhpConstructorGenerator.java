/*
 * Builds a PHP constructor for a class from the "PHP Constructor" code template, with one
 * parameter and one assignment per given field. getConstructorAttributes fills CLASS_NAME,
 * PARAM_LIST, PARAM_DOC and BODY from the fields, the template is rendered with them, and the
 * resulting text is parsed into a Method. The PHPDoc comment in front of the parsed method is
 * returned with it as a pair. A template that does not parse into a method raises
 * PhpInvalidTemplateException.
 */
package com.jetbrains.php.lang.intentions.generators;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpCodeUtil;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.Collection;
import java.util.Properties;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpConstructorGenerator {

	public static final String PHP_CONSTRUCTOR_TEMPLATE = "PHP Constructor";
	private static final String ARRAY_HINT = "array";
	private static final String CALLABLE_HINT = "callable";
	@NotNull
	private Collection<Field> myFields;
	@NotNull
	private PhpClass myClass;

	public PhpConstructorGenerator(@NotNull PhpClass phpClass, @NotNull Collection<Field> fields) {
		myFields = fields;
		myClass = phpClass;
	}

	@Nullable
	public Pair<PhpDocComment, Method> createConstructor() throws PhpInvalidTemplateException {
		// A null entry in the fields ends the call with null, since instanceof is false for null.
		for(Field element : myFields) {
			if(!(element instanceof Field)) {
				return null;
			}
		}
		final String constructorTemplate = PhpCodeUtil.getCodeTemplate(PHP_CONSTRUCTOR_TEMPLATE, getConstructorAttributes(), myClass.getProject());
		return createConstructorFromTemplate(myClass.getProject(), myClass.isInterface(), constructorTemplate);
	}

	@NotNull
	static public Pair<PhpDocComment, Method> createConstructorFromTemplate(final Project project, boolean isInterface, final String constructorTemplate) throws PhpInvalidTemplateException {
		final Method constructor = PhpCodeUtil.createMethodFromTemplate(project, isInterface, constructorTemplate);
		if (constructor == null) {
			throw new PhpInvalidTemplateException("Invalid template:\n" + constructorTemplate);
		}

		// The doc comment in the pair is null when the template puts none right before the method.
		return Pair.create(getPhpDoc(constructor), constructor);
	}

	@Nullable
	private static PhpDocComment getPhpDoc(@NotNull Method constructor) {
		// Skips at most one whitespace element between the method and its doc comment; any other
		// element in between means no comment is found.
		PsiElement prev = constructor.getPrevPsiSibling();

		if (prev instanceof PsiWhiteSpace) {
			prev = prev.getPrevSibling();
		}

		if (prev instanceof PhpDocComment) {
			return (PhpDocComment) prev;
		}

		return null;
	}

	private Properties getConstructorAttributes() {
		final Properties attributes = new Properties();

		attributes.setProperty("CLASS_NAME", myClass.getName() );

		attributes.setProperty("PARAM_LIST", getParameterList());
		attributes.setProperty("PARAM_DOC", getParameterDoc());
		attributes.setProperty("BODY", getBody());

		return attributes;
	}

	private String getParameterDoc() {
		StringBuilder sb = new StringBuilder();
		for (Field f : myFields) {
			if (sb.length() > 0) {
				sb.append("\n");
			}

			sb.append("* ").append("@param ");
			String typeStr = PhpDocUtil.getTypePresentation(myClass.getProject(), f.getType(), PhpCodeInsightUtil.findScopeForUseOperator(f));
			if (!typeStr.isEmpty()) {
				sb.append(typeStr).append(' ');
			}

			sb.append('$').append(f.getName());
		}

		return sb.toString();
	}

	/**
	 * Joins parameters with a bare comma and no space, e.g. field a with hint Foo and field b
	 * without one give "Foo $a,$b".
	 */
	private String getParameterList() {
		StringBuilder buf = new StringBuilder();
		boolean isFirst = true;
		for (Field f : myFields) {
			if (isFirst) {
				isFirst = false;
			} else {
				buf.append(',');
			}
			String typeHint = getTypeHint(f);
			if (typeHint != null && !typeHint.isEmpty()) {
				buf.append(typeHint).append(' ');
			}

			buf.append("$").append(f.getName());
		}
		return buf.toString();
	}

	private String getBody() {
		StringBuilder buf = new StringBuilder();
		for (Field f : myFields) {
			String fieldName = f.getName();
			buf.append("$this->").append(fieldName);
			buf.append("=").append('$').append(fieldName);
			buf.append(";\n");
		}
		// Each field gives "$this->x=$x;" on its own line; trim drops the last newline, and no
		// fields give an empty body.
		return buf.toString().trim();
	}

	/**
	 * Returns a hint only for a field with exactly one resolved type, after stripping a leading
	 * backslash. Scalar primitives give null, while array and callable are kept. A single type
	 * ending in "]", such as \Foo[] becoming Foo[], is hinted as array.
	 */
	@Nullable
	private String getTypeHint(@NotNull Field f) {
		PhpType filedType = f.getType().global(myClass.getProject());
		Set<String> typeStrings = filedType.getTypes();
		if (typeStrings.size() != 1) { // don't put type hint for multiple types
			return null;
		}

		String simpleType = typeStrings.iterator().next();

		if (simpleType.startsWith("\\")) {
			simpleType = simpleType.substring(1);
		}

		if (PhpType.isPrimitiveType(simpleType) &&
				!ARRAY_HINT.equalsIgnoreCase(simpleType) && !CALLABLE_HINT.equalsIgnoreCase(simpleType)) {
			return null; // primitive types (boolean, int, etc) do not have hints
		}

		String typeString = simpleType.endsWith("]") ? ARRAY_HINT : getFieldTypeString(f);

		// An empty presentation becomes null, so getParameterList writes no hint.
		return !typeString.isEmpty()? typeString: null;
	}

	private String getFieldTypeString(@NotNull Field f) {
		return PhpDocUtil.getTypePresentation(myClass.getProject(), f.getType(), PhpCodeInsightUtil.findScopeForUseOperator(f));
	}

}

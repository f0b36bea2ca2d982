/*
 * Generates getter and setter methods for one PHP field from the IDE's code templates, and finds
 * methods already in the field's class that match those accessor names. Generation fills template
 * attributes from the field, renders the named template, parses the text into a temporary class,
 * and pairs each method in it with the PHPDoc comment just before it. Lookup builds candidate
 * names from get or set plus the field name, and from the function names in the current template
 * text with ${...} placeholders filled in. It then matches the class's own non-private methods of
 * the same static kind, ignoring underscores and case.
 */
package com.jetbrains.php.lang.intentions.generators;

import com.intellij.ide.fileTemplates.FileTemplate;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.psi.PsiElement;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.HashSet;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpCodeUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpAccessorsGenerator {

	public static final String PHP_SETTER_TEMPLATE_NAME = "PHP Setter Method";
	public static final String PHP_GETTER_TEMPLATE_NAME = "PHP Getter Method";
	public static final String PHP_FLUENT_SETTER_TEMPLATE_NAME = "PHP Fluent Setter Method";

	@NotNull
	private final Field myField;
	/**
	 * When null, generated accessors are attributed to the field's containing class.
	 */
	@Nullable
	private final PhpClass myTargetClass;

	public PhpAccessorsGenerator(@NotNull Field field) {
		this(null, field);
	}

	/** The accessors go into the target class (e.g. a subclass completing an inherited field's accessors). */
	public PhpAccessorsGenerator(@Nullable PhpClass targetClass, @NotNull Field field) {
		myField = field;
		myTargetClass = targetClass;
	}

	/** For a lookup list the doc comments are left out; the inserted text has them. */
	@NotNull
	public PhpAccessorMethodData[] createGetters(boolean lookupOnly) {
		return withoutDocComments(createGetters(), lookupOnly);
	}

	@NotNull
	public PhpAccessorMethodData[] createSetters(boolean isFluent, boolean lookupOnly) {
		return withoutDocComments(createSetters(isFluent), lookupOnly);
	}

	@NotNull
	public PhpAccessorMethodData[] createAccessors(boolean fluentSetters, boolean lookupOnly) {
		return withoutDocComments(createAccessors(fluentSetters), lookupOnly);
	}

	/**
	 * When lookupOnly is false the same array comes back; otherwise a new array holds copies with
	 * the doc comment set to null, leaving the input untouched.
	 */
	private static PhpAccessorMethodData[] withoutDocComments(PhpAccessorMethodData[] data, boolean lookupOnly) {
		if (!lookupOnly) return data;
		PhpAccessorMethodData[] result = new PhpAccessorMethodData[data.length];
		for (int i = 0; i < data.length; i++) {
			result[i] = new PhpAccessorMethodData(data[i].getClassField(), data[i].getTargetClass(), null, data[i].getMethod(), data[i].getAccessorType());
		}
		return result;
	}

	@NotNull
	public PhpAccessorMethodData[] createGetters() {
		return createAccessors(PHP_GETTER_TEMPLATE_NAME);
	}

	/**
	 * @param isFluent optional, used only for non static setter
	 */
	@NotNull
	public PhpAccessorMethodData[] createSetters(boolean isFluent) {
		// A static field always gets the plain setter template, whatever isFluent says.
		final String templateToUse = (myField.getModifier().isStatic() || !isFluent)
				? PHP_SETTER_TEMPLATE_NAME
				: PHP_FLUENT_SETTER_TEMPLATE_NAME;

		return createAccessors(templateToUse);
	}

	@NotNull
	public PhpAccessorMethodData[] createAccessors(@NotNull String templateName) {
		List<PhpAccessorMethodData> setters = new ArrayList<>();

		final PhpClass klass = myTargetClass != null ? myTargetClass : myField.getContainingClass();
		// Any template name other than the getter or fluent setter names is treated as a plain
		// setter, including custom names passed in.
		final PhpAccessorMethodData.Type type = PHP_GETTER_TEMPLATE_NAME.equals(templateName) ? PhpAccessorMethodData.Type.GETTER
				: PHP_FLUENT_SETTER_TEMPLATE_NAME.equals(templateName) ? PhpAccessorMethodData.Type.FLUENT_SETTER : PhpAccessorMethodData.Type.SETTER;
		// Without a target or containing class, or when the template text does not parse into a
		// class, the result is an empty array.
		if (klass != null) {
			final Properties attributes = getAccessMethodAttributes(PhpCodeInsightUtil.findScopeForUseOperator(myField));
			final String methodTemplate = PhpCodeUtil.getCodeTemplate(templateName, attributes, myField.getProject());

			final PhpClass dummyClass = PhpCodeUtil.createClassFromMethodTemplate(klass, klass.getProject(), methodTemplate);

			if (dummyClass != null) {
				PhpDocComment currDocComment = null;
				// A doc comment is attached only to the next method and cleared after it, so a
				// method without its own comment gets null. A template may yield several methods.
				for (PsiElement child = dummyClass.getFirstChild(); child != null; child = child.getNextSibling()) {
					if (child instanceof PhpDocComment) {
						currDocComment = (PhpDocComment) child;
					} else if (child instanceof Method) {
						setters.add(new PhpAccessorMethodData(myField, klass, currDocComment, (Method) child, type));
						currDocComment = null;
					}
				}
			}
		}

		return setters.toArray(new PhpAccessorMethodData[setters.size()]);
	}

	@NotNull
	public PhpAccessorMethodData[] createAccessors(boolean fluentSetters) {
		// Getters come first, then setters, in one array of their combined length.
		PhpAccessorMethodData[] getters = createGetters();
		PhpAccessorMethodData[] setters = createSetters(fluentSetters);

		PhpAccessorMethodData[] result = new PhpAccessorMethodData[getters.length + setters.length];
		System.arraycopy(getters, 0, result, 0, getters.length);
		System.arraycopy(setters, 0, result, getters.length, setters.length);

		return result;
	}

	/**
	 * Only one leading underscore is dropped for PARAM_NAME, so _name gives name and __name gives
	 * _name. GET_OR_IS is "is" only for a boolean type hint, compared ignoring case. CLASS_NAME
	 * comes from the field's own class even when a different target class was given.
	 */
	private Properties getAccessMethodAttributes(@Nullable PhpPsiElement scopeForUseOperator) {
		final Properties attributes = new Properties();
		final String fieldName = myField.getName();
		final String typeHint = PhpCodeUtil.getTypeHint(myField, scopeForUseOperator);
		String paramName = fieldName;
		if (paramName.startsWith("_")) {
			paramName = paramName.substring(1, paramName.length());
		}

		attributes.setProperty("FIELD_NAME", fieldName);
		attributes.setProperty("PARAM_NAME", paramName);

		attributes.setProperty("NAME", PhpCodeUtil.camelCaps(fieldName));
		attributes.setProperty("TYPE_HINT", typeHint);
		attributes.setProperty("STATIC", myField.getModifier().isStatic() ? "static" : "");

		final PhpClass phpClass = myField.getContainingClass();
		attributes.setProperty("CLASS_NAME", phpClass != null ? phpClass.getName() : "");

		attributes.setProperty("GET_OR_IS", "boolean".equalsIgnoreCase(typeHint) ? "is" : "get");
		return attributes;
	}

	@NotNull
	private String[] getPossibleAccessorMethodNames(@NotNull String templateName) {
		Set<String> allNames = new HashSet<>();

		// Every template except the getter one uses the set prefix; for a field named name the
		// default candidate is GETNAME or SETNAME.
		String prefix = PHP_GETTER_TEMPLATE_NAME.equals(templateName) ? "get" : "set";
		allNames.add((prefix + myField.getName()).toUpperCase());

		FileTemplate currTemplate = FileTemplateManager.getInstance(myField.getProject()).getCodeTemplate(templateName);
		// Without a stored template, only the default candidate is used.
		if (currTemplate != null) {
			collectMethodNamesFromTemplate(currTemplate.getText(), 0, myField, allNames);
		}
		return ArrayUtil.toStringArray(allNames);
	}

	/**
	 * Scans each occurrence of function in turn, recursing from just past the keyword until none
	 * is left. The text up to the next ( is taken as the name; ${PROP} placeholders are replaced
	 * by the field's attributes, underscores are removed, and the result is upper-cased, e.g.
	 * get_${NAME} with NAME Foo gives GETFOO. An occurrence with no ( after it adds nothing, but
	 * the scan still moves on.
	 */
	private void collectMethodNamesFromTemplate(@NotNull String templateText, int startOffset, Field field, Set<String> result) {

		int functionStart = templateText.indexOf("function", startOffset);
		if (functionStart < 0) {
			return;
		}
		functionStart += "function".length();

		int argListStart = templateText.indexOf('(', functionStart);
		if (argListStart >= 0) {
			String methodName = templateText.substring(functionStart, argListStart).trim();

			final Properties attributes = getAccessMethodAttributes(PhpCodeInsightUtil.findScopeForUseOperator(field));
			for (String property : attributes.stringPropertyNames()) {
				String value = attributes.getProperty(property, "");

				methodName = methodName.replace("${" + property + "}", value); // default velocity expression format.
				// does not support custom expressions
			}

			methodName = methodName.replace("_", "").toUpperCase();
			result.add(methodName);
		}

		collectMethodNamesFromTemplate(templateText, functionStart, field, result);
	}

	@NotNull
	private Method[] findFieldAccessMethods(String templateName) {
		// Searches the field's containing class, not the target class, and only its own methods.
		final PhpClass klass = myField.getContainingClass();

		List<Method> accessMethods = new ArrayList<>();

		final boolean isStatic = myField.getModifier().isStatic();
		if (klass != null) {
			String[] expectedNames = getPossibleAccessorMethodNames(templateName);
			Method[] methods = klass.getOwnMethods();
			for (Method m : methods) {
				// Private methods, and methods whose static modifier differs from the field's, are
				// never reported.
				if (!m.getAccess().isPrivate() && m.getModifier().isStatic() == isStatic) {
					String methodName = m.getName();
					for (String expectedName : expectedNames) {
						if (namesEqual(methodName, expectedName)) {
							accessMethods.add(m);
							// Stops at the first matching name, so a method is added once.
							break;
						}
					}
				}
			}
		}

		return accessMethods.toArray(new Method[accessMethods.size()]);
	}

	@NotNull
	public Method[] findGetters() {
		return findFieldAccessMethods(PHP_GETTER_TEMPLATE_NAME);
	}

	@Deprecated
	@Nullable
	public Method findGetter() {
		// Returns the first match in getOwnMethods order, or null when none match.
		final Method[] getters = findGetters();
		return getters.length > 0 ? getters[0] : null;
	}


	@NotNull
	public Method[] findSetters() {
		return findFieldAccessMethods(PHP_SETTER_TEMPLATE_NAME);
	}

	private static boolean namesEqual(@NotNull String original, @NotNull String expected) {
		// For example, get_name and GETNAME compare equal, since underscores are removed and case
		// is ignored.
		String adjustedOriginal = original.replace("_", ""); // also skip underscores, and compare in upper case
		String adjustedExpected = expected.replace("_", "");
		return adjustedOriginal.equalsIgnoreCase(adjustedExpected);
	}


}

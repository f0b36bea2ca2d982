/*
 * Resolves the text of a PHP doc link to a PSI element using the project's PHP index. The
 * constructor stores the link and the name of the class enclosing the context element. resolveLink
 * splits the link into a class part and a function, field or bare name, then tries lookups in a
 * fixed order. Unqualified names fall back to members of the context class.
 */
package com.jetbrains.php.lang.documentation;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.SmartList;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.Variable;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDocLinkResolver
{
	private static final Logger LOG = Logger.getInstance("#com.jetbrains.php.lang.documentation.PhpDocLinkResolver");
	private final String myLink;
	private final PhpIndex myIndex;
	/**
	 * Stays null when the context is not inside a class.
	 */
	private String myClassName;

	public PhpDocLinkResolver(@NotNull String link, @NotNull PsiElement context)
	{
		myLink = link;
		Project project = context.getProject();
		myIndex = PhpIndex.getInstance(project);

		//context class name
		final PhpClass classContext = PsiTreeUtil.getParentOfType(context, PhpClass.class);
		if(classContext != null)
		{
			myClassName = classContext.getName();
		}
	}

	@Nullable
	public PsiElement resolveLink()
	{
		PsiElement result = null;
		String className = null;
		String functionName = null;
		String fieldName = null;
		String unqualifiedName = null;

		// Looked up by name and used only when the link names no class.
		PhpClass clazz = myIndex.getClassByName(myClassName);
		int doubleColIndex = myLink.indexOf("::");
		// The index must be positive, so a leading "::" is not taken as a class; "Foo::bar()"
		// gives class "Foo".
		if(doubleColIndex > 0)
		{
			//class name specified
			className = myLink.substring(0, doubleColIndex);
		}
		else if(myLink.startsWith("\\"))
		{
			//fully qualified class name
			className = myLink;
		}

		// Takes the text between "::" (or the start) and the first "()": "Foo::bar()" gives "bar".
		if(myLink.endsWith("()"))
		{
			//function name specified
			functionName = myLink.substring(doubleColIndex > 0 ? doubleColIndex + 2 : 0, myLink.indexOf("()"));
		}

		//global function
		if(myLink.startsWith("function "))
		{
			// "function strlen" gives "strlen", replacing any name taken from "()".
			functionName = myLink.substring("function".length()).trim();
		}
		else if(myLink.contains("$"))
		{
			// The field name is everything after the first "$": "Foo::$bar" gives "bar".
			int nameStart = myLink.indexOf("$") + 1;
			if(nameStart <= myLink.length())
			{
				//field or variable
				fieldName = myLink.substring(nameStart, myLink.length());
			}
		}
		else
		{
			// A bare name after "::" or the whole link: "Foo::bar" gives "bar".
			unqualifiedName = myLink.substring(doubleColIndex > 0 ? doubleColIndex + 2 : 0, myLink.length());
		}

		if(className == null)
		{
			//no class specified in the link
			if(functionName != null)
			{
				//function
				result = findFunction(functionName);
				if(result == null && myClassName != null && clazz != null)
				{
					result = clazz.findOwnMethodByName(functionName);
				}
			}
			else if(fieldName != null)
			{
				//var
				result = findVariable(fieldName);
				if(result == null && myClassName != null && clazz != null)
				{
					result = clazz.findOwnFieldByName(fieldName, false);
				}
			}
			else if(unqualifiedName != null)
			{
				// Bare names try a context-class method, then a field, then a class, then a global
				// function.
				if(myClassName != null && clazz != null)
				{
					//function or field
					result = clazz.findOwnMethodByName(unqualifiedName);
					if(result == null)
					{
						result = clazz.findOwnFieldByName(unqualifiedName, false);
					}
				}
				if(result == null)
				{
					//class
					result = findClass(unqualifiedName);
				}
				if(result == null)
				{
					//function
					result = findFunction(unqualifiedName);
				}
			}
			else
			{
				return null;
			}
		}
		else
		{
			// With a class, tries its method, then its field with the second argument false, then
			// true; if none matches, the class itself is returned. So "\Foo\Bar" resolves to the
			// class.
			clazz = findClass(className);
			if(clazz != null)
			{
				result = clazz.findOwnMethodByName(functionName == null ? unqualifiedName : functionName);
				if(result == null)
				{
					result = clazz.findOwnFieldByName(fieldName == null ? unqualifiedName : fieldName, false);
				}
				if(result == null)
				{
					result = clazz.findOwnFieldByName(fieldName == null ? unqualifiedName : fieldName, true);
				}
				if(result == null)
				{
					//class
					result = clazz;
				}
			}
		}

		return result;
	}

	@Nullable
	private PhpClass findClass(@NotNull String name)
	{
		//classes
		Collection<PhpClass> classes = new SmartList<PhpClass>(StringUtil.startsWithChar(name, '\\') ? myIndex.getClassesByFQN(name) : myIndex.getClassesByName(name));
		//interfaces
		classes.addAll(StringUtil.startsWithChar(name, '\\') ? myIndex.getInterfacesByFQN(name) : myIndex.getInterfacesByName(name));
		if(classes.size() > 0)
		{
			return classes.toArray(new PhpClass[classes.size()])[0];
		}
		return null;
	}

	@Nullable
	private Function findFunction(@NotNull String name)
	{
		Collection<Function> functions;
		functions = myIndex.getFunctionsByName(name);
		if(functions.size() > 0)
		{
			// When several functions share the name, the first one from the index is used.
			return functions.toArray(new Function[functions.size()])[0];
		}
		return null;
	}

	@Nullable
	private Variable findVariable(@NotNull String name)
	{
		Collection<Variable> variables;
		variables = myIndex.getVariablesByName(name);
		if(variables.size() > 0)
		{
			return variables.toArray(new Variable[variables.size()])[0];
		}
		return null;
	}
}

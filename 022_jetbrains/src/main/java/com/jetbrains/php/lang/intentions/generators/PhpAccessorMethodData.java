/*
 * Holds one generated accessor: the class it is meant for, the PHPDoc comment that came before it,
 * and the method itself. Each is set once in the constructor and read through a getter.
 */
package com.jetbrains.php.lang.intentions.generators;

import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;

public class PhpAccessorMethodData {
	private PhpClass targetClass;
	private PhpDocComment docComment;
	private Method method;

	public PhpAccessorMethodData(PhpClass targetClass, PhpDocComment docComment, Method method) {
		this.targetClass = targetClass;
		this.docComment = docComment;
		this.method = method;
	}

	public PhpDocComment getDocComment() {
		return docComment;
	}

	public Method getMethod() {
		return method;
	}

	public PhpClass getTargetClass() {
		return targetClass;
	}

}

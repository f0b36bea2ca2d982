/*
 * Declares the PHP file-level element type, debug-named "php.FILE", with one shared instance for
 * the PHP language.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.tree.IFileElementType;
import com.jetbrains.php.lang.PhpLanguage;

public class PhpFileElementType extends IFileElementType
{
	public static final PhpFileElementType FILE = new PhpFileElementType(PhpLanguage.INSTANCE);

	public PhpFileElementType(PhpLanguage language)
	{
		super("php.FILE", language);
	}
}

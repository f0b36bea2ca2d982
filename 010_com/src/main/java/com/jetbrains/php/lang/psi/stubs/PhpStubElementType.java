/*
 * Base element type whose instances always belong to the PHP language, so callers supply only a
 * debug name.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.PhpLanguage;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class PhpStubElementType extends IElementType
{
	public PhpStubElementType(@NotNull @NonNls String debugName)
	{
		super(debugName, PhpLanguage.INSTANCE);
	}
}

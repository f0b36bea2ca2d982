/*
 * Stub-backed PHP expression, indexable through PhpIncludeStub without a full parse, that exposes
 * its argument, a file name and the PsiFile it points to, returning null for the parts that can't
 * be determined, plus an error text and a display icon.
 */
package com.jetbrains.php.lang.psi.elements;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.StubBasedPsiElement;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.stubs.PhpIncludeStub;

import javax.swing.Icon;

import org.jetbrains.annotations.Nullable;

public interface Include extends StubBasedPsiElement<PhpIncludeStub>, PhpExpression
{
	public @Nullable
	String getFileName();

	public @Nullable
	PsiFile getIncludedFile();

	public  String getDynamicPath();

	public PsiElement getStaticElement();

	public @Nullable
	String getError();

	public Icon getIcon();

	public @Nullable
	PhpPsiElement getArgument();
}

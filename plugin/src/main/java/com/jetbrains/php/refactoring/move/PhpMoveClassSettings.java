/*
 * Holds the choices for moving one PHP class: the class, the destination namespace, an optional
 * target file, whether to create a new file, and whether the class shares its scope with other
 * classes. The target file is given as a base directory plus a relative path. One of three
 * constructors builds an instance, and it is only read afterwards, as PhpMoveClassProcessor does.
 */
package com.jetbrains.php.refactoring.move;

import com.intellij.psi.PsiDirectory;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.refactoring.PhpFileCreationInfo;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpMoveClassSettings
{
	@NotNull
	private PhpClass myClass;
	@NotNull
	private String myDestinationNamespace;
	/**
	 * Base directory and file path are null whenever no target file was supplied.
	 */
	@Nullable
	private PsiDirectory myBaseDirectory;
	@Nullable
	private String myFilePath;
	private boolean myIsScopeContainsMultipleClasses;
	private boolean myShouldCreateNewFile;

	public PhpMoveClassSettings(@NotNull PhpClass clazz, @NotNull String destinationNamespace, @Nullable PsiDirectory baseDirectory, @Nullable String filePath, boolean shouldCreateNewFile, boolean isScopeContainsMultipleClasses)
	{
		myClass = clazz;
		myDestinationNamespace = destinationNamespace;
		myIsScopeContainsMultipleClasses = isScopeContainsMultipleClasses;
		myBaseDirectory = baseDirectory;
		myFilePath = filePath;
		myShouldCreateNewFile = shouldCreateNewFile;
	}

	/**
	 * Unpacks PhpFileCreationInfo into a base directory and a relative path; a null newFile gives
	 * null for both.
	 */
	public PhpMoveClassSettings(@NotNull PhpClass clazz, @NotNull String destinationNamespace, @Nullable PhpFileCreationInfo newFile, boolean shouldCreateNewFile, boolean isScopeContainsMultipleClasses)
	{
		this(clazz, destinationNamespace, newFile == null ? null : newFile.getBaseDirectory(), newFile == null ? null : newFile.getRelativePath(), shouldCreateNewFile, isScopeContainsMultipleClasses);
	}

	/**
	 * For moves with no target file, so base directory and path are set to null.
	 */
	public PhpMoveClassSettings(@NotNull PhpClass clazz, @NotNull String destinationNamespace, boolean shouldCreateNewFile, boolean isScopeContainsMultipleClasses)
	{
		myClass = clazz;
		myDestinationNamespace = destinationNamespace;
		myIsScopeContainsMultipleClasses = isScopeContainsMultipleClasses;
		myBaseDirectory = null;
		myFilePath = null;
		myShouldCreateNewFile = shouldCreateNewFile;
	}

	@NotNull
	public PhpClass getClassForRefactoring()
	{
		return myClass;
	}

	@NotNull
	public String getDestinationNamespace()
	{
		return myDestinationNamespace;
	}

	@Nullable
	public PsiDirectory getBaseDirectory()
	{
		return myBaseDirectory;
	}

	@Nullable
	public String getFilePath()
	{
		return myFilePath;
	}

	public boolean shouldCreateNewFile()
	{
		return myShouldCreateNewFile;
	}

	public boolean isScopeContainsMultipleFiles()
	{
		// Returns the same flag as isScopeContainsMultipleClasses, the
		// isScopeContainsMultipleClasses constructor argument.
		return myIsScopeContainsMultipleClasses;
	}

	/**
	 * Whether the class's scope holds other classes too, so that only this class is taken out.
	 */
	public boolean isScopeContainsMultipleClasses()
	{
		return myIsScopeContainsMultipleClasses;
	}

	/**
	 * Whether the class is extracted from its shared scope into a new file of its own.
	 */
	public boolean isExtractClassOptionEnabled()
	{
		// Both flags must be set. For example, shouldCreateNewFile true with a class alone in its
		// scope gives false.
		return myShouldCreateNewFile && myIsScopeContainsMultipleClasses;
	}
}

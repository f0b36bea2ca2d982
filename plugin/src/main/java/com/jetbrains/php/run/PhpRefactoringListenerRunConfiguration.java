/*
 * A run configuration base that keeps stored file-system paths in its settings up to date when a
 * file or directory they point to is renamed or moved. For a refactored element it compares the
 * element's absolute path with each path returned by getPathsToUpdate. For each match it builds a
 * listener that rewrites the path through its PhpRefValue accessor. Subclasses add paths by
 * overriding getPathsToUpdate, whose base version covers only the working directory.
 */
package com.jetbrains.php.run;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.RefactoringListenerProvider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.util.PsiUtilBase;
import com.intellij.refactoring.listeners.RefactoringElementAdapter;
import com.intellij.refactoring.listeners.RefactoringElementListener;
import com.intellij.refactoring.listeners.RefactoringElementListenerComposite;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpRefactoringListenerRunConfiguration<S extends PhpRunConfigurationSettings> extends PhpRunConfiguration<S>
		implements RefactoringListenerProvider
{
	protected PhpRefactoringListenerRunConfiguration(Project project, ConfigurationFactory factory, String name)
	{
		super(project, factory, name);
	}

	/**
	 * Returns null when no stored path is affected. It returns the listener itself for one match,
	 * and a composite that notifies every listener for several.
	 */
	@Nullable
	public RefactoringElementListener getRefactoringElementListener(final PsiElement element)
	{
		final VirtualFile fileOrDir = PsiUtilBase.asVirtualFile(element);
		if(fileOrDir == null)
		{
			return null;
		}

		final List<PhpRefValue<String>> pathsToUpdate = getPathsToUpdate();

		final String fileOrDirPath = new File(fileOrDir.getPath()).getAbsolutePath();

		final List<RefactoringElementListener> listeners = new ArrayList<RefactoringElementListener>();
		for(PhpRefValue<String> pathRef : pathsToUpdate)
		{
			final String pathToUpdate = pathRef.getValue();
			// Unset paths are skipped, so an empty working directory never matches anything.
			if(StringUtil.isEmpty(pathToUpdate))
			{
				continue;
			}
			final String pathToUpdateAbsolutePath = new File(pathToUpdate).getAbsolutePath();
			if(fileOrDir.isDirectory())
			{
				// A directory matches its own path and anything beneath it; the remainder after
				// the directory path is kept as a suffix to re-append after the move.
				if(pathToUpdateAbsolutePath.startsWith(fileOrDirPath))
				{
					final String suffix = pathToUpdateAbsolutePath.substring(fileOrDirPath.length());
					// Rejects plain string-prefix matches. For directory "/a/lib" and stored path
					// "/a/library" the suffix "rary" does not start with a separator, so it is
					// skipped. "/a/lib/x" gives "/x" and matches.
					if(!StringUtil.isEmpty(suffix) && !FileUtil.toSystemIndependentName(suffix).startsWith("/"))
					{
						continue;
					}
					listeners.add(createRenameListener(pathRef, suffix));
				}
			}
			else
			{
				// A file only matches a stored path that is exactly equal, so no suffix is needed.
				if(Comparing.equal(fileOrDirPath, pathToUpdateAbsolutePath))
				{
					listeners.add(createRenameListener(pathRef, null));
				}
			}
		}

		if(listeners.isEmpty())
		{
			return null;
		}
		else if(listeners.size() == 1)
		{
			return listeners.get(0);
		}
		else
		{
			RefactoringElementListenerComposite compositeListener = new RefactoringElementListenerComposite();
			for(RefactoringElementListener listener : listeners)
			{
				compositeListener.addListener(listener);
			}
			return compositeListener;
		}
	}

	/**
	 * On rename or move, the stored path becomes the element's new location plus the saved suffix.
	 * On undo, the old qualified name plus the suffix is written back.
	 */
	private static RefactoringElementAdapter createRenameListener(@NotNull final PhpRefValue<String> pathRef, @Nullable final String pathSuffix)
	{
		return new RefactoringElementAdapter()
		{
			@Override
			public void elementRenamedOrMoved(@NotNull final PsiElement newElement)
			{
				final VirtualFile virtualFile = ((PsiFileSystemItem) newElement).getVirtualFile();
				if(virtualFile == null)
				{
					return;
				}
				// Converted to system-dependent separators, matching how the stored paths are
				// compared through java.io.File.
				final String newFileOrDirName = FileUtil.toSystemDependentName(virtualFile.getPath());
				pathRef.setValue(StringUtil.isEmpty(pathSuffix) ? newFileOrDirName : newFileOrDirName + pathSuffix);
			}

			@Override
			public void undoElementMovedOrRenamed(@NotNull final PsiElement newElement, @NotNull final String oldQualifiedName)
			{
				pathRef.setValue(StringUtil.isEmpty(pathSuffix) ? oldQualifiedName : oldQualifiedName + pathSuffix);
			}
		};
	}

	/**
	 * Builds a new list on every call. The accessors read and write the settings when invoked, not
	 * when created, so a listener always updates the current settings object.
	 */
	@NotNull
	protected List<PhpRefValue<String>> getPathsToUpdate()
	{
		final ArrayList<PhpRefValue<String>> pathsToUpdate = new ArrayList<PhpRefValue<String>>();
		pathsToUpdate.add(new PhpRefValue<String>()
		{
			@Override
			public String getValue()
			{
				return getSettings().getWorkingDirectory();
			}

			@Override
			public void setValue(final String newValue)
			{
				getSettings().setWorkingDirectory(newValue);
			}
		});
		return pathsToUpdate;
	}

	/**
	 * A getter and setter pair that lets the listener code update one settings field without
	 * knowing which field it is.
	 */
	public interface PhpRefValue<T>
	{
		@Nullable
		T getValue();

		void setValue(@Nullable T newValue);
	}
}

/*
 * Supplies coverage text for PHP files and directories on top of the IDE's simple line-based
 * coverage annotator, and is obtained per project as a service. Directory strings come from the
 * base class and are only logged here. File strings are built from line counts and dropped when
 * nothing is counted or covered.
 */
package com.jetbrains.php.phpunit.coverage;

import com.intellij.coverage.BaseCoverageAnnotator;
import com.intellij.coverage.CoverageDataManager;
import com.intellij.coverage.CoverageSuitesBundle;
import com.intellij.coverage.SimpleCoverageAnnotator;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDirectory;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpCoverageAnnotator extends SimpleCoverageAnnotator
{
	private static final Logger LOG = Logger.getInstance("#com.jetbrains.php.phpunit.coverage.PhpCoverageAnnotator");
	private static final String LINES_SUFFIX = "% lines";

	public static PhpCoverageAnnotator getInstance(Project project)
	{
		// Looks up the project-level service instance rather than constructing a new one.
		return ServiceManager.getService(project, PhpCoverageAnnotator.class);
	}

	public PhpCoverageAnnotator(Project project)
	{
		super(project);
	}

	/**
	 * Files absent from the report get a fresh FileCoverageInfo without their contents being read.
	 */
	protected BaseCoverageAnnotator.FileCoverageInfo fillInfoForUncoveredFile(@NotNull File file)
	{
		return new FileCoverageInfo();
	}

	@Override
	@Nullable
	public String getDirCoverageInformationString(@NotNull final PsiDirectory directory, @NotNull final CoverageSuitesBundle currentSuite, @NotNull final CoverageDataManager manager)
	{
		String coverageResult = super.getDirCoverageInformationString(directory, currentSuite, manager);
		if (LOG.isDebugEnabled())
		{
			LOG.debug("Covered " + coverageResult + " in " + directory.getVirtualFile().getPath());
		}
		return coverageResult;
	}

	@Nullable
	protected String getLinesCoverageInformationString(@NotNull FileCoverageInfo info)
	{
		// Returns null when either count is zero; otherwise appends the suffix to
		// calcCoveragePercentage's value, so 40 becomes "40% lines".
		return (info.totalLineCount == 0 || info.coveredLineCount == 0) ? null :  calcCoveragePercentage(info) + LINES_SUFFIX;
	}
}

/*
 * Chooses how coverage results are handled for a PHP interpreter and defines what a handler must
 * do: turn a coverage file path into one usable locally, and attach coverage collection to a
 * running process. A remote interpreter manager may supply its own handler for the interpreter
 * data. Otherwise a shared local handler is returned, which leaves paths unchanged and delegates
 * attaching to the IDE's coverage helper.
 */
package com.jetbrains.php.phpunit.coverage;

import com.intellij.coverage.CoverageHelper;
import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.config.interpreters.PhpSdkAdditionalData;
import com.jetbrains.php.run.PhpRunConfiguration;
import com.jetbrains.php.run.remote.PhpRemoteInterpreterManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpCoverageResultManager
{
	@NotNull
	public static PhpCoverageResultManager getCoverageResultManager(@NotNull PhpSdkAdditionalData data)
	{
		PhpRemoteInterpreterManager manager = PhpRemoteInterpreterManager.getInstance();
		// The remote manager may be absent, or may return null for this interpreter data; both
		// cases fall back to the local handler.
		if(manager != null)
		{
			PhpCoverageResultManager coverageManager = manager.getCoverageResultManager(data);
			if(coverageManager != null)
			{
				return coverageManager;
			}
		}
		return PhpLocalCoverageResultManager.myInstance;
	}

	@NotNull
	public abstract String processCoverageFile(@NotNull String localPath);

	public abstract void attachToProcess(@NotNull Project project, @NotNull PhpRunConfiguration runConfiguration, @NotNull ProcessHandler handler, @Nullable RunnerSettings runnerSettings);

	private static class PhpLocalCoverageResultManager extends PhpCoverageResultManager
	{
		/**
		 * A single stateless instance is shared by every caller that falls back to local handling.
		 */
		private static final PhpLocalCoverageResultManager myInstance = new PhpLocalCoverageResultManager();

		@Override
		@NotNull
		public String processCoverageFile(@NotNull String localPath)
		{
			// The given path is returned as is, with no copying or conversion.
			return localPath;
		}

		@Override
		public void attachToProcess(@NotNull Project project, @NotNull PhpRunConfiguration configuration, @NotNull ProcessHandler handler, @Nullable RunnerSettings runnerSettings)
		{
			// Attaching is delegated entirely to CoverageHelper; the project argument is not used
			// here.
			CoverageHelper.attachToProcess(configuration, handler, runnerSettings);
		}
	}
}

/*
 * Runs PHP command lines and collects their output, either through the remote interpreter manager
 * for remote SDKs or locally under a cancellable modal progress. It also builds the console
 * filters that link PHP errors, PHPUnit output and Xdebug call stacks to project files. Bundled
 * helper scripts are read from "/scripts/" classpath resources and written into the system temp
 * directory under an "ide-" prefixed name. File writes go through getScriptFile, which hops to the
 * event dispatch thread and takes a write action, so callers get a VirtualFile that the VFS
 * already knows about.
 */
package com.jetbrains.php.run;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.filters.Filter;
import com.intellij.execution.process.CapturingProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.remote.RemoteSdkAdditionalData;
import com.intellij.util.ResourceUtil;
import com.jetbrains.php.config.commandLine.PhpCommandSettings;
import com.jetbrains.php.config.interpreters.PhpSdkAdditionalData;
import com.jetbrains.php.config.interpreters.PhpSdkHelpersManager;
import com.jetbrains.php.phpunit.PhpUnitExecutionUtil;
import com.jetbrains.php.run.filters.PhpErrorMessageFilter;
import com.jetbrains.php.run.filters.PhpUnitFilter;
import com.jetbrains.php.run.filters.XdebugCallStackFilter;
import com.jetbrains.php.run.remote.PhpRemoteInterpreterManager;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpExecutionUtil
{
	/**
	 * Prepended to every helper script name for its temp copy, so a resource "x.php" is written as
	 * "ide-x.php".
	 */
	public static final String IDE_HELPER_SCRIPT_PREFIX = "ide-";
	private static final Logger LOG = Logger.getInstance("#com.jetbrains.php.run.PhpExecutionUtil");

	private PhpExecutionUtil()
	{
	}

	/**
	 * For remote SDK data the whole run is delegated to the remote manager. Otherwise the process
	 * runs inside a cancellable modal progress. Exceptions cannot leave the Runnable, so they
	 * travel out through a Ref and are rethrown here.
	 */
	@NotNull
	public static ProcessOutput getProcessOutput(@NotNull final Project project, @Nullable final PhpSdkAdditionalData additionalData, @NotNull final GeneralCommandLine commandLine,
												 @NotNull final String progressTitle, @Nullable final JComponent parentComponent, final int timeout) throws ExecutionException
	{
		if(additionalData instanceof RemoteSdkAdditionalData)
		{
			final PhpRemoteInterpreterManager manager = PhpRemoteInterpreterManager.getInstance();
			if(manager == null)
			{
				throw new ExecutionException("Remote interpreter can't be executed. Please enable the PHP Remote Interpreter plugin.");
			}
			try
			{
				return manager.getProcessOutput(project, additionalData, commandLine, progressTitle, parentComponent);
			}
			catch(InterruptedException e)
			{
				// The remote call can be interrupted; that is surfaced to callers as an
				// ExecutionException so they handle one exception type.
				throw new ExecutionException(e);
			}
		}
		// Lambda-captured locals must be effectively final, so results are passed back through
		// mutable Ref holders.
		final Ref<ExecutionException> exception = new Ref<ExecutionException>(null);
		final Ref<ProcessOutput> outputRef = new Ref<ProcessOutput>(null);

		ProgressManager.getInstance().runProcessWithProgressSynchronously((Runnable) () -> {
			final CapturingProcessHandler myHandler;
			try
			{
				myHandler = new CapturingProcessHandler(commandLine);
				final ProgressIndicator indicator = ProgressManager.getInstance().getProgressIndicator();
				// With an indicator the run follows the progress' cancel button; only without one
				// does the timeout argument, in milliseconds, bound the run.
				if(indicator != null)
				{
					outputRef.set(myHandler.runProcessWithProgressIndicator(indicator));
				}
				else
				{
					outputRef.set(myHandler.runProcess(timeout));
				}
			}
			catch(ExecutionException e)
			{
				outputRef.set(null);
				exception.set(e);
			}
		}, progressTitle, true, project, parentComponent);
		// Rethrows the failure on the calling thread once the progress has finished.
		if(!exception.isNull())
		{
			throw exception.get();
		}
		return outputRef.get();
	}

	/**
	 * A new array of three fresh filters is built on each call, all sharing the same path mapper
	 * so reported paths are translated the same way.
	 */
	public static Filter[] getConsoleMessageFilters(@NotNull final Project project, @NotNull final PhpPathMapper pathMapper)
	{
		return new Filter[]{new PhpErrorMessageFilter(project, pathMapper), new PhpUnitFilter(project, pathMapper), new XdebugCallStackFilter(project, pathMapper)};
	}

	public static void addMessageFilters(@NotNull final Project project, @NotNull final ConsoleView consoleView, @NotNull final PhpPathMapper pathMapper)
	{
		final Filter[] filters = getConsoleMessageFilters(project, pathMapper);
		for(Filter filter : filters)
		{
			consoleView.addMessageFilter(filter);
		}
	}

	/**
	 * Despite the name, the result is a file path, not script text. Remote commands get the helper
	 * via the SDK's helpers manager. Local ones read "/scripts/<name>" through resourceHolder's
	 * class loader and copy it to the temp directory. An IOException is rethrown unchecked.
	 */
	public static String loadHelperScriptAndGetText(@NotNull final Project project, @NotNull final String scriptName, @Nullable final PhpCommandSettings command, @NotNull final Class resourceHolder)
			throws ExecutionException
	{
		if(command != null && command.isRemote())
		{
			final PhpRemoteInterpreterManager manager = PhpRemoteInterpreterManager.getInstance();
			if(manager == null)
			{
				throw new ExecutionException("Remote interpreter can't be executed. Please enable the PHP Remote Interpreter plugin.");
			}
			try
			{
				final PhpSdkAdditionalData data = command.getAdditionalData();
				// A remote command is expected to carry its SDK additional data; the helpers
				// manager is looked up from it.
				assert data != null;
				return PhpSdkHelpersManager.getHelpersManager(data).getHelperScript(project, scriptName, null);
			}
			catch(InterruptedException e)
			{
				throw new ExecutionException(e);
			}
		}

		try
		{
			final URL resource = resourceHolder.getResource("/scripts/" + scriptName);
			final String scriptText = ResourceUtil.loadText(resource);
			return PhpExecutionUtil.getScriptFile(PhpExecutionUtil.getHelperScriptFileName(scriptName), scriptText).getPath();
		}
		catch(IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Writes scriptText into the temp directory under scriptFileName, replacing the content of any
	 * file already there. invokeAndWait blocks until the write is done, and an IOException is
	 * turned into an ExecutionException carrying only its message.
	 */
	@NotNull
	public static VirtualFile getScriptFile(@NotNull final String scriptFileName, @NotNull final String scriptText) throws ExecutionException
	{
		final Ref<IOException> error = new Ref<IOException>();
		final Ref<VirtualFile> scriptVirtualFile = new Ref<VirtualFile>();
		final Runnable runnable = () -> {
			// Refreshing first lets the VFS see the temp directory even if it was never loaded
			// before.
			final VirtualFile tempDir = LocalFileSystem.getInstance().refreshAndFindFileByPath(FileUtil.getTempDirectory());
			LOG.assertTrue(tempDir != null);
			ApplicationManager.getApplication().runWriteAction((Runnable) () -> {
				try
				{
					final VirtualFile createdXmlFile = tempDir.findOrCreateChildData(PhpExecutionUtil.class, scriptFileName);
					if(createdXmlFile == null)
					{
						throw new IOException("Can't create file " + scriptFileName);
					}
					VfsUtil.saveText(createdXmlFile, scriptText);
					scriptVirtualFile.set(createdXmlFile);
				}
				catch(IOException e)
				{
					error.set(e);
				}
			});
		};

		ApplicationManager.getApplication().invokeAndWait(runnable);
		if(!error.isNull())
		{
			throw new ExecutionException(error.get().getMessage());
		}
		final VirtualFile file = scriptVirtualFile.get();
		LOG.assertTrue(file != null);
		return file;
	}

	/**
	 * Always resolves the resource against PhpUnitExecutionUtil's class loader, unlike
	 * loadHelperScriptAndGetText, which takes the holder class as a parameter.
	 */
	public static String getHelperScriptText(@NotNull final String helperScriptName)
	{
		try
		{
			final URL resource = PhpUnitExecutionUtil.class.getResource("/scripts/" + helperScriptName);
			return ResourceUtil.loadText(resource);
		}
		catch(IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * When the "php.scripts.path" system property is set and already contains the script, that
	 * file is returned unchanged. Otherwise the bundled text is copied to the temp directory as
	 * "ide-<name>".
	 */
	@NotNull
	public static VirtualFile getHelperScriptFile(@NotNull final String helperScriptName) throws ExecutionException
	{
		final String scriptsPath = System.getProperty("php.scripts.path");
		if(scriptsPath != null)
		{
			// an existing script in the directory given by the system property takes precedence
			final String absoluteScriptsPath = new File(scriptsPath).getAbsolutePath();
			final VirtualFile scriptsDirectory = LocalFileSystem.getInstance().findFileByPath(absoluteScriptsPath);
			LOG.assertTrue(scriptsDirectory != null);

			final VirtualFile existingScript = scriptsDirectory.findChild(helperScriptName);
			if(existingScript != null)
			{
				return existingScript;
			}
		}

		final String helperScriptText = getHelperScriptText(helperScriptName);
		final VirtualFile scriptFile = getScriptFile(getHelperScriptFileName(helperScriptName), helperScriptText);
		return scriptFile;
	}

	@NotNull
	public static String getHelperScriptFileName(@NotNull final String helperScriptName)
	{
		return IDE_HELPER_SCRIPT_PREFIX + helperScriptName;
	}

	/**
	 * Gives the path getScriptFile would write for this helper without creating it, e.g. "x.php"
	 * becomes "<temp dir><separator>ide-x.php".
	 */
	@NotNull
	public static String getHelperScriptFilePath(@NotNull final String helperScriptName)
	{
		return FileUtil.getTempDirectory() + File.separator + getHelperScriptFileName(helperScriptName);
	}
}

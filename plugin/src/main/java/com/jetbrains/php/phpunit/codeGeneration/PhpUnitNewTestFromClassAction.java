/*
 * Menu action that creates a PHPUnit test for a class, choosing which test-creation template to
 * use from the PHPUnit version cached for the settings of the project's interpreter.
 */
package com.jetbrains.php.phpunit.codeGeneration;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.PhpTestFrameworkVersionDetector;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.phpunit.PhpUnitSettings;
import com.jetbrains.php.phpunit.PhpUnitSettingsManager;
import com.jetbrains.php.testFramework.PhpTestCreateInfo;
import com.jetbrains.php.testFramework.PhpTestFrameworkVersionCache;
import com.jetbrains.php.testFramework.PhpUnit6TestCreateInfo;
import com.jetbrains.php.testFramework.PhpUnitTestCreateInfo;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUnitNewTestFromClassAction extends PhpNewTestAction
{
	public PhpUnitNewTestFromClassAction()
	{
		// The public no-argument constructor supplies the localized name, description and PHPUnit
		// icon, while subclasses can pass their own through the protected constructor.
		this(PhpBundle.message("actions.new.phpunit.class.action.name"), PhpBundle.message("actions.new.phpunit.class.action.description"), PhpIcons.PHPUNIT);
	}

	protected PhpUnitNewTestFromClassAction(@NotNull String actionName, @NotNull String description, @NotNull
	Icon icon)
	{
		super(actionName, description, icon);
	}

	@Nullable
	@Override
	protected PhpTestCreateInfo getDefaultTestCreateInfo(@NotNull Project project)
	{
		PhpInterpreter interpreter = PhpProjectConfigurationFacade.getInstance(project).getInterpreter();
		// Settings are looked up for the project's current interpreter and are null when none
		// match it.
		PhpUnitSettings phpUnitSettings = PhpUnitSettingsManager.getInstance(project).getSettingsByInterpreter(interpreter);
		if(phpUnitSettings != null)
		{
			final String version = PhpTestFrameworkVersionCache.getCache(project, phpUnitSettings);
			// A null or empty cached version, or one that versionCompare ranks below 6.0.0 (such
			// as 5.7.0), selects the older template. Any other version, such as 6.2.0, selects the
			// PhpUnit6 one.
			if(!StringUtil.isNotEmpty(version) || PhpTestFrameworkVersionDetector.versionCompare(version, "6.0.0") < 0)
			{
				return PhpUnitTestCreateInfo.INSTANCE;
			}
			return PhpUnit6TestCreateInfo.INSTANCE;
		}
		// Without settings for the interpreter, the older template is the default.
		return PhpUnitTestCreateInfo.INSTANCE;
	}
}

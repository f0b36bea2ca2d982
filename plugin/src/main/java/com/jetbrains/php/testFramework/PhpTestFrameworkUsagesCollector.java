package com.jetbrains.php.testFramework;

import com.jetbrains.php.testFramework.statistics.PhpTestFrameworkLegacyUsagesCollector;

/**
 * The test framework usages collector under the name the version collector extends: reports each
 * framework's configurations as {@link PhpTestFrameworkLegacyUsagesCollector} does.
 */
public class PhpTestFrameworkUsagesCollector extends PhpTestFrameworkLegacyUsagesCollector {
}

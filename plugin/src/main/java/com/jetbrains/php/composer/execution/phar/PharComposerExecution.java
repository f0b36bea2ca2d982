package com.jetbrains.php.composer.execution.phar;

import com.jetbrains.php.composer.execution.ComposerExecution;

/**
 * The Composer execution that runs a composer.phar file with a PHP interpreter. The usage
 * statistics name it among the known executions; how it runs the phar is not shown by any file.
 */
public abstract class PharComposerExecution implements ComposerExecution {
}

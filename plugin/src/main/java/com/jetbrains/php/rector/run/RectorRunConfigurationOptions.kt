/*
 * Stores a Rector run configuration's paths, config path and extra options as persisted state,
 * which the settings editor reads and writes.
 */
package com.jetbrains.php.rector.run

import com.intellij.execution.configurations.LocatableRunConfigurationOptions

class RectorRunConfigurationOptions : LocatableRunConfigurationOptions() {
    /**
     * Empty by default, in which case a newly built editor shows the guessed project directory
     * instead.
     */
    var pathsToProcess: MutableList<String> by list<String>()
    var rectorConfigPath: String? by string("")
    var additionalOptions: String? by string("")
}

package com.jetbrains.php

/** One package requirement of a new project's composer.json: the package name and its version constraint. */
data class ComposerDependency(var name: String, var version: String)

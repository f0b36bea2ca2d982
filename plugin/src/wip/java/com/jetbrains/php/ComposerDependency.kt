package com.jetbrains.php

/**
 * A package that the new project's composer.json requires: its name and version constraint, as edited in a row of
 * the dependencies table.
 */
data class ComposerDependency(var name: String, var version: String)

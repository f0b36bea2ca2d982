// Stand-in for the IDE platform's ArgsParser: the "--name value" and "--flag" arguments of a command-line command.
package com.intellij.platform.util

class ArgsParser(private val args: List<String>) {
  /** The value after "--name", or null. */
  fun option(name: String): String? = args.indexOf("--$name").takeIf { it >= 0 && it + 1 < args.size }?.let { args[it + 1] }

  /** Every value after a "--name". */
  fun options(name: String): List<String> = args.indices.filter { args[it] == "--$name" && it + 1 < args.size }.map { args[it + 1] }

  fun flag(name: String): Boolean = "--$name" in args
}

/*
 * Builds sh scripts that compile Xdebug from a downloaded .tgz archive and install the resulting
 * xdebug.so into PHP. Each public function passes a command generator to prepareScript, which adds
 * a shared prelude with exit and cleanup traps. The full installation script runs the build
 * commands, then the copy and ini-update commands.
 */
package com.jetbrains.php.debug.xdebug.install

import com.intellij.util.system.OS
import java.nio.file.Path
import kotlin.io.path.absolutePathString

@Suppress("HardCodedStringLiteral")
fun XdebugDownloader.getUnzipAndBuildScript(archivePath: Path) = prepareScript(archivePath) { dir -> getUnzipAndBuildCommands(archivePath, dir) }

fun XdebugDownloader.getXdebugMovementAndConfigUpdateScript(archivePath: Path) = prepareScript(archivePath) { dir -> getXdebugMovementAndConfigUpdateCommands(dir) }

@Suppress("HardCodedStringLiteral")
fun XdebugDownloader.getInstallationScript(archivePath: Path) = prepareScript(archivePath) { dir -> getInstallationCommands(archivePath, dir) }

private fun prepareScript(archivePath: Path, scriptGenerator: (String) -> String): String {
  // The build directory is the archive path without its .tgz suffix, so /tmp/xdebug.tgz gives
  // /tmp/xdebug. Names without that suffix are used unchanged.
  val dir = archivePath.absolutePathString().removeSuffix(".tgz")
  val script = scriptGenerator(dir)

  return """
${getScriptPrerequisites(archivePath, dir)}
  
$script
""".trimIndent()
}

/**
 * Because of set -e, the first failing command ends the script. The EXIT trap then deletes the
 * archive and build directory only on a nonzero status, while an interrupt always triggers
 * cleanup.
 */
private fun getScriptPrerequisites(archivePath: Path, dir: String) =
  """
  #!/bin/sh
  set -e

  cleanup() {
      if [ -f "$archivePath" ]; then
          rm -f "$archivePath"
      fi
      if [ -d "$dir" ]; then
          rm -R "$dir"
      fi
  }

  trap cleanup INT
  trap '[ $? -ne 0 ] && cleanup' EXIT
""".trimIndent()

@Suppress("HardCodedStringLiteral")
private fun XdebugDownloader.getInstallationCommands(archivePath: Path, dir: String): String {
  return """
${getUnzipAndBuildCommands(archivePath, dir)}
  
${getXdebugMovementAndConfigUpdateCommands(dir)}
""".trimIndent()
}

@Suppress("HardCodedStringLiteral")
private fun XdebugDownloader.getUnzipAndBuildCommands(archivePath: Path, dir: String): String {
  val files = myDownloadedFile
  val isDirectory = files?.parent?.toNioPath()
  // On Linux, configure also gets --enable-xdebug. The php-config path is myPhpHomePath with its
  // trailing php replaced, so /usr/bin/php becomes /usr/bin/php-config.
  val xdebugEnabling = if (OS.CURRENT == OS.Linux) "--enable-xdebug " else ""
  return """
          ROOT="$isDirectory"

          tar -xvzf "$archivePath" --directory "${'$'}ROOT"
          cd "$dir"
          
          phpize
          ./configure ${xdebugEnabling}--with-php-config=${myPhpHomePath.replaceFirst("php$".toRegex(), "php-config")}
          make
      """.trimIndent()
}

@Suppress("HardCodedStringLiteral")
private fun XdebugDownloader.getXdebugMovementAndConfigUpdateCommands(dir: String): String {
  // Re-trapping EXIT makes cleanup run even on success, so the archive and build directory are
  // removed once xdebug.so is copied. The ini line is appended only when it is not already the
  // file's last line.
  return """
      trap cleanup EXIT
  
      PATH_TO_XDEBUG_SO="$directory"
      ZEND_EXTENSION='$phpIniLine'
      FILE="$phpiniPath"
  
      sudo mkdir -p "${'$'}(dirname "${'$'}FILE")"
      sudo mkdir -p "${'$'}PATH_TO_XDEBUG_SO"
  
      if [ -f "${'$'}PATH_TO_XDEBUG_SO/xdebug.so" ]; then
          sudo rm "${'$'}PATH_TO_XDEBUG_SO/xdebug.so"
      fi
  
      sudo cp "$dir/modules/xdebug.so" "${'$'}PATH_TO_XDEBUG_SO"
      if [ ! -f "${'$'}{FILE}" ]; then
        sudo touch "${'$'}{FILE}"
      fi
      LAST_LINE=${'$'}(tail -n 1 "${'$'}{FILE}")
      if [ "${'$'}LAST_LINE" != "${'$'}{ZEND_EXTENSION}" ]; then
        echo "${'$'}{ZEND_EXTENSION}" | sudo tee -a "${'$'}{FILE}"
      fi
  """.trimIndent()
}

/*
 * Builds the word-ID index for PHP files and tells the platform where a prebuilt copy of that
 * index lives. Indexing is handed to a default indexer built around the words scanner registered
 * for PHP. The index version follows the PHP stub version. The root folder depends on how the PHP
 * plugin is installed.
 */
package com.jetbrains.php.lang.findUsages

import com.intellij.ide.plugins.PluginManager
import com.intellij.index.PrebuiltIndexAwareIdIndexer
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.PathManager
import com.intellij.lang.findUsages.LanguageFindUsages
import com.intellij.psi.impl.cache.impl.id.IdIndexEntry
import com.intellij.psi.impl.cache.impl.id.IdIndexer
import com.intellij.psi.impl.cache.impl.id.IdTableBuilding
import com.intellij.util.indexing.FileContent
import com.jetbrains.php.lang.PhpFileType
import com.jetbrains.php.lang.PhpLanguage
import com.jetbrains.php.lang.psi.stubs.PhpFileElementType
import java.io.File

class PhpIdIndexer : PrebuiltIndexAwareIdIndexer() {
  override val dirName: String get() = PhpFileType.INSTANCE.name
  /**
   * Created lazily on the first map call; the !! requires a words scanner to be registered for
   * PHP.
   */
  private val myIndexer: IdIndexer by lazy { IdTableBuilding.createDefaultIndexer(LanguageFindUsages.getWordsScanner(PhpLanguage.INSTANCE)!!) }

  override fun idIndexMap(inputData: FileContent): Map<IdIndexEntry, Int> {
    return myIndexer.map(inputData)
  }

  override fun indexRoot(): File = indexRoot

  override fun getVersion(): Int {
    // Ties this index's version to the stub version, so any change to the stub version also
    // changes this index's version.
    return PhpFileElementType.FILE.phpStubVersion
  }

  companion object {
    val indexRoot: File
      get() {
        // Requires the plugin with phpPluginId to be enabled, or !! throws. For example, a bundled
        // plugin in an internal build gives <home>/out/php-stubs/php/index. A bundled plugin
        // otherwise uses the pre-installed plugins folder. An unbundled plugin uses the user
        // plugins folder.
        val pluginsPath = run {
          val phpPlugin = PluginManager.getInstance().findEnabledPlugin(phpPluginId)!!
          if (phpPlugin.isBundled) {
            if (ApplicationManager.getApplication().isInternal) {
              PathManager.getHomePath() + "/out/php-stubs"
            }
            else {
              PathManager.getPreInstalledPluginsPath()
            }
          }
          else {
            PathManager.getPluginsPath()
          }
        }
        return File(pluginsPath, "php/index")
      }
  }
}

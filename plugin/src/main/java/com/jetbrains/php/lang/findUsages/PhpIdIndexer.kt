/*
 * Builds the PHP word/ID index, while the base class can draw on a prebuilt index stored on disk.
 * Mapping a file is delegated to a default indexer built from the PHP find-usages words scanner.
 * getIndexRoot picks the directory holding the prebuilt data from how the PHP plugin is installed.
 */
package com.jetbrains.php.lang.findUsages

import com.intellij.ide.plugins.IdeaPluginDescriptor
import com.intellij.ide.plugins.PluginManager
import com.intellij.index.PrebuiltIndexAwareIdIndexer
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.extensions.PluginId
import com.intellij.psi.impl.cache.impl.id.IdIndexEntry
import com.intellij.psi.impl.cache.impl.id.IdIndexer
import com.intellij.psi.impl.cache.impl.id.IdTableBuilding
import com.intellij.lang.findUsages.LanguageFindUsages
import com.intellij.util.indexing.FileContent
import com.jetbrains.php.lang.PhpFileType
import com.jetbrains.php.lang.PhpLanguage
import java.io.File

class PhpIdIndexer : PrebuiltIndexAwareIdIndexer() {

  /**
   * The indexer is built lazily, on the first map call. The !! operators throw if PHP has no
   * find-usages provider or that provider has no words scanner.
   */
  private val myIndexer: IdIndexer by lazy {
    val findUsagesProvider = LanguageFindUsages.INSTANCE.forLanguage(PhpLanguage.INSTANCE)!!
    val wordsScanner = findUsagesProvider.wordsScanner!!
    IdTableBuilding.createDefaultIndexer(wordsScanner)
  }

  override fun indexRoot(): File {
    return getIndexRoot()
  }

  override fun getDirName(): String {
    return PhpFileType.INSTANCE.name
  }

  /**
   * Delegates to the lazily built default indexer, so the entries come from the PHP words scanner.
   */
  override fun idIndexMap(inputData: FileContent): MutableMap<IdIndexEntry, Int> {
    return myIndexer.map(inputData)
  }

  companion object {
    fun getIndexRoot(): File {
      // The !! on the next line throws if no plugin with this id is registered.
      val plugin: IdeaPluginDescriptor? = PluginManager.getPlugin(PluginId.getId("com.jetbrains.php"))
      // Bundled in an internal build gives <home>/out/php-stubs. Bundled otherwise gives the
      // preinstalled plugins path. Not bundled gives the plugins path. Each result gets php/index
      // appended.
      val appRoot = File(if (plugin!!.isBundled) if (ApplicationManager.getApplication().isInternal)
        PathManager.getHomePath() + "/out/php-stubs"
      else
        PathManager.getPreInstalledPluginsPath()
      else
        PathManager.getPluginsPath())
      return File(appRoot, "php/index")
    }
  }
}

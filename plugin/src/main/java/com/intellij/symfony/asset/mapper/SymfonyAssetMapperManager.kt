package com.intellij.symfony.asset.mapper

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.guessProjectDir
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import com.intellij.psi.util.PsiTreeUtil
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression
import com.jetbrains.php.lang.psi.elements.ConstantReference
import com.jetbrains.php.lang.psi.elements.PhpReturn
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression

/**
 * Where the Symfony AssetMapper files of a project lie (the assets directory, its vendor directory and importmap.php,
 * all relative to the project directory) and which modules importmap.php lists.
 */
@Service(Service.Level.PROJECT)
class SymfonyAssetMapperManager(private val project: Project) {
  val assetsDir: VirtualFile?
    get() = findFile("assets")

  val assetsVendorDir: VirtualFile?
    get() = findFile("assets/vendor")

  val importMap: VirtualFile?
    get() = findFile("importmap.php")

  /** The file at that path below the project directory, or null. */
  fun findFile(relativePath: String): VirtualFile? = project.guessProjectDir()?.findFileByRelativePath(relativePath)

  /**
   * The modules of importmap.php by name, each with its options ("path", "version", "url", "downloaded_to" ...):
   * strings, booleans and nested arrays as maps. Empty when there is no import map or it returns no array.
   */
  fun getModules(): Map<String, Any?> {
    val file = importMap?.let { PsiManager.getInstance(project).findFile(it) } ?: return emptyMap()
    val returned = PsiTreeUtil.findChildOfType(file, PhpReturn::class.java)?.argument as? ArrayCreationExpression
    return returned?.let { toMap(it) } ?: emptyMap()
  }

  private fun toMap(array: ArrayCreationExpression): Map<String, Any?> {
    val result = LinkedHashMap<String, Any?>()
    for (element in array.hashElements) {
      val key = (element.key as? StringLiteralExpression)?.contents ?: continue
      result[key] = when (val value = element.value) {
        is StringLiteralExpression -> value.contents
        is ArrayCreationExpression -> toMap(value)
        is ConstantReference -> value.name?.lowercase()?.let { if (it == "true") true else if (it == "false") false else null }
        else -> value?.text
      }
    }
    return result
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): SymfonyAssetMapperManager = project.getService(SymfonyAssetMapperManager::class.java)
  }
}

/*
 * Fetches the list of PHP versions that 3v4l.org offers, caches it, and hands it to a caller on
 * the UI thread. withVersions runs getVersions on the IO dispatcher. getVersions reads a 30-minute
 * TimeoutCachedValue whose loader downloads the site's HTML. parse takes the JSON from the
 * #version element's data-values attribute, and a Gson deserializer splits its keys into one
 * branches group followed by version groups in descending major.minor order. Any failure along
 * that path is logged and becomes null, and withVersions then shows an error notification offering
 * a retry or the hard-coded FALLBACK_GROUPS.
 */
package com.jetbrains.php.eval

import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.InvalidDataException
import com.intellij.openapi.util.TimeoutCachedValue
import com.intellij.util.io.HttpRequests
import com.jetbrains.php.PhpBundle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.VisibleForTesting
import org.jsoup.Jsoup
import java.io.InputStream
import java.lang.reflect.Type
import java.util.concurrent.TimeUnit

@Service(Service.Level.PROJECT)
class Php3v4lInterpretersService(
  private val project: Project,
  private val scope: CoroutineScope,
) {
  /**
   * A cache miss performs a blocking HTTP request, so the fetch runs on Dispatchers.IO and then
   * switches to EDT; the consumer or the notification always runs on the UI thread. The call
   * returns at once, and the consumer may run only after the user picks a notification action.
   */
  fun withVersions(consumer: (List<Php3v4lInterpretersGroup>) -> Unit) {
    scope.launch {
      withContext(Dispatchers.IO) {
        val versions = getVersions()
        withContext(Dispatchers.EDT) {
          if (versions == null) {
            handleFetchError(consumer)
          } else {
            consumer(versions)
          }
        }
      }
    }
  }

  /**
   * Both actions expire the notification when clicked. Retry re-enters withVersions with the same
   * consumer, so each repeated failure shows a new notification. The other action passes
   * FALLBACK_GROUPS to the consumer without any network access.
   */
  private fun handleFetchError(consumer: (List<Php3v4lInterpretersGroup>) -> Unit) {
    NotificationGroupManager.getInstance()
      .getNotificationGroup("PHP Interpreters")
      .createNotification(
        PhpBundle.message("failed.to.retrieve.php.versions.from.3v4l.org"),
        NotificationType.ERROR
      ).addAction(
        NotificationAction.createSimpleExpiring(PhpBundle.message("action.retry.text")) {
          withVersions(consumer)
        }
      ).addAction(
        NotificationAction.createSimpleExpiring(
          PhpBundle.message("action.use.possibly.outdated.defaults.text")
        ) {
          consumer(FALLBACK_GROUPS)
        }
      ).notify(project)
  }

  /**
   * prefix is the group key, such as "8.3" or "branches". major and minor are used only for
   * sorting and stay 0 for the branches group.
   */
  data class Php3v4lInterpretersGroup(
    val prefix: String,
    val members: List<Php3v4lInterpreterVersion>,
    internal val major: Int = 0,
    internal val minor: Int = 0,
  )

  data class Php3v4lInterpreterVersion(
    val id: String,
    val label: String,
    val isBranch: Boolean = false,
    val isBuiltin: Boolean = false,
  )

  /**
   * Keys matching VERSION_PATTERN become version groups, and every other key contributes branch
   * entries. The branches group is always first in the result, even when it is empty.
   */
  private class Php3v4lInterpretersDeserializer : JsonDeserializer<List<Php3v4lInterpretersGroup>?> {
    override fun deserialize(
      json: JsonElement?,
      typeOfT: Type?,
      context: JsonDeserializationContext?,
    ): List<Php3v4lInterpretersGroup>? {
      return if (json?.isJsonObject == true) {
        val items = json.asJsonObject
        processBranches(items) + processVersions(items)
      } else {
        // Nothing catches this in parse or fetchAvailableVersions, so getVersions logs it and
        // returns null.
        throw InvalidDataException("3v4l.org version data is not a valid JSON object")
      }
    }

    private fun processVersions(items: JsonObject): List<Php3v4lInterpretersGroup> {
      return items.entrySet()
        .mapNotNull { entry ->
          VERSION_PATTERN.matchEntire(entry.key)?.let {
            // For the key "8.3." the prefix becomes "8.3", with major 8 and minor 3 taken from the
            // regex groups.
            Php3v4lInterpretersGroup(
              entry.key.removeSuffix("."),
              collectPatchVersions(entry),
              it.groupValues[1].toInt(),
              it.groupValues[2].toInt(),
            )
          }
        }
        .sortedWith(VERSION_ITEM_COMPARATOR)
    }

    private fun processBranches(items: JsonObject): List<Php3v4lInterpretersGroup> {
      val branches = items.entrySet()
        .filter { VERSION_PATTERN.matchEntire(it.key) == null }
        .flatMap { collectBranches(it) }
        .sortedBy { it.id }
        .distinct()
      return listOf(Php3v4lInterpretersGroup(BRANCHES_GROUP, branches, 0, 0))
    }

    private fun collectPatchVersions(entry: Map.Entry<String, JsonElement>): List<Php3v4lInterpreterVersion> {
      // An array lists explicit patch numbers, sorted highest first: key "8.0." with [3, 30, 5]
      // gives 8.0.30, 8.0.5, 8.0.3. A plain number N instead means every patch from N down to 0,
      // so 2 gives 8.0.2, 8.0.1, 8.0.0.
      return if (entry.value.isJsonArray) {
        val asJsonArray = entry.value.asJsonArray
        asJsonArray.sortedByDescending { it.asInt }.map {
          (entry.key + it.asString).let { patchVersion ->
            Php3v4lInterpreterVersion(patchVersion, patchVersion)
          }
        }
      } else {
        (0..entry.value.asInt).reversed().map {
          ("" + entry.key + it).let { patchVersion ->
            Php3v4lInterpreterVersion(patchVersion, patchVersion)
          }
        }
      }
    }

    /**
     * Each id is the key concatenated with an array string, or with the single string value, and
     * is not sorted here. For example, key "git." with ["master"] yields "git.master".
     */
    private fun collectBranches(entry: Map.Entry<String, JsonElement>): List<Php3v4lInterpreterVersion> {
      return if (entry.value.isJsonArray) {
        val asJsonArray = entry.value.asJsonArray
        asJsonArray.map {
          (entry.key + it.asString).let { patchVersion ->
            Php3v4lInterpreterVersion(patchVersion, patchVersion, isBranch = true)
          }
        }
      } else {
        (entry.key + entry.value.asString).let { patchVersion ->
          listOf(Php3v4lInterpreterVersion(patchVersion, patchVersion, isBranch = true))
        }
      }
    }
  }

  companion object {
    private const val BRANCHES_GROUP = "branches"

    private const val BASE_URL = "https://3v4l.org"

    /**
     * The match must cover the whole key, including the trailing dot, so a key like "8.3" without
     * the dot counts as a branch key.
     */
    private val VERSION_PATTERN = "(\\d+)\\.(\\d+)\\.".toRegex()
    /**
     * The adapter is registered for the group class rather than for a list type, so parse must
     * pass that same class as the Type for this deserializer to be chosen.
     */
    private val GSON =
      GsonBuilder().registerTypeAdapter(Php3v4lInterpretersGroup::class.java, Php3v4lInterpretersDeserializer()).create()
    /**
     * Groups are ordered by major, then minor, and the result is reversed, so 8.3 comes before
     * 8.2, which comes before 7.4.
     */
    private val VERSION_ITEM_COMPARATOR: Comparator<Php3v4lInterpretersGroup> = Comparator.comparingInt<Php3v4lInterpretersGroup> { it.major }.then(
      Comparator.comparingInt<Php3v4lInterpretersGroup> { it.minor }
    ).reversed()

    /**
     * The cached versions of the PHP versions from 3v4l.org.
     */
    private val CACHED_VERSIONS = TimeoutCachedValue(
      30, TimeUnit.MINUTES
    ) { fetchAvailableVersions() }

    /* Manual update is required here. */
    @JvmStatic
    @VisibleForTesting
    val FALLBACK_GROUPS: List<Php3v4lInterpretersGroup> = listOf(Php3v4lInterpretersGroup(BRANCHES_GROUP, listOf(
      Php3v4lInterpreterVersion("git.master", "git.master", true),
      Php3v4lInterpreterVersion("git.master_jit", "git.master_jit", true)
    ))) + listOf(
      fallbackVersionGroup(8, 3, 0..12),
      fallbackVersionGroup(8, 2, 0..24),
      fallbackVersionGroup(8, 1, 0..30),
      fallbackVersionGroup(8, 0, (0..30).toList() - listOf(4)),
      fallbackVersionGroup(7, 4, (0..33).toList() - listOf(17, 31)),
      fallbackVersionGroup(7, 3, 0..33),
      fallbackVersionGroup(7, 2, 0..34),
      fallbackVersionGroup(7, 1, 0..33),
      fallbackVersionGroup(7, 0, 0..33),
      fallbackVersionGroup(5, 6, 0..40),
      fallbackVersionGroup(5, 5, 0..38),
      fallbackVersionGroup(5, 4, 0..45),
      fallbackVersionGroup(5, 3, 0..29),
      fallbackVersionGroup(5, 2, 0..17),
      fallbackVersionGroup(5, 1, 0..6),
      fallbackVersionGroup(5, 0, 0..5),
      fallbackVersionGroup(4, 4, 0..9),
      fallbackVersionGroup(4, 3, 0..11),
    )

    /**
     * A cache hit needs no network access, while a miss runs fetchAvailableVersions on the calling
     * thread. Any exception is logged and becomes null, which withVersions treats as a failed
     * fetch.
     */
    @JvmStatic
    fun getVersions(): List<Php3v4lInterpretersGroup>? = runCatching { CACHED_VERSIONS.get() }.getOrLogException(
      Logger.getInstance(Php3v4lInterpretersService::class.java)
    )

    private fun fetchAvailableVersions(): List<Php3v4lInterpretersGroup> {
      // Both timeouts are 30000 ms, and the stream is parsed inside connect while the connection
      // is still open.
      return HttpRequests.request(BASE_URL).accept("text/html;charset=utf-8").userAgent("PhpStorm 3v4l scratch runner").readTimeout(30000)
        .connectTimeout(30000).connect { request ->
          parse(request.inputStream)
        }
    }

    /**
     * Reads the version list stored as JSON in the `data-values` attribute of the `#version` element.
     */
    @VisibleForTesting
    internal fun parse(inputStream: InputStream): List<Php3v4lInterpretersGroup> {
      // selectFirst returns null when no element has the id version. That case and a null Gson
      // result both fall through to the final throw.
      val select = Jsoup.parse(inputStream, Charsets.UTF_8.name(), BASE_URL).selectFirst("#version")
      select?.let { versionsElement ->
        if (!versionsElement.hasAttr("data-values")) {
          throw InvalidDataException("Could not access 3v4l.org version version data values")
        }
        val fromJson = GSON.fromJson<List<Php3v4lInterpretersGroup>?>(
          versionsElement.attr("data-values"),
          Php3v4lInterpretersGroup::class.java as Type
        )
        if (fromJson != null) {
          return fromJson
        }
      }
      throw InvalidDataException("Could not access 3v4l.org version version data container")
    }

    /**
     * The patch list is reversed so the highest patch comes first, as in fetched groups. For
     * example, (8, 0, 0..30 minus 4) gives 8.0.30 down to 8.0.5, then 8.0.3 to 8.0.0.
     */
    private fun fallbackVersionGroup(major: Int, minor: Int, patchVersions: Iterable<Int>): Php3v4lInterpretersGroup {
      return Php3v4lInterpretersGroup("$major.$minor",
                                      patchVersions.reversed().map {
                                        val version = "$major.$minor.$it"
                                        Php3v4lInterpreterVersion(version, version)
                                      }, major, minor)
    }
  }
}

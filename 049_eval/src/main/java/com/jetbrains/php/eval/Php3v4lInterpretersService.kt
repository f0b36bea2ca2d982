/*
 * Supplies the PHP versions and branches offered by 3v4l.org to a consumer, with a 30-minute cache
 * and a built-in fallback list. withVersions launches a coroutine that calls getVersions on the IO
 * dispatcher under a background progress indicator. getVersions reads a TimeoutCachedValue whose
 * loader downloads the site's HTML, finds the #version element and hands its data-values JSON to
 * Gson, which uses the nested deserializer to build the groups. The consumer is then called on the
 * EDT with those groups, or after a failure through notification actions that retry or pass
 * FALLBACK_GROUPS.
 */
package com.jetbrains.php.eval

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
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
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.util.io.HttpRequests
import com.jetbrains.php.PhpBundle
import java.io.InputStream
import java.lang.reflect.Type
import java.util.Comparator
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.VisibleForTesting
import org.jsoup.Jsoup

/**
 * Project-level service; coroutines started by withVersions run in the injected scope, so they are
 * cancelled together with it.
 */
@Service(Service.Level.PROJECT)
class Php3v4lInterpretersService(
    private val project: Project,
    private val scope: CoroutineScope,
) {
    /**
     * Retrieves the available PHP versions from 3v4l.org asynchronously and calls the given [consumer]
     * on the EDT with the data when available.
     *
     * Any information fetched from the web is cached for some time.
     */
    fun withVersions(consumer: (List<Php3v4lInterpretersGroup>) -> Unit) {
        scope.launch {
            // The fetch blocks on network I/O, so it runs on the IO dispatcher rather than on the
            // caller's thread.
            withContext(Dispatchers.IO) {
                val versionGroups = withBackgroundProgress(project, PhpBundle.message("retrieving.php.version.data.from.3v4l.org")) {
                    // getVersions returns null instead of throwing when the download or parsing
                    // fails, and returns the cached list without a request if one was loaded in
                    // the last 30 minutes.
                    getVersions()
                }

                withContext(Dispatchers.EDT) {
                    if (versionGroups != null) {
                        consumer(versionGroups)
                    }
                    else {
                        // A null result means the exception was already logged by getVersions; the
                        // user decides how to continue.
                        handleFetchError(consumer)
                    }
                }
            }
        }
    }

    /**
     * Shows a balloon notification informing the user that retrieving the version data failed and
     * gives the user options to retry or proceed with the default values.
     */
    private fun handleFetchError(consumer: (List<Php3v4lInterpretersGroup>) -> Unit) {
        NotificationGroupManager.getInstance()
            .getNotificationGroup("PHP Interpreters")
            .createNotification(PhpBundle.message("failed.to.retrieve.php.versions.from.3v4l.org"), NotificationType.ERROR)
            .addAction(
                NotificationAction.createSimpleExpiring(PhpBundle.message("action.retry.text")) {
                    // Retry restarts the whole flow with the same consumer, so another failure
                    // shows another notification; the expiring action closes this one.
                    withVersions(consumer)
                }
            )
            .addAction(
                NotificationAction.createSimpleExpiring(
                    PhpBundle.message(
                        "action.use.possibly.outdated.defaults.text"
                    )
                ) {
                    // Passes the built-in list straight to the consumer without any network
                    // access.
                    consumer(FALLBACK_GROUPS)
                }
            )
            .notify(project)
    }

    /**
     * Turns the data-values object into groups: keys matching VERSION_PATTERN, such as "8.3.",
     * become version groups, and every other key contributes entries to a single branches group.
     */
    private class Php3v4lInterpretersDeserializer : JsonDeserializer<List<Php3v4lInterpretersGroup>> {
        override fun deserialize(
            json: JsonElement?,
            typeOfT: Type?,
            context: JsonDeserializationContext?,
        ): List<Php3v4lInterpretersGroup>? {
            if (json != null && json.isJsonObject) {
                val items = json.asJsonObject
                // The branches group always comes first, followed by the version groups newest
                // first, the same order FALLBACK_GROUPS uses.
                return processBranches(items) + processVersions(items)
            }
            else {
                // The exception leaves parse and ends up in the runCatching of getVersions, which
                // logs it and returns null.
                throw InvalidDataException("3v4l.org version data is not a valid JSON object")
            }
        }

        /**
         * Example: key "8.3." with value 12 gives a group with prefix "8.3", major 8, minor 3 and
         * members 8.3.12 down to 8.3.0; removeSuffix drops only the trailing dot.
         */
        private fun processVersions(items: JsonObject): List<Php3v4lInterpretersGroup> = items.entries
            .mapNotNull { entry ->
                VERSION_PATTERN
                    .matchEntire(entry.key)
                    ?.let { versionMatch ->
                        Php3v4lInterpretersGroup(
                            entry.key.removeSuffix("."),
                            members = collectPatchVersions(entry),
                            major = versionMatch.groupValues[1].toInt(),
                            minor = versionMatch.groupValues[2].toInt()
                        )
                    }
            }
            .sortedWith(VERSION_ITEM_COMPARATOR)

        /**
         * Entries from all non-version keys are merged, sorted by id and then deduplicated by
         * data-class equality; distinct keeps the sorted order.
         */
        private fun processBranches(items: JsonObject): List<Php3v4lInterpretersGroup> {
            val branchVersions = items.entries
                .filter { (key, _) -> VERSION_PATTERN.matchEntire(key) == null }
                .flatMap { collectBranches(it) }
                .sortedBy { it.id }
                .distinct()
            // Exactly one branches group is returned, even when no branch keys exist and its
            // member list is empty.
            return listOf(Php3v4lInterpretersGroup(BRANCHES_GROUP, members = branchVersions))
        }

        /**
         * An array value lists explicit patch numbers, sorted numerically high to low, e.g. "8.0."
         * with [0,5,3] gives 8.0.5, 8.0.3, 8.0.0; a number n stands for every patch from n down to
         * 0. Id and label are the same string.
         */
        private fun collectPatchVersions(entry: Map.Entry<String, JsonElement>): List<Php3v4lInterpreterVersion> {
            val versionPrefix = entry.key
            val versionData = entry.value
            return if (versionData.isJsonArray) {
                versionData.asJsonArray
                    .sortedByDescending { it.asInt }
                    .map {
                        val version = versionPrefix + it.asString
                        Php3v4lInterpreterVersion(version, version)
                    }
            }
            else {
                (0..versionData.asInt)
                    .reversed()
                    .map {
                        val version = versionPrefix + it
                        Php3v4lInterpreterVersion(version, version)
                    }
            }
        }

        /**
         * An array value yields one branch per element, in JSON order, each named key plus
         * element, e.g. "git." with ["master"] gives "git.master"; a scalar value yields a single
         * branch. Sorting happens later in processBranches.
         */
        private fun collectBranches(entry: Map.Entry<String, JsonElement>): List<Php3v4lInterpreterVersion> {
            val branchPrefix = entry.key
            val branchData = entry.value
            return if (branchData.isJsonArray) {
                branchData.asJsonArray
                    .map {
                        val branchVersion = branchPrefix + it.asString
                        Php3v4lInterpreterVersion(branchVersion, branchVersion, isBranch = true)
                    }
            }
            else {
                listOf(
                    Php3v4lInterpreterVersion(
                        branchPrefix + branchData.asString,
                        branchPrefix + branchData.asString,
                        isBranch = true
                    )
                )
            }
        }
    }

    data class Php3v4lInterpreterVersion(
        val id: String,
        val label: String,
        val isBranch: Boolean = false,
        val isBuiltin: Boolean = false,
    )

    /**
     * major and minor are only read by VERSION_ITEM_COMPARATOR; the branches group keeps the
     * default 0 for both.
     */
    data class Php3v4lInterpretersGroup(
        val prefix: String,
        val members: List<Php3v4lInterpreterVersion>,
        internal val major: Int = 0,
        internal val minor: Int = 0,
    )

    companion object {
        private const val BRANCHES_GROUP = "branches"
        private const val BASE_URL = "https://3v4l.org"

        /**
         * With matchEntire this accepts only two numbers each followed by a dot, e.g. "7.4.";
         * "7.4.1" or "git." do not match and are treated as branch keys.
         */
        private val VERSION_PATTERN = Regex("(\\d+)\\.(\\d+)\\.")

        @JvmStatic
        fun getVersions(): List<Php3v4lInterpretersGroup>? =
            runCatching {
                // The first call after the cache expires performs the blocking download on the
                // calling thread; failures are logged and turned into null.
                CACHED_VERSIONS.get()
            }.getOrLogException<List<Php3v4lInterpretersGroup>>(Logger.getInstance(Php3v4lInterpretersService::class.java))

        private fun fetchAvailableVersions(): List<Php3v4lInterpretersGroup> {
            return HttpRequests
                .request(BASE_URL)
                .accept("text/html;charset=utf-8")
                .userAgent("PhpStorm 3v4l scratch runner")
                .readTimeout(30000)
                .connectTimeout(30000)
                .connect {
                    // The response is parsed inside connect, while the input stream is still open.
                    parse(it.inputStream)
                }
        }

        @VisibleForTesting
        internal fun parse(inputStream: InputStream): List<Php3v4lInterpretersGroup> {
            // Only the first element with id "version" is examined; the base URL is what Jsoup
            // uses to resolve relative links.
            Jsoup.parse(inputStream, Charsets.UTF_8.name(), BASE_URL)
                .selectFirst("#version")?.let { element ->
                    if (!element.hasAttr("data-values")) {
                        throw InvalidDataException("Could not access 3v4l.org version version data values")
                    }
                    // If Gson yields null, for example for an empty attribute, return@let leaves
                    // the block and control reaches the throw below.
                    return GSON.fromJson(element.attr("data-values"), GROUP_LIST_TYPE) ?: return@let
                }

            throw InvalidDataException("Could not access 3v4l.org version version data container")
        }

        /**
         * This type token is the key of the registered adapter, so fromJson with GROUP_LIST_TYPE
         * goes through Php3v4lInterpretersDeserializer instead of reflective mapping.
         */
        private val GROUP_LIST_TYPE = object : TypeToken<List<Php3v4lInterpretersGroup>>() {}.type
        private val GSON: Gson = GsonBuilder()
            .registerTypeAdapter(GROUP_LIST_TYPE, Php3v4lInterpretersDeserializer())
            .create()

        /**
         * Orders by major, then minor, ascending, and reverses the result, so groups come newest
         * first: 8.4, 8.3, ..., 8.0, 7.4.
         */
        private val VERSION_ITEM_COMPARATOR: Comparator<Php3v4lInterpretersGroup> =
            Comparator.comparingInt(Php3v4lInterpretersGroup::major)
                .then(Comparator.comparingInt(Php3v4lInterpretersGroup::minor))
                .reversed()

        /**
         * Held in the companion object, so one cached list is shared by every project; the loader
         * runs on get once the 30 minutes have passed.
         */
        private val CACHED_VERSIONS =
            TimeoutCachedValue(30, TimeUnit.MINUTES) {
                fetchAvailableVersions()
            }

        /**
         * patchVersions is given ascending and reversed so the highest patch comes first; e.g. (8,
         * 0, 0..30 without 4) gives 8.0.30 down to 8.0.5, then 8.0.3 down to 8.0.0.
         */
        private fun fallbackVersionGroup(major: Int, minor: Int, patchVersions: Iterable<Int>): Php3v4lInterpretersGroup {
            return Php3v4lInterpretersGroup(
                "$major.$minor",
                members = patchVersions.reversed().map {
                    Php3v4lInterpreterVersion("$major.$minor.$it", "$major.$minor.$it")
                },
                major = major,
                minor = minor
            )
        }

        /**
         * This list should contain from head to tail: master branches, versions from most to less recent major, minor high to low,
         * and patch high to low.
         */
        @VisibleForTesting
        @JvmStatic
        val FALLBACK_GROUPS: List<Php3v4lInterpretersGroup> =
            listOf(
                Php3v4lInterpretersGroup(
                    BRANCHES_GROUP,
                    listOf(
                        Php3v4lInterpreterVersion("git.master", "git.master", isBranch = true),
                        Php3v4lInterpreterVersion("git.master_jit", "git.master_jit", isBranch = true)
                    )
                )
            ) + listOf(
                fallbackVersionGroup(8, 4, 1..8),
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
                fallbackVersionGroup(4, 3, 0..11)
            )

    }
}

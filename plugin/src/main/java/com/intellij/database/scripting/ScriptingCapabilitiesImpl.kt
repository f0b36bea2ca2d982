/*
 * Plain data-class holder for the capability flags, giving value equality and copying.
 */
package com.intellij.database.scripting

data class ScriptingCapabilitiesImpl (
  override val create : Boolean,
  override val createVersion: Int,
  override val drop: Boolean,
  override val rename: Boolean,
  override val alterComment: Boolean
) : ScriptingCapabilities

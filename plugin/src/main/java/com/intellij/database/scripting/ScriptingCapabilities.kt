/*
 * Flags and a version number describing which scripting operations are available.
 */
package com.intellij.database.scripting

interface ScriptingCapabilities {
  val create : Boolean
  val createVersion : Int
  val drop: Boolean
  val rename: Boolean
  val alterComment: Boolean
}

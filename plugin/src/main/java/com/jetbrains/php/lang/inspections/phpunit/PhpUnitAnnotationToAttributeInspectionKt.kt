/*
 * Route each annotation name to one argument-building branch of createAttributeText. Where a table
 * is a map, its value is the attribute name actually emitted; otherwise the annotation name is
 * reused.
 */
@file:JvmName("PhpUnitAnnotationToAttributeInspectionKt")

package com.jetbrains.php.lang.inspections.phpunit

internal val ATTRIBUTES_WITHOUT_PARAMETERS =
  setOf(
    "After",
    "AfterClass",
    "Before",
    "BeforeClass",
    "CodeCoverageIgnore",
    "CoversNothing",
    "DoesNotPerformAssertions",
    "Large",
    "Medium",
    "PreCondition",
    "PostCondition",
    "RunInSeparateProcess",
    "RunTestsInSeparateProcesses",
    "Small",
    "Test",
  )

/**
 * The value "enabled" gives true and anything else gives false; BackupStaticAttributes is emitted
 * as BackupStaticProperties.
 */
internal val ATTRIBUTES_WITH_ENABLED_PARAMETER =
  mapOf(
    "PreserveGlobalState" to "PreserveGlobalState",
    "BackupStaticProperties" to "BackupStaticProperties",
    "BackupGlobals" to "BackupGlobals",
    "BackupStaticAttributes" to "BackupStaticProperties",
  )

/**
 * Both spellings of the testdox annotation produce TestDox, with the tag text quoted as its one
 * argument.
 */
internal val ATTRIBUTES_WITH_PARAMETER =
  mapOf(
    "Testdox" to "TestDox",
    "TestDox" to "TestDox",
    "Group" to "Group",
    "Ticket" to "Ticket",
  )

internal val ATTRIBUTES_WITH_PARAMETERS =
  setOf(
    "Requires",
  )

internal val ATTRIBUTES_WITH_SIMPLE_REF_PARAMETER =
  setOf(
    "Covers",
    "Uses",
  )

internal val ATTRIBUTES_WITH_ARRAY_PARAMETER =
  setOf(
    "TestWith",
  )

internal val ATTRIBUTES_WITH_REF_PARAMETER =
  setOf(
    "Depends",
    "DataProvider",
  )

/**
 * Only the names listed here are reported as deprecated by isAttributeDeprecated.
 */
internal val DEPRECATED_ATTRIBUTES =
  setOf(
    "CodeCoverageIgnore",
  )

/**
 * Only these Requires properties get ">=" added to a bare numeric version.
 */
internal val VERSION_REQUIREMENT_PROPERTIES = setOf("PHP", "PHPUnit", "extension")

<?php
// The parts of the PHPUnit library that the PHPUnit samples call.
namespace PHPUnit\Framework;

abstract class Assert {
  public static function assertEquals($expected, $actual, $message = '', $delta = 0.0, $maxDepth = 10, $canonicalize = false, $ignoreCase = false) {}
  public static function assertEqualsWithDelta($expected, $actual, $delta, $message = '') {}
  public static function assertNotEqualsWithDelta($expected, $actual, $delta, $message = '') {}
  public static function assertEqualsCanonicalizing($expected, $actual, $message = '') {}
  public static function assertNotEqualsCanonicalizing($expected, $actual, $message = '') {}
  public static function assertEqualsIgnoringCase($expected, $actual, $message = '') {}
  public static function assertNotEqualsIgnoringCase($expected, $actual, $message = '') {}
  public static function assertContains($needle, $haystack, $message = '', $ignoreCase = false) {}
  public static function assertStringContainsString($needle, $haystack, $message = '') {}
  public static function assertStringNotContainsString($needle, $haystack, $message = '') {}
  public static function assertStringContainsStringIgnoringCase($needle, $haystack, $message = '') {}
  public static function assertStringNotContainsStringIgnoringCase($needle, $haystack, $message = '') {}
  public static function assertFileEquals($expected, $actual, $message = '', $canonicalize = false, $ignoreCase = false) {}
  public static function assertFileEqualsCanonicalizing($expected, $actual, $message = '') {}
  public static function assertFileEqualsIgnoringCase($expected, $actual, $message = '') {}
  public static function assertFileNotEqualsCanonicalizing($expected, $actual, $message = '') {}
  public static function assertFileNotEqualsIgnoringCase($expected, $actual, $message = '') {}
  public static function assertStringEqualsFileCanonicalizing($expectedFile, $actualString, $message = '') {}
  public static function assertStringEqualsFileIgnoringCase($expectedFile, $actualString, $message = '') {}
  public static function assertStringNotEqualsFileCanonicalizing($expectedFile, $actualString, $message = '') {}
  public static function assertStringNotEqualsFileIgnoringCase($expectedFile, $actualString, $message = '') {}
  public static function assertTrue($condition, $message = '') {}
  public static function assertArrayHasKey($key, $array, $message = '') {}
}

abstract class TestCase extends Assert {
}

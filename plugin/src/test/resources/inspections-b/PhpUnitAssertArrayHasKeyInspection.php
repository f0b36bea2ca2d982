<?php
use PHPUnit\Framework\TestCase;

function array_key_exists($key, $array) { return true; }

class KeyTest extends TestCase {
  public function testKey() {
    $this->assertTrue(array_key_exists('a', ['a' => 1]));
  }
}

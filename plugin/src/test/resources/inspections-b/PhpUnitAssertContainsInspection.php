<?php
use PHPUnit\Framework\TestCase;

class TextTest extends TestCase {
  public function testWord() {
    $this->assertContains('b', 'abc', '', true);
  }
}

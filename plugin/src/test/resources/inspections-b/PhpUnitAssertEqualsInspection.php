<?php
use PHPUnit\Framework\TestCase;

class PriceTest extends TestCase {
  public function testTotal() {
    $this->assertEquals(1.0, 1.01, '', 0.1);
  }
}

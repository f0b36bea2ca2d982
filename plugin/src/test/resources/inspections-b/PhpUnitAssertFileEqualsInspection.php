<?php
use PHPUnit\Framework\TestCase;

class FileTest extends TestCase {
  public function testSame() {
    $this->assertFileEquals('a.txt', 'b.txt', '', true);
  }
}

<?php // line 4
class ATest extends \PHPUnit\Framework\TestCase {
  /**
   * @covers someFunction
   */
  public function testA() {}
}

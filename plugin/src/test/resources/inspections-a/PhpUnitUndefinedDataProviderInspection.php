<?php // line 3
class ATest extends \PHPUnit\Framework\TestCase {
  /** @dataProvider noSuchProvider */
  public function testA($x) {}
}

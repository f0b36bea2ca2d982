<?php // none
final class Rates {
  private const FREE = 100;
  public function cost(int $g): int { return $g > self::FREE ? $g : 0; }
}

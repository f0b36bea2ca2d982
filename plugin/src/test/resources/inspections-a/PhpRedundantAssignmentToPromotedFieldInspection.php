<?php // line 4
class A {
  public function __construct(private int $x) {
    $this->x = $x;
  }
}

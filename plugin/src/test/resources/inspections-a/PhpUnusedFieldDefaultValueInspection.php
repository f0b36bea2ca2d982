<?php // line 3
class A {
  public $x = 1;
  public function __construct() {
    $this->x = 2;
  }
}

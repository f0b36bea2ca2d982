<?php // line 3
class A {
  private $x = 1;
}

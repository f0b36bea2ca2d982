<?php // line 3 at PHP740
class A {
  private $x = 1;
}

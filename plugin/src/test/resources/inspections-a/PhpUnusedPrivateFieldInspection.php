<?php // line 3
class A {
  private $neverRead;
}

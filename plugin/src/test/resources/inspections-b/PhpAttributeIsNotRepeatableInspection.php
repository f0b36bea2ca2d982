<?php
#[Attribute]
final class Attribute {
  const TARGET_CLASS = 1;
  const IS_REPEATABLE = 64;
  public function __construct($flags = Attribute::TARGET_CLASS) {}
}

#[Attribute]
class Marker {}

#[Marker]
#[Marker]
class Target {}

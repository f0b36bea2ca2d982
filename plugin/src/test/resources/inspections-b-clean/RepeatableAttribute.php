<?php
#[Attribute]
final class Attribute {
  const TARGET_CLASS = 1;
  const IS_REPEATABLE = 64;
  public function __construct($flags = Attribute::TARGET_CLASS) {}
}

#[Attribute(Attribute::TARGET_CLASS | Attribute::IS_REPEATABLE)]
class RepeatableMarker {}

#[RepeatableMarker]
#[RepeatableMarker]
class Tagged {}

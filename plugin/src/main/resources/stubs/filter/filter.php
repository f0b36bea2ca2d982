<?php

// Declarations of PHP's filter extension, as PHP 8.2.36's reflection gives them.

namespace {

const INPUT_POST = 0;

const INPUT_GET = 1;

const INPUT_COOKIE = 2;

const INPUT_ENV = 4;

const INPUT_SERVER = 5;

const FILTER_FLAG_NONE = 0;

const FILTER_REQUIRE_SCALAR = 33554432;

const FILTER_REQUIRE_ARRAY = 16777216;

const FILTER_FORCE_ARRAY = 67108864;

const FILTER_NULL_ON_FAILURE = 134217728;

const FILTER_VALIDATE_INT = 257;

const FILTER_VALIDATE_BOOLEAN = 258;

const FILTER_VALIDATE_BOOL = 258;

const FILTER_VALIDATE_FLOAT = 259;

const FILTER_VALIDATE_REGEXP = 272;

}

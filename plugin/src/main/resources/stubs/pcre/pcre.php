<?php

// Declarations of PHP's pcre extension, as PHP 8.2.36's reflection gives them.

namespace {

const PREG_PATTERN_ORDER = 1;

const PREG_SET_ORDER = 2;

const PREG_OFFSET_CAPTURE = 256;

const PREG_UNMATCHED_AS_NULL = 512;

const PREG_SPLIT_NO_EMPTY = 1;

const PREG_SPLIT_DELIM_CAPTURE = 2;

const PREG_SPLIT_OFFSET_CAPTURE = 4;

const PREG_GREP_INVERT = 1;

const PREG_NO_ERROR = 0;

const PREG_INTERNAL_ERROR = 1;

const PREG_BACKTRACK_LIMIT_ERROR = 2;

const PREG_RECURSION_LIMIT_ERROR = 3;

const PREG_BAD_UTF8_ERROR = 4;

const PREG_BAD_UTF8_OFFSET_ERROR = 5;

const PREG_JIT_STACKLIMIT_ERROR = 6;

}

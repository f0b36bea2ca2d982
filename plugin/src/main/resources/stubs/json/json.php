<?php

// Declarations of PHP's json extension, as PHP 8.2.36's reflection gives them.

namespace {

const JSON_HEX_TAG = 1;

const JSON_HEX_AMP = 2;

const JSON_HEX_APOS = 4;

const JSON_HEX_QUOT = 8;

const JSON_FORCE_OBJECT = 16;

const JSON_NUMERIC_CHECK = 32;

const JSON_UNESCAPED_SLASHES = 64;

const JSON_PRETTY_PRINT = 128;

const JSON_UNESCAPED_UNICODE = 256;

const JSON_PARTIAL_OUTPUT_ON_ERROR = 512;

const JSON_PRESERVE_ZERO_FRACTION = 1024;

const JSON_UNESCAPED_LINE_TERMINATORS = 2048;

const JSON_OBJECT_AS_ARRAY = 1;

const JSON_BIGINT_AS_STRING = 2;

const JSON_INVALID_UTF8_IGNORE = 1048576;

}

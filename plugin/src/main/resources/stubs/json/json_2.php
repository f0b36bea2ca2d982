<?php

// Declarations of PHP's json extension, as PHP 8.2.36's reflection gives them.

namespace {

const JSON_INVALID_UTF8_SUBSTITUTE = 2097152;

const JSON_THROW_ON_ERROR = 4194304;

const JSON_ERROR_NONE = 0;

const JSON_ERROR_DEPTH = 1;

const JSON_ERROR_STATE_MISMATCH = 2;

const JSON_ERROR_CTRL_CHAR = 3;

const JSON_ERROR_SYNTAX = 4;

const JSON_ERROR_UTF8 = 5;

const JSON_ERROR_RECURSION = 6;

const JSON_ERROR_INF_OR_NAN = 7;

const JSON_ERROR_UNSUPPORTED_TYPE = 8;

const JSON_ERROR_INVALID_PROPERTY_NAME = 9;

const JSON_ERROR_UTF16 = 10;

const JSON_ERROR_NON_BACKED_ENUM = 11;

function json_encode(mixed $value, int $flags = 0, int $depth = 512): string|false {}

}

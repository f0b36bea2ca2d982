<?php

// Declarations of PHP's Core extension, as PHP 8.2.36's reflection gives them.

namespace {

const E_ERROR = 1;

const E_WARNING = 2;

const E_PARSE = 4;

const E_NOTICE = 8;

const E_CORE_ERROR = 16;

const E_CORE_WARNING = 32;

const E_COMPILE_ERROR = 64;

const E_COMPILE_WARNING = 128;

const E_USER_ERROR = 256;

const E_USER_WARNING = 512;

const E_USER_NOTICE = 1024;

const E_STRICT = 2048;

const E_RECOVERABLE_ERROR = 4096;

const E_DEPRECATED = 8192;

const E_USER_DEPRECATED = 16384;

// The magic constants, which reflection doesn't list: their values depend on where they are written.
const __LINE__ = 0;

const __FILE__ = '';

const __DIR__ = '';

const __FUNCTION__ = '';

const __CLASS__ = '';

const __TRAIT__ = '';

const __METHOD__ = '';

const __NAMESPACE__ = '';

const __PROPERTY__ = '';

}

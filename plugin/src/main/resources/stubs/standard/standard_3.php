<?php

// Declarations of PHP's standard extension, as PHP 8.2.36's reflection gives them.

namespace {

const INI_SCANNER_RAW = 1;

const INI_SCANNER_TYPED = 2;

const PHP_URL_SCHEME = 0;

const PHP_URL_HOST = 1;

const PHP_URL_PORT = 2;

const PHP_URL_USER = 3;

const PHP_URL_PASS = 4;

const PHP_URL_PATH = 5;

const PHP_URL_QUERY = 6;

const PHP_URL_FRAGMENT = 7;

const PHP_QUERY_RFC1738 = 1;

const PHP_QUERY_RFC3986 = 2;

const M_E = 2.718281828459045;

const M_LOG2E = 1.4426950408889634;

const M_LOG10E = 0.4342944819032518;

}

<?php

// Declarations of PHP's standard extension, as PHP 8.2.36's reflection gives them.

namespace {

const SORT_FLAG_CASE = 8;

const CASE_LOWER = 0;

const CASE_UPPER = 1;

const COUNT_NORMAL = 0;

const COUNT_RECURSIVE = 1;

const ARRAY_FILTER_USE_BOTH = 1;

const ARRAY_FILTER_USE_KEY = 2;

const CONNECTION_ABORTED = 1;

const CONNECTION_NORMAL = 0;

const CONNECTION_TIMEOUT = 2;

const INI_USER = 1;

const INI_PERDIR = 2;

const INI_SYSTEM = 4;

const INI_ALL = 7;

const INI_SCANNER_NORMAL = 0;

}

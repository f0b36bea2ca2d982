<?php

// Declarations of PHP's standard extension, as PHP 8.2.36's reflection gives them.

namespace {

const SCANDIR_SORT_DESCENDING = 1;

const SCANDIR_SORT_NONE = 2;

const GLOB_BRACE = 1024;

const GLOB_MARK = 2;

const GLOB_NOSORT = 4;

const GLOB_NOCHECK = 16;

const GLOB_NOESCAPE = 64;

const GLOB_ERR = 1;

const GLOB_ONLYDIR = 8192;

const GLOB_AVAILABLE_FLAGS = 9303;

const ASSERT_ACTIVE = 1;

const ASSERT_CALLBACK = 2;

const ASSERT_BAIL = 3;

const ASSERT_WARNING = 4;

const ASSERT_EXCEPTION = 5;

}

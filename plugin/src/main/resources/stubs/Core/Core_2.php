<?php

// Declarations of PHP's Core extension, as PHP 8.2.36's reflection gives them.

namespace {

const E_ALL = 32767;

const DEBUG_BACKTRACE_PROVIDE_OBJECT = 1;

const DEBUG_BACKTRACE_IGNORE_ARGS = 2;

const ZEND_THREAD_SAFE = false;

const ZEND_DEBUG_BUILD = false;

const PHP_VERSION = '8.2.36';

const PHP_MAJOR_VERSION = 8;

const PHP_MINOR_VERSION = 2;

const PHP_RELEASE_VERSION = 36;

const PHP_EXTRA_VERSION = '';

const PHP_VERSION_ID = 80236;

const PHP_ZTS = 0;

const PHP_DEBUG = 0;

const PHP_OS = 'Linux';

const PHP_OS_FAMILY = 'Linux';

}

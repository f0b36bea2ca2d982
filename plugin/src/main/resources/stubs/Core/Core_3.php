<?php

// Declarations of PHP's Core extension, as PHP 8.2.36's reflection gives them.

namespace {

const PHP_SAPI = 'cli';

const DEFAULT_INCLUDE_PATH = '.:/usr/share/php';

const PEAR_INSTALL_DIR = '/usr/share/php';

const PEAR_EXTENSION_DIR = '/usr/lib/php/20220829';

const PHP_EXTENSION_DIR = '/usr/lib/php/20220829';

const PHP_PREFIX = '/usr';

const PHP_BINDIR = '/usr/bin';

const PHP_MANDIR = '/usr/share/man';

const PHP_LIBDIR = '/usr/lib/php';

const PHP_DATADIR = '/usr/share/php/8.2';

const PHP_SYSCONFDIR = '/etc';

const PHP_LOCALSTATEDIR = '/var';

const PHP_CONFIG_FILE_PATH = '/etc/php/8.2/cli';

const PHP_CONFIG_FILE_SCAN_DIR = '/etc/php/8.2/cli/conf.d';

const PHP_SHLIB_SUFFIX = 'so';

}

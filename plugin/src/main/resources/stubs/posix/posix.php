<?php

// Declarations of PHP's posix extension, as PHP 8.2.36's reflection gives them.

namespace {

const POSIX_F_OK = 0;

const POSIX_X_OK = 1;

const POSIX_W_OK = 2;

const POSIX_R_OK = 4;

const POSIX_S_IFREG = 32768;

const POSIX_S_IFCHR = 8192;

const POSIX_S_IFBLK = 24576;

const POSIX_S_IFIFO = 4096;

const POSIX_S_IFSOCK = 49152;

const POSIX_RLIMIT_AS = 9;

const POSIX_RLIMIT_CORE = 4;

const POSIX_RLIMIT_CPU = 0;

const POSIX_RLIMIT_DATA = 2;

const POSIX_RLIMIT_FSIZE = 1;

const POSIX_RLIMIT_LOCKS = 10;

}

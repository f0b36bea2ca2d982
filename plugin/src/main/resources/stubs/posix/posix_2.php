<?php

// Declarations of PHP's posix extension, as PHP 8.2.36's reflection gives them.

namespace {

const POSIX_RLIMIT_MEMLOCK = 8;

const POSIX_RLIMIT_MSGQUEUE = 12;

const POSIX_RLIMIT_NICE = 13;

const POSIX_RLIMIT_NOFILE = 7;

const POSIX_RLIMIT_NPROC = 6;

const POSIX_RLIMIT_RSS = 5;

const POSIX_RLIMIT_RTPRIO = 14;

const POSIX_RLIMIT_RTTIME = 15;

const POSIX_RLIMIT_SIGPENDING = 11;

const POSIX_RLIMIT_STACK = 3;

const POSIX_RLIMIT_INFINITY = -1;

function posix_kill(int $process_id, int $signal): bool {}

function posix_getpid(): int {}

function posix_getppid(): int {}

function posix_getuid(): int {}

}

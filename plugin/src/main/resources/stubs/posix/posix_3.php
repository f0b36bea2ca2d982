<?php

// Declarations of PHP's posix extension, as PHP 8.2.36's reflection gives them.

namespace {

function posix_setuid(int $user_id): bool {}

function posix_geteuid(): int {}

function posix_seteuid(int $user_id): bool {}

function posix_getgid(): int {}

function posix_setgid(int $group_id): bool {}

function posix_getegid(): int {}

function posix_setegid(int $group_id): bool {}

function posix_getgroups(): array|false {}

function posix_getlogin(): string|false {}

function posix_getpgrp(): int {}

function posix_setsid(): int {}

function posix_setpgid(int $process_id, int $process_group_id): bool {}

function posix_getpgid(int $process_id): int|false {}

function posix_getsid(int $process_id): int|false {}

function posix_uname(): array|false {}

}

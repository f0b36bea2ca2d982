<?php

// Declarations of PHP's posix extension, as PHP 8.2.36's reflection gives them.

namespace {

function posix_errno(): int {}

function posix_strerror(int $error_code): string {}

function posix_initgroups(string $username, int $group_id): bool {}

}

<?php

// Declarations of PHP's ftp extension, as PHP 8.2.36's reflection gives them.

namespace {

function ftp_set_option(\FTP\Connection $ftp, int $option, $value): bool {}

function ftp_get_option(\FTP\Connection $ftp, int $option): int|bool {}

}

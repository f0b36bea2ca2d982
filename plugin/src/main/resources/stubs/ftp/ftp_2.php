<?php

// Declarations of PHP's ftp extension, as PHP 8.2.36's reflection gives them.

namespace {

function ftp_cdup(\FTP\Connection $ftp): bool {}

function ftp_chdir(\FTP\Connection $ftp, string $directory): bool {}

function ftp_exec(\FTP\Connection $ftp, string $command): bool {}

function ftp_raw(\FTP\Connection $ftp, string $command): ?array {}

function ftp_mkdir(\FTP\Connection $ftp, string $directory): string|false {}

function ftp_rmdir(\FTP\Connection $ftp, string $directory): bool {}

function ftp_chmod(\FTP\Connection $ftp, int $permissions, string $filename): int|false {}

function ftp_alloc(\FTP\Connection $ftp, int $size, &$response = null): bool {}

function ftp_nlist(\FTP\Connection $ftp, string $directory): array|false {}

function ftp_rawlist(\FTP\Connection $ftp, string $directory, bool $recursive = false): array|false {}

function ftp_mlsd(\FTP\Connection $ftp, string $directory): array|false {}

function ftp_systype(\FTP\Connection $ftp): string|false {}

function ftp_fget(\FTP\Connection $ftp, $stream, string $remote_filename, int $mode = 2, int $offset = 0): bool {}

function ftp_nb_fget(\FTP\Connection $ftp, $stream, string $remote_filename, int $mode = 2, int $offset = 0): int {}

function ftp_pasv(\FTP\Connection $ftp, bool $enable): bool {}

}

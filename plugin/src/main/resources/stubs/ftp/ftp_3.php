<?php

// Declarations of PHP's ftp extension, as PHP 8.2.36's reflection gives them.

namespace {

function ftp_get(\FTP\Connection $ftp, string $local_filename, string $remote_filename, int $mode = 2, int $offset = 0): bool {}

function ftp_nb_get(\FTP\Connection $ftp, string $local_filename, string $remote_filename, int $mode = 2, int $offset = 0): int|false {}

function ftp_nb_continue(\FTP\Connection $ftp): int {}

function ftp_fput(\FTP\Connection $ftp, string $remote_filename, $stream, int $mode = 2, int $offset = 0): bool {}

function ftp_nb_fput(\FTP\Connection $ftp, string $remote_filename, $stream, int $mode = 2, int $offset = 0): int {}

function ftp_put(\FTP\Connection $ftp, string $remote_filename, string $local_filename, int $mode = 2, int $offset = 0): bool {}

function ftp_append(\FTP\Connection $ftp, string $remote_filename, string $local_filename, int $mode = 2): bool {}

function ftp_nb_put(\FTP\Connection $ftp, string $remote_filename, string $local_filename, int $mode = 2, int $offset = 0): int|false {}

function ftp_size(\FTP\Connection $ftp, string $filename): int {}

function ftp_mdtm(\FTP\Connection $ftp, string $filename): int {}

function ftp_rename(\FTP\Connection $ftp, string $from, string $to): bool {}

function ftp_delete(\FTP\Connection $ftp, string $filename): bool {}

function ftp_site(\FTP\Connection $ftp, string $command): bool {}

function ftp_close(\FTP\Connection $ftp): bool {}

function ftp_quit(\FTP\Connection $ftp): bool {}

}

<?php

// Declarations of PHP's ftp extension, as PHP 8.2.36's reflection gives them.

namespace {

const FTP_ASCII = 1;

const FTP_TEXT = 1;

const FTP_BINARY = 2;

const FTP_IMAGE = 2;

const FTP_AUTORESUME = -1;

const FTP_TIMEOUT_SEC = 0;

const FTP_AUTOSEEK = 1;

const FTP_USEPASVADDRESS = 2;

const FTP_FAILED = 0;

const FTP_FINISHED = 1;

const FTP_MOREDATA = 2;

function ftp_connect(string $hostname, int $port = 21, int $timeout = 90): \FTP\Connection|false {}

function ftp_ssl_connect(string $hostname, int $port = 21, int $timeout = 90): \FTP\Connection|false {}

function ftp_login(\FTP\Connection $ftp, string $username, string $password): bool {}

function ftp_pwd(\FTP\Connection $ftp): string|false {}

}

<?php

// Declarations of PHP's standard extension, as PHP 8.2.36's reflection gives them.

namespace {

function gethostbyaddr(string $ip): string|false {}

function gethostbyname(string $hostname): string {}

function gethostbynamel(string $hostname): array|false {}

function dns_check_record(string $hostname, string $type = 'MX'): bool {}

function checkdnsrr(string $hostname, string $type = 'MX'): bool {}

function dns_get_record(string $hostname, int $type = 268435456, &$authoritative_name_servers = null, &$additional_records = null, bool $raw = false): array|false {}

function dns_get_mx(string $hostname, &$hosts, &$weights = null): bool {}

function getmxrr(string $hostname, &$hosts, &$weights = null): bool {}

function net_get_interfaces(): array|false {}

function ftok(string $filename, string $project_id): int {}

function hrtime(bool $as_number = false): array|int|float|false {}

function md5(string $string, bool $binary = false): string {}

function md5_file(string $filename, bool $binary = false): string|false {}

function getmyuid(): int|false {}

function getmygid(): int|false {}

}

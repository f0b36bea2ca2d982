<?php

// Declarations of PHP's sodium extension, as PHP 8.2.36's reflection gives them.

namespace {

function sodium_bin2base64(string $string, int $id): string {}

function sodium_base642bin(string $string, int $id, string $ignore = ''): string {}

function sodium_crypto_scalarmult_base(string $secret_key): string {}

class SodiumException extends \Exception
{
}

}

<?php

// Declarations of PHP's openssl extension, as PHP 8.2.36's reflection gives them.

namespace {

function openssl_get_cert_locations(): array {}

final class OpenSSLCertificate
{
}

final class OpenSSLCertificateSigningRequest
{
}

final class OpenSSLAsymmetricKey
{
}

}

<?php

// Declarations of PHP's standard extension, as PHP 8.2.36's reflection gives them.

namespace {

const YESEXPR = 327680;

const NOEXPR = 327681;

const YESSTR = 327682;

const NOSTR = 327683;

const CODESET = 14;

const CRYPT_SALT_LENGTH = 123;

const CRYPT_STD_DES = 1;

const CRYPT_EXT_DES = 1;

const CRYPT_MD5 = 1;

const CRYPT_BLOWFISH = 1;

const CRYPT_SHA256 = 1;

const CRYPT_SHA512 = 1;

const DIRECTORY_SEPARATOR = '/';

const PATH_SEPARATOR = ':';

const SCANDIR_SORT_ASCENDING = 0;

}

<?php

// Declarations of PHP's hash extension, as PHP 8.2.36's reflection gives them.

namespace {

const HASH_HMAC = 1;

const MHASH_CRC32 = 0;

const MHASH_MD5 = 1;

const MHASH_SHA1 = 2;

const MHASH_HAVAL256 = 3;

const MHASH_RIPEMD160 = 5;

const MHASH_TIGER = 7;

const MHASH_GOST = 8;

const MHASH_CRC32B = 9;

const MHASH_HAVAL224 = 10;

const MHASH_HAVAL192 = 11;

const MHASH_HAVAL160 = 12;

const MHASH_HAVAL128 = 13;

const MHASH_TIGER128 = 14;

const MHASH_TIGER160 = 15;

}

<?php

// Declarations of PHP's standard extension, as PHP 8.2.36's reflection gives them.

namespace {

const NAN = NAN;

const PHP_ROUND_HALF_UP = 1;

const PHP_ROUND_HALF_DOWN = 2;

const PHP_ROUND_HALF_EVEN = 3;

const PHP_ROUND_HALF_ODD = 4;

const DNS_A = 1;

const DNS_NS = 2;

const DNS_CNAME = 16;

const DNS_SOA = 32;

const DNS_PTR = 2048;

const DNS_HINFO = 4096;

const DNS_CAA = 8192;

const DNS_MX = 16384;

const DNS_TXT = 32768;

const DNS_SRV = 33554432;

}

<?php

// Declarations of PHP's standard extension, as PHP 8.2.36's reflection gives them.

namespace {

const STREAM_CRYPTO_PROTO_TLSv1_1 = 16;

const STREAM_CRYPTO_PROTO_TLSv1_2 = 32;

const STREAM_CRYPTO_PROTO_TLSv1_3 = 64;

const STREAM_SHUT_RD = 0;

const STREAM_SHUT_WR = 1;

const STREAM_SHUT_RDWR = 2;

const STREAM_PF_INET = 2;

const STREAM_PF_INET6 = 10;

const STREAM_PF_UNIX = 1;

const STREAM_IPPROTO_IP = 0;

const STREAM_IPPROTO_TCP = 6;

const STREAM_IPPROTO_UDP = 17;

const STREAM_IPPROTO_ICMP = 1;

const STREAM_IPPROTO_RAW = 255;

const STREAM_SOCK_STREAM = 1;

}

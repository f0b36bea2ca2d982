<?php

// Declarations of PHP's sockets extension, as PHP 8.2.36's reflection gives them.

namespace {

const MSG_EOF = 512;

const MSG_CONFIRM = 2048;

const MSG_ERRQUEUE = 8192;

const MSG_NOSIGNAL = 16384;

const MSG_DONTWAIT = 64;

const MSG_MORE = 32768;

const MSG_WAITFORONE = 65536;

const MSG_CMSG_CLOEXEC = 1073741824;

const MSG_ZEROCOPY = 67108864;

const SO_DEBUG = 1;

const SO_REUSEADDR = 2;

const SO_REUSEPORT = 15;

const SO_KEEPALIVE = 9;

const SO_DONTROUTE = 5;

const SO_LINGER = 13;

}

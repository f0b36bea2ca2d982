<?php

// Declarations of PHP's sockets extension, as PHP 8.2.36's reflection gives them.

namespace {

const SO_BROADCAST = 6;

const SO_OOBINLINE = 10;

const SO_SNDBUF = 7;

const SO_RCVBUF = 8;

const SO_SNDLOWAT = 19;

const SO_RCVLOWAT = 18;

const SO_SNDTIMEO = 21;

const SO_RCVTIMEO = 20;

const SO_TYPE = 3;

const SO_ERROR = 4;

const SO_BINDTODEVICE = 25;

const SOL_SOCKET = 1;

const SOMAXCONN = 4096;

const SO_MARK = 36;

const SO_INCOMING_CPU = 49;

}

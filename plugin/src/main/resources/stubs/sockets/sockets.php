<?php

// Declarations of PHP's sockets extension, as PHP 8.2.36's reflection gives them.

namespace {

const AF_UNIX = 1;

const AF_INET = 2;

const AF_INET6 = 10;

const SOCK_STREAM = 1;

const SOCK_DGRAM = 2;

const SOCK_RAW = 3;

const SOCK_SEQPACKET = 5;

const SOCK_RDM = 4;

const MSG_OOB = 1;

const MSG_WAITALL = 256;

const MSG_CTRUNC = 8;

const MSG_TRUNC = 32;

const MSG_PEEK = 2;

const MSG_DONTROUTE = 4;

const MSG_EOR = 128;

}

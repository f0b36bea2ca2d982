<?php

// Declarations of PHP's sockets extension, as PHP 8.2.36's reflection gives them.

namespace {

const AI_CANONNAME = 2;

const AI_NUMERICHOST = 4;

const AI_V4MAPPED = 8;

const AI_ALL = 16;

const AI_ADDRCONFIG = 32;

const AI_IDN = 64;

const AI_CANONIDN = 128;

const AI_NUMERICSERV = 1024;

const IPV6_RECVPKTINFO = 49;

const IPV6_PKTINFO = 50;

const IPV6_RECVHOPLIMIT = 51;

const IPV6_HOPLIMIT = 52;

const IPV6_RECVTCLASS = 66;

const IPV6_TCLASS = 67;

const SCM_RIGHTS = 1;

}

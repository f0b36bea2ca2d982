<?php

// Declarations of PHP's sockets extension, as PHP 8.2.36's reflection gives them.

namespace {

const SOCKET_EHOSTDOWN = 112;

const SOCKET_EHOSTUNREACH = 113;

const SOCKET_EALREADY = 114;

const SOCKET_EINPROGRESS = 115;

const SOCKET_EISNAM = 120;

const SOCKET_EREMOTEIO = 121;

const SOCKET_EDQUOT = 122;

const SOCKET_ENOMEDIUM = 123;

const SOCKET_EMEDIUMTYPE = 124;

const IPPROTO_IP = 0;

const IPPROTO_IPV6 = 41;

const SOL_TCP = 6;

const SOL_UDP = 17;

const IPV6_UNICAST_HOPS = 16;

const AI_PASSIVE = 1;

}

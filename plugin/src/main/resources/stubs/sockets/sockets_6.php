<?php

// Declarations of PHP's sockets extension, as PHP 8.2.36's reflection gives them.

namespace {

const MCAST_JOIN_GROUP = 42;

const MCAST_LEAVE_GROUP = 45;

const MCAST_BLOCK_SOURCE = 43;

const MCAST_UNBLOCK_SOURCE = 44;

const MCAST_JOIN_SOURCE_GROUP = 46;

const MCAST_LEAVE_SOURCE_GROUP = 47;

const IP_MULTICAST_IF = 32;

const IP_MULTICAST_TTL = 33;

const IP_MULTICAST_LOOP = 34;

const IPV6_MULTICAST_IF = 17;

const IPV6_MULTICAST_HOPS = 18;

const IPV6_MULTICAST_LOOP = 19;

const IPV6_V6ONLY = 26;

const SOCKET_EPERM = 1;

const SOCKET_ENOENT = 2;

}

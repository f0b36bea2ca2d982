<?php

// Declarations of PHP's sockets extension, as PHP 8.2.36's reflection gives them.

namespace {

const SKF_AD_VLAN_TAG_PRESENT = 48;

const SKF_AD_PAY_OFFSET = 52;

const SKF_AD_RANDOM = 56;

const SKF_AD_VLAN_TPID = 60;

const SKF_AD_MAX = 64;

const TCP_CONGESTION = 13;

const SO_ZEROCOPY = 60;

const TCP_NODELAY = 1;

const TCP_NOTSENT_LOWAT = 25;

const TCP_DEFER_ACCEPT = 9;

const TCP_KEEPIDLE = 4;

const TCP_KEEPINTVL = 5;

const TCP_KEEPCNT = 6;

const PHP_NORMAL_READ = 1;

const PHP_BINARY_READ = 2;

}

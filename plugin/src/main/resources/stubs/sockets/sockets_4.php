<?php

// Declarations of PHP's sockets extension, as PHP 8.2.36's reflection gives them.

namespace {

const SO_MEMINFO = 55;

const SO_BPF_EXTENSIONS = 48;

const SKF_AD_OFF = -4096;

const SKF_AD_PROTOCOL = 0;

const SKF_AD_PKTTYPE = 4;

const SKF_AD_IFINDEX = 8;

const SKF_AD_NLATTR = 12;

const SKF_AD_NLATTR_NEST = 16;

const SKF_AD_MARK = 20;

const SKF_AD_QUEUE = 24;

const SKF_AD_HATYPE = 28;

const SKF_AD_RXHASH = 32;

const SKF_AD_CPU = 36;

const SKF_AD_ALU_XOR_X = 40;

const SKF_AD_VLAN_TAG = 44;

}

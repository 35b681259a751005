package com.aliyun.alink.linksdk.cmp.core.base;

/**
 * Stand-in for a message that LinkKit pushes down; the stand-in pushes none.
 */
public class AMessage {
}

// Stand-in for Umeng's push service: a pushed message, with its custom payload.
package com.umeng.message.entity;

public class UMessage {
    public String custom;
}

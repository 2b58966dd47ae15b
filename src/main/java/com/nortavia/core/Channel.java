/*
 * Selects the route a message header travels: system, normal or Lua.
 */
package com.nortavia.core;

public enum Channel {
    /**
     * 系统通道
     */
    SYS,
    /**
     * 普通通道
     */
    NORMAL,
    /**
     * Lua虚拟机通道
     */
    LUA
}

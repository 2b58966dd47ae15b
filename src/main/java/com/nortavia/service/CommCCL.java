package com.nortavia.service;

/**
 * ccl 通信库的公共基类，EmbedCCL 与 EmbedCCL2 各自声明本地方法和回调。
 */
public abstract class CommCCL {
}

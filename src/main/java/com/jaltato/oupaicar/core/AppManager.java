package com.jaltato.oupaicar.core;

/**
 * 应用管理对象，由 PhoneApplication 创建并持有。
 */
public class AppManager {
}

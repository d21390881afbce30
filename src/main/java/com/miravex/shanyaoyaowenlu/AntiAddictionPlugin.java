package com.miravex.shanyaoyaowenlu;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/** 反沉迷插件：由 MainActivity 在父类 onCreate 之前注册，供网页端以 "AntiAddiction" 调用 */
@CapacitorPlugin(name = "AntiAddiction")
public class AntiAddictionPlugin extends Plugin {
}

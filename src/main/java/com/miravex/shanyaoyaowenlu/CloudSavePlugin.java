package com.miravex.shanyaoyaowenlu;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/** 云存档插件：由 MainActivity 在父类 onCreate 之前注册，供网页端以 "CloudSave" 调用 */
@CapacitorPlugin(name = "CloudSave")
public class CloudSavePlugin extends Plugin {
}

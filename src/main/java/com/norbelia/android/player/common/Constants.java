/*
 * Static constants and launch state that share ApiUrls' fields through inheritance; degradeLevel
 * starts at 0, the normal mode, and launchClass starts null.
 */
package com.norbelia.android.player.common;

/**
 * 常量和启动状态. 继承 ApiUrls, 因此 Constants.isFrom3rdApp 和 Constants.currentActivity 就是 ApiUrls 中的同一个值.
 */
public class Constants extends ApiUrls {
	/** 播放暂停通知的 id. */
	public static final int notificationId = 1001;

	/** 右上角按钮图标的宽高 (像素), 用来按比例计算图标高度. */
	public static final int iconWidth = 48;

	public static final int iconHeight = 48;

	public static String launchClass;

	/** 1 表示以降级模式运行 (CPU 不兼容时). */
	public static int degradeLevel = 0;
}

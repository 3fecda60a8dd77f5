/*
 * Static no-ops; the listener is never kept.
 */
package com.umeng.analytics;

import android.content.Context;

/**
 * Stand-in for the analytics service's agent: it records and sends nothing, and no online
 * configuration ever arrives.
 */
public class MobclickAgent {

	public static void updateOnlineConfig(Context context) {
	}

	public static void setOnlineConfigureListener(UmengOnlineConfigureListener listener) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}

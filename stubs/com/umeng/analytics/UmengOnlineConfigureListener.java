/*
 * Never invoked here.
 */
package com.umeng.analytics;

import org.json.JSONObject;

/**
 * Stand-in for the analytics service's listener for online configuration.
 */
public interface UmengOnlineConfigureListener {
	void onDataReceived(JSONObject data);
}

package com.weldelio.web.model;

import org.json.JSONObject;

/**
 * 开屏弹出项，对应 info_openPic 返回的 showpic 中的一项
 */
public class PopItem {

	private JSONObject item;

	/**
	 * The JSON object is kept as given, and no field is parsed.
	 */
	public PopItem(JSONObject item) {
		this.item = item;
	}
}

/*
 * Gson target for the server envelope; data stays a raw JsonElement, so each caller parses it into
 * its own type.
 */
package com.tortemex.pandastory.model.http;

import com.google.gson.JsonElement;

/**
 * 服务器返回的通用结构：code、msg和data。
 */
public class HttpResponse {

	private int code;
	private String msg;
	private JsonElement data;

	public int getCode() {
		return code;
	}

	public JsonElement getData() {
		return data;
	}
}

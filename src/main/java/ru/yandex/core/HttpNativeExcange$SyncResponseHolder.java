package ru.yandex.core;

// HttpNativeExcange$SyncResponseHolder is a simple data structure for putting data in.
// It is used when a synchronous request is sent.

public class HttpNativeExcange$SyncResponseHolder {
	public byte[] data;
	public int contentLength;
	public int statusCode;
	public String[] headerKeys;
	public String[] headerValues;
	/**
	 * 0 after a full read, otherwise -1. The HTTP status is in statusCode.
	 */
	public int errorCode;
}

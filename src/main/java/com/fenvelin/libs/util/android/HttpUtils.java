package com.fenvelin.libs.util.android;

/**
 * The HTTP helpers under their Android package name: the methods are those of
 * {@link com.fenvelin.libs.util.HttpUtils}.
 */
public class HttpUtils extends com.fenvelin.libs.util.HttpUtils {
}

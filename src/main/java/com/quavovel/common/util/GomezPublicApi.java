package com.quavovel.common.util;

/**
 * This is just a comment style annotation that it is public.
 */
public @interface GomezPublicApi {
}

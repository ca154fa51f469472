package com.evnotro.kulbirjhinjer;

/**
 * What a screen holds while it is bound to the download cache.
 */
public interface CacheBinding {
}

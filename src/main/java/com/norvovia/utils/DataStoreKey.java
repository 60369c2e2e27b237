/*
 * Collects fixed string keys for persisted values. The class holds no other state, and its private
 * constructor leaves INSTANCE as the only object.
 */
package com.norvovia.utils;

import androidx.compose.runtime.internal.StabilityInferred;

@StabilityInferred(parameters = 1)
public final class DataStoreKey {
    public static final int $stable = 0;
    /**
     * A key's literal text is what identifies stored data. Changing it leaves values saved under
     * the old text unread, and two constants with the same text would read and write the same
     * entry.
     */
    @org.jetbrains.annotations.NotNull()
    public static final java.lang.String KEY_FOLLOW_INFO = "home_follow_info";
    @org.jetbrains.annotations.NotNull()
    public static final java.lang.String KEY_VERSION_NAME = "home_version_name";
    @org.jetbrains.annotations.NotNull()
    public static final java.lang.String KEY_NATIVE_USER_INFO = "home_native_user_info";
    @org.jetbrains.annotations.NotNull()
    public static final java.lang.String KEY_INDEX_TEMPLATE_DATA = "index_template_data";
    @org.jetbrains.annotations.NotNull()
    public static final java.lang.String KEY_STORE_IS_PROTECTED = "home_store_is_protected";
    @org.jetbrains.annotations.NotNull()
    public static final java.lang.String KEY_INUSE_TEMPLATE = "inuse_template_bean";
    @org.jetbrains.annotations.NotNull()
    public static final java.lang.String KEY_HOME_TEMP_JSON_LIST = "home_temp_json_list";
    @org.jetbrains.annotations.NotNull()
    public static final com.norvovia.utils.DataStoreKey INSTANCE = new DataStoreKey();
    
    private DataStoreKey() {
        super();
    }
}

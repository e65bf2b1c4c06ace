package com.selvovia.messenger.model;

import android.text.TextUtils;
import android.util.SparseArray;

/**
 * Class represents holder of map with string key and custom values
 * @param <T> values type
 */
public class ListHolder<T> {

    private SparseArray<T> objects = new SparseArray<T>();

    /**
     * Values are keyed only by the key's hashCode, so two different strings with equal hash codes
     * overwrite each other.
     */
    public boolean put(final String key, final T object){
        assert key != null;

        final int code = key.hashCode();
        objects.put(code, object);
        return true;
    }

    public T get(final String key, T defValue){
        T result = defValue;
        // A null or empty key always yields defValue.
        if (!TextUtils.isEmpty(key)){
            final int code = key.hashCode();
            result = objects.get(code, defValue);
        }
        return result;
    }

}

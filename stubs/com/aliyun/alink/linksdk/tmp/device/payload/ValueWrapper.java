package com.aliyun.alink.linksdk.tmp.device.payload;

/**
 * Stand-in for LinkKit's property value.
 */
public abstract class ValueWrapper<T> {

    private final T value;

    protected ValueWrapper(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    public static class StringValueWrapper extends ValueWrapper<String> {

        public StringValueWrapper(String value) {
            super(value);
        }
    }
}

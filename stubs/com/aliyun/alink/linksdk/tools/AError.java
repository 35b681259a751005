package com.aliyun.alink.linksdk.tools;

/**
 * Stand-in for LinkKit's error.
 */
public class AError {

    private final int code;
    private final String msg;
    /**
     * Fixed here; LinkKit's AError can carry a set sub-code.
     */
    private final int subCode = 0;
    private final String subMsg = "";

    public AError(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public int getSubCode() {
        return subCode;
    }

    public String getSubMsg() {
        return subMsg;
    }

    @Override
    public String toString() {
        return "AError{code=" + code + ", msg='" + msg + "', subCode=" + subCode + ", subMsg='" + subMsg + "'}";
    }
}

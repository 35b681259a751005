package com.umeng.message;

/**
 * Stand-in for UMeng push's registration callback.
 */
public interface IUmengRegisterCallback {

    void onSuccess(String deviceToken);

    void onFailure(String errCode, String errDesc);
}

package cn.seltaren.driverapp;

import android.os.Bundle;

import cn.seltaren.driverapp.util.PermissionUtil;

import com.facebook.react.ReactActivity;

/**
 * The React Native screen. PermissionUtil asks for permissions through it and gets the answers
 * from it.
 */
public class MainActivity extends ReactActivity {

    @Override
    protected String getMainComponentName() {
        return "driverapp";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PermissionUtil.getInstance().setActivity(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtil.getInstance().handlePermissionResult(requestCode, permissions, grantResults);
    }
}

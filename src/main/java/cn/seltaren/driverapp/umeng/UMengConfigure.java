/*
 * Static helpers that set up the Umeng SDK: common initialisation with logging on, share platform
 * keys for WeChat, QQ and DingTalk, push registration, and vendor push channels. The methods share
 * no state; each passes fixed keys straight to the SDK calls.
 */
package cn.seltaren.driverapp.umeng;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.socialize.PlatformConfig;

import org.android.agoo.huawei.HuaWeiRegister;
import org.android.agoo.mezu.MeizuRegister;
import org.android.agoo.oppo.OppoRegister;
import org.android.agoo.vivo.VivoRegister;
import org.android.agoo.xiaomi.MiPushRegistar;

public class UMengConfigure {

    public static void initWithAppkey(Context context) {
        UMConfigure.setLogEnabled(true);
        // Registers the app as a phone device and passes the push message secret as the last
        // argument.
        UMConfigure.init(context, "YOUR_UMENG_APPKEY", "Umeng", UMConfigure.DEVICE_TYPE_PHONE, "YOUR_UMENG_MESSAGE_SECRET");
    }

    public static void setupUSharePlatforms() {
        // 微信
        PlatformConfig.setWeixin("YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET");
        // QQ
        PlatformConfig.setQQZone("YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
        // 钉钉
        PlatformConfig.setDing("YOUR_DINGTALK_APP_ID");
    }

    public static void registerPush(Context context) {
        // The registration result arrives through the callback; success only logs the device
        // token, and failure only logs the two error strings.
        PushAgent mPushAgent = PushAgent.getInstance(context);
        //注册推送服务
        mPushAgent.register(new IUmengRegisterCallback() {
            @Override
            public void onSuccess(String deviceToken) {
                //注册成功会返回deviceToken
                Log.i("UMengConfigure", "注册成功：deviceToken：-------->  " + deviceToken);
            }

            @Override
            public void onFailure(String s, String s1) {
                Log.e("UMengConfigure", "注册失败：-------->  " + "s:" + s + ",s1:" + s1);
            }
        });
    }

    /**
     * Registers the Xiaomi, Huawei, Meizu, OPPO and vivo push channels in turn. The context must
     * be an Application, because the Huawei call casts it and would otherwise throw
     * ClassCastException.
     */
    public static void registerFactoryChanel(Context context) {
        // 初始化小米通道
        MiPushRegistar.register(context, "YOUR_XIAOMI_APP_ID", "YOUR_XIAOMI_APP_KEY");

        // 初始化华为通道
        HuaWeiRegister.register((Application) context);

        // 初始化魅族通道
        MeizuRegister.register(context, "填写您在魅族后台APP对应的app id", "填写您在魅族后台APP对应的app key");

        // 初始化OPPO通道，参数分别为app key、app secret
        OppoRegister.register(context, "填写您在OPPO后台APP对应的app key", "填写您在魅族后台APP对应的app secret");

        // 初始化VIVO通道
        VivoRegister.register(context);
    }
}

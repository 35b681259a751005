/*
 * Declares an activity that takes all its behaviour from DingCallBack and adds nothing.
 */
package cn.seltaren.driverapp.ddshare;

import com.umeng.socialize.media.DingCallBack;

public class DDShareActivity extends DingCallBack {

}

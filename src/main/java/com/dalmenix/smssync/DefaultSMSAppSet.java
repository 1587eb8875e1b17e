/*
 * Reads and changes the system default SMS app. getFirstSMSApp caches the default it finds on its
 * first non-empty call. Calling it before changeDefaultSMSApp therefore records the original app,
 * and revertChangeFirstSMSApp later restores that app if it is no longer current; if nothing was
 * cached, revert does nothing.
 */
package com.dalmenix.smssync;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Method;

public final class DefaultSMSAppSet {

  public static String getPKGName() {
    return DefaultSMSAppSet.class.getPackage().getName(); 
  }

  public static boolean isEnableDefaultSMSApp() {
    // The default SMS app role exists from API level 19, which is KitKat.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;    
  }

  public static String getCurrent(Context ctx) {
    String s = "";
    // Reflection lets this run where android.provider.Telephony.Sms is absent; any failure is
    // logged and the empty string is returned.
    try {
      Class<?> smsClass = Class.forName("android.provider.Telephony$Sms");
      Method m = smsClass.getMethod("getDefaultSmsPackage", Context.class);
      s = (String) m.invoke(null, ctx);
    } catch (Exception e) {
      Log.e(DefaultSMSAppSet.class.getName(), "", e);
    }
    return s;
  }

  public static void changeDefaultSMSApp(Context ctx, String pkg) {
    try {
      Intent intent = new Intent("android.provider.Telephony.ACTION_CHANGE_DEFAULT");
      // The new-task flag lets a context that is not an activity open the system screen where the
      // user confirms the change.
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.putExtra("package", pkg); 
      ctx.startActivity(intent);
    } catch (Exception e) {
      Log.e(DefaultSMSAppSet.class.getName(), "", e);
    }
  }

  public static void changeDefaultSMSApp(Context ctx) {
    changeDefaultSMSApp(ctx, getPKGName());
  }

  private static String firstSMSApp=null;

  public static String getFirstSMSApp(Context ctx) {
    if (firstSMSApp == null || "".equals(firstSMSApp))
      firstSMSApp = getCurrent(ctx);
    return firstSMSApp;
  }

  public static void revertChangeFirstSMSApp(Context ctx) {
    if (isEnableDefaultSMSApp() && firstSMSApp != null && !"".equals(firstSMSApp)) {
      if (!firstSMSApp.equals(getCurrent(ctx))) {
        try {
          changeDefaultSMSApp(ctx,firstSMSApp);
        } catch (Exception e) {
          Log.e(DefaultSMSAppSet.class.getName(), "", e);
        }
      }
    }
  }
}

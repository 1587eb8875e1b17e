/*
 * Service that cannot be bound, since onBind returns null, and has no other behaviour.
 */
package com.dalmenix.smssync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class DefualtSMSAppHeadlessSmsSendService extends Service {

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

}

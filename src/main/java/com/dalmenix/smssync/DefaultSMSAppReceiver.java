/*
 * On KitKat and later, stores each SMS carried in the broadcast's pdus extra as an unread received
 * message through MMSWriter, with the sender's name taken from MMSReader's contact lookup. It then
 * rebroadcasts the original extras under an action made of this package name followed by
 * SMS_RECEIVED.
 */
package com.dalmenix.smssync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

public class DefaultSMSAppReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    if (DefaultSMSAppSet.isEnableDefaultSMSApp()) {
    Bundle bundle = intent.getExtras();
    if (bundle!=null)
    {
      try {
        Object[] pdus = (Object[]) bundle.get("pdus");
        // A missing or malformed pdus extra is caught by the outer handler, and the rebroadcast
        // below still runs; a failed save skips only that one message.
        int len = pdus.length;
        for (int i=0; i<len; i++) {
            SmsMessage smsRec = SmsMessage.createFromPdu((byte[]) pdus[i]);
            
            Mms sms = new Mms();
      
            sms.dateMsecs = smsRec.getTimestampMillis();
            sms.fSend = false;
            sms.number = smsRec.getOriginatingAddress();
            sms.person = MMSReader.queryContactByNumber(context, sms.number);
            sms.content = smsRec.getMessageBody();
            sms.readed = 0;
            
            try {
              // The writer is created on the first PDU and reused for the later ones handled by
              // this receiver instance.
              if (m_writer==null) m_writer = new MMSWriter(context);
              m_writer.save2db(sms);
            } catch (Exception e2) {
              Log.i(getClass().getName(),"",e2);
            }
        }
      } catch (Exception e) {
        Log.i(getClass().getName(),"",e);
      }
      Intent itn = new Intent(getClass().getPackage().getName()+"SMS_RECEIVED");
      itn.putExtras(bundle);
      context.sendBroadcast(itn);
    }
    }
  }
  
  private MMSWriter m_writer=null;
}

/*
 * Turns phone-state broadcasts into call events by comparing each new state with the one seen
 * before: RINGING then IDLE is a missed call, RINGING then OFFHOOK then IDLE an ended incoming
 * call, and OFFHOOK not preceded by RINGING an outgoing call. onReceive maps the broadcast's state
 * string to a CALL_STATE constant, or stores the dialled number from an outgoing-call broadcast,
 * and onCallStateChanged does the comparison. The previous state, start time and number live in
 * static fields because the system builds a new receiver object for each broadcast. The event
 * methods are empty hooks for subclasses to override.
 */
package com.gartadex.app.djmix.vip.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import java.util.Date;

public class CallStateReceiver extends BroadcastReceiver {
    /**
     * Starting at IDLE means an IDLE broadcast that arrives before any call is dropped as an
     * unchanged state.
     */
    private static int lastState = TelephonyManager.CALL_STATE_IDLE;
    private static Date callStartTime;
    private static boolean wasRinging;
    private static String phoneNumber;

    public void onCallStateChanged(Context context,int state,String number) {
        if(lastState==state)return;//if state not change
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:{
                // called while the phone is ringing,no matter the phone is silent or not
                wasRinging=true;
                callStartTime = new Date();
                phoneNumber=number;
                onRinging(context, phoneNumber,callStartTime);
                break;
            }
            case TelephonyManager.CALL_STATE_OFFHOOK:{
                //called while  in call
                if(lastState!=TelephonyManager.CALL_STATE_RINGING){
                    //outgoing call
                    wasRinging=false;
                    callStartTime = new Date();
                    // Passes the number stored by an earlier ACTION_NEW_OUTGOING_CALL broadcast,
                    // not the number argument.
                    onOutgoingCallStarted(context,phoneNumber,callStartTime);
                }
                break;
            }
            // wasRinging is needed here because by IDLE the last state is OFFHOOK for both call
            // directions; it tells an answered incoming call from an outgoing one.
            case TelephonyManager.CALL_STATE_IDLE:{
                //called while not in call
                if(lastState == TelephonyManager.CALL_STATE_RINGING){
                    //Ring but no pickup-a miss
                    onMissedCall(context,phoneNumber,callStartTime);
                }else if(wasRinging){
                    //handle incoming call
                    onIncomingCallEnded(context,phoneNumber,callStartTime,new Date());
                }else{
                    //handle outgoing call
                    onOutgoingCallEnded(context,phoneNumber,callStartTime,new Date());
                }
                break;
            }

        }
        lastState =state;

    }
    protected void onRinging(Context ctx,String number, Date start){}
    protected void onIncomingCallEnded(Context ctx,String number, Date start,Date end){}
    protected void onOutgoingCallStarted(Context ctx,String number, Date start){}
    protected void onOutgoingCallEnded(Context ctx,String number, Date start,Date end){}
    protected void onMissedCall(Context ctx,String number, Date start){}
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
            // Only records the dialled number; a later OFFHOOK broadcast reports the call itself.
            phoneNumber = intent.getExtras().getString(Intent.EXTRA_PHONE_NUMBER);
        } else {
            String info = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
            String number = intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
            // If EXTRA_STATE is not one of the three known values, state stays CALL_STATE_IDLE.
            int state = TelephonyManager.CALL_STATE_IDLE;
            if (info.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                state = TelephonyManager.CALL_STATE_IDLE;
            } else if (info.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                state = TelephonyManager.CALL_STATE_OFFHOOK;
            } else if (info.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                state = TelephonyManager.CALL_STATE_RINGING;
            }
            onCallStateChanged(context, state, number);
        }
    }
}

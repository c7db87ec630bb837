/*
 * Pauses playback while a phone call is in progress and resumes it once the phone is idle again.
 * Each broadcast registers the same listener with the telephony service. On RINGING or OFFHOOK,
 * the listener pauses only if `Monitor` reports RAWPLAY_PLAY, and it flags the phone state. On
 * IDLE, it resumes only what it paused. `mResumePlay` carries that decision from the call-start
 * callback to the IDLE callback.
 */
package com.pelravia.rawplay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

public class IncomingCallReciever extends BroadcastReceiver {
        /**
         * True from the moment this listener pauses playback until the next IDLE. It stops RINGING
         * followed by OFFHOOK from re-reading the state, which would by then be paused.
         */
        private Boolean mResumePlay = false;
        
        private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    Log.d(">>>Broadcast", "onCallState -Ringing-" + incomingNumber);
                    if(mResumePlay == false){
                        // Only RAWPLAY_PLAY leads to a pause. Any other state leaves
                        // playback alone, and nothing is resumed later.
                        mResumePlay = (Monitor.rawPlay_GetState() == Monitor.RAWPLAY_PLAY ? true:false);
                        if(mResumePlay){
                            Monitor.setPhoneState(true);
                            Monitor.rawPlay_Pause();
                        }
                    } 
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    Log.d(">>>Broadcast", "onCallState -Offhook-" + incomingNumber);
                    // Repeats the RINGING check so that an OFFHOOK arriving without a prior
                    // RINGING also pauses. After a RINGING that paused, the flag skips this step.
                    if(mResumePlay == false){
                        mResumePlay = (Monitor.rawPlay_GetState() == Monitor.RAWPLAY_PLAY ? true:false);
                        if(mResumePlay){
                            Monitor.setPhoneState(true);
                            Monitor.rawPlay_Pause();
                        }
                    } 
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    //when Idle i.e no call
                    Log.d(">>>Broadcast", "onCallState -IDLE-" + incomingNumber);
                    // Playback resumes only if this listener paused it. The flag is cleared before
                    // the phone state is reset, ready for the next call.
                    if(mResumePlay){
                        Monitor.rawPlay_Resume();
                        mResumePlay = false;
                        Monitor.setPhoneState(false);
                    }       
                    break;
                }
                super.onCallStateChanged(state, incomingNumber);
            }
        };
        
        
        @Override
        public void onReceive(Context context, Intent intent) {
            
            TelephonyManager telephony = 
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Registers on every broadcast received by this instance, always with the same
            // listener object.
            telephony.listen(phoneStateListener,PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

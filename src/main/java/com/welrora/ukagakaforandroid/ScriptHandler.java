package com.welrora.ukagakaforandroid;

import android.os.Handler;
import android.os.Message;

/**
 * Runs player steps: message 42 plays the next step, message 43 ends the run, and other codes
 * are ignored.
 */
class ScriptHandler extends Handler {
   final ScriptPlayer owner;

   ScriptHandler(ScriptPlayer owner) {
       this.owner = owner;
   }

   @Override
   public void handleMessage(Message message) {
       if(message.what == 42) {
           this.owner.playNext();
       } else if(message.what == 43) {
           this.owner.finishPending();
       }
   }
}

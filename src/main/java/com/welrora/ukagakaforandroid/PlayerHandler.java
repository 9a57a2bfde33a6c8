package com.welrora.ukagakaforandroid;

import android.os.Handler;
import android.os.Message;

/**
 * Runs player steps: message 42 advances one step, message 43 finishes the run, and other codes
 * are ignored.
 */
class PlayerHandler extends Handler {
   final ScriptPlayer owner;

   PlayerHandler(ScriptPlayer owner) {
       this.owner = owner;
   }

   @Override
   public void handleMessage(Message message) {
       if(message.what == 42) {
           this.owner.advanceScript();
       } else if(message.what == 43) {
           this.owner.finishRun();
       }
   }
}

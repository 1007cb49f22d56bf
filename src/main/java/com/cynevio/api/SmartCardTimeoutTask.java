/*
 * Timer task that, when it fires, marks its SmartCard as timed out by setting receiveTimedOut to
 * true and statusCode to -1.
 */
package com.cynevio.api;

import android.util.Log;

import java.util.TimerTask;

class SmartCardTimeoutTask extends TimerTask {
	
   final SmartCard card;
   
   SmartCardTimeoutTask(SmartCard card) {
      this.card = card;
   }

   @Override
   public void run(){
	   if (SmartCard.help) Log.d("Sample SDK Smartcard", "Timeout Happened..........!");	   
	   
	   card.receiveTimedOut = true;
	   card.statusCode        = -1;
   }
}

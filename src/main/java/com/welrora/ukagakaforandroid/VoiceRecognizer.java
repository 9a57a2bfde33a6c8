/*
 * Runs speech recognition in a loop and feeds each recognized phrase to the ScriptPlayer.
 * startListening creates the recognizer lazily and starts a free-form session, and the framework
 * then calls back into this object. A ready session posts a notification that reopens the main
 * activity with a STOP_LISTENING extra. A result, a no-match or a speech timeout tears the
 * recognizer down and starts a new one, while stopRecognition ends the loop and removes the
 * notification.
 */
package com.welrora.ukagakaforandroid;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.widget.Toast;

import java.util.ArrayList;

public class VoiceRecognizer implements RecognitionListener {
    private SpeechRecognizer recognizer = null;
    private Context context = null;
    private ScriptPlayer resultSink = null;
    /**
     * Non-null while notification 50 is posted; it also keeps onReadyForSpeech from posting again
     * when a restarted session becomes ready.
     */
    private Notification listeningNotification = null;

    public VoiceRecognizer(Context c) {
        context = c;
        resultSink = ScriptPlayer.getInstance(context);
    }

    /**
     * Nulling the field makes startListening create a fresh recognizer, so each restart uses a new
     * instance.
     */
    private void resetRecognizer() {
        if(recognizer != null) {
            recognizer.stopListening();
            recognizer.cancel();
            recognizer.destroy();
        }
        recognizer = null;
        startListening();    //認識をやり直す
    }

    private void cancelNotification() {
        if(listeningNotification != null) {
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Must match the id passed to notify in onReadyForSpeech.
            notificationManager.cancel(50);
        }
        listeningNotification = null;
    }

    public void startListening() {
        try {
            if(recognizer == null) {
                recognizer = SpeechRecognizer.createSpeechRecognizer(context);
                // When recognition is unavailable, only a toast is shown and no session starts.
                if(!SpeechRecognizer.isRecognitionAvailable(context)) {
                    Toast.makeText(context, R.string.error_speech_recognizing, Toast.LENGTH_LONG).show();
                    return;
                }
                recognizer.setRecognitionListener(this);
            }

            final Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

            intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.getPackageName());

            recognizer.startListening(intent);
        }catch(Exception e) {
            Toast.makeText(context, R.string.error_speech_recognizing, Toast.LENGTH_LONG).show();
        }
    }

    public void stopRecognition() {
        if(recognizer != null) {
            recognizer.stopListening();
            recognizer.cancel();
            recognizer.destroy();
        }
        recognizer = null;
        cancelNotification();
    }

    public void onBeginningOfSpeech() { }
    public void onBufferReceived(byte[] buffer) { }
    public void onEndOfSpeech() { }
    /**
     * Only a network timeout, a no-match and a speech timeout restart listening. For the other
     * errors a toast is shown and the loop stops, leaving any notification posted. On a no-match
     * or speech timeout the notification stays, and the guard in onReadyForSpeech keeps it from
     * being posted twice.
     */
    public void onError(int error) {
        switch(error) {
            case SpeechRecognizer.ERROR_AUDIO:
                Toast.makeText(context, "ERROR_AUDIO", Toast.LENGTH_LONG).show();
                break;
            case SpeechRecognizer.ERROR_CLIENT:
                Toast.makeText(context, "ERROR_CLIENT", Toast.LENGTH_LONG).show();
                break;
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                Toast.makeText(context, "ERROR_INSUFFICIENT_PERMISSIONS", Toast.LENGTH_LONG).show();
                break;
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                Toast.makeText(context, R.string.error_network_timeout, Toast.LENGTH_LONG).show();

                cancelNotification();
                resetRecognizer();
                break;
            case SpeechRecognizer.ERROR_NETWORK:
                Toast.makeText(context, "ERROR_NETWORK", Toast.LENGTH_LONG).show();
                break;
            case SpeechRecognizer.ERROR_NO_MATCH:
                resetRecognizer();
                break;
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                Toast.makeText(context, "ERROR_RECOGNIZER_BUSY", Toast.LENGTH_LONG).show();
                break;
            case SpeechRecognizer.ERROR_SERVER:
                Toast.makeText(context, "ERROR_SERVER", Toast.LENGTH_LONG).show();
                break;
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                resetRecognizer();
                break;
        }
    }
    public void onEvent(int eventType, Bundle params) { }
    public void onPartialResults(Bundle partialResults) { }
    /**
     * Tapping the notification reopens the main activity with STOP_LISTENING and removes the
     * notification through auto-cancel. The immutable flag is one of the mutability flags newer
     * Android releases require on a PendingIntent.
     */
    public void onReadyForSpeech(Bundle params) {
        if(listeningNotification == null) {
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            Intent notificationIntent = new Intent(context, UkagakaForAndroid.class);
            notificationIntent.putExtra("STOP_LISTENING", 0);
            PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

            listeningNotification =  new Notification.Builder(context)
                .setSmallIcon(R.drawable.notification)
                .setTicker(context.getString(R.string.notification_speech_recognizing))
                .setWhen(System.currentTimeMillis())
                .setContentTitle(context.getString(R.string.notification_speech_recognizing))
                .setContentText(context.getString(R.string.ready_speech_recognizing))
                .setContentIntent(intent)
                .setAutoCancel(true)
                .getNotification();

            notificationManager.notify(50, listeningNotification);
        }
    }
    public void onResults(Bundle results) {
        // Only the first candidate, the recognizer's most likely one, is shown and passed on,
        // after the player is reset.
        final ArrayList<String> candidates = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        Toast.makeText(context, candidates.get(0), Toast.LENGTH_SHORT).show();
        if(resultSink != null) {
            resultSink.reset();
            resultSink.onCommunicate(candidates.get(0));
        }

        // The notification is cleared before the restart so that the next ready session posts a
        // fresh one.
        cancelNotification();
        resetRecognizer();
    }
    public void onRmsChanged(float rmsdB) { }
}

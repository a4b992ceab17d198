/*
 * Reads incoming SMS messages aloud through TextToSpeech and shows each sender and body on screen.
 * Intents carrying PDUs are turned into SmsWrapper entries in messageQ. Reading starts from onInit
 * or onServiceConnected, whichever call first finds every condition met, and each later message
 * starts from onUtteranceCompleted once all utterances of the previous one have finished.
 * shouldReadMessage decides once, possibly through a spoken voice confirmation, whether reading is
 * allowed, and caches that answer in readConfirmedState. UI changes are posted through handler,
 * and an empty queue posts MSG_FINISH, which closes the activity.
 */
package com.jalrabex.android.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.telephony.SmsMessage;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.jalrabex.android.R;
import com.jalrabex.android.data.Constants;
import com.jalrabex.android.data.ContactDB;
import com.jalrabex.android.data.SmsWrapper;
import com.jalrabex.android.tts.SMSReader;
import com.jalrabex.android.tts.Utterance;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class MessagingActivity extends BABTServiceActivity implements TextToSpeech.OnInitListener,
           TextToSpeech.OnUtteranceCompletedListener,
           Constants
{
   /**
    * Acquired in onCreateBABTActivity and released in onDestroy, so the screen stays bright and on
    * while messages are read.
    */
   private PowerManager.WakeLock wakeLock;

   private View vMessaging;
   private View vMessageBlock;
   private TextView txtStatus;
   private TextView txtMessage;
   private TextView txtFrom;

   /**
    * Together with messagesReceived this forms the "read of received" status text built in
    * updateUI.
    */
   private int messagesRead     = 0;
   private int messagesReceived = 0;

   private static final int MSG_FINISH         = 300;
   private static final int MSG_READ_STARTED   = 301;

   /**
    * Tri-state gate: only shouldReadMessage assigns it, and only while it is still READ_UNKNOWN,
    * so a granted or denied result lasts for the activity's lifetime.
    */
   private final int READ_UNKNOWN = -2, READ_DENIED = -1, READ_GRANTED = 1;
   private       int readConfirmedState = READ_UNKNOWN;

   public final String FN = "MessagingActivity.java";

   /**
    * Although the queue is concurrent, every size check plus add or remove happens under
    * synchronized(messageQ), keeping those pairs atomic.
    */
   private Queue<SmsWrapper> messageQ;
   private SmsWrapper        currentMessage;

   private ExecutorService threadPool;
   private TextToSpeech tts;
   private HashMap<String, String> ttsParams;
   private SMSReader reader;
   /**
    * Counts utterances handed to TTS that have not completed yet; a new message starts only when
    * it is zero or below.
    */
   private AtomicInteger utterancesRemaining;

   private Resources res;

   public MessagingActivity()
   {
      super();
   }

   @Override
   public void onCreateBABTActivity(Bundle savedInstanceState)
   {
      // finish() does not return from this method, so the setup below still runs.
      if(prefs.isReadbackSMSEnabled()==false)
         finish();

      // Initialisation completes asynchronously in onInit; until then ttsParams stays null and
      // isTTSInitialized reports false.
      tts = new TextToSpeech(this, this);

      requestWindowFeature(Window.FEATURE_NO_TITLE);
      getWindow().addFlags(
         WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

      // A single thread runs submitted tasks one at a time in submission order, covering both
      // background contact lookups and the read started from onServiceConnected.
      threadPool = Executors.newSingleThreadExecutor();
      utterancesRemaining = new AtomicInteger(0);

      res = getResources();

      messageQ = new ConcurrentLinkedQueue<SmsWrapper>();

      PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
      wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
         this.getClass().getSimpleName());
      wakeLock.acquire();

      setupUI();

      Intent intent = getIntent();
      // Handles the SMS carried by the launching intent; later ones arrive through onNewIntent.
      if(intent.getAction().equals(ACTION_APP_SMS_READBACK_REQUEST))
         processReceivedSMS(intent);

      // readNextMessage uses reader, so it must exist before any read is attempted.
      reader = new SMSReader();
   }

   /**
    * Need to enforce synchronization on this function, since it can be called simultaneously from several places
    *
    * @return true when should read next messages (confirmation is granted or not needed). False otherwise - received READ_DENIED state,
    * or the voice confirmation was not given
    */
   private synchronized boolean shouldReadMessage()
   {
      // Re-evaluated only while undecided.
      if(readConfirmedState == READ_UNKNOWN)
      {
         // Usable TTS needs a successful onInit (ttsParams set), a connected service and the
         // readback preference.
         boolean isTTSOK = ttsParams!=null && isServiceConnected() && prefs.isReadbackSMSEnabled();

         // The headset-only preference denies reading when the service is connected but no JalraBex
         // device is.
         if(isServiceConnected() && prefs.isReadbackHSOnlyEnabled() && !isJalraBexConnected())
            readConfirmedState=READ_DENIED;

         // When a JalraBex device is connected and music is playing, a pause command is broadcast
         // so the speech does not overlap the music.
         final Intent intent = new Intent("com.android.music.musicservicecommand");
         AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
         final boolean isBTOn = isJalraBexConnected();
         if(isBTOn)
         {
            final boolean isBTMusicActive =  mAudioManager.isMusicActive();
            if(isBTMusicActive)
            {
               intent.putExtra("command", "pause");
               sendBroadcast(intent);
            }
         }
         if(readConfirmedState != READ_DENIED)
         {
            if(isTTSOK && prefs.isReadbackSMSConfirmationRequired())
            {
               final String readNow = res.getString(R.string.tts_read_messages);
               final float speechRate = prefs.getReadbackSpeechRate() / 100;

               tts.setSpeechRate(speechRate);
               // The prompt is queued behind anything TTS is already speaking.
               tts.speak(readNow, TextToSpeech.QUEUE_ADD, ttsParams);

               // Granted only when TTS is usable and the voice confirmation succeeds; a failed
               // confirmation denies, so the activity finishes.
               final boolean readResult = serviceProxy.performVoiceConfirmation();
               isTTSOK = isTTSOK && readResult;
               if(isTTSOK)
                  readConfirmedState=READ_GRANTED;
               else
                  readConfirmedState=READ_DENIED;
            }
            else
            {
               // Without confirmation, unusable TTS leaves the state undecided, so a later call
               // checks again.
               if(isTTSOK)
                  readConfirmedState=READ_GRANTED;
            }
         }
      }
      // True only for READ_GRANTED; both undecided and denied give false.
      return (readConfirmedState == READ_GRANTED) ? true : false;
   }

   @Override
   public void onServiceActionCompleted(final String action, final int resultCode)
   {
      super.onServiceActionCompleted(action, resultCode);

      // While a voice confirmation is pending, the message block is hidden and only the status
      // line shows.
      if(action.equals(ACTION_SVC_VOICECONF_REQUESTED))
      {
         txtStatus.setText("Awaiting voice confirmation...");
         vMessageBlock.setVisibility(View.GONE);
      }
      else
         if(action.equals(ACTION_SVC_VOICECONF_DENIED))
         {
            txtStatus.setText("Denied");
         }
   }

   @Override
   protected void onDestroy()
   {
      super.onDestroy();
      // Releases the wake lock acquired in onCreateBABTActivity; shutdown lets already submitted
      // tasks finish but accepts no new ones.
      wakeLock.release();
      threadPool.shutdown();
      if(tts!=null)
         tts.shutdown();
   }

   @Override
   public final void onInit(int status)
   {
      // On failure ttsParams stays null, so isTTSInitialized stays false and no message is ever
      // read.
      if (status == TextToSpeech.SUCCESS)
      {
         ttsParams = new HashMap<String, String>();
         ttsParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM,
                  String.valueOf(AudioManager.STREAM_MUSIC));
         // Registering here lets each finished utterance drive onUtteranceCompleted and, through
         // it, the next message.
         tts.setOnUtteranceCompletedListener(this);

         // Finishes only on an explicit denial; a false result while still undecided leaves the
         // activity waiting for onServiceConnected to retry.
         if(!readNextMessage() && readConfirmedState==READ_DENIED)
            finish();
      }
   }

   protected void checkAndSetTTSLanguage(Locale locale)
   {
      logMsgD("::checkForTTS");

      // Before onInit succeeds the engine cannot be queried, so nothing is changed.
      if(!isTTSInitialized())
      {
         logMsgD("::checkForTTS: Error - TTS hasn't been initialized");
         return;
      }

      Locale defaultLocale = Locale.getDefault();
      logMsgD("###Default locale:");
      logMsgD("-- current locale: " + defaultLocale.getDisplayName());
      logMsgD("-- current language: " + defaultLocale.getLanguage());


      Locale ttsLocale = tts.getLanguage();
      logMsgD("###TTS language settings:");
      logMsgD("- current language/locale: " + ttsLocale.getDisplayName());
      logMsgD("- current ISO3 language: " + ttsLocale.getISO3Language());
      logMsgD("- current ISO3 country: " + ttsLocale.getISO3Country());
      logMsgD("- current language: " + ttsLocale.getLanguage());
      logMsgD("- current country: " + ttsLocale.getCountry());

      if (locale == null)
      {
         logMsgD("::checkForTTS: Warning - unknown locale, try to use default locale");
         locale = defaultLocale;
      }

      logMsgD("::checkForTTS for locale " + locale);
      final int isTTSSuppotred = tts.isLanguageAvailable(locale);
      // The language is switched only for the three available results and only when it differs
      // from the current one; any other result leaves TTS unchanged.
      switch (isTTSSuppotred)
      {
         case TextToSpeech.LANG_AVAILABLE:
         case TextToSpeech.LANG_COUNTRY_AVAILABLE:
         case TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE:
            if (!locale.equals(ttsLocale))
               tts.setLanguage(locale);
            break;
      }
   }

   /**
    * called when already running activity receives new intent (so we can process it)
    */
   @Override
   protected void onNewIntent(final Intent intent)
   {
      super.onNewIntent(intent);
      // setIntent makes getIntent return this latest intent rather than the launching one.
      setIntent(intent);
      if(intent.getAction().equals(ACTION_APP_SMS_READBACK_REQUEST))
         processReceivedSMS(intent);
   }

   /**
    * (non-Javadoc)
    *
    * @see com.jalrabex.android.ui.BABTServiceActivity#onServiceConnected()
    */
   @Override
   public void onServiceConnected()
   {
      super.onServiceConnected();
      // Runs the first read on the pool thread, away from the calling thread, since
      // shouldReadMessage may speak a prompt and call the service proxy.
      threadPool.submit(new Runnable(){
         public void run()
         {
            if(!readNextMessage() && readConfirmedState==READ_DENIED)
               finish();
         }
      });
   }

   /**
    * extracts SMS Wrapper object from device's intent	
    */
   private void processReceivedSMS(Intent intent)
   {
      final Bundle bundle = intent.getExtras();
      // "pdus" holds an array in which each element is the byte array of one PDU.
      if (bundle != null && bundle.containsKey("pdus"))
      {
         final Object[] pdus = (Object[]) bundle.get("pdus");
         if (pdus != null && pdus.length > 0)
         {
            synchronized (messageQ)
            {
               // Each PDU becomes its own wrapper, so a message split into several PDUs adds
               // several queue entries and raises messagesReceived by each one.
               for (int i = 0; i < pdus.length; i++)
               {
                  final byte[] pdu = (byte[]) pdus[i];
                  final SmsMessage newMsg = SmsMessage.createFromPdu(pdu);
                  final SmsWrapper wrapper = new SmsWrapper(newMsg);
                  // The first entry of an empty queue has its contact looked up at once, so its
                  // name is ready before it is shown; later entries are looked up on the pool
                  // thread.
                  if(messageQ.size()==0)
                  {
                     ContactDB.init(getContentResolver());
                     wrapper.contact = ContactDB.lookup(wrapper.getOrigin());
                  }
                  else
                  {
                     //process contact lookup in background for extra messages
                     threadPool.submit(new Runnable(){
                        public void run()
                        {
                           wrapper.contact = ContactDB.lookup(wrapper.getOrigin());
                        }
                     });
                  }
                  messageQ.add(wrapper);
                  messagesReceived++;
               }

               // Once reading is granted, only the counter is refreshed; a null argument leaves
               // the shown message as it is.
               if(readConfirmedState==READ_GRANTED)
                  updateUI(null);

            } // synchronized (messageQ)
         } // if (pdus != null && length > 0)
      } // if (bundle != null)
   } // processReceivedSMS()


   /**
    * initialize ui and default view
    */
   private void setupUI()
   {
      setContentView(R.layout.messaging);
      vMessaging      = findViewById(R.id.vMessaging);
      vMessaging.setVisibility(View.GONE);
      vMessageBlock   = findViewById(R.id.vMessageBlock);
      vMessageBlock.setVisibility(View.GONE);
      txtStatus      = (TextView)findViewById(R.id.txtStatus);
      txtFrom        = (TextView)findViewById(R.id.txtFrom);
      txtMessage     = (TextView)findViewById(R.id.txtMessage);
   }

   /**
    * update ui with newMessage when arive (to display from/message)
    */
   private void updateUI(final SmsWrapper newMessage)
   {
      // For example, with messagesRead 1 and messagesReceived 3 the status reads "1 of 3".
      String status = "" + messagesRead + " of " + messagesReceived;

      vMessaging.setVisibility(View.VISIBLE);
      txtStatus.setText(status);

      if(newMessage != null)
      {
         txtFrom.setText(newMessage.getDisplayName());
         txtMessage.setText(newMessage.getMessageBody());

         vMessageBlock.setVisibility(View.VISIBLE);

         // sameContact compares the next message against this one to decide whether to speak the
         // header.
         currentMessage = newMessage;
      }
   }


   private boolean isTTSInitialized()
   {
      return (tts!=null && ttsParams!=null);
   }

   /*
    * (non-Javadoc)
    * @see android.speech.tts.TextToSpeech.OnUtteranceCompletedListener#onUtteranceCompleted(java.lang.String)
    */
   @Override
   public void onUtteranceCompleted(String utteranceId)
   {
      // For a message spoken as 3 utterances the counter goes 3, 2, 1, 0; only the last completion
      // starts the next message.
      if(utterancesRemaining.decrementAndGet() <= 0)
         readNextMessage();
   }

   /**
    * Created with the activity on the main thread, so messages posted from the pool or TTS threads
    * run their UI work there.
    */
   private Handler handler = new Handler()
   {
      public void handleMessage(Message m)
      {
         switch(m.what)
         {
            case MSG_FINISH:
               finish();
               break;
            case MSG_READ_STARTED:
               // Counted when reading starts, not when it ends.
               messagesRead++;
               updateUI((SmsWrapper)m.obj);
               break;
         }
      }
   };


   private boolean	readNextMessage()
   {
      boolean ret = false;

      // The utterance check keeps a new message from starting while the previous one is still
      // being spoken.
      if(shouldReadMessage() && isServiceConnected() && isTTSInitialized() && utterancesRemaining.get() <= 0)
      {
         Log.d(LOG_TAG, "readNextMessage()...");

         SmsWrapper nextMessage = null;

         synchronized(messageQ)
         {
            if(messageQ.size() > 0)
               nextMessage = messageQ.remove();
         }

         if(nextMessage != null)
         {
            // The header is spoken only when the sender differs from the last message shown.
            reader.setReadHeader(!sameContact(nextMessage));

            Log.d(LOG_TAG, "readNextMessage: " + nextMessage);
            // currentMessage is updated later, when the handler runs this on the main thread.
            handler.obtainMessage(MSG_READ_STARTED, nextMessage).sendToTarget();

            reader.setMessage(nextMessage);
            List<Utterance> utterances = reader.getSpeech();

            for(Utterance utt : utterances)
            {
               // Each utterance id is the running count at queue time, such as "1", "2", "3";
               // ttsParams is shared and overwritten on each pass.
               final int status = utterancesRemaining.incrementAndGet();
               ttsParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "" + status);

               final float speechRate = prefs.getReadbackSpeechRate() / 100;
               tts.setSpeechRate(speechRate);
               final int ttsSpeakReturn = tts.speak(utt.text, TextToSpeech.QUEUE_ADD, ttsParams);

               logMsgD(String.format("::readNextMessage: tts speak %s with ret = %d;", utt.text, ttsSpeakReturn));
            }
         }
         else
            handler.obtainMessage(MSG_FINISH).sendToTarget();

         // True whenever the gates passed, even if the queue was empty; false means nothing
         // started, and callers then check for a denial.
         ret = true;
      } // end if not currently reading

      return ret;
   } //end readNextMessage()
   
   
   private boolean sameContact(SmsWrapper nextMessage)
   {
      // Returns false when either contact is unknown, so the header is spoken in that case.
      return currentMessage!=null && currentMessage.contact!=null && nextMessage.contact!=null
         && currentMessage.contact.mContactId==nextMessage.contact.mContactId;
   }
   

} //end class MessagingActivity

package com.welbetia.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.welbetia.async.Task2;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.calendar.ContactStore;
import com.welbetia.model.Contact2;
import com.welbetia.model.DataStore;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.util.ChatLogUtils;
import com.welbetia.util.PassphraseUtil;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

/**
 * Handles the voice search SEND_MESSAGE_TO_CONTACTS intent and sends the given
 * text to the recipient.
 * note: Handles both 1:1 and group chats
 */
public final class VoiceCommandService extends com.google.android.search.verification.client.SearchActionVerificationClientService {
    /**
     * Monitor that guards done; performAction waits on it and signalDone notifies on it.
     */
    private final Object lock = new Object();
    /**
     * Set to true only inside signalDone and cleared at the start of each command, both under lock.
     */
    private boolean done;
    /**
     * Set to true only after a send request is made, and read by performAction once its wait ends.
     * It is written before signalDone takes the lock, so the woken thread sees the new value.
     */
    boolean success;
    
	/**
	 * Makes startKeyExchange run at most once per command, even if the user task's run method is
	 * called again.
	 */
	boolean keyExchangeStarted;
    
    public VoiceCommandService() {
        super();
        AppLogger.logDebug("VoiceCommand: VoiceCommand service created");
    }
    
    /**
     * Only delegates to the superclass and returns its testing-mode value unchanged.
     */
    @Override
    public boolean isTestingMode()
    {
        return super.isTestingMode();
    }

    /**
     * Handles a voice action intent and returns whether the message was sent.
     */
    @Override
    public boolean performAction(Intent intent, boolean isVerified, Bundle bundle)
    {
        AppLogger.logDebug("VoiceCommand: intent=" + intent +" isVerified="+ isVerified + " bundle=" + bundle);

        /* validate the following:
         *  intent != null
         *  extras != null
         *  isVerified == TRUE
         */
        if (!isVerified)
        {
            AppLogger.logWarning("Ignoring intent=" + intent + " bundle=" + bundle);
            // Unverified requests are refused before the fields are reset, so the fields still
            // hold the previous command's values.
            return false;
        }

        synchronized (lock) {
            // done is cleared under lock to pair with signalDone, which sets it and notifies only
            // while it is still false.
            done = false;
        }
        // success and keyExchangeStarted are reset without the lock, before this command's work is
        // posted.
        success = false;
        keyExchangeStarted = false;

        if (null != intent)
        {
            final Bundle extras = intent.getExtras();
            if (!"com.google.android.voicesearch.SEND_MESSAGE_TO_CONTACTS".equals(intent.getAction()))
            {
                AppLogger.logDebug("VoiceCommand: Ignoring intent with action=" + intent.getAction());
                // Returns the success flag, which was cleared above for this command.
                return success;
            }
            
            if (null == extras)
            {
                AppLogger.logDebug("VoiceCommand: Ignoring intent with null extras");
                return success;
            }
            
            // contactsDbUri is only used in log messages; the recipient is chosen from the chat id
            // in userUri.
            final String contactsDbUri = extras.getString("com.google.android.voicesearch.extra.RECIPIENT_CONTACT_URI");
            final String userUri = extras.getString("com.google.android.voicesearch.extra.RECIPIENT_CONTACT_CHAT_ID");
            final String text = extras.getString("android.intent.extra.TEXT");
            
            // Both the chat id and the text are required, so an intent whose text is "" returns
            // false without posting any work.
            if(TextUtils.isEmpty(userUri) || TextUtils.isEmpty(text))
            {
                AppLogger.logDebug("VoiceCommand: Ignoring intent missing mandatory extras userUri=" + userUri + " contactsDbUri="+ contactsDbUri);
                return success;
            }
            

            AppLogger.logDebug("VoiceCommand: about to pass to UI thread for userUri=" + userUri + " contactsDbUri="+ contactsDbUri);
            
            // post to the UI thread to start the conversation
            Handler handler = new Handler(Looper.getMainLooper());
            // This Runnable runs later on the main thread, while the service thread goes on to the
            // wait below.
            handler.post(new Runnable() {

                @Override
                public void run() {

                    if (userUri.startsWith("bbmpim://"))
                    {
                        // The listener is attached with directExecutor, so it runs on whichever
                        // thread completes the future, or runs at once here if the future is
                        // already complete.
                        final ListenableFuture<String> futureConversationUri = MessageFormatter.getOrCreateConversation(userUri);
                        AppLogger.logDebug("VoiceCommand: requested to start chat userUri=" + userUri);
                        futureConversationUri.addListener(new Runnable(){
                            @Override
                            public void run()
                            {
                                try
                                {
                                    // The future is complete by the time the listener runs, so get
                                    // does not wait; if the future failed, get throws and the
                                    // catch below ends the command.
                                    String conversationUri = futureConversationUri.get();
                                    TaskRunner.run(new Task2() {
                                        @Override
                                        public boolean run() throws TaskException {
                                            AppLogger.logDebug("VoiceCommand: run: conversationUri=" + conversationUri + " for userUri=" + userUri);

                                            // returns true once no further attempt is needed
                                            boolean finished = false;
    										DataStore obtainedDataStore = Alaska.getMainModel();
    										Contact2 user = obtainedDataStore.getContact(userUri);
                                            // userExists has three outcomes: YES goes on to the
                                            // protection checks, NO ends the command, and any
                                            // other value leaves finished false so the command is
                                            // not ended here.
                                            if (user.userExists == com.welbetia.util.TriState.YES)
                                            {
            									// a protected contact needs a key exchange before a message can be sent
            									if (PassphraseUtil.isProtectedContact(obtainedDataStore, user)) {
                                                    AppLogger.logDebug("VoiceCommand: Protected user, need to setup before sending message for " + userUri);
    												if (PassphraseUtil.canAutoKeyExchange(obtainedDataStore, user)) 
                                                    {
    													if (!keyExchangeStarted) 
                                                        {
    														// The passphrase is read through the application
    														// context; later runs for this command only log and
    														// go on waiting.
    														PassphraseUtil.startKeyExchange(userUri, PassphraseUtil.getPassphrase(getApplicationContext()), true);
                                                            AppLogger.logDebug("VoiceCommand: started key exchange for "+userUri);
    														// we've made the request - now we have to wait for the key
    														keyExchangeStarted = true;
    													}
                                                        else 
                                                        {
                                                            AppLogger.logDebug("VoiceCommand: Already started key exchange for "+userUri+" will just wait longer...");
                                                        }
                                                    } 
                                                    else 
                                                    {
                                                        // can't do the key exchange here, so we fail
                                                        AppLogger.logWarning("VoiceCommand: Not AutoKeyExchangeCapable, can not send message now to "+userUri);
                                                        // Ending here signals done while success is still
                                                        // false, so performAction returns false.
                                                        finished = true;
                                                    }
                                                }
                                                else
                                                {
                                                    // safe to send message
                                                    AppLogger.logDebug("VoiceCommand: conversation ready, will send message now "+userUri);
                                                    // The send request carries the text and a list that
                                                    // holds only this conversation's URI.
                                                    Alaska.getMainModel().send(DataStore.AppRequestFactory.createSendMessageRequest(text, ImmutableList.copyOf(new String[]{conversationUri})));
                                                    success = true;
                                                    AppLogger.logDebug("VoiceCommand: Message sent to conversationUri=" + conversationUri + " userUri=" + userUri);
                                                    finished = true;
                                                }
                                            }
                                            else if (user.userExists == com.welbetia.util.TriState.NO)
                                            {
                                                // the user doesn't exist, so we fail
                                                AppLogger.logInfo("VoiceCommand: User doesn't exist for "+userUri+" can not send message from voice");
                                                finished = true;
                                            }
                                            else {
                                                // finished stays false and signalDone is not called;
                                                // if nothing later ends the command, performAction
                                                // stops waiting after 20000 ms and returns false.
                                                AppLogger.logDebug("VoiceCommand: User data not ready yet for "+userUri);
                                            }
                                            
                                            if (finished)
                                            {
                                                signalDone();
                                            }
                                            return finished;
                                        }                                        
                                    });
                                }
                                catch (Exception e)
                                {
                                    AppLogger.logError(e, "VoiceCommand: Failed to send message to userUri="+userUri);
                                    // Signalling on failure lets the waiting service thread return
                                    // false at once instead of waiting out the timeout.
                                    signalDone();
                                }
                            }
                        }, MoreExecutors.directExecutor());
                        // This is logged right after the listener is attached, so the message may
                        // not have been sent yet.
                        AppLogger.logDebug("VoiceCommand: sendUserMessage: done for userUri=" + userUri);
                    }
                    else if (userUri.startsWith("bbgpim://group/"))
                    {
                        // Group URIs take a separate path: the group's chat log is loaded and its
                        // conversation URI is used, with no existence or key checks.
                        final ListenableFuture<String> futureConversationUri = ChatLogUtils.loadChatLog(userUri);
                        futureConversationUri.addListener(new Runnable() {

							@Override
							public void run() {

								try {
									String conversationUri = futureConversationUri.get();
									AppLogger.logDebug("VoiceCommand: conversationUri=" + conversationUri + " for groupUri=" + userUri);
									// groups are safe to send to now
									Alaska.getBbidModel().send(ContactStore.GroupRequestBuilder.forMessage(conversationUri, text));
									success = true;
								} catch (Exception e) {
									AppLogger.logError(e, "VoiceCommand: Failed to send message to groupUri=" + userUri);
								}
								// Once the future completes, done is signalled whether the group
								// send succeeded or threw.
								signalDone();
							}}, MoreExecutors.directExecutor());
							AppLogger.logDebug("VoiceCommand: sendGroupMessage: done");
                    } else {
                        AppLogger.logWarning("VoiceCommand: Ignoring unexpected userUri="+ userUri + " for contactsDbUri="+ contactsDbUri);
                        // An unknown prefix ends the command immediately, with success still
                        // false.
                        signalDone();
                    }
                }

                
                
            });
            
            // startTime is used only for the elapsed time in the final log line.
            long startTime = System.currentTimeMillis();
            // This read happens without the lock; the check under lock below is the one that
            // decides whether to wait.
            if (!done) {
                AppLogger.logDebug("VoiceCommand: about block service thread waiting for finish");
    			// block until the UI thread signals done or the timeout passes
    			try {
                    synchronized (lock) 
                    {
                        if (!done)
                        {
                            // Waits until signalDone sets done or 20000 ms pass, whichever comes
                            // first.
                            long deadline = System.currentTimeMillis() + 20000;
                            long remaining = 20000;
                            // The loop checks done again after each wake and waits only for the
                            // time that is left, so a wake without signalDone does not end the
                            // wait early. For example, a wake after 5000 ms leaves remaining at
                            // about 15000, and the thread waits again.
                            while (!done && remaining > 0)
                            {
                                // wait releases lock while it waits, which lets signalDone enter
                                // its synchronized block and set done.
                                lock.wait(remaining);
                                remaining = deadline - System.currentTimeMillis();
                            }
                        }
                        else
                        {
                            AppLogger.logDebug("VoiceCommand: finished before started wait");
                        }
                    }
                    AppLogger.logDebug("VoiceCommand: done waiting, mDone="+ done + " mSuccess=" + success);
    			} catch (InterruptedException e) {
    				// An interrupt ends the wait early and the current success value is returned,
    				// which may still be false.
    				AppLogger.logWarning(e);
    			}
            } else {
                AppLogger.logDebug("VoiceCommand: don't need to block thread. mSuccess=" + success);
            }
            
            AppLogger.logDebug("VoiceCommand: Done waiting for UI thread, took " + (System.currentTimeMillis()-startTime) + " ms for userUri=" + userUri + " contactsDbUri="+ contactsDbUri + " mSuccess=" + success);
        }
        else
        {
            // A null intent yields false, because success was reset above.
            AppLogger.logWarning("VoiceCommand: NULL intent for voice command");
        }
        
        // return whether the message was sent
        return success;
    }

    /**
     * Marks the command as finished and wakes the waiting service thread.
     */
    void signalDone()
    {
        synchronized (lock) {
            // done changes from false to true only once per command, so repeated calls, such as a finish
            // followed by an exception, do not notify again.
            if (!done) {
                done = true;
                lock.notify();
            }
            
        }
    }
}

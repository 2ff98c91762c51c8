/*
 * Runs the chat screen for the selected watch: it loads the server history, merges outgoing
 * messages still waiting in a local queue, and sends text, emoji, photo and short voice messages.
 * Taps, touches and broadcasts feed the send helpers, and each send builds a ChatMessage with a
 * seconds-based ID. enqueueMessage then stores it in queueAdapter and Preferences, shows it
 * through chatAdapter and posts it with doSendMessage. getChatHistory polls through mHandler while
 * tab position 3 is selected, rebuilding the list and dropping queued messages the server already
 * has. onAttach must run first because mContext is read everywhere, and doNotTouchTheInternet
 * pauses polling during file uploads.
 */
package com.weldalia.mykijunior.fragments;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.weldalia.mykijunior.Preferences;
import com.weldalia.mykijunior.R;
import com.weldalia.mykijunior.SoftKeyboard;
import com.weldalia.mykijunior.Utils;
import com.weldalia.mykijunior.activities.BaseTabsTopActivity;
import com.weldalia.mykijunior.adapters.ChatAdapter;
import com.weldalia.mykijunior.adapters.ChatEmojiAdapter;
import com.weldalia.mykijunior.items.ChatDlr;
import com.weldalia.mykijunior.items.ChatMessage;
import com.weldalia.mykijunior.volley.VolleyResponse;
import com.weldalia.mykijunior.volley.VolleySingleton;
import com.android.volley.NoConnectionError;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatFragment extends Fragment {
    
    private static final String TAG = "ChatFragment";
    private View mView;
    private Context mContext;
    /**
     * A new recorder is built by each startRecording and released by the matching stopRecording.
     */
    private MediaRecorder mRecorder;

    private ImageView ivBtnEmo, ivBtnCam, ivBtnMic,
        ivSendMessage, ivVideoCall;
    private ListView lvChat;

    private TextView tvDuration;
    private RelativeLayout rlFooter, rlHideChat, rlMain;
    private EditText etSendMessage;
    private InputMethodManager inputMethodManager;
    /**
     * chatAdapter backs the visible list; queueAdapter holds outgoing messages not yet confirmed
     * as received or seen, persisted under the "chatQueue" preference.
     */
    private ChatAdapter chatAdapter, queueAdapter;
    /**
     * Built with no Looper argument, so it runs on the thread that creates the fragment; it
     * carries the record timer, history polling and photo upload runnables.
     */
    private Handler mHandler = new Handler();
    /**
     * Milliseconds between history polls, so 10000 gives one poll every 10 seconds.
     */
    private int getChatHistoryInterval = 10000;
    /**
     * Whole seconds counted by timerRunnable during a recording.
     */
    private long recordDuration = 0;
    /**
     * recordingStarted makes repeated touch events start or stop a recording only once;
     * downloadingHistory keeps a single history request in flight.
     */
    private boolean recordingStarted = false, downloadingHistory = false;
    /**
     * A photo arrives either as a URI or as a bitmap; sendImageMessage tries the URI first, and
     * both are cleared when an upload ends.
     */
    private Uri mSelectedImageURI = null;
    private Bitmap mSelectedImageBitmap = null;
    /**
     * Kept in a field so a second tap on the emoji button doesn't open another dialog while one is
     * showing.
     */
    Dialog emojiDialog;
    private File recordedAudio;
    /**
     * One player is shared by every audio message in the list.
     */
    private MediaPlayer mPlayer = new MediaPlayer();
    /**
     * True while an upload runs; getChatHistory then only reschedules itself instead of
     * requesting.
     */
    boolean doNotTouchTheInternet = false;
    /**
     * The audio message last given to the player, used to clear its playing flag when a different
     * one is tapped.
     */
    private ChatMessage audioMessage;
    /**
     * Last issued message ID in seconds; each new ID is at least this plus one, so IDs strictly
     * increase within the fragment.
     */
    private long lastMessageID = 0;

    public static ChatFragment newInstance() {
        return new ChatFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Relies on onAttach having stored the host as mContext, and the cast needs that host to
        // be an Activity; clears focus from whichever view in it currently holds focus.
        View focused = ((Activity) mContext).getCurrentFocus();
        if(focused!=null) {
            focused.clearFocus();
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        Utils.Loge(TAG, "onAttach()");
        // Every later lifecycle step, request and dialog reads this context.
        mContext = context;
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        Utils.Loge(TAG, "onDetach()");
        // unregisterReceiver throws if the receiver was never registered, as when onCreateView did
        // not run, and that exception is ignored here.
        try {
            mContext.unregisterReceiver(mChatFragmentBroadcastReceiver);
        } catch (Exception e) {

        }
        // A null context makes getChatHistory return at once, so a poll posted before detach does
        // nothing.
        mContext = null;

        super.onDetach();
    }

    @Override
    public void onResume() {
        // The overlay is hidden when the watch reports online, or when the user has chat
        // permission without track permission; otherwise it covers the chat. The
        // "checkOnlineOffline" broadcast applies the same rule.
        rlHideChat.setVisibility((Utils.getWatchData().optBoolean("online", false) || (!Utils.hasPermission("track") && Utils.hasPermission("chat"))) ? View.GONE : View.VISIBLE);
        super.onResume();
    }

@SuppressLint("ClickableViewAccessibility")
@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Utils.Loge(TAG, "onCreateView()");
        // Registered here rather than in onCreate; with RECEIVER_NOT_EXPORTED, only broadcasts
        // from inside the app with action "aChatFragment" reach it.
        ContextCompat.registerReceiver(
                mContext,
                mChatFragmentBroadcastReceiver,
                new IntentFilter("aChatFragment"),
                ContextCompat.RECEIVER_NOT_EXPORTED
        );
        // The list starts empty and is attached to lvChat only when the first history response
        // arrives.
        ArrayList<ChatMessage> dummy = new ArrayList<>();
        chatAdapter = new ChatAdapter(mContext, 0, dummy);
        mView = inflater.inflate(R.layout.fragment_chat, container, false);
        inputMethodManager = (InputMethodManager)mView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        ivBtnEmo = mView.findViewById(R.id.iv_emoticons);
        ivBtnCam = mView.findViewById(R.id.iv_camera);
        ivBtnMic = mView.findViewById(R.id.iv_mic);
        ivVideoCall = mView.findViewById(R.id.iv_video_call);

        ivSendMessage = mView.findViewById(R.id.iv_send);
        ivSendMessage.setOnClickListener(view -> {
            sendTextMessage();
        });

        tvDuration = mView.findViewById(R.id.tvDuration);

        rlFooter = mView.findViewById(R.id.rl_footer);
            rlHideChat = mView.findViewById(R.id.rl_hide_chat);
        etSendMessage = mView.findViewById(R.id.et_send_message);
        etSendMessage.setSingleLine(false);
        // Focus in the text field swaps the footer: the attachment and call buttons hide and the
        // send button shows, and losing focus reverses this.
        etSendMessage.setOnFocusChangeListener((view, b) -> {
            ivBtnCam.setVisibility(b?GONE:VISIBLE);
            ivBtnMic.setVisibility(b?GONE:VISIBLE);
            ivBtnEmo.setVisibility(b?GONE:VISIBLE);
            ivVideoCall.setVisibility(b?GONE:VISIBLE);
            ivSendMessage.setVisibility(b?VISIBLE:GONE);
        });

        ivBtnEmo.setOnClickListener(view -> {
            // A new dialog is built on each open, but only if none is showing.
            if(emojiDialog==null || !emojiDialog.isShowing()) {
                Utils.Loge(TAG, "Showing emoji dialog");
                emojiDialog = new Dialog(mContext, R.style.DialogTheme);
                emojiDialog.setContentView(R.layout.custom_dialog_emoji_list);
                // Anchored bottom-start with no dimming, so the chat stays visible behind the
                // emoji grid.
                Objects.requireNonNull(emojiDialog.getWindow()).getAttributes().gravity = Gravity.BOTTOM | Gravity.START;
                emojiDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

                GridView emojiList = emojiDialog.findViewById(R.id.gv_emoji_list);
                ChatEmojiAdapter emojiAdapter = new ChatEmojiAdapter(mContext);


                RelativeLayout rlBackground = emojiDialog.findViewById(R.id.rl_dialog_background);
                rlBackground.setOnClickListener(view1 -> {
                    if(emojiDialog!=null && emojiDialog.isShowing()) {
                        emojiDialog.dismiss();
                    }
                });

                emojiList.setAdapter(emojiAdapter);
                // The grid position becomes the emoji message text.
                emojiList.setOnItemClickListener((adapterView, view12, i, l) -> {
                    sendEmojiMessage(i);
                });
                emojiDialog.show();
            }
        });
        ivBtnCam.setOnClickListener(view -> {
            // The host activity handles the camera permission and picking; the chosen photo
            // returns through this fragment's "managePhotoUri" broadcast.
            Intent intent = new Intent("baseTabsTopActivity");
            intent.putExtra("what", "askCameraPermissions");
            intent.putExtra("command", 502);
            Utils.sendBroadcastCommand(mContext, intent);
        });
        ivBtnMic.setLongClickable(true);
        // Press and hold records: ACTION_DOWN starts and ACTION_UP stops and sends; returning
        // false leaves the events to the view as well.
        ivBtnMic.setOnTouchListener((view, motionEvent) -> {
            int action = motionEvent.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    startRecording();
                    break;
                case MotionEvent.ACTION_UP:
                    stopRecording(false);
                    break;
            }
            return false;
        });
        ivVideoCall.setOnClickListener(view -> {
            Utils.tellBaseTabsActivityTo(getActivity(), "performVideoCall");
        });

        lvChat = mView.findViewById(R.id.lv_chat);
        rlMain = mView.findViewById(R.id.rl_main);
        // This local shadows the field of the same name and is used only for the keyboard watcher.
        InputMethodManager inputMethodManager = (InputMethodManager) mContext.getSystemService(
                Context.INPUT_METHOD_SERVICE
        );
        // SoftKeyboard watches rlMain; both callbacks post to the main looper so the view changes
        // run on the UI thread.
        SoftKeyboard softKeyboard = new SoftKeyboard(rlMain, inputMethodManager);
        softKeyboard.setSoftKeyboardCallback(new SoftKeyboard.SoftKeyboardChanged() {
            @Override
            public void onSoftKeyboardHide() {
                new Handler(Looper.getMainLooper()).post(() -> {
                    Utils.Loge(TAG, "onSoftKeyboardHide");
                    ivSendMessage.setVisibility(GONE);
                    ivBtnCam.setVisibility(VISIBLE);
                    ivBtnMic.setVisibility(VISIBLE);
                    ivBtnEmo.setVisibility(VISIBLE);
                    ivVideoCall.setVisibility(VISIBLE);
                    etSendMessage.clearFocus();
                });
            }

            @Override
            public void onSoftKeyboardShow() {
                new Handler(Looper.getMainLooper()).post(() -> {
                    Utils.Loge(TAG, "onSoftKeyboardShow");
                    ivBtnCam.setVisibility(GONE);
                    ivBtnMic.setVisibility(GONE);
                    ivBtnEmo.setVisibility(GONE);
                    ivVideoCall.setVisibility(GONE);
                    ivSendMessage.setVisibility(VISIBLE);
                    // Focus is requested 250 ms after the keyboard appears rather than at once.
                    mHandler.postDelayed(() -> {
                        etSendMessage.requestFocus();
                    }, 250);
                });
            }
        });

        // With a stored queue, only entries addressed to the current watch are loaded; without
        // one, the in-memory queue from Utils is used.
        if(Preferences.contains(mContext, "chatQueue")) {
            // read stored messages in the chat queue
            try {
                queueAdapter = new ChatAdapter(mContext, 0, null);
                JSONArray chatQueue = new JSONArray(Preferences.getString(mContext, "chatQueue", "[]"));
                for(int i=0; i<chatQueue.length(); i++) {
                    ChatMessage msg = new ChatMessage((JSONObject) chatQueue.get(i));
                    if(msg.getMsgTo().equals(Utils.getWatchId())) {
                        queueAdapter.addMessage(msg);
                    }
                }
            } catch(JSONException e) {
                e.printStackTrace();
            }
        } else {
            queueAdapter = new ChatAdapter(mContext, 0, Utils.getChatMessageQueue());
        }

        // Start loading messages
        if(BaseTabsTopActivity.mTabPosition==3) {
            getChatHistory(true);
        }
        return mView;
    }


    /**
     * Records from the microphone into an MPEG-4 container with AAC audio, written to a temp file
     * in the app's external music directory, then starts the one-second timer.
     */
    private void startRecording() {
        if(recordingStarted) {
            return;
        }

        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        // The output format must be set before the output file and encoder, so these calls stay in
        // this order.
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

        File recordDir = mContext.getExternalFilesDir(Environment.DIRECTORY_MUSIC);

        try {
            recordedAudio = File.createTempFile("mykiAudioRecording", ".mp3", recordDir);
        } catch(IOException e) {
            Utils.Loge(TAG, "Error creating tmpFile for audio: " + e.getMessage());
        }

        mRecorder.setOutputFile(recordedAudio.getPath());
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        try {
            mRecorder.prepare();
        } catch (IOException e) {
            Utils.Loge(TAG, "Error preparing audioRecorder: " + e.getMessage());
        }

        mRecorder.start();
        // The timer runs once immediately and adds one, so counting starts at 0; for example,
        // releasing after 3.5 s leaves ticks at 0, 1, 2 and 3, giving 3.
        recordDuration = -1;
        mHandler.post(timerRunnable);
        recordingStarted = true;
        // Shows the recording indicator; every exit from stopRecording hides it again.
        mView.findViewById(R.id.ivRecorder).setVisibility(View.VISIBLE);
    }

    /**
     * Stops the recorder, rejects clips shorter than 2 seconds, then uploads the file as base64
     * through "uploadFile" and enqueues an audio message pointing at the returned url. The timer
     * passes true when it hits the 15 second limit.
     */
    private void stopRecording(boolean MaxLengthReached) {
        if(!recordingStarted) {
            return;
        }
        recordingStarted = false;
        try {
            mHandler.removeCallbacks(timerRunnable);
            // stop() throws a RuntimeException when too little audio was captured, which is why
            // release runs in the finally block.
            mRecorder.stop();
        } catch (Exception e) {
            Utils.Loge(TAG, "Error stopping mRecorder: " + e.getMessage());
        } finally {
            mRecorder.release();
        }
        // A release after about 1.5 s has ticked only 0 and 1, so recordDuration is 1 and the clip
        // is dropped with the hold-to-record hint.
        if(recordDuration<2) {
            Toast.makeText(
                    getActivity().getApplicationContext(),
                    R.string.label_Hold_to_record_release_to_send,
                    Toast.LENGTH_SHORT
            ).show();
            mView.findViewById(R.id.ivRecorder).setVisibility(View.GONE);
            return;
        }
        if(MaxLengthReached) {
            Toast.makeText(
                    getActivity().getApplicationContext(),
                    R.string.error_Audio_message_max_length_reached,
                    Toast.LENGTH_SHORT
            ).show();
        }
        Utils.Loge(TAG, "Recording duration: " + recordDuration + "s");
        Utils.Loge(TAG, "Filename: " + recordedAudio.getAbsolutePath());

        if(!recordedAudio.exists()) {
            Utils.Loge(TAG, "HOUSTON!!! File is missing!");
        } else {
            // Message IDs are Unix seconds, for example 1234567890123 ms becomes "1234567890". The
            // list is sorted by this number. A second message within the same second takes the next
            // number, so every ID stays unique.
            final String messageID = String.valueOf(lastMessageID = Math.max(System.currentTimeMillis() / 1000L, lastMessageID + 1));

            // Name and data are kept in Utils for the upload request; success is judged by the
            // server echoing this same file name.
            Utils.setUploadFileName(Utils.randomString(8) + ".mp3");
            Utils.setUploadFileData(Utils.fileToBase64(recordedAudio));
            Utils.Loge(TAG, "Upload file length: " + Utils.getUploadFileData().length());
            // History polling pauses until one of the two upload callbacks clears this flag.
            this.doNotTouchTheInternet = true;

            VolleyResponse vr = new VolleyResponse() {
                @Override
                public void run() {
                    try {
                        JSONObject response = new JSONObject(getResponse());
                        Utils.Loge(TAG, "uploadFile response: " + response.toString(2));
                        // When the returned name differs, nothing is enqueued, but the flags below
                        // are still cleared.
                        if(response.optString("filename").equals(Utils.getUploadFileName())) {
                            // Success!
                            ChatMessage msg = new ChatMessage();
                            msg.setMsgType("audio");
                            msg.setMsgID(messageID);
                            msg.setMsgFrom(Utils.getUserName());
                            msg.setMsgTo(Utils.getWatchId());
                            msg.setMsgDirection("outgoing");
                            msg.setMsgText(response.optString("url"));
                            enqueueMessage(msg);
                        }
                    } catch(JSONException e) {
                        e.printStackTrace();
                    }
                    mSelectedImageBitmap = null;
                    mSelectedImageURI = null;
                    doNotTouchTheInternet = false;
                }
            };
            try {
                // The error callback clears the same state as the success path so polling can
                // resume.
                VolleySingleton.getInstance(mContext).sendRequest("uploadFile", vr, new VolleyResponse() {
                    @Override
                    public void run() {
                        mSelectedImageBitmap = null;
                        mSelectedImageURI = null;
                        doNotTouchTheInternet = false;
                    }
                });
            } catch(NoConnectionError e) {
                Utils.showNoNetworkDialog(getActivity(), () -> {
                    // The recording is already stopped: the flag is set again so the retry passes the
                    // guard above and uploads the same file.
                    recordingStarted = true;
                    stopRecording(MaxLengthReached);
                });
            }
        }
        mView.findViewById(R.id.ivRecorder).setVisibility(View.GONE);
    }

    /**
     * Dispatches on the "what" extra of broadcasts with action "aChatFragment".
     */
    private BroadcastReceiver mChatFragmentBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String what = intent.getStringExtra("what");
            Utils.Loge(TAG, "Received command to " + what);
            switch(what) {
                case "managePhotoUri":
                    if(intent.hasExtra("uri")) {
                        // Only one of uri or bitmap is taken, and encoding is posted to mHandler
                        // rather than run inside onReceive.
                        mSelectedImageURI = intent.getParcelableExtra("uri");
                    } else if(intent.hasExtra("bitmap")) {
                        mSelectedImageBitmap = intent.getParcelableExtra("bitmap");
                    }
                    mHandler.post(encodeAndUploadFile);
                    break;
                case "loadChatHistory":
                    getChatHistory(true);
                    break;
                case "checkOnlineOffline":
                    rlHideChat.setVisibility((Utils.getWatchData().optBoolean("online", false) || (!Utils.hasPermission("track") && Utils.hasPermission("chat"))) ? View.GONE : View.VISIBLE);
                    break;
                case "stopUpdating":
                    // "stopUpdating" cancels the pending poll; "resumeUpdating" runs one at once,
                    // which then keeps rescheduling itself.
                    try { mHandler.removeCallbacks(mLoadChatHistoryRunnable); } 
                    catch(Exception e ) {}
                    break;
                case "resumeUpdating":
                    mLoadChatHistoryRunnable.run();
                    break;
            }
        }
    };

    /**
     * The loading view stays up until sendImageMessage fails or the send response arrives in
     * doSendMessage.
     */
    private Runnable encodeAndUploadFile = () -> {
        Utils.showLoading(getActivity());
        sendImageMessage();
    };

    // Periodic chat history refresh, rescheduled through mHandler
    private Runnable mLoadChatHistoryRunnable = () -> {
        getChatHistory(false);
    };

    /**
     * Fetches "getMyChatHistory", adds valid messages to chatAdapter, removes queued ones the
     * server now has, merges the rest of the queue, sorts by ID and schedules the next poll. With
     * scroll true the list is cleared first and jumps to the bottom.
     */
    private void getChatHistory(boolean scroll) {
        if(mContext == null) return;
        try {
            // Dropping any pending poll first keeps a direct call from leaving two polls
            // scheduled.
            mHandler.removeCallbacks(mLoadChatHistoryRunnable);
        } catch (Exception e) { }
        if(this.doNotTouchTheInternet) {
            Utils.Loge(TAG, "Skipping rotation for getChatHistory()");
            mHandler.postDelayed(mLoadChatHistoryRunnable, getChatHistoryInterval);
            return;
        }
        // Returns without rescheduling, because the request already in flight schedules the next
        // poll itself.
        if(downloadingHistory) {
            Utils.Loge(TAG, "getChatHistory already running");
            return;
        }
        try {
            downloadingHistory = true;
            VolleyResponse vr = new VolleyResponse() {
                @Override
                public void run() {
                    try {
                        JSONObject json = new JSONObject(getResponse());
                        JSONArray msgs = json.optJSONArray("msgs");
                        Utils.Loge(TAG, "ChatHistory (" + msgs.length() + ":" + scroll + ")");
                        if(scroll && lvChat.getAdapter()!=null) {
                            // ALWAYS_SCROLL makes the refill below scroll to the end; the mode
                            // goes back to NORMAL after the update.
                            lvChat.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                            // clear the chat
                            chatAdapter.clear();
                            chatAdapter.notifyDataSetChanged();
                        }
                        for(int i = 0; i<msgs.length(); i++) {
                            ChatMessage message = new ChatMessage(msgs.optJSONObject(i));
                            // The server may leave one party empty; it is filled with the current
                            // watch ID according to the direction.
                            if(message.getMsgTo().length()==0 && message.getMsgDirection().equals("outgoing")) {
                                message.setMsgTo(Utils.getWatchId()); 
                            } else if(message.getMsgFrom().length()==0 && message.getMsgDirection().equals("incoming")) {
                                message.setMsgFrom(Utils.getWatchId()); 
                            }
                            if(!message.invalid) {
                                chatAdapter.addMessage(message);
                                // A queued message that appears in the history has reached the
                                // server, so it leaves the persisted queue.
                                if(queueAdapter.hasMessageByID(message.getMsgID())) {
                                    removeMessageFromQueue(message);
                                }
                            }
                        }
                        // Queued messages are merged after the history so unconfirmed sends stay
                        // visible.
                        mergeMessageQueue();
                        // IDs compare as numbers, so "99" sorts before "100", unlike a string
                        // comparison; since IDs are seconds, the order is chronological.
                        chatAdapter.sort((ChatMessage msg1, ChatMessage msg2) -> {
                            return Long.valueOf(msg1.getMsgID()).compareTo(
                                    Long.valueOf(msg2.getMsgID())
                            );
                        });
                        // The adapter and tap handler are attached once, on the first response.
                        if(lvChat.getAdapter()==null) {
                            lvChat.setAdapter(chatAdapter);
                            lvChat.setOnItemClickListener((adapterView, view, i, l) -> {
                                processMessageClick(i);
                            });
                        }
                        chatAdapter.notifyDataSetChanged();
                        lvChat.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
                    } catch(JSONException e) {
                        e.printStackTrace();
                    }
                    // Polling continues only while the chat tab is selected.
                    if(BaseTabsTopActivity.mTabPosition == 3) {
                        mHandler.postDelayed(mLoadChatHistoryRunnable, getChatHistoryInterval);
                    } else {
                        Utils.Loge(TAG, "BaseTabsTopActivity's mTabPosition is " + BaseTabsTopActivity.mTabPosition + ". Not loading Runnable");
                    }
                    downloadingHistory = false;
                    // Each history response is followed by a device status refresh.
                    getSelectedDeviceData();
                }
            };
            VolleySingleton.getInstance(mContext).sendRequest("getMyChatHistory", vr, new VolleyResponse(){
                @Override
                public void run() {
                    // A failed request clears the flag and, on the chat tab, keeps polling.
                    downloadingHistory = false;
                    Utils.Loge(TAG, "getChatHistory error: " + getResponse());
                    if(BaseTabsTopActivity.mTabPosition == 3) {
                        mHandler.postDelayed(mLoadChatHistoryRunnable, getChatHistoryInterval);
                    }
                }
            });
        } catch(NoConnectionError e) {
            // Offline counts as a failed load: the flag is cleared and polling goes on.
            downloadingHistory = false;
            if(BaseTabsTopActivity.mTabPosition == 3) {
                mHandler.postDelayed(mLoadChatHistoryRunnable, getChatHistoryInterval);
            }
        }
    }

    /**
     * Copies every queued message into chatAdapter; addMessage's boolean result is ORed up so the
     * list is refreshed only when at least one call returned true.
     */
    private void mergeMessageQueue() {
        boolean messageAdded = false;
        for(ChatMessage cm: queueAdapter.getAll()) {
            messageAdded |= chatAdapter.addMessage(cm);
        }
        if(messageAdded) {
            chatAdapter.notifyDataSetChanged();
        }
    }

    /**
     * A tap on a failed message retries it, or after more than 10 retries asks whether to start
     * over or discard it. A tap on an audio message plays or pauses it through the shared player.
     */
    private void processMessageClick(int i) {
        ChatMessage message = chatAdapter.getMessage(i);
        Utils.Loge(TAG, "Message tap: " + message.toString());
        if(message.getMsgDlr().equals("failed")) {
            // With 11 retries the dialog shows; Retry calls startOver and then calls this method
            // again, which takes the retry branch below.
            if(message.getSendRetries()>10) {
                new AlertDialog.Builder(mContext)
                        .setIcon(R.drawable.icon_warning_48)
                        .setTitle(R.string.error_Message_retry_max_reached_title)
                        .setMessage(R.string.error_Message_retry_max_reached)
                        .setCancelable(false)
                        .setPositiveButton(R.string.button_Retry, (dialog, c) -> {
                            message.startOver();
                            processMessageClick(i);
                        })
                        .setNegativeButton(R.string.button_Discard_message, (dialog, c) -> {
                            // Discarding removes the message from the persisted queue and from the
                            // list.
                            removeMessageFromQueue(message);
                            chatAdapter.removeMessage(message.getMsgID());
                            chatAdapter.notifyDataSetChanged();
                        })
                        .create()
                        .show();
            } else {
                message.setMsgDlr("sending");
                message.retried();
                chatAdapter.notifyDataSetChanged();
                // doSendMessage looks the ID up in queueAdapter, so a message no longer queued is
                // not sent again.
                doSendMessage(message.getMsgID());
            }
        }
        if(message.getMsgType().equals("audio")) {
            try {
                // Tapping another audio message while one plays pauses the old one and clears its
                // flag; the player is then idle, so the new source loads below.
                if(audioMessage != null && !audioMessage.equals(message) && mPlayer.isPlaying()) {
                    audioMessage.setPlaying(false);
                    chatAdapter.notifyDataSetChanged();
                    mPlayer.pause();
                }
                audioMessage = message;
                // Tapping the playing message pauses it, and the next tap resets the player, so
                // playback starts again from the beginning.
                if(!mPlayer.isPlaying()) {
                    mPlayer.reset();
                    mPlayer.setDataSource(mContext, Uri.parse(message.getMsgText()));
                    message.setAudioLoaded(false);
                    chatAdapter.notifyDataSetChanged();
                    // prepareAsync() returns at once and playback starts when the source can play;
                    // the loading state is shown until then.
                    mPlayer.setOnPreparedListener(preparedPlayer -> {
                        synchronized (mPlayer) {
                            message.setAudioLoaded(true);
                            message.setPlaying(true);
                            chatAdapter.notifyDataSetChanged();
                            // When playback ends, the message's playing flag is cleared so the
                            // list stops showing it as playing.
                            mPlayer.setOnCompletionListener(mediaPlayer -> {
                                message.setPlaying(false);
                                chatAdapter.notifyDataSetChanged();
                            });
                            mPlayer.start();
                        }
                    });
                    mPlayer.prepareAsync();
                } else {
                    mPlayer.pause();
                    message.setPlaying(false);
                    chatAdapter.notifyDataSetChanged();
                }
            } catch (IllegalStateException | IOException e) {

            }
        }
    }

    /**
     * Ticks once a second while recording and shows the time as "00:" plus two digits, so 5 shows
     * "00:05". At 15 it stops the recording with the max-length flag instead of rescheduling.
     */
    private Runnable timerRunnable = new Runnable() {
        public void run() {
            Utils.Loge(TAG, "timerRunnable tick");
            recordDuration++;
            if(tvDuration!=null) {
                tvDuration.setText("00:" + String.format(Locale.getDefault(), "%02d", recordDuration));
            }
            if (recordDuration >= 15) {
                try {
                    stopRecording(true);
                } catch(Exception e) {
                    Utils.Loge(TAG, "exception in stoping audio recording: " + e.toString());
                }
            } else {
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Encodes the selected photo as JPEG at quality 75, passing 512 and 512 for a URI. It uploads
     * through "uploadFile" and enqueues a "pic" message with the returned url, and an empty
     * encoding only hides the loading view.
     */
    private void sendImageMessage() {
        String base64 = "";
        if(mSelectedImageURI!=null) {
            base64 = Utils.resizeAndBase64File(
                    mContext,
                    mSelectedImageURI,
                    Bitmap.CompressFormat.JPEG,
                    75,
                    512,
                    512
            );
            Utils.Loge(TAG, "BMP: " + mSelectedImageURI.toString());
        } else if(mSelectedImageBitmap!=null) {
            base64 = Utils.bitmapToBase64(mSelectedImageBitmap, Bitmap.CompressFormat.JPEG, 75);
        }
        if(base64.length() == 0) {
            Utils.hideLoading();
            return;
        }

        // Same seconds-based ID rule as the other send paths.
        final String messageID = String.valueOf(lastMessageID = Math.max(System.currentTimeMillis() / 1000L, lastMessageID + 1));

        Utils.setUploadFileData(base64);
        Utils.setUploadFileName(Utils.randomString(8) + ".jpg");
        Utils.Loge(TAG, "uploadFileLength: " + Utils.getUploadFileData().length() + ", name " + Utils.getUploadFileName());
        this.doNotTouchTheInternet = true;
        VolleyResponse vr = new VolleyResponse() {
            @Override
            public void run() {
                try {
                    JSONObject response = new JSONObject(getResponse());
                    Utils.Loge(TAG, "uploadFile response: " + response.toString(2));
                    // On success, loading stays visible until doSendMessage's response hides it.
                    if(response.optString("filename").equals(Utils.getUploadFileName())) {
                        // Success!
                        ChatMessage msg = new ChatMessage();
                        msg.setMsgType("pic");
                        msg.setMsgID(messageID);
                        msg.setMsgFrom(Utils.getUserName());
                        msg.setMsgTo(Utils.getWatchId());
                        msg.setMsgDirection("outgoing");
                        msg.setMsgText(response.optString("url"));
                        enqueueMessage(msg);
                    } else {
                        Utils.hideLoading();
                    }
                } catch(JSONException e) {
                    e.printStackTrace();
                    Utils.hideLoading();
                }
                mSelectedImageBitmap = null;
                mSelectedImageURI = null;
                doNotTouchTheInternet = false;
            }
        };
        try {
            VolleySingleton.getInstance(mContext).sendRequest("uploadFile", vr, new VolleyResponse(){
                @Override
                public void run() {
                    Utils.hideLoading();
                    mSelectedImageBitmap = null;
                    mSelectedImageURI = null;
                    doNotTouchTheInternet = false;
                }
            });
        } catch(NoConnectionError e) {
            // The retry encodes again from the URI or bitmap, which are still set because no
            // callback ran.
            Utils.showNoNetworkDialog(getActivity(), () -> {
                sendImageMessage();
            });
        }
    }

    private void sendEmojiMessage(int i) {
        if(emojiDialog!=null && emojiDialog.isShowing()) {
            emojiDialog.dismiss();
        }
        // The emoji is sent as its grid position, so position 7 becomes the text "7".
        String text = String.valueOf(i);
        final String messageID = String.valueOf(lastMessageID = Math.max(System.currentTimeMillis() / 1000L, lastMessageID + 1));

        ChatMessage msg = new ChatMessage();
        msg.setMsgID(messageID);
        msg.setMsgFrom(Utils.getUserName());
        msg.setMsgTo(Utils.getWatchId());
        msg.setMsgType("emoji");
        msg.setMsgText(text);
        msg.setMsgDirection("outgoing");
        Utils.Loge(TAG, "messageToSend: " + msg.toJSON().toString());
        enqueueMessage(msg);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Utils.Loge(TAG, "onConfigurationChanged: " + newConfig.toString());
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Sends the trimmed text, so a field holding only spaces sends nothing. The field is disabled
     * until the send response arrives, and a parsed success response clears it.
     */
    private void sendTextMessage() {
        String text = etSendMessage.getText().toString().trim();
        if(text.length()>0) {
            String to = Utils.getWatchId();
            final String messageID = String.valueOf(lastMessageID = Math.max(System.currentTimeMillis() / 1000L, lastMessageID + 1));
            Utils.Loge(TAG, "Sending message '"+ text +"' to " + to);
            etSendMessage.setEnabled(false);
            etSendMessage.clearFocus();

            ChatMessage msg = new ChatMessage();
            msg.setMsgID(messageID);
            msg.setMsgFrom(Utils.getUserName());
            msg.setMsgTo(Utils.getWatchId());
            msg.setMsgType("text");
            msg.setMsgText(text);
            msg.setMsgDirection("outgoing");
            Utils.Loge(TAG, "messageToSend: " + msg.toJSON().toString());
            Utils.setChatMessageToSend(msg.toJSON());
            enqueueMessage(msg);
        }
    }

    /**
     * Order matters: the message is marked sending, queued, mirrored to Utils, persisted, shown in
     * the list and only then posted, so it stays stored if no response ever comes.
     */
    private void enqueueMessage(ChatMessage msg) {
        msg.setMsgDlr("sending");
        queueAdapter.addMessage(msg);
        Utils.setChatMessageQueue(queueAdapter.getAll());
        saveMessageQueue();
        mergeMessageQueue();
        doSendMessage(msg.getMsgID());
    }

    private void saveMessageQueue() {
        // Only this watch's entries were loaded, so the stored entries for other watches are kept.
        JSONArray chatQueue = queueAdapter.toJSON();
        try {
            JSONArray stored = new JSONArray(Preferences.getString(mContext, "chatQueue", "[]"));
            for(int i=0; i<stored.length(); i++) {
                if(!new ChatMessage(stored.getJSONObject(i)).getMsgTo().equals(Utils.getWatchId())) {
                    chatQueue.put(stored.get(i));
                }
            }
        } catch(JSONException e) {
            e.printStackTrace();
        }
        Preferences.put(mContext, "chatQueue", chatQueue.toString());
    }

    /**
     * Removes by ID and persists the remaining queue at once.
     */
    private void removeMessageFromQueue(ChatMessage msg) {
        queueAdapter.removeMessage(msg.getMsgID());
        saveMessageQueue();
    }

    /**
     * Sends a queued message found by ID; a missing ID or empty ID sends nothing. A parsed
     * response sets the delivery status; "received" or "seen" removes it from the queue, and
     * "failed" marks it in both adapters and persists, so a tap retries it.
     */
    private void doSendMessage(String msgID) {
        ChatMessage message = queueAdapter.getMessageByID(msgID);
        if(message==null || message.getMsgID().length() == 0 ) {
            return;
        }
        try {
            VolleySingleton.getInstance(mContext).sendChatMessage(message, new VolleyResponse() {
                @Override
                public void run() {
                    Utils.hideLoading();
                    try {
                        JSONObject response = new JSONObject(getResponse());
                        Utils.Loge(TAG, "sendMessage success response: " + response.toString(2));
                        ChatDlr dlr = new ChatDlr(response);
                        message.setMsgDlr(dlr.dlrStatus);
                        // Cleared for every parsed success response, whatever the status,
                        // including photo and audio sends.
                        etSendMessage.setText("");
                        switch (dlr.dlrStatus) {
                            case "received":
                            case "seen":
                                message.setMsgDlr(dlr.dlrStatus);
                                removeMessageFromQueue(message);
                                chatAdapter.addMessage(message);
                                chatAdapter.notifyDataSetChanged();
                                mSelectedImageBitmap = null;
                                mSelectedImageURI = null;
                                break;
                            case "failed":
                                // The failed state is stored only when the message is in the list;
                                // other statuses leave it queued for the next history check.
                                if(chatAdapter!=null && chatAdapter.getMessageByID(msgID)!=null) {
                                    chatAdapter.getMessageByID(msgID).setMsgDlr("failed");
                                    queueAdapter.getMessageByID(msgID).setMsgDlr("failed");
                                    saveMessageQueue();
                                    chatAdapter.notifyDataSetChanged();
                                }
                                break;
                        }
                        etSendMessage.setEnabled(true);
                    } catch(JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new VolleyResponse() {
                @Override
                public void run() {
                    Utils.hideLoading();
                    try {
                        // The raw error text is wrapped in JSON only for logging; the dialog's
                        // retry resends the same ID.
                        JSONObject response = new JSONObject().put("msg", getResponse());
                        Utils.showGenericErrorDialog(
                                mContext,
                                getString(R.string.error_Sending_message),
                                () -> doSendMessage(msgID),
                                null
                        );
                        Utils.Loge(TAG, "sendMessage error response: " + response.toString(2));
                        etSendMessage.setEnabled(true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch(NoConnectionError e) {
            Utils.showNoNetworkDialog(getActivity(), () -> {
                doSendMessage(msgID);
            });
        }
    }

    /**
     * Needs track permission; fetches "getStatus", stores the result as the watch data and sets
     * the overlay. Here the overlay hides only when the watch is online and chat is permitted, a
     * different rule from onResume.
     */
    private void getSelectedDeviceData() {
        if(!Utils.hasPermission("track")) {
            Utils.Loge(TAG, "NO PERMISSION TO TRACK!!!");
            return;
        }
        if(Utils.getWatchSettings()!=null) {
            VolleyResponse gettrackerdata = new VolleyResponse() {
                @Override
                public void run() {
                    try {
                        Utils.setWatchData(new JSONObject(getResponse()));
                        rlHideChat.setVisibility((Utils.getWatchData().optBoolean("online", false) && Utils.hasPermission("chat")) ? View.GONE : View.VISIBLE);
                    } catch(Exception e) {
                    }
                }
            };
            // Errors and no-connection are ignored, so the status just waits for the next history
            // response.
            VolleyResponse offline = new VolleyResponse() {
                @Override
                public void run() {
                }
            };
            try {
                VolleySingleton.getInstance(mContext).sendRequest("getStatus", gettrackerdata, offline);
            } catch (NoConnectionError e) {
            }
        } else {
            // Without watch settings, only the loading view is hidden and the unauthorised state
            // is logged.
            Utils.hideLoading();
            Utils.Loge(TAG, "Device "+Utils.getWatchId()+" unauthorised");
        }
    }
}

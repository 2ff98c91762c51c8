/*
 * Runs a full-screen video call whose signalling travels over a secure WebSocket named by the
 * launching intent's wss URI. onCreate checks the intent, builds the vcall engine with the local
 * and remote renderers, adds ICE servers from the intent and opens the socket last. The socket
 * listener then drives the call: server messages decide whether this side places the call or waits
 * for an OFFER, and any other JSON goes through exampleChan to the engine. State reports from the
 * engine set the start time and arm a timeout on ICE loss. Most ending paths go through
 * hangup_end, which returns start and end times to the caller.
 */
package com.weldalia.mykijunior.videocall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldalia.libvcall.vcall;
import com.weldalia.libvcall.vcallFactory;
import com.weldalia.libvcall.vcallStateTracker;
import com.weldalia.libvcall.vcallStates;
import com.weldalia.mykijunior.Constants;
import com.weldalia.mykijunior.R;
import com.weldalia.mykijunior.Utils;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnection;
import org.webrtc.SurfaceViewRenderer;

public class VideoCall extends Activity implements View.OnClickListener, vcallStateTracker {
    private static final String TAG = "VideoCallActivity";

    /**
     * Stays true unless the server reports this client as its only participant; the SVRNEWP
     * handler reads it to decide who places the call.
     */
    private boolean weAreCalling = true;
    /**
     * Cleared on ICE disconnect and set again on ICE completion; the delayed check armed in
     * vcallStateChanged hangs up only if it is still false.
     */
    private boolean iceok = true;
    private WebSocket mWebSocketClient;

    SurfaceViewRenderer remoteVideoView;
    SurfaceViewRenderer localVideoView;

    ImageView btnEndCall ;

    public vcall vcall;
    private exampleChan chan;
    private boolean  micMuted = false;
    /**
     * Set when the call turns ACTIVE, so it stays 0 in the result if the call never connected.
     */
    private long startTime; // Sys MS
    private AudioManager mAudioManager ;
    Intent resultIntent;
    /**
     * Lets the first setResult in hangup_end run once, however many times hangup_end is
     * re-entered.
     */
    private boolean result_set=false;

    /**
     * Replaces resultIntent on each call; endTime is taken at build time, so each result carries
     * the moment it was set.
     */
    private Intent buildResultIntent () {
        resultIntent = new Intent();
        resultIntent.putExtra("startTime", startTime);
        resultIntent.putExtra("endTime", System.currentTimeMillis());
        return resultIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


        Utils.Loge(TAG, "Build.VERSION.SDK_INT:" + Build.VERSION.SDK_INT);

        Intent intent = getIntent();

        // Only the AUTOHANDLE action is accepted; any other action, or no intent, returns
        // BAD_INTENT at once.
        if ((intent == null) || (!"com.weldalia.videocall.AUTOHANDLE".equals(intent.getAction())) ) {
            Utils.Loge(TAG, "bad action in intent");
            setResult(Constants.RESULT_VIDEO_CALL_BAD_INTENT, buildResultIntent());
            finish();
            return;
        }

        // Without a data URI onCreate stops here, before any layout, engine or socket is set up.
        if ((intent == null) || (intent.getData() == null) ) {
            return;
        }

        Uri data = intent.getData();

        // Only a wss URI is accepted, since the socket is built with a TLS context below.
        if ((data == null) || (!"wss".equals(data.getScheme())) ) {
            Utils.Loge(TAG, "bad uri in intent:" + data);
            setResult(Constants.RESULT_VIDEO_CALL_BAD_URI, buildResultIntent());
            finish();
            return;
        }

        Utils.Loge(TAG, "uri:"+ data);

        // requestWindowFeature must run before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // From API 27, setShowWhenLocked and setTurnScreenOn take over from the FLAG_SHOW_WHEN_LOCKED
        // and FLAG_TURN_SCREEN_ON window flags.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }

        setContentView(R.layout.activity_videocall);

        btnEndCall=findViewById(R.id.hup);
        remoteVideoView = findViewById(R.id.remote_gl_surface_view);
        localVideoView = findViewById(R.id.local_gl_surface_view);

        // Must be set before setMicMuted and the speakerphone call, which both use it.
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // The callback hides the connecting text once the first remote frame arrives;
        // runOnUiThread keeps the view change on the UI thread whichever thread calls it.
        vcall = vcallFactory.Create(this, localVideoView, remoteVideoView,
                () -> runOnUiThread(() -> {
                    Utils.Loge(TAG, "First frame is here!!!");
                    findViewById(R.id.connectingText).setVisibility(View.GONE);
                }));

        if (intent.hasExtra("com.weldalia.videocall.ICELIST"))
        {
            String[] icelist = intent.getStringArrayExtra("com.weldalia.videocall.ICELIST");
            if ((icelist != null) && (icelist.length > 0) ) {
                // The engine's own list is added to in place, so servers added here are the ones
                // the engine uses.
                List<PeerConnection.IceServer> iceServers = vcall.getIceServersList();

                for (String ice : icelist) {
                    Uri iceuri = Uri.parse(ice);
                    String []uinfo;
                    String u;
                    String p;
                    if (iceuri.getUserInfo() == null)
                    {
                        uinfo = new String[0];
                    } else {
                        // The limit of 2 keeps any further colons inside the password.
                        uinfo = iceuri.getUserInfo().split(":", 2);
                    }
                    String pt;
                    if (iceuri.getPort() == -1){pt = ""; } else {pt = ":" + iceuri.getPort();}
                    ice = iceuri.getScheme() + ":" + iceuri.getHost() + pt;

                    // An entry without both a user and a password is skipped and never reaches the
                    // list.
                    if (uinfo.length == 2) {
                        u = uinfo[0];
                        p = uinfo[1];
                        Utils.Loge(TAG,"Adding ice server:" +ice + " u:" +u);
                        iceServers.add(new PeerConnection.IceServer(ice, u, p));
                    }
                }
            }
        }

        setMicMuted(false);

        ((TextView) findViewById(R.id.watch_name)).setText(intent.getStringExtra("watchName"));
        // Picasso is only asked to load when the icon extra holds a non-empty URL.
        if (intent.hasExtra("watchIcon") && (intent.getStringExtra("watchIcon").length() > 0))
        {
            Picasso.get().load(intent.getStringExtra("watchIcon")).into((ImageView) findViewById(R.id.watch_icon));
        }
        findViewById(R.id.mic).setOnClickListener(this);
        findViewById(R.id.cam).setOnClickListener(this);
        findViewById(R.id.hup).setOnClickListener(this);

        // The socket opens only after the engine and views exist, since its listener calls into
        // vcall and the views.
        connectWebSocket(data);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Posting to the root view runs after layout, so the measured sizes read by resizeCallUI
        // are set by then.
        findViewById(R.id.root_view).post(() ->
                resizeCallUI()
        );

        // Speakerphone stays on for the whole call; onDestroy turns it off again.
        if(mAudioManager != null) {
            mAudioManager.setSpeakerphoneOn(true);
        }
    }

    @Override
    protected void onDestroy () {
        if(mAudioManager != null) {
            mAudioManager.setSpeakerphoneOn(false);
        }
        // A screen closed without a hangup (Back, the system) still hangs up and closes the socket.
        hangup_end();
        super.onDestroy();
    }

    private void resizeCallUI() {
        int w = remoteVideoView.getMeasuredWidth();
        int h = remoteVideoView.getMeasuredHeight();

        Utils.Loge(TAG, "video w:" + w + " h:" + h);
    }

    @Override
    public void onClick(View view) {
        Utils.Loge(TAG, "Click on ID:" + view.getId());
        // A click on the camera button matches no case and does nothing.
        switch (view.getId()) {
            case R.id.hup:
                Utils.Loge(TAG, "Click on hup");
                hangup_end();
                break;
            case R.id.mic:
                // The icon and the actual mute state are flipped together so the button always
                // shows the current state.
                micMuted = !micMuted;
                Utils.Loge(TAG, "Muting call: " + micMuted);
                ((ImageView)findViewById(R.id.mic)).setImageResource(micMuted?R.drawable.video_call_microphone_mute:R.drawable.video_call_microphone);
                setMicMuted(micMuted);
                break;

        }
    }

    /**
     * Runs on the UI thread; the channel is pointed at the current socket before the OFFER goes to
     * the engine. If the socket or engine is already gone the offer is dropped, and any exception
     * is only printed.
     */
    private void receiveCall(JSONObject jo ) {
        runOnUiThread(() -> {
            try {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    if (mWebSocketClient != null) {
                        chan.reuseChan(mWebSocketClient );
                        if (vcall != null) {
                            vcall.receiveCall(chan, jo);
                        }
                    }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Synchronized because socket callbacks, the UI thread and delayed handlers all call it. The
     * first call with an open socket stops the engine, sends a close frame and clears the socket,
     * then re-enters after 500 ms; that second call finds no socket, sets the result and finishes.
     */
    private synchronized void hangup_end() {
        Utils.Loge(TAG, "Done with this app!");
        if (!result_set) {
            result_set = true;
            setResult(Constants.RESULT_VIDEO_CALL_ENDED, buildResultIntent());
        }
        if (vcall != null) { vcall.hangup(); vcall = null; }
        if (mWebSocketClient != null) {
                mWebSocketClient.sendClose();
                mWebSocketClient = null;
            Utils.Loge(TAG, "some grace ...");
            new Handler(Looper.getMainLooper()).postDelayed(() ->
            {
                Utils.Loge(TAG, "..end grace ...");
                hangup_end();
            }, 500);
        } else {
            Utils.Loge(TAG, "NO time for grace!");
            // Sets the result again so endTime reflects the real end after the grace period.
            setResult(Constants.RESULT_VIDEO_CALL_ENDED, buildResultIntent());
            finish();
        }
    }

    /**
     * Resets weAreCalling, so this side calls unless the server says it is alone.
     */
    private void connectWebSocket(Uri uri) {
        weAreCalling = true;
        WebSocketFactory factory = new WebSocketFactory();
        SSLContext sContext = null;
        try {
            sContext = SSLContext.getInstance("TLS");
            // Null managers make the context use the platform's default keys and trust store;
            // hostname checking is switched on below.
            sContext.init(null, null, null);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            System.exit(-1);
        } catch (KeyManagementException e) {
            e.printStackTrace();
            System.exit(-2);
        }

        factory.setSSLContext(sContext);
        factory.setVerifyHostname(true);
        try {
            mWebSocketClient = factory.createSocket(uri.toString());
        } catch (IOException e) {
            e.printStackTrace();
            System.exit(-3);
        }

        // These callbacks run on the socket library's threads, not the UI thread.
        mWebSocketClient.addListener(new WebSocketAdapter() {
            @Override
            public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception {
                super.onConnected(websocket, headers);
                // chan is made here, once connected, so the engine's outgoing messages have a
                // socket to write to.
                if (mWebSocketClient != null) {
                    chan = new exampleChan(mWebSocketClient);
                    Utils.Loge(TAG, "Web socket onConnected");
                } else {
                    Utils.Loge(TAG, "Web socket onConnected but mWebSocketClient==null??");
                }
            }

            @Override
            public void onConnectError(WebSocket websocket, WebSocketException exception) throws Exception {
                super.onConnectError(websocket, exception);
                Utils.Loge(TAG, "Web socket onConnectError");
                // Connect errors, disconnects and errors all end the call through hangup_end.
                hangup_end();
            }

            @Override
            public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception {
                super.onDisconnected(websocket, serverCloseFrame, clientCloseFrame, closedByServer);
                Utils.Loge(TAG, "Web socket onDisconnected");
                hangup_end();
            }

            @Override
            public void onError(WebSocket websocket, WebSocketException cause) throws Exception {
                super.onError(websocket, cause);
                Utils.Loge(TAG, "Web socket onError");
                hangup_end();
            }

            @Override
            public void onTextMessage(WebSocket websocket, String text) throws Exception {
                super.onTextMessage(websocket, text);

                Utils.Loge(TAG, "Web socket onTextMessage: " + text);
                try {
                    JSONObject jo = new JSONObject(text);
                    // optString yields an empty string when there is no type, which falls to the
                    // default branch.
                    switch (jo.optString("type")) {
                        case "SVRHUP" :
                            Utils.Loge(TAG, "SVRHUP");
                            // Finishes directly; onDestroy then still runs hangup_end to stop the
                            // engine and socket.
                            setResult(Constants.RESULT_VIDEO_CALL_ABORTED, buildResultIntent());
                            finish();
                            break;
                        case "OFFER":
                            receiveCall(jo);
                            break;
                        case "SVRNEWP":
                            // pcnt 1 means this client is alone, so it waits for an OFFER. With
                            // pcnt 2 and weAreCalling still true it places the call itself.
                            int pcnt = jo.optInt("pcnt");
                            if(pcnt == 1) {
                                Utils.Loge(TAG, "First on the server .. wait ..");
                                weAreCalling = false;
                            } else
                            {
                                if (weAreCalling)
                                {
                                    Utils.Loge(TAG, "Session ready call!");
                                    if (vcall != null) { vcall.call(chan); }
                                } else {
                                    Utils.Loge(TAG, "Session ready we wait for call");
                                }
                            }
                            break;
                        default:
                            // Every other message type is treated as signalling for the engine.
                            chan.forward(jo);
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        mWebSocketClient.connectAsynchronously();
    }

    /**
     * The mute is applied with the audio mode switched to MODE_IN_COMMUNICATION, and the caller's
     * previous mode is restored afterwards.
     */
    private void setMicMuted(boolean muted) {
        int modeOld = mAudioManager.getMode();
        mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        if(mAudioManager.isMicrophoneMute() != muted) {
            mAudioManager.setMicrophoneMute(muted);
        }
        mAudioManager.setMode(modeOld);

    }

    public void start() {

    }


    @Override
    public void vcallStateChanged(vcallStates newst, vcall vc) {
        Utils.Loge(TAG, "---State changed to " + newst);
        if (newst == vcallStates.ACTIVE) {
            startTime = System.currentTimeMillis();
        }
        if (newst == vcallStates.ICECOMPL) {iceok = true;}

        if (newst == vcallStates.ICEDISC) {
            iceok = false;
            // An ICE disconnect that isn't followed by completion within 10 seconds hangs up; a
            // recovery in that time cancels it by setting iceok.
            new Handler(Looper.getMainLooper()).postDelayed(() ->
            {
                if (!iceok) { hangup_end(); }
            }, 10 * 1000);
        }
    }
}

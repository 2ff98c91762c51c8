/*
 * Renders a conversation from ChatMessage objects, using an outgoing or incoming bubble for each
 * message. Each bubble gets a timestamp, a delivery icon when the message is outgoing, and the
 * section that matches its type: emoji, picture, text or audio. The same list backs lookups by
 * message ID, JSON export and addMessage, which merges into an existing entry instead of adding a
 * duplicate. A single shared MediaPlayer plays audio messages: playPause resets it and prepares it
 * in the background, and this adapter's onPrepared starts playback. A picture is cached on its
 * message after it loads, so later redraws do not fetch it again.
 */
package com.weldalia.mykijunior.adapters;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldalia.mykijunior.R;
import com.weldalia.mykijunior.Utils;
import com.weldalia.mykijunior.items.ChatMessage;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class ChatAdapter extends ArrayAdapter<ChatMessage> implements MediaPlayer.OnPreparedListener {

    /* constants */
    private static final String TAG = "ChatAdapter";

    /* members */
    public MediaPlayer mPlayer = new MediaPlayer();
    private Handler mHandler = new Handler();

    /* incoming params */
    Context mContext;
    List<ChatMessage> messageList;
    private ViewGroup vParent;

    public ChatAdapter(Context context, int resource, List<ChatMessage> objects) {
        super(context, resource, objects);

        mContext = context;

        messageList = objects;
        // The fallback keeps messageList non-null for the lookups and the merge further down.
        if (messageList == null) {
            messageList = new ArrayList<ChatMessage>();
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Holds on to the parent from the most recent getView call.
        vParent = parent;
        ChatMessage chatRow = messageList.get(position);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        String msgDirection = chatRow.getMsgDirection();
        String msgType = chatRow.getMsgType();
        String msgDlr = chatRow.getMsgDlr();

        // A fresh bubble is inflated on every call, so nothing carries over from a recycled view.
        if (chatRow.getMsgDirection().equals("outgoing")) {
            convertView = inflater.inflate(R.layout.item_chat_outgoing, parent, false);

        } else {
            convertView = inflater.inflate(R.layout.item_chat_incoming, parent, false);

        }

        // This view holds the delivery status icon; incoming messages hide it.
        final ImageView iForMsg = convertView.findViewById(R.id.ic_loading);

        /* day and time of message */
        TextView txtDay = convertView.findViewById(R.id.txt_message_day);

        // The timestamp is derived from the message ID. An empty ID hides the time line.
        if (chatRow.getMsgID().length() > 0) {
            //current day
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Date date = new Date(System.currentTimeMillis());
            //msg day
            String msgID = chatRow.getMsgID();
            long ts = 0;
            // Long.decode also accepts a 0x prefix or a leading 0 as octal. An ID that is not
            // numeric throws NumberFormatException.
            if (msgID.length() > 0) ts = Long.decode(msgID);

            // IDs shorter than 13 characters are read as seconds and scaled to milliseconds. For
            // example, "1234567890" becomes 1234567890000 ms, while a 13-character ID is used as
            // it is.
            if (msgID.length() < 13) ts = ts * 1000L;

            Date date2 = new Date(ts);

            //compare yyyy-mm-dd msgday with currentday
            if (dateFormat.format(date).equals(dateFormat.format(date2))) {
                dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            } else {
                dateFormat = new SimpleDateFormat("dd MMM HH:mm", Locale.getDefault());
            }

            txtDay.setText(dateFormat.format(date2));

        } else {
            txtDay.setVisibility(View.GONE);
        }

        /* delivery status of outgoing messages */
        if (msgDirection.equals("outgoing")) {
            switch (msgDlr) {
                case "received":
                    iForMsg.setImageResource(R.drawable.icon_message_received);
                    break;
                case "seen":
                    iForMsg.setImageResource(R.drawable.icon_message_seen);
                    break;
                case "failed":
                    iForMsg.setImageResource(R.drawable.icon_warning_48);
                    // A failed message replaces the timestamp set above with the retry label.
                    txtDay.setText(R.string.label_Error_tap_to_retry);
                    break;
                case "sending":
                    iForMsg.setImageResource(android.R.drawable.ic_popup_sync);
                    break;
                default:
                    // An unknown status hides the icon, as it is hidden for incoming messages.
                    iForMsg.setVisibility(View.GONE);
                    break;
            }

        } else {
            iForMsg.setVisibility(View.GONE);
        }


        /*message data */

        switch (msgType) {
            case "emoji":
                convertView.findViewById(R.id.msg_type_emo).setVisibility(View.VISIBLE);

                int resource;
                // The text "1" to "11" picks the matching emoji drawable. Any other text,
                // including an empty string, shows emo0.
                switch (chatRow.getMsgText()) {
                    case "1":
                        resource = R.drawable.emo1;
                        break;
                    case "2":
                        resource = R.drawable.emo2;
                        break;
                    case "3":
                        resource = R.drawable.emo3;
                        break;
                    case "4":
                        resource = R.drawable.emo4;
                        break;
                    case "5":
                        resource = R.drawable.emo5;
                        break;
                    case "6":
                        resource = R.drawable.emo6;
                        break;
                    case "7":
                        resource = R.drawable.emo7;
                        break;
                    case "8":
                        resource = R.drawable.emo8;
                        break;
                    case "9":
                        resource = R.drawable.emo9;
                        break;
                    case "10":
                        resource = R.drawable.emo10;
                        break;
                    case "11":
                        resource = R.drawable.emo11;
                        break;
                    default:
                        resource = R.drawable.emo0;
                        break;
                }


                ((ImageView) convertView.findViewById(R.id.iv_emo)).setImageResource(resource);

                break;

            case "pic":
                convertView.findViewById(R.id.msg_type_image).setVisibility(View.VISIBLE);

                final ImageView picPreview = convertView.findViewById(R.id.iv_pic_message);

                // The picture is fetched only when it has not been cached yet and the URL is not
                // empty. Otherwise the stored drawable is shown, which is whatever getPicture
                // returns, possibly nothing.
                if (chatRow.isImageLoaded() == false && chatRow.getMsgText().length()>0) {

                    Picasso.get().load(chatRow.getMsgText()).into(picPreview, new Callback() {
                        @Override
                        public void onSuccess() {
                            picPreview.setTag(1);
                            // After a successful load the message records the drawable, so the
                            // next redraw of this row takes the branch below and does not call
                            // Picasso.
                            chatRow.setImageLoaded(true);
                            chatRow.setPicture(picPreview.getDrawable());
                        }

                        @Override
                        public void onError(Exception e) {

                        }
                    });


                } else {
                    picPreview.setImageDrawable(chatRow.getPicture());
                }

                break;


            case "text":
                convertView.findViewById(R.id.msg_type_text).setVisibility(View.VISIBLE);

                ((TextView) convertView.findViewById(R.id.txt_message)).setText(chatRow.getMsgText());
                break;

            case "audio":
                convertView.findViewById(R.id.msg_type_audio).setVisibility(View.VISIBLE);



                // The progress bar stays visible until the message is marked as loaded. The button
                // shows pause while isPlaying is set and play otherwise. A type outside these four
                // leaves every section at its layout default.
                if (chatRow.isAudioLoaded()){
                    (convertView.findViewById(R.id.pb_playing)).setVisibility(View.GONE);

                }
                else {
                    (convertView.findViewById(R.id.pb_playing)).setVisibility(View.VISIBLE);

                }


                if (chatRow.isPlaying()){
                    ((ImageView) convertView.findViewById(R.id.iv_sound_message)).setImageResource(R.drawable.button_audio_pause);
                }
                else{
                    ((ImageView) convertView.findViewById(R.id.iv_sound_message)).setImageResource(R.drawable.button_audio_play);
                }

                break;
        }



        return convertView;
    }

    public List<ChatMessage> getAll() {
        // Returns the adapter's own list, so changes made through it change what the adapter
        // shows.
        return messageList;
    }

    public JSONArray toJSON() {
        // Messages are written in list order, one JSON entry each.
        JSONArray jaChat = new JSONArray();
        for (ChatMessage chatMsg : messageList) {
            jaChat.put(chatMsg.toJSON());
        }
        return jaChat;
    }

    public boolean hasMessageByID(String ID) {
        // A linear scan that stops at the first message whose ID matches.
        boolean found = false;
        for (ChatMessage c : messageList) {
            if (c.getMsgID().equals(ID)) {
                found = true;
                break;
            }
        }
        return found;
    }

    public ChatMessage getMessageByID(String ID) {
        // Returns the first match, or null when no message has that ID.
        ChatMessage msg = null;
        for (ChatMessage c : messageList) {
            if (c.getMsgID().equals(ID)) {
                msg = c;
                break;
            }
        }
        return msg;
    }

    public ChatMessage getMessage(int position) {
        return (messageList.get(position));
    }

    public void removeMessage(String ID) {
        // Changes the backing list directly, with no notifyDataSetChanged call here.
        ChatMessage c = getMessageByID(ID);
        messageList.remove(c);
    }

    /**
     * Returns true when the message is new or has changed an existing entry, and false when an
     * equal entry already exists; equality is decided by ChatMessage.equals. Example: if the list
     * holds ID "5", adding a different message with ID "5" copies its JSON into that entry and
     * returns true, and adding it again returns false.
     */
    public boolean addMessage(ChatMessage chatMessage) {
        boolean newAdded = true;
        boolean found = false;

        // The scan does not stop at a match, so if there are duplicate IDs each one is updated and
        // the result reflects the last match.
        for (int i = 0; i < messageList.size(); i++) {
            if (messageList.get(i).getMsgID().equals(chatMessage.getMsgID())) {
                found = true;

                //compare message
                newAdded = !messageList.get(i).equals(chatMessage);

                if (newAdded) {
                    messageList.get(i).fromJSON(chatMessage.toJSON());
                }
            }
        }
        if (!found) messageList.add(chatMessage);

        return newAdded;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Utils.Loge(TAG, "MP PREPARED!!?");
        // Called once prepareAsync has finished, and begins playback.
        mp.start();
    }

    /**
     * Only audio messages are affected. If the player is already playing it is paused, whichever
     * row was tapped. Otherwise the player loads the tapped message from the start, so pressing
     * play after a pause does not resume the earlier position.
     */
    public void playPause(int position) {
        ChatMessage chatMessage = messageList.get(position);
        if (!chatMessage.getMsgType().equals("audio")) return;

        if (mPlayer.isPlaying()) {
            mPlayer.pause();

        } else {
            // reset returns the player to its idle state, which setDataSource requires no matter
            // what the previous message left it in.
            mPlayer.reset();
            try {
                mPlayer.setDataSource(mContext, Uri.parse(chatMessage.getMsgText()));
                // The source is prepared in the background and onPrepared starts it. An
                // IOException is only printed.
                mPlayer.setOnPreparedListener(this);
                mPlayer.prepareAsync();

            } catch (IOException e) {
                e.printStackTrace();

            }

        }
    }

}

/*
 * Renders contacts as separator rows or contact rows, and exports the whole list as one JSON
 * object keyed by contact ID. A contact row shows avatar, name, number, group and favourite icons.
 * Its call, camera and message actions are dimmed when the data they need is empty, and SOS
 * contacts are flagged through Utils. The drag handle depends on static state in ContactsActivity:
 * it appears only on the item being dragged while sorting is on. Its arrow depends on whether that
 * row is first, last or in between.
 */
package com.weldalia.mykijunior.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldalia.mykijunior.R;
import com.weldalia.mykijunior.Utils;
import com.weldalia.mykijunior.activities.ContactsActivity;
import com.weldalia.mykijunior.items.ContactItem;
import com.squareup.picasso.Picasso;

import java.util.List;

import org.json.JSONObject;

public class ContactsAdapter extends ArrayAdapter {

    /* constants*/
    public static final String TAG = "ContactsAdapter";

    /* incoming parameters */
    private Context mContext;
    private List<ContactItem> contacts;

    public ContactsAdapter(Context context, int resource, List<ContactItem> objects) {
        super(context, resource, objects);
        mContext = context;
        contacts = objects;
    }


    public JSONObject toJSON() {
        // Contacts with the same ID collapse to the last one. An exception ends the loop, for
        // example from a null ID, which JSONObject.put rejects, and the entries added so far are
        // returned.
        JSONObject joContacts = new JSONObject();

        try {
            for (ContactItem contact : contacts) {
                joContacts.put(contact.getContactID(), contact.toJSON());
            }
        } catch (Exception e) {

        }
        return joContacts;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // When the inflater or the item is null, the incoming convertView is returned unchanged.
        if (inflater != null) {
            ContactItem item = contacts.get(position);

            if (item != null) {
                Utils.Loge(TAG, "Contact: " + item.toString());
                // An item counts as a separator when it is flagged as one, or when both its group
                // and its name are empty. Its title is the name, so the second kind of separator
                // shows an empty title.
                if (item.isSeparator() || (item.getGroup().length() == 0 && item.getName().length() == 0)) {
                    /* Item Separator */
                    convertView = inflater.inflate(R.layout.item_contact_separator, parent, false);

                    ((TextView) convertView.findViewById(R.id.separator_title)).setText(item.getName());

                } else {

                    /* Item Contact */
                    convertView = inflater.inflate(R.layout.item_contact, parent, false);

                    // Calling depends on the phone number, while the camera and message actions
                    // both depend on the username.
                    boolean hasCall = item.getMsisdn().length() > 0;
                    boolean hasCamera = item.getUsername().length() > 0;
                    boolean hasMessage = item.getUsername().length() > 0;

                    /* bind values */

                    /* icon, name and phone number*/
                    if (item.hasImage() && item.getImageUrl().length() > 0) {
                        ImageView imageView = convertView.findViewById(R.id.iv_avatar);
                        // The image time is added as a query parameter, so a new image time gives
                        // a new URL, and Picasso does not serve the older cached picture kept
                        // under the old URL.
                        Picasso.get().load(item.getImageUrl() + "?_t=" + item.getImageTime())
                                .placeholder(R.drawable.icon_contact)
                                .into(imageView);
                    }

                    //favourites
                    switch (item.getFavourite()) {
                        // Favourite 1 or 2 shows the matching marker; any other value shows none.
                        case 1:
                            convertView.findViewById(R.id.iv_fav_1).setVisibility(View.VISIBLE);
                            break;
                        case 2:
                            convertView.findViewById(R.id.iv_fav_2).setVisibility(View.VISIBLE);
                            break;

                    }

                    // An empty contact ID marks a pending contact, which gets a light gray
                    // background.
                    if (item.getContactID().length() == 0) {
                        //pending contact
                        convertView.findViewById(R.id.rl_contact_item).setBackgroundColor(mContext.getResources().getColor(R.color.grayLight));
                    }

                    switch (item.getGroup()) {
                        case "Family":
                            ((ImageView) convertView.findViewById(R.id.iv_group)).setImageResource(R.drawable.icon_group_family);
                            break;
                        case "Friends":
                            ((ImageView) convertView.findViewById(R.id.iv_group)).setImageResource(R.drawable.icon_group_friends);
                            break;
                    }

                    ((TextView) convertView.findViewById(R.id.tv_name)).setText(item.getName());
                    String sphone = "";
                    if (item.getMsisdn().length() > 0) {
                        sphone += item.getMsisdn();
                    }
                    ((TextView) convertView.findViewById(R.id.tv_phone)).setText(sphone);

                    /* action buttons*/
                    if (!hasCall) {
                        ((ImageView) convertView.findViewById(R.id.iv_call)).setAlpha(48);
                    }
                    // ImageView.setAlpha(int) uses a scale of 0 to 255, so 48 draws an unavailable
                    // action at about a fifth of full opacity.
                    if (!hasCamera) {
                        ((ImageView) convertView.findViewById(R.id.iv_camera)).setAlpha(48);
                    }
                    if (!hasMessage) {
                        ((ImageView) convertView.findViewById(R.id.iv_message)).setAlpha(48);
                    }


                    //SOS
                    if (Utils.isContactSos(item.getMsisdn())) {
                        // Whether the SOS mark shows is decided from the phone number alone.
                        convertView.findViewById(R.id.ivSOS).setVisibility(View.VISIBLE);
                    }

                    //Drag handle
                    if (!ContactsActivity.mSortable || item.isSeparator() || item.isFriendRequest() || item != ContactsActivity.mDraggingItem) {
                        // The handle stays hidden unless sorting is on and this exact object,
                        // compared by reference, is the item being dragged. Separators and friend
                        // requests never show it.
                        convertView.findViewById(R.id.drag_handle).setVisibility(View.GONE);
                    } else {
                        convertView.findViewById(R.id.drag_handle).setVisibility(View.VISIBLE);
                        // The first row can only move down and the last row only up. For example,
                        // with five contacts position 0 shows down, position 4 shows up, and
                        // positions 1 to 3 show both.
                        if (position == 0) {
                            ((ImageView) convertView.findViewById(R.id.drag_handle)).setImageResource(R.mipmap.icon_move_down);
                        } else if (position == contacts.size() - 1) {
                            ((ImageView) convertView.findViewById(R.id.drag_handle)).setImageResource(R.mipmap.icon_move_up);
                        } else {
                            ((ImageView) convertView.findViewById(R.id.drag_handle)).setImageResource(R.mipmap.icon_move_up_down);
                        }
                    }

                }
            }
        }

        return convertView;
    }


}

/*
 * Shows the watch's phone book as a list the user can reorder by dragging, and lets them add,
 * edit, delete and favourite contacts through a dialog. getContactList fetches the phone book with
 * the "getPhoneBook" request and builds ContactItems in index order, with any pending friend
 * requests placed above them. It also attaches the long-press, touch and click listeners to the
 * list. Dragging moves an item through the static fields mSortable, mPosition and mDraggingItem,
 * and lifting the finger calls stopDrag and then saveContactsOrder. The dialog edits
 * editingContactItem; saving, deleting or uploading a photo sends it to the server, clears it and
 * reloads the list. A photo goes through a permission check, a camera-or-file chooser, rotation
 * and a square crop, and is uploaded only after the contact itself is saved.
 */
package com.weldalia.mykijunior.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.weldalia.mykijunior.GenericFileProvider;
import com.weldalia.mykijunior.LocaleHelper;
import com.weldalia.mykijunior.Preferences;
import com.weldalia.mykijunior.R;
import com.weldalia.mykijunior.Utils;
import com.weldalia.mykijunior.adapters.ContactsAdapter;
import com.weldalia.mykijunior.items.ContactItem;
import com.weldalia.mykijunior.volley.VolleyResponse;
import com.weldalia.mykijunior.volley.VolleySingleton;
import com.android.volley.NoConnectionError;
import com.google.android.material.snackbar.Snackbar;
import com.soundcloud.android.crop.Crop;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactsActivity extends ListActivity {
    private static final String TAG = "ContactsActivity";
    /**
     * While true, the list's touch listener takes over move events and item clicks stop opening
     * the dialog. startDrag and the long-press listener set it, and stopDrag clears it.
     */
    public static boolean mSortable
            = false;//Set while a contact is being dragged
    /**
     * The list position where the dragged item was last inserted. startDrag sets it to -1, so the
     * first move over any valid row always differs from it and counts as a change.
     */
    public static int mPosition;
    /**
     * The contact being dragged, taken from contactItems at the long-pressed position. It is
     * static so the static startDrag can set it. The touch listener removes it from the adapter
     * and inserts it again at each new position.
     */
    public static ContactItem mDraggingItem;
    /**
     * Rebuilt on every reload. The drag code moves items through its remove and insert, and
     * stopDrag redraws through it.
     */
    public ContactsAdapter contactsAdapter;
    private ImageView ivIcon;
    private List<ContactItem> contactItems = new ArrayList<>();
    /**
     * The "contacts" object of the last phone-book response, keyed by contact ID.
     * sortContactsByIndex rebuilds the items from it, so it must be set before sorting.
     */
    private JSONObject rawContacts;
    /**
     * Only one contact dialog exists at a time. The save, delete, upload and crop-result paths all
     * read their views from it, so they assume it is still the dialog that started the flow.
     */
    private Dialog dialogContactInfo;
    /**
     * The contact under edit. A null argument to showContactInfoDialog is replaced by a fresh
     * ContactItem. It is set back to null after a successful save, delete or photo upload.
     */
    private ContactItem editingContactItem;
    /**
     * mCapturedImageURI is the crop source: either the camera output file, or a picked file's
     * content URI until that file is copied. mTargetImageURI is the crop destination; while it is
     * non-null, a photo is waiting to be uploaded after the contact is saved.
     */
    private Uri mCapturedImageURI = null, mTargetImageURI = null;
    /**
     * A timestamp-named file in the pictures directory. The camera writes into it, and a picked
     * image is copied into it before rotation and cropping.
     */
    private File mCapturedImageFile = null;
    private TextView btnAdd, btnArrange;
    /**
     * The group shown in the dialog. The group icon toggles it, and saveContactInfo writes it into
     * the contact as "Family" or "Friends".
     */
    private boolean isFamily = true;
    /**
     * Set only when a drag actually moved an item. saveContactsOrder returns at once unless it is
     * set, and resets it before building the request.
     */
    private boolean contactsMoved = false;
    /**
     * The dialog's SOS toggle. It starts from whether the contact's stored number is the current
     * SOS number and is applied to the watch settings only on save.
     */
    private boolean isSOS = false;
    /**
     * The contacts holding favourite slot 1 and slot 2 in the last load. If several entries claim
     * the same slot, the one read last wins. The dialog hides a star whose slot belongs to another
     * contact.
     */
    private ContactItem fav1Contact, fav2Contact;
    /**
     * Incremented once per contact read in getContactList, and once per new or friend-request
     * contact saved. saveContactInfo uses it as the index of a contact placed at the end of the
     * list.
     */
    private int nextContactIndex = 1;
    /**
     * Toggles slot 1 on the contact being edited. If the contact already holds slot 1, it is
     * cleared to 0. Otherwise star 1 is filled, star 2 is emptied and the favourite becomes 1, so
     * a contact holds at most one slot. Only the in-memory item changes; the Save button sends it.
     */
    private View.OnClickListener fav1clicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //Check if contact was already favourite
            if (ContactsActivity.this.editingContactItem.getFavourite() == 1) {
                ((ImageView) dialogContactInfo.findViewById(R.id.iv_fav_1)).setImageResource(R.drawable.icon_star_empty);
                ContactsActivity.this.editingContactItem.setFavourite(0);
            } else {
                ((ImageView) dialogContactInfo.findViewById(R.id.iv_fav_2)).setImageResource(R.drawable.icon_star_empty);
                ((ImageView) dialogContactInfo.findViewById(R.id.iv_fav_1)).setImageResource(R.drawable.icon_star_full);
                ContactsActivity.this.editingContactItem.setFavourite(1);
            }
        }
    };
    /**
     * The mirror of fav1clicked for slot 2. Picking slot 2 empties star 1, so choosing either star
     * replaces the other.
     */
    private View.OnClickListener fav2clicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //Check if contact was already favourite
            if (ContactsActivity.this.editingContactItem.getFavourite() == 2) {
                ((ImageView) dialogContactInfo.findViewById(R.id.iv_fav_2)).setImageResource(R.drawable.icon_star_empty);
                ContactsActivity.this.editingContactItem.setFavourite(0);
            } else {
                ((ImageView) dialogContactInfo.findViewById(R.id.iv_fav_1)).setImageResource(R.drawable.icon_star_empty);
                ((ImageView) dialogContactInfo.findViewById(R.id.iv_fav_2)).setImageResource(R.drawable.icon_star_full);
                ContactsActivity.this.editingContactItem.setFavourite(2);
            }
        }
    };

    /**
     * The add button opens the dialog with null, which marks a new contact. setUpInitialViews then
     * starts the first load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);

        findViewById(R.id.iv_back).setOnClickListener(view -> finish());
        ivIcon = findViewById(R.id.iv_camera);
        btnAdd = findViewById(R.id.tv_add_contact);
        btnAdd.setOnClickListener(view -> showContactInfoDialog(null));

        setUpInitialViews();
    }

    /**
     * Wraps the context with the stored "language" preference, which defaults to the device
     * language, before the activity's resources are created, so getString and the layout in
     * onCreate already use that locale. An empty stored value keeps the base context unchanged.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        String lang;
        lang = Preferences.getString(newBase, "language", Locale.getDefault().getLanguage());
        if (!lang.isEmpty()) {
            super.attachBaseContext(LocaleHelper.wrap(newBase, lang));
        } else
            super.attachBaseContext(newBase);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Shows the title with the watch nickname and loads the watch icon only when its URL is
     * non-empty, with a camera placeholder while it loads. It then requests the contact list.
     */
    private void setUpInitialViews() {
        ((TextView) findViewById(R.id.txt_nickname)).setText(getString(R.string.label_Name_s_contacts, Utils.getWatchNickname()));
        if (Utils.getWatchIcon().length() > 0)
            Picasso.get().load(Utils.getWatchIcon()).
                    placeholder(R.drawable.icon_camera_for_circle).
                    into(ivIcon);


        getContactList();
    }

    /**
     * Clears both favourite holders first, so a contact that lost its star in the last save is not
     * remembered. The error callback does nothing. A NoConnectionError shows the no-network
     * dialog, whose retry calls this method again.
     */
    private void getContactList() {
        fav1Contact = null;
        fav2Contact = null;

        try {
            VolleySingleton.getInstance(this).sendRequest("getPhoneBook", new VolleyResponse() {
                        @Override
                        public void run() {
                            try {
                                JSONObject response = new JSONObject(getResponse());
                                Utils.Loge(TAG, "getPhonebook response: " + response.toString(2));
                                rawContacts = response.optJSONObject("contacts");
                                // Stores the server's serial, defaulting to 1 when the field is
                                // missing. saveContactsOrder later sends the next value from
                                // Utils.increasePhoneBookSerial.
                                Utils.setPhoneBookSerial(response.optInt("serial", 1));

                                // A new list on every load keeps a reload from duplicating rows.
                                contactItems = new ArrayList<>();
                                if (rawContacts != null && rawContacts.length() > 0) {
                                    Iterator<String> contactsIterator = rawContacts.keys();
                                    while (contactsIterator.hasNext()) {
                                        String username = contactsIterator.next();
                                        ContactItem contactItem = new ContactItem(username, rawContacts.optJSONObject(username));
                                        if (contactItem.getFavourite() == 1) {
                                            fav1Contact = contactItem;
                                        }
                                        if (contactItem.getFavourite() == 2) {
                                            fav2Contact = contactItem;
                                        }
                                        contactItems.add(contactItem);
                                        nextContactIndex++;
                                    }
                                    // Replaces contactItems with items rebuilt from rawContacts in
                                    // ascending index order. Friend-request rows and headers are
                                    // added only after this.
                                    sortContactsByIndex();
                                }
                                JSONObject requests = response.optJSONObject("approveList");
                                if (requests != null && requests.length() > 0) {
                                    // Every friend-request row is inserted at index 0, so
                                    // insertion order decides the layout. For requests A then B:
                                    // the "Contacts" header goes to 0, A goes above it, B goes
                                    // above A, and finally the "Friend requests" header goes on
                                    // top, giving [Friend requests, B, A, Contacts, contacts...].
                                    // Without requests, neither header appears.
                                    contactItems.add(0, new ContactItem(true, getString(R.string.label_Contacts)));

                                    Iterator<String> updateCandidates = requests.keys();
                                    while (updateCandidates.hasNext()) {
                                        String username = updateCandidates.next();
                                        JSONObject candidateContactData = requests.optJSONObject(username);
                                        Utils.Loge(TAG, "Loading friendRequestContact " + username + ": " + candidateContactData.toString());

                                        // A missing image becomes an empty object, so the URL
                                        // reads as "" and the time as 0.
                                        JSONObject image = candidateContactData.optJSONObject("image");
                                        if (image == null)
                                            image = new JSONObject();
                                        // A request row uses the username as both contact ID and
                                        // username and is flagged as a friend request, so
                                        // saveContactInfo gives it a new index at the end when it
                                        // is saved.
                                        ContactItem contactItem = new ContactItem();
                                        contactItem.setContactID(username)
                                                .setUsername(username)
                                                .setName(candidateContactData.optString("name"))
                                                .setImageUrl(image.optString("url"))
                                                .setImageTime(image.optLong("mtime"))
                                                .setIsFriendRequest(true);
                                        contactItems.add(0, contactItem);
                                    }
                                    contactItems.add(0, new ContactItem(true, getString(R.string.label_Friend_requests)));
                                }

                                // The adapter and all three list listeners are recreated on every
                                // load, so they always refer to the current contactItems.
                                contactsAdapter = new ContactsAdapter(getApplicationContext(), 0, contactItems);
                                setListAdapter(contactsAdapter);
                                //Set up drag&drop listeners
                                getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                                    // Returning true consumes the long press, so no item click
                                    // follows it. Dragging starts here.
                                    @Override
                                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                                        mSortable = true;
                                        startDrag(contactItems.get(position));
                                        return true;
                                    }
                                });
                                // Touches are handled only while dragging. Returning false
                                // otherwise leaves scrolling and clicking to the list.
                                getListView().setOnTouchListener(new View.OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View v, MotionEvent event) {
                                        if (!mSortable)
                                            return false;
                                        switch (event.getAction()) {
                                            case MotionEvent.ACTION_MOVE:
                                                //Calculate position index of item when user's finger
                                                // hovering over ListView
                                                int tempPosition = getListView()
                                                        .pointToPosition((int)
                                                                event.getX(), (int) event.getY());
                                                // pointToPosition gives INVALID_POSITION when the
                                                // finger is outside any row. In that case nothing
                                                // moves and the event falls through.
                                                if (tempPosition != AdapterView.INVALID_POSITION) {
                                                    //The index has changed, update position
                                                    // of dragged item

                                                    if (tempPosition != mPosition) {
                                                        mPosition = tempPosition;
                                                        //IT'S MOVED!
                                                        contactsAdapter.remove(mDraggingItem);
                                                        contactsAdapter.insert(mDraggingItem, mPosition);
                                                        contactsMoved = true;
                                                    }
                                                    return true;
                                                }
                                                break;
                                            case MotionEvent.ACTION_UP:
                                                // Lifting the finger ends the drag and then saves.
                                                // saveContactsOrder does nothing if no move
                                                // happened.
                                                stopDrag();
                                                saveContactsOrder();
                                                break;
                                        }
                                        return false;
                                    }
                                });
                                getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    // argument position gives the index of item which is clicked
                                    public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {
                                        // Clicks are ignored while a drag is active, so releasing
                                        // a drag does not open the dialog.
                                        if (!mSortable)
                                            showContactInfoDialog(contactItems.get(position));
                                    }
                                });

                                // The loading indicator is hidden only on this success path.
                                Utils.hideLoading();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new VolleyResponse() {
                        @Override
                        public void run() {

                        }
                    }
            );
        } catch (NoConnectionError e) {
            Utils.showNoNetworkDialog(this, () -> getContactList());
        }

    }

    /**
     * Walks contactItems in list order, skips nulls and header rows, and renumbers the rest from
     * 1. For [Friend requests header, B, Contacts header, C1, C2] this gives B=1, C1=2, C2=3. Only
     * items whose group is exactly "Friends" or "Family" go into the "contacts" object, keyed by
     * contact ID. An item whose JSON fails is skipped silently.
     */
    public void saveContactsOrder() {
        if (!contactsMoved)
            return;
        contactsMoved = false;
        int itemIndex = 0;
        JSONObject newFriends = new JSONObject();
        JSONObject newPhoneBook = new JSONObject();
        for (ContactItem contactItem : contactItems) {
            if (contactItem != null && !contactItem.isSeparator()) {
                Utils.Loge(TAG, "Reorder item " + contactItem.getName());
                itemIndex++;
                contactItem.setIndex(itemIndex);
                Utils.setEditingContact(contactItem);
                if (contactItem.getGroup().equals("Friends") || contactItem.getGroup().equals("Family")) {
                    try {
                        newFriends.put(contactItem.getContactID(), contactItem.toJSON());
                    } catch (JSONException e) {
                    }
                }
            }
        }

        try {
            // The new phone book carries the incremented serial and the renumbered contacts. It is
            // stored through Utils.setPhoneBook before the "setPhonebook" request is sent.
            newPhoneBook.put("serial", Utils.increasePhoneBookSerial());
            newPhoneBook.put("contacts", newFriends);
            Utils.setPhoneBook(newPhoneBook);
            VolleySingleton.getInstance(this).sendRequest("setPhonebook",
                    new VolleyResponse() {
                        @Override
                        public void run() {
                            Utils.showSnackbar(Snackbar.make(getListView(),
                                    getString(R.string.label_Contacts_updated),
                                    Snackbar.LENGTH_SHORT));
                            // Reloads after the server accepts the order, so the list shows the
                            // stored indexes.
                            getContactList();
                        }
                    },
                    new VolleyResponse() {
                        @Override
                        public void run() {
                            // On failure, only the loading indicator is hidden; the list keeps the
                            // dragged order.
                            Utils.hideLoading();
                        }
                    }
            );
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NoConnectionError e) {
            Utils.showNoNetworkDialog(this, () -> saveContactsOrder());
        }

    }

    /**
     * When a ListView item is long pressed, start dragging it
     *
     * @param item The contact's information bound to the pressed view
     */
    public static void startDrag(ContactItem item) {
        Utils.logWithCaller(TAG, "Start dragging " + item.getName());
        // -1 ensures the first valid move over any row counts as a position change.
        mPosition = -1;
        mSortable = true;
        mDraggingItem = item;
    }

    /**
     * Called in onTouch when the user lifts the finger
     */
    public void stopDrag() {
        // Resets all drag state. notifyDataSetChanged redraws the rows in their final order.
        mPosition = -1;
        mSortable = false;
        mDraggingItem = null;
        contactsAdapter.notifyDataSetChanged();
    }

    //This method sorts all items by Index value
    private void sortContactsByIndex() {
        List ordered = new ArrayList();
        for (ContactItem item : contactItems) {
            String compareString = String.valueOf(item.getIndex());
            while (compareString.length() < 5)
                compareString = "0" + compareString;
            ordered.add(compareString + ":" + item.getContactID());
        }
        Collections.sort(ordered);
        List resultList = new ArrayList();
        for (Object string : ordered) {
            Utils.Loge(TAG, "Compare: " + (String) string);
            // Loop over each item and extract the actual value
            String[] splitValues = ((String) string).split(":");
            String contactID;
            if (splitValues.length >= 2) {
                contactID = splitValues[1];
            } else {
                contactID = "";
            }
            // Items are rebuilt from rawContacts rather than reused, so each comes from its stored
            // JSON.
            resultList.add(new ContactItem(contactID, rawContacts.optJSONObject(contactID)));
        }
        contactItems = resultList;
    }

    /**
     * Returns early while the dialog is showing, so a second tap does not stack dialogs. A null
     * contact means a new one: it gets a fresh item, no delete button, a hidden communication
     * section and the Family group. The entry whose username matches the signed-in user also has
     * no delete button.
     */
    private void showContactInfoDialog(ContactItem contact) {
        if (dialogContactInfo != null) {
            if (dialogContactInfo.isShowing()) {
                return;
            }
        }

        editingContactItem = contact;
        Utils.logWithCaller(TAG, "Editing contact: " + editingContactItem);
        boolean is_new = editingContactItem == null;
        dialogContactInfo = new Dialog(this, R.style.DialogTheme);
        dialogContactInfo.setContentView(R.layout.custom_dialog_contact_info);
        dialogContactInfo.getWindow().getAttributes().gravity = Gravity.CENTER;

        EditText etName = dialogContactInfo.findViewById(R.id.contact_name);
        EditText etEmail = dialogContactInfo.findViewById(R.id.contact_email);
        EditText etNumber = dialogContactInfo.findViewById(R.id.contact_number);
        TextView tvGroup = dialogContactInfo.findViewById(R.id.tv_group);
        ImageView ivFav1 = dialogContactInfo.findViewById(R.id.iv_fav_1);
        ImageView ivFav2 = dialogContactInfo.findViewById(R.id.iv_fav_2);
        ImageView ivGroup = dialogContactInfo.findViewById(R.id.iv_group);
        ImageView ivIcon = dialogContactInfo.findViewById(R.id.contact_icon);
        ImageView sos = dialogContactInfo.findViewById(R.id.ivSOS);

        if (is_new) {
            editingContactItem = new ContactItem();
            dialogContactInfo.findViewById(R.id.btn_delete).setVisibility(View.GONE);
        } else {
            if (editingContactItem.getUsername().equals(Utils.getUserName())) {
                dialogContactInfo.findViewById(R.id.btn_delete).setVisibility(View.GONE);
            } else {
                dialogContactInfo.findViewById(R.id.btn_delete).setVisibility(View.VISIBLE);
                dialogContactInfo.findViewById(R.id.btn_delete).setOnClickListener(view -> confirmDeleteContact());
            }
        }

        dialogContactInfo.findViewById(R.id.separator_1).setVisibility(is_new ? View.GONE : View.VISIBLE);
        dialogContactInfo.findViewById(R.id.comm_info).setVisibility(is_new ? View.GONE : View.VISIBLE);

        // An existing contact counts as Family only when its group is exactly "Family"; any other
        // value shows as Friends.
        isFamily = is_new || editingContactItem.getGroup().equals("Family");
        isSOS = Utils.isContactSos(editingContactItem.getMsisdn());
        sos.setImageResource(isSOS ?
                R.mipmap.icon_sos :
                R.mipmap.icon_sos_outline);
        ivGroup.setImageResource(isFamily ?
                R.drawable.icon_group_family : R.drawable.icon_group_friends);
        tvGroup.setText(isFamily ?
                R.string.label_Family : R.string.label_Friends);

        if (editingContactItem.hasImage()) {
            // The "?_t=" suffix carries the image time, so a changed image gets a different URL
            // and a cached copy of the old one is not shown.
            Picasso.get().load(editingContactItem.getImageUrl() + "?_t=" + editingContactItem.getImageTime()).
                    placeholder(R.drawable.icon_camera_for_gray_circle).
                    into(ivIcon);
        }
        // 106 selects the storage-and-camera permission set, and 504 is the request code the
        // chooser result comes back with.
        ivIcon.setOnClickListener(view -> askForPermissions(106, 504));

        etName.setText(editingContactItem.getName());
        etNumber.setText(editingContactItem.getMsisdn());
        etEmail.setText(editingContactItem.getUsername());

        ((ImageView) dialogContactInfo.findViewById(R.id.iv_gsm_call)).setAlpha(editingContactItem.canCall() ? 255 : 48);
        ((ImageView) dialogContactInfo.findViewById(R.id.iv_video_call)).setAlpha(editingContactItem.canVideoCall() ? 255 : 48);
        ((ImageView) dialogContactInfo.findViewById(R.id.iv_chat)).setAlpha(editingContactItem.canChat() ? 255 : 48);

        // The toggle writes the group into the item at once. saveContactInfo writes it again from
        // isFamily.
        dialogContactInfo.findViewById(R.id.iv_group).setOnClickListener(view -> {
            isFamily = !isFamily;
            ((ImageView) dialogContactInfo.findViewById(R.id.iv_group)).setImageResource(isFamily ?
                    R.drawable.icon_group_family : R.drawable.icon_group_friends);
            ((TextView) dialogContactInfo.findViewById(R.id.tv_group)).setText(isFamily ?
                    R.string.label_Family : R.string.label_Friends);
            editingContactItem.setGroup(isFamily ? "Family" : "Friends");
        });
        dialogContactInfo.findViewById(R.id.ivSOS).setOnClickListener(view -> {
            // Refuses SOS only when both the stored number and the typed number are empty.
            if (editingContactItem.getMsisdn().length() == 0 && etNumber.getText().toString().length() == 0) {
                //SOS Contact can't be empty
                new AlertDialog.Builder(this)
                        .setTitle(R.string.label_Set_SOS_Call_number)
                        .setMessage(R.string.label_Enter_contact_number)
                        .setPositiveButton(R.string.button_OK, null)
                        .create().show();
                return;
            }
            // Turning SOS on is refused while another number already holds SOS. The check uses the
            // contact's stored number, not the typed one. Here only the toggle changes; the
            // setting is sent on save.
            if (!isSOS &&
                    Utils.hasSosContact()
                    && !Utils.isContactSos(editingContactItem.getMsisdn())) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.label_Set_SOS_Call_number)
                        .setMessage(R.string.label_SOS_Contact_already_assigned)
                        .setPositiveButton(R.string.button_OK, null)
                        .create().show();
                return;
            }
            isSOS = !isSOS;
            sos.setImageResource(isSOS ?
                    R.mipmap.icon_sos :
                    R.mipmap.icon_sos_outline);
        });
        dialogContactInfo.findViewById(R.id.btn_save).setOnClickListener(view -> saveContactInfo());
        // The scan result comes back with request code 679, and onActivityResult fills the
        // username field from it.
        dialogContactInfo.findViewById(R.id.btn_scan).setOnClickListener(view -> {
            Intent intent = new Intent(this, BarcodeScanActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivityForResult(intent, 679);
        });

        // Each star is shown only when its slot is free or already held by this contact. Otherwise
        // the star is hidden and its listener removed, so a slot cannot be taken from another
        // contact here.
        int itemFavourite = editingContactItem.getFavourite();
        if (fav1Contact == null || fav1Contact.getContactID().equals(editingContactItem.getContactID())) {
            ivFav1.setVisibility(View.VISIBLE);
            ivFav1.setImageResource(itemFavourite == 1 ? R.drawable.icon_star_full : R.drawable.icon_star_empty);
            ivFav1.setOnClickListener(this.fav1clicked);
        } else {
            ivFav1.setVisibility(View.GONE);
            ivFav1.setOnClickListener(null);
        }
        if (fav2Contact == null || fav2Contact.getContactID().equals(editingContactItem.getContactID())) {
            ivFav2.setVisibility(View.VISIBLE);
            ivFav2.setImageResource(itemFavourite == 2 ? R.drawable.icon_star_full : R.drawable.icon_star_empty);
            ivFav2.setOnClickListener(this.fav2clicked);
        } else {
            ivFav2.setVisibility(View.GONE);
            ivFav2.setOnClickListener(null);
        }
        dialogContactInfo.show();
    }

    /**
     * The own-username check repeats the dialog's rule, and "%s" in the message is replaced with
     * the contact's name.
     */
    private void confirmDeleteContact() {
        if (!editingContactItem.getUsername().equals(Utils.getUserName())) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.label_Delete_contact)
                    .setMessage(getString(R.string.label_Confirm_delete_name).
                            replace("%s", editingContactItem.getName()))
                    .setPositiveButton(R.string.button_Yes, (dialog, which) -> doDeleteContact())
                    .setNegativeButton(R.string.button_No, null)
                    .create().show();
        }
    }

    /**
     * On success, shows a snackbar, clears the watch's SOS setting if this number held it, then
     * clears the edit state, closes the dialog and reloads. The error callback does nothing, so
     * the dialog stays open. No connection offers a retry of the same delete.
     */
    private void doDeleteContact() {
        Utils.logWithCaller(TAG, "Deleting contact: " + editingContactItem);
        Utils.setUserNameToDelete("");
        Utils.setEditingContact(editingContactItem);

        try {
            VolleySingleton.getInstance(this).sendRequest("deletePhonebookContact", new VolleyResponse() {

                @Override
                public void run() {
                    Utils.showSnackbar(Snackbar.make(getListView(),
                            getString(R.string.label_Contact_name_deleted).
                                    replace("%s", editingContactItem.getName())
                            , Snackbar.LENGTH_SHORT));

                    /* The contact is deleted; if its number was the SOS number,
                     * clear the watch's SOS action as well
                     */
                    if (Utils.isContactSos(editingContactItem.getMsisdn())) {
                        Utils.logWithCaller(TAG, editingContactItem.getMsisdn() + " is set as SOS contact. Unsetting SOS action...");
                        try {
                            // SOS is cleared with an empty string through a request without
                            // callbacks. Any exception is ignored, so the deletion still
                            // completes.
                            Utils.getWatchSettings().put("sos", "");
                            VolleySingleton.
                                    getInstanceNoNetCheck(ContactsActivity.this).
                                    sendRequest("setSettings", null, null);
                        } catch (Exception ignored) {
                        }
                    }
                    editingContactItem = null;
                    dialogContactInfo.dismiss();
                    getContactList();
                }
            }, new VolleyResponse() {
                @Override
                public void run() {
                }
            });
        } catch (NoConnectionError e) {
            Utils.showNoNetworkDialog(this, () -> doDeleteContact());
        }


    }

    /**
     * An empty contact ID marks a new contact. For example, with nextContactIndex at 4, the new
     * contact gets ID generated, index 4, and the counter becomes 5. A saved friend request
     * likewise gets the next index, placing it last. The name, number, username and group are then
     * read from the dialog.
     */
    private void saveContactInfo() {
        //Update the editingContactItem object from the dialog. A new contact gets the next index at the end.
        if (editingContactItem.getContactID().length() == 0) {
            editingContactItem.generateContactID();
            editingContactItem.setIndex(nextContactIndex);
            nextContactIndex++;
        }
        editingContactItem.setName(((TextView) dialogContactInfo.findViewById(R.id.contact_name)).getText().toString());
        editingContactItem.setMsisdn(((TextView) dialogContactInfo.findViewById(R.id.contact_number)).getText().toString());
        editingContactItem.setUsername(((TextView) dialogContactInfo.findViewById(R.id.contact_email)).getText().toString());
        editingContactItem.setGroup(isFamily ? "Family" : "Friends");

        if (editingContactItem.isFriendRequest()) {
            editingContactItem.setIndex(nextContactIndex);
            nextContactIndex++;
        }
        Utils.Loge(TAG, "Saving contact: " + editingContactItem.toString());
        Utils.Loge(TAG, "Contact is SOS: " + isSOS);
        Utils.setEditingContact(editingContactItem);

        Utils.showLoading(ContactsActivity.this);

        try {
            // With SOS on and a number present, the watch's "sos" setting becomes "tel:" plus the
            // number. With SOS off, it is cleared only if this contact's number currently holds
            // it. These settings requests are sent before the contact request and have no
            // callbacks.
            if (isSOS && editingContactItem.getMsisdn().length() > 0) {
                Utils.Loge(TAG, "Setting SOS Action: tel:" + editingContactItem.getMsisdn());
                Utils.getWatchSettings().put("sos", "tel:" + editingContactItem.getMsisdn());
                VolleySingleton.getInstance(ContactsActivity.this).sendRequest("setSettings", null, null);
            } else if (!isSOS && Utils.hasSosContact() && Utils.isContactSos(editingContactItem.getMsisdn())) {
                Utils.Loge(TAG, "Removing SOS action from " + editingContactItem.getMsisdn());
                Utils.getWatchSettings().put("sos", "");
                VolleySingleton.getInstance(ContactsActivity.this).sendRequest("setSettings", null, null);
            }

            VolleySingleton.getInstance(ContactsActivity.this).sendRequest("setPhonebookContact",
                    new VolleyResponse() {

                        @Override
                        public void run() {
                            // When a cropped photo is waiting, uploadContactPhoto finishes the
                            // flow: it closes the dialog and reloads. Otherwise this callback does
                            // both.
                            if (mTargetImageURI != null)
                                uploadContactPhoto();
                            else {
                                editingContactItem = null;
                                dialogContactInfo.dismiss();
                                Utils.showSnackbar(Snackbar.make(getListView(),
                                        getString(R.string.label_Contacts_updated),
                                        Snackbar.LENGTH_SHORT));
                                Utils.tellBaseTabsActivityTo(getApplicationContext(), "getDeviceList");
                                getContactList();
                            }
                        }
                    },
                    new VolleyResponse() {
                        @Override
                        public void run() {
                            Utils.Loge(TAG, "Error saving contact info: " + getResponse());
                            Utils.hideLoading();
                            // The error dialog appears only when the server returned text. An
                            // empty response just hides the loading indicator and leaves the
                            // dialog open for another try.
                            String errorMessage = getResponse().length() > 0 ?
                                    getString(R.string.error_Saving_contact_info_s, getResponse()) : getString(R.string.error_Saving_contact_info)
                                    ;
                            if (getResponse().length() > 0)
                                Utils.showGenericErrorDialog(ContactsActivity.this,
                                        errorMessage,
                                        null, null);

                        }
                    }
            );
        } catch (JSONException e) {

        } catch (NoConnectionError e) {
            // The indicator is hidden before the retry is offered, because the retry shows it
            // again.
            Utils.hideLoading();
            Utils.showNoNetworkDialog(this, () -> saveContactInfo());
        }
    }

    /**
     * Uploads the bitmap currently shown in the dialog's icon view, which is the crop result
     * loaded by Picasso, not the file. A side over 512 triggers a resize to fit 512x512, so a
     * 512x512 crop is sent unchanged. The image is sent as base64 JPEG at quality 75, staged
     * through Utils.setUploadFileData.
     */
    private void uploadContactPhoto() {
        if (mTargetImageURI != null) {
            String rawIconImage = "";
            Bitmap iconBitmap = ((BitmapDrawable) ((ImageView) dialogContactInfo.findViewById(R.id.contact_icon)).getDrawable()).getBitmap();

            if (iconBitmap.getWidth() > 512 || iconBitmap.getHeight() > 512)
                iconBitmap = Utils.resizeBitmap(iconBitmap, 512, 512);
            rawIconImage = Utils.bitmapToBase64(iconBitmap, Bitmap.CompressFormat.JPEG, 75);

            Utils.setUploadFileData(rawIconImage);
            try {
                VolleySingleton.getInstance(this).sendRequest("uploadContactImg",
                        new VolleyResponse() {

                            @Override
                            public void run() {
                                editingContactItem = null;
                                dialogContactInfo.dismiss();
                                mTargetImageURI = null;
                                Utils.showSnackbar(Snackbar.make(getListView(),
                                        getString(R.string.label_Contacts_updated),
                                        Snackbar.LENGTH_SHORT));
                                getContactList();
                            }
                        },
                        new VolleyResponse() {
                            @Override
                            public void run() {
                                // On failure the dialog still closes and the pending photo is
                                // dropped, since the contact itself was already saved. A message
                                // is shown only when the server returned text.
                                Utils.hideLoading();
                                editingContactItem = null;
                                dialogContactInfo.dismiss();
                                mTargetImageURI = null;
                                if (getResponse() != null) {
                                    String errorMessage = getString(getResponse().length() > 0 ?
                                            R.string.error_Saving_contact_image_s : R.string.error_Saving_contact_image, getResponse());
                                    if (getResponse().length() > 0)
                                        Utils.showGenericErrorDialog(ContactsActivity.this,
                                                errorMessage,
                                                null, null);
                                }
                            }
                        }
                );
            } catch (NoConnectionError e) {
                Utils.showNoNetworkDialog(this, () -> uploadContactPhoto());
            }

        }
    }

    /**
     * Only the set 106 is handled; any other value does nothing. The request action is stored
     * first, so onRequestPermissionsResult can resume the same flow after the user answers. With
     * both permissions already granted, the chooser opens at once.
     */
    private void askForPermissions(int permissions, int requestAction) {
        if (permissions == 106) {
            String[] askPermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
            Utils.setLastPermissionRequestAction(requestAction);

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                            == PackageManager.PERMISSION_GRANTED
                    ) {
                Utils.Loge(TAG, "Permissions already granted. Continuing with code " + requestAction);
                chooseFileOrTakePicture(requestAction);
            } else {
                // The prompt is shown again after an earlier denial too.
                ActivityCompat.requestPermissions(this, askPermissions, 100);

            }
        }
    }

    /**
     * Only the first result is checked, which by the order in askPermissions is the storage
     * permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // After the grant, the picture flow continues with the action stored in askForPermissions.
        if (requestCode == 100 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            chooseFileOrTakePicture(Utils.getLastPermissionRequestAction());
    }

    /**
     * Shows the loading indicator, which onActivityResult hides for every result. It pre-creates a
     * file named by a millisecond timestamp, exposes it through the file provider as the camera's
     * output, and also makes it the crop target, so the crop overwrites the captured file. The
     * chooser offers a file picker for images, with the camera as an extra first option.
     */
    private void chooseFileOrTakePicture(int requestCode) {
        Utils.showLoading( this);

        File internalStorage = Utils.getExternalStorageDirectory(getApplicationContext(),
                Environment.DIRECTORY_PICTURES);

        mCapturedImageFile = new File(internalStorage.getAbsolutePath() + "/IMG_" + String.valueOf(System.currentTimeMillis()) + ".jpg");

        if (!mCapturedImageFile.exists()) {
            Utils.Loge(TAG, mCapturedImageFile.getAbsolutePath() + " does not exist, naturally.");
            try {
                mCapturedImageFile.createNewFile();
            } catch (IOException e) {
                Utils.Loge(TAG, "Could not pre-create image mCapturedImageFile. Resulting image will be of a unusable resolution");
                e.printStackTrace();
            }
        }

        // The authority passed here must match the provider declared for the app, or the content
        // URI cannot be built.
        mCapturedImageURI = GenericFileProvider.getUriForFile(
                getApplicationContext(),
                getPackageName() + ".my.package.name.provider",
                mCapturedImageFile);
        mTargetImageURI = mCapturedImageURI;

        Utils.Loge(TAG, "mCapturedImageURI: " + mCapturedImageURI.toString());
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);

        Intent fileSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        fileSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
        fileSelectionIntent.setType("image/*");

        Intent chooserIntent = Intent.createChooser(fileSelectionIntent, "Image Chooser");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{cameraIntent});

        Utils.Loge(TAG, "Starting activity for result with code " + requestCode);
        startActivityForResult(chooserIntent, requestCode);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Utils.Loge(TAG, "onActivityResult( requestCode " + requestCode
                + ", resultCode " + resultCode + ", requestIntent " + intent + " )");

        Utils.hideLoading();

        // 604 comes from doCrop with 504 plus 100. A successful crop only updates the icon if the
        // dialog is still open; the upload happens on save.
        if (requestCode == 604) {
            //Cropping finished, show the result in the dialog
            if (resultCode == RESULT_OK) {
                Utils.Loge(TAG, "Setting watch image to " + mTargetImageURI.toString());
                if (dialogContactInfo != null && dialogContactInfo.isShowing()) {
                    CircleImageView iv = dialogContactInfo.findViewById(R.id.contact_icon);
                    Picasso.get().load(mTargetImageURI).
                            placeholder(R.drawable.icon_camera_for_gray_circle).
                            into(iv);
                }
            } else {
                // A cancelled crop leaves no new photo to upload.
                mTargetImageURI = null;
            }
            return;
        }
        // A result code of 663 is the only one that reads the barcode. Afterwards this path
        // reaches the image section, which acts only on RESULT_OK, so nothing more happens for
        // 663.
        if (requestCode == 679) {
            if (resultCode == 663) {
                //Use the part after "NDP:" as the contact's username
                String barcode = intent.getStringExtra("barcode");
                if (barcode != null && barcode.length() > 0) {
                    if (barcode.contains(":")) {
                        String nick = "";
                        String[] barcodeSplit = barcode.split(":");
                        // "NDP:abc" splits into ["NDP", "abc"], and "abc" goes into the username
                        // field. Any other prefix leaves nick empty, and the field is not changed.
                        if (barcodeSplit.length > 1) {
                            switch (barcodeSplit[0]) {
                                case "NDP":
                                    nick = barcodeSplit[1];
                                    break;
                            }
                        }
                        if (nick.length() > 0) {
                            ((TextView) dialogContactInfo.findViewById(R.id.contact_email)).setText(nick);
                        }
                    }
                }
            }
        } else if (requestCode != 504) {
            return;
        }

        if (resultCode == RESULT_OK) {
            // A data URI means a file was picked. Without one, the camera has written into
            // mCapturedImageFile through EXTRA_OUTPUT.
            if (intent != null && intent.getData() != null) {
                mCapturedImageURI = intent.getData();
                //A file was picked, copy it to mCapturedImageFile to calculate size and bearing and move on
                Utils.Loge(TAG, "A file was selected");
                try {
                    InputStream is = getContentResolver().openInputStream(mCapturedImageURI);
                    OutputStream os = new FileOutputStream(mCapturedImageFile);

                    // Copies in 2048-byte chunks. If the first read returns nothing, no crop
                    // starts. After copying, the file is rotated and becomes the crop source, so
                    // the crop reads the local copy instead of the picked content URI.
                    byte[] buffer = new byte[2048];
                    int read = is.read(buffer);
                    if (read > 0) {
                        do {
                            os.write(buffer, 0, read);
                        } while ((read = is.read(buffer)) != -1);
                        //Autorotate the image here before proceeding
                        mCapturedImageFile = new File(mCapturedImageFile.getAbsolutePath());
                        Utils.rotateBitmap(mCapturedImageFile);
                        mCapturedImageURI = Uri.fromFile(mCapturedImageFile);
                        doCrop(requestCode + 100);
                    }
                    is.close();
                    os.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            } else {
                //A picture was taken, proceed
                Utils.Loge(TAG, "A picture was taken");
                // An empty file means the camera wrote nothing. It is deleted instead of cropped;
                // a path without a slash is removed as an app-private file.
                if (mCapturedImageFile.length() > 0) {
                    //AND Autorotate the image here before proceeding. note that here we are talking from the
                    // cameras pov (so landscape)
                    Utils.rotateBitmap(mCapturedImageFile);
                    getContentResolver().notifyChange(mCapturedImageURI, null);
                    // Passing requestCode plus 100 makes the crop result arrive as 604.
                    doCrop(requestCode + 100);
                } else {
                    Utils.Loge(TAG, "mCapturedImageFile is 0");
                    if (!mCapturedImageFile.getAbsolutePath().contains("/"))
                        deleteFile(mCapturedImageFile.getAbsolutePath());
                    else
                        mCapturedImageFile.delete();
                }
            }
        } else if (requestCode == 504) {
            // A cancelled chooser leaves no new photo to upload.
            mTargetImageURI = null;
        }
    }

    /**
     * Crops from mCapturedImageURI into mTargetImageURI as a square with 512:512 aspect. The
     * result returns to onActivityResult under requestMode.
     */
    private void doCrop(int requestMode) {
        Utils.Loge(TAG, "Cropping image at " + mCapturedImageURI.getPath());
        Crop.of(mCapturedImageURI, mTargetImageURI).asSquare().withAspect(512, 512).start(this, requestMode);
    }


}

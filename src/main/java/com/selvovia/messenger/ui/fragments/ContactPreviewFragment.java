/*
 * Shows one contact's phones, emails and birthday in a list under a header that collapses on
 * scroll in portrait, in one of two modes set by the factory methods. In contact mode a
 * ContactLoader reads a local contact by URI, the user ticks entries and the birthday, and the
 * menu action returns the ticked data as JSON in the activity result. In message mode
 * MessageLoader reads a stored message by packet id, its body is parsed as JSON into a contact,
 * taps dial or email, and the menu action inserts the contact into the device contacts under a
 * chosen account. Both loaders end in displayData, which fills the adapter, sets the flags that
 * onCreateOptionsMenu reads and rebuilds the menu. Received messages also get expiry timers, read
 * marking and screenshot observers, and the screen closes when the service reports the message or
 * conversation gone.
 */
package com.selvovia.messenger.ui.fragments;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.appcompat.R;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.adapters.ContactPreviewAdapter;
import com.selvovia.messenger.database.DAO.MessagesDAO;
import com.selvovia.messenger.loaders.BaseAsyncTaskLoader;
import com.selvovia.messenger.loaders.ContactLoader;
import com.selvovia.messenger.model.Conversation;
import com.selvovia.messenger.model.PhoneContact;
import com.selvovia.messenger.model.PhoneEmailHolder;
import com.selvovia.messenger.services.OTRService;
import com.selvovia.messenger.ui.widgets.AspectImageView;
import com.selvovia.messenger.ui.widgets.LetterImageView;
import com.selvovia.messenger.ui.widgets.ObservableListView;
import com.selvovia.messenger.ui.widgets.ObservableScrollView;
import com.selvovia.messenger.ui.widgets.TimerTextView;
import com.selvovia.messenger.utils.misc.AnsaService;
import com.selvovia.messenger.utils.misc.Helper;
import com.selvovia.messenger.utils.misc.ImageUtils;
import com.selvovia.messenger.utils.misc.PhoneContactHelper;
import com.selvovia.messenger.utils.threading.ThreadSafeHelper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import me.grantland.widget.AutofitTextView;

import org.jivesoftware.smack.packet.Message;

public class ContactPreviewFragment extends BaseFragment implements ObservableScrollView.IOnScrollChanged {
    /**
     * Ids on the activity's support loader manager; restartLoader with one of them replaces any
     * earlier loader with that id.
     */
    private static final int CONTACT_LOADER_ID = 44;
    private static final int MESSAGE_LOADER_ID = 55;
    // preview of a contact received in a message
    private static final int MODE_MESSAGE = 1;
    // preview of a local contact before sending it
    private static final int MODE_CONTACT = 2;
    /**
     * Compared with PhoneEmailHolder.getHolderType() in the click handler, in onSendPressed and
     * when tagging parsed emails.
     */
    private static final int PHONE = 0;
    private static final int EMAIL = 1;
    /**
     * Codes compared with PhoneEmailHolder.getType() in getType, which maps them to
     * ContactsContract constants; any other code maps to TYPE_OTHER.
     */
    private static final int TYPE_MOBILE = 1;
    private static final int TYPE_WORK = 2;
    private static final int TYPE_HOME = 3;
    /**
     * Largest sp size for the name when the header is fully expanded; onScrollChanged scales down
     * from here to TEXT_SIZE_MIN.
     */
    private static final int TEXT_SIZE_MAX = 45;
    private ContactPreviewAdapter adapter;
    private int mode;
    private AspectImageView background;
    private LetterImageView avatar;
    private AutofitTextView name;
    private View header;
    /**
     * Set in onCreateView to 16 in landscape or 20 in portrait, but only when the background view
     * was found; otherwise it stays 0.
     */
    private int TEXT_SIZE_MIN;
    /**
     * Header height minus a dimension resource: the scroll distance over which the header fades
     * and moves up.
     */
    private int heightDiff;
    private int orientation;
    private View container;
    /**
     * Contact mode path: contactUri must be set before restartLoader runs, which onCreateView
     * does; the result is shown as sendable and never offered for adding.
     */
    private final LoaderManager.LoaderCallbacks contactCallbacks = new LoaderManager.LoaderCallbacks<PhoneContact>() {
        @Override
        public Loader<PhoneContact> onCreateLoader(int id, Bundle args) {
            return new ContactLoader(getActivity(), contactUri);
        }

        @Override
        public void onLoadFinished(Loader<PhoneContact> loader, PhoneContact data) {
            displayData(data, true, false);
        }

        @Override
        public void onLoaderReset(Loader<PhoneContact> loader) {

        }
    };
    private TextView birthday;
    private CheckBox birthdayCheckbox;
    private TextView birthdayLabel;
    /**
     * Set only when every phone of a received contact is already on the device;
     * onCreateOptionsMenu then shows the add item disabled.
     */
    private boolean isContactAlreadyExist;
    /**
     * False until displayData has run; until then a received contact's add item is hidden.
     */
    private boolean isContactsChecked;
    private PhoneContact contact;

    /**
     * Mirrors the birthday checkbox, which starts checked; onSendPressed drops the birthday when
     * this is false.
     */
    private boolean isBirthdayChecked = true;
    /**
     * Replaced by displayData; decides whether the right menu item sends (true) or adds to
     * contacts (false).
     */
    private boolean isForSending = true;
    private String contactUri;
    private String packetId;
    private String convId;
    /**
     * Message mode path: turns the stored message into a contact and drives the timer, read state
     * and screenshot observer for it.
     */
    private final LoaderManager.LoaderCallbacks messageCallbacks = new LoaderManager.LoaderCallbacks<Message>() {
        @Override
        public Loader<Message> onCreateLoader(int id, Bundle args) {
            return new MessageLoader(getActivity(), packetId);
        }

        @Override
        public void onLoadFinished(Loader<Message> loader, Message data) {
            Type type = new TypeToken<PhoneContact>() {
            }.getType();
            // Plain Gson reads every matching field of the body, while onSendPressed writes only
            // @Expose fields.
            PhoneContact localContact = new Gson().fromJson(data.getBody(), type);
            // Parsed emails are tagged EMAIL so the click handler opens mailto for them; phones
            // are not touched here.
            if (localContact.getEmails() != null) {
                for (PhoneEmailHolder holder : localContact.getEmails()) {
                    holder.setHolderType(EMAIL);
                }
            }
            // Never sendable; offered for adding only when someone else sent the message.
            displayData(localContact, false, !Helper.isMyObject(data.getFrom()));

            final boolean isFromMe = Helper.isMyObject(data.getFrom());
            // The sender found in the stored message wins over the isMyMessage argument; switching
            // to a received message registers the screenshot observer now, because onResume
            // skipped it while isMyMessage was true.
            if (isFromMe != isMyMessage) {
                if (!isFromMe) {
                    AnsaApplication.registerScreenshotContentObserver(data.getConversationId());
                }

                isMyMessage = isFromMe;
            }

            // The packet id's hash keys this message's timer listener in OTRService.
            final int msgHashCode = data.getPacketID().hashCode();

            // Expiring message: the countdown is shown only on received messages, its start text
            // is the expire value, and invalidating the menu lets onCreateOptionsMenu attach
            // timerText.
            if (data.getExpire() > 0) {
                if (!isMyMessage) {
                    isTimerVisible = true;
                    curTimerText = String.valueOf(data.getExpire());
                }

                curTimerMessage = data;
                OTRService.putTimerListener(msgHashCode, timerText, data);
                getActivity().supportInvalidateOptionsMenu();
            }

            // An unread received message sends code 9 to clients unless it failed, then is marked
            // read and saved asynchronously; only a received message already read with an expiry
            // calls OTRService.start here.
            if (!isMyMessage && !data.isRead()) {
                if (data.getStatus() != Message.Status.ERROR) {
                    AnsaService.notifyClients(9, data);
                }

                data.setRead(true);
                new MessagesDAO().updateMessageAsync(data, false, null);
            } else if (!isMyMessage && data.getExpire() > 0) {
                OTRService.start(getActivity(), data.getTo(), data);
            }
        }

        @Override
        public void onLoaderReset(Loader<Message> loader) {

        }
    };

    /**
     * Kept so onCreateOptionsMenu, which runs after the menu is invalidated, can set up the timer
     * view.
     */
    private String curTimerText;
    private Message curTimerMessage;

    /**
     * Inflated once in onCreate so it exists before the menu is built; its listener is removed in
     * onDestroyView.
     */
    private TimerTextView timerText;

    private boolean isMyMessage;
    private boolean isTimerVisible;

    public ContactPreviewFragment() {
        super();
    }

    /**
     * Contact mode; no isMyMessage is stored, so onCreateView reads false.
     */
    public static ContactPreviewFragment instance(final Uri uri) {
        ContactPreviewFragment fragment = new ContactPreviewFragment();
        Bundle args = new Bundle();
        args.putString("contact_id_key", uri.toString());
        args.putInt("contact_preview_mode_key", MODE_CONTACT);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Message mode; isMyMessage is only a starting value that the loaded message can replace.
     */
    public static ContactPreviewFragment instance(String conversationId, final String packetId, boolean isMyMessage) {
        ContactPreviewFragment fragment = new ContactPreviewFragment();
        Bundle args = new Bundle();
        args.putInt("contact_preview_mode_key", MODE_MESSAGE);
        args.putString("conv_id_key", conversationId);
        args.putString("packet_id_key", packetId);
        args.putBoolean("isMyMessage", isMyMessage);
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated with no parent; it is later placed as the timer menu item's action view.
        timerText = (TimerTextView) LayoutInflater.from(getActivity()).inflate(2130903153, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read once per view creation; decides header parts, name placement and whether scrolling
        // animates anything.
        orientation = getResources().getConfiguration().orientation;
        View view = inflater.inflate(2130903097, container, false);
        if (getArguments() != null) {
            // Falls back to contact mode when the key is absent.
            mode = getArguments().getInt("contact_preview_mode_key", MODE_CONTACT);
            if (mode == MODE_CONTACT) {
                contactUri = getArguments().getString("contact_id_key");
            } else {
                convId = getArguments().getString("conv_id_key");
                packetId = getArguments().getString("packet_id_key");
            }

            // Read in both modes; contact mode arguments lack the key, so it is false there.
            isMyMessage = getArguments().getBoolean("isMyMessage", false);
        }
        assert view != null;
        final ObservableListView listView = (ObservableListView) view.findViewById(2131558569);
        header = inflater.inflate(2130903151, listView, false);
        View footer = inflater.inflate(2130903125, listView, false);
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            header.findViewById(2131558728).setVisibility(View.GONE);
        } else {
            header.findViewById(2131558728).setVisibility(View.VISIBLE);
        }
        // These four views come from the activity's layout, not the fragment's, and may be null;
        // displayData and onScrollChanged check them.
        avatar = (LetterImageView) getActivity().findViewById(2131558659);
        name = (AutofitTextView) getActivity().findViewById(2131558552);
        background = (AspectImageView) getActivity().findViewById(2131558711);
        this.container = getActivity().findViewById(2131558551);

        birthday = (TextView) footer.findViewById(2131558693);
        birthdayLabel = (TextView) footer.findViewById(2131558505);
        // The checkbox id comes from the appcompat R class imported above.
        birthdayCheckbox = (CheckBox) footer.findViewById(R.id.checkbox);
        birthdayLabel.setText(2131230769);
        // Starts checked, matching isBirthdayChecked's default.
        birthdayCheckbox.setChecked(true);
        birthdayCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isBirthdayChecked = isChecked;
            }
        });
        listView.setFooterDividersEnabled(false);
        listView.addHeaderView(header);
        listView.addFooterView(footer);
        adapter = new ContactPreviewAdapter(getActivity(), true);
        listView.setAdapter(adapter);
        // Header and birthday rows stay hidden until displayData fills them, so an empty contact
        // never flashes.
        header.setVisibility(View.GONE);
        birthday.setVisibility(View.GONE);
        birthdayLabel.setVisibility(View.GONE);
        birthdayCheckbox.setVisibility(View.GONE);
        // restartLoader throws away a previous result, so a recreated view reloads; forceLoad
        // starts the load at once.
        if (mode == MODE_CONTACT) {
            getActivity().getSupportLoaderManager().restartLoader(CONTACT_LOADER_ID, null, contactCallbacks).forceLoad();
        } else {
            getActivity().getSupportLoaderManager().restartLoader(MESSAGE_LOADER_ID, null, messageCallbacks).forceLoad();
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions count header views; with one header, position 1 is adapter item
                // 0. Positions past the items are the footer and toggle the birthday checkbox,
                // whose listener then updates isBirthdayChecked; the header itself does nothing.
                if (position >= listView.getHeaderViewsCount() && position < adapter.getCount() + listView.getHeaderViewsCount()) {
                    PhoneEmailHolder contactHolder = (PhoneEmailHolder) adapter.getItem(position - listView.getHeaderViewsCount());
                    // Received contacts act on a tap: phones open the dialer, emails open a mail
                    // composer to that address.
                    if (mode == MODE_MESSAGE) {
                        Intent intent = new Intent();
                        if (contactHolder.getHolderType() == PHONE) {
                            intent.setAction(Intent.ACTION_DIAL);
                            intent.setData(Uri.fromParts("tel", contactHolder.getValue(), null));
                        } else if (contactHolder.getHolderType() == EMAIL) {
                            intent.setAction(Intent.ACTION_SENDTO);
                            intent.setData(Uri.fromParts("mailto", contactHolder.getValue(), null));
                        }

                        Helper.startIntent(getActivity(), intent);
                    } else {
                        // Contact mode taps toggle the entry's check through the row's view holder
                        // tag.
                        ContactPreviewAdapter.PreviewHolder holder = (ContactPreviewAdapter.PreviewHolder) view.getTag();
                        adapter.setChecked(contactHolder, holder);
                    }
                } else if (position >= adapter.getCount() + listView.getHeaderViewsCount()) {
                    birthdayCheckbox.setChecked(!birthdayCheckbox.isChecked());
                }
            }
        });
        listView.setOnScrollChanged(this);

        // Header height follows the background's aspect ratio at full display width; e.g. width
        // 1080 with aspect 16:9 gives 1080 * 9 / 16 = 607 px.
        if (background != null) {
            Point point = Helper.getDisplaySize(getActivity());
            int controlHeight = (int) (point.x * 1.0f * background.getAspectY() / background.getAspectX());
            int orHeight = getResources().getDimensionPixelSize(2131492901);
            header.getLayoutParams().height = controlHeight;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                TEXT_SIZE_MIN = 16;
            } else {
                TEXT_SIZE_MIN = 20;
            }
            heightDiff = controlHeight - orHeight;

        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only received messages with a conversation id watch for screenshots while visible;
        // onPause undoes it with a delay.
        if (!isMyMessage && !TextUtils.isEmpty(convId)) {
            AnsaApplication.registerScreenshotContentObserver(convId);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!isMyMessage && !TextUtils.isEmpty(convId)) {
            AnsaApplication.getInstance().screenshotContentObserverUnregisterWithDelay();
        }
    }

    /**
     * Uses the first account of type "com.google", stopping the scan there; if none, the last
     * "com.nokia.google" account, else the last "Phone" account. With no such account, or none at
     * all, only a toast is shown.
     */
    private void addContact() {
        Account account = null;
        Account googleAcc = null;
        Account nokiaAcc = null;
        Account phoneAcc = null;

        AccountManager accManager = AccountManager.get(getActivity());
        Account accounts[] = accManager.getAccounts();
        if (accounts.length > 0) {
            for (Account acc : accounts) {
                if ("com.google".equals(acc.type)) {
                    googleAcc = acc;
                    break;
                } else if ("com.nokia.google".equals(acc.type)) {
                    nokiaAcc = acc;
                } else if ("Phone".equals(acc.type)) {
                    phoneAcc = acc;
                }
            }

            if (googleAcc == null && nokiaAcc != null) {
                googleAcc = nokiaAcc;
            } else if (googleAcc == null && phoneAcc != null) {
                googleAcc = phoneAcc;
            }

            account = googleAcc;
        }

        if(account == null) {
            ThreadSafeHelper.broadcastToast(2131230788, Toast.LENGTH_SHORT);
        } else {
            addContact(account);
        }
    }

    /**
     * Builds one batch: op 0 inserts the raw contact under the account, and every later row
     * back-references index 0 so it gets the id op 0 produces. applyBatch runs the whole batch on
     * the calling thread; both failure types show the same toast.
     */
    private void addContact(Account account) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        int rawContactInsertIndex = ops.size();
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, account.name)
                .build());

        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, contact.getGivenName())
                .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, contact.getFamilyName())
                .build());
        fillData(contact, ops, rawContactInsertIndex);
        try {
            getActivity().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            ThreadSafeHelper.broadcastToast(2131230855, Toast.LENGTH_SHORT);
        } catch (RemoteException e) {
            e.printStackTrace();
            ThreadSafeHelper.broadcastToast(2131230856, Toast.LENGTH_SHORT);
        } catch (OperationApplicationException e) {
            e.printStackTrace();
            ThreadSafeHelper.broadcastToast(2131230856, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Maps the holder's type code to the phone or email constant; e.g. code 2 with isPhone false
     * gives Email.TYPE_WORK, while code 7 gives TYPE_OTHER.
     */
    private int getType(PhoneEmailHolder phone, boolean isPhone) {
        int type;
        if (phone.getType() == TYPE_HOME) {
            type = isPhone ? ContactsContract.CommonDataKinds.Phone.TYPE_HOME : ContactsContract.CommonDataKinds.Email.TYPE_HOME;
        } else if (phone.getType() == TYPE_WORK) {
            type = isPhone ? ContactsContract.CommonDataKinds.Phone.TYPE_WORK : ContactsContract.CommonDataKinds.Email.TYPE_WORK;
        } else if (phone.getType() == TYPE_MOBILE) {
            type = isPhone ? ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE : ContactsContract.CommonDataKinds.Email.TYPE_MOBILE;
        } else {
            type = isPhone ? ContactsContract.CommonDataKinds.Phone.TYPE_OTHER : ContactsContract.CommonDataKinds.Email.TYPE_OTHER;
        }

        return type;
    }

    /**
     * Adds a data row per phone and per email, skipping null lists, then a birthday event row only
     * when the birthday is set and positive.
     */
    private void fillData(PhoneContact contact, ArrayList<ContentProviderOperation> ops, int rawContactInsertIndex) {
        if (contact.getPhones() != null) {
            for (PhoneEmailHolder phone : contact.getPhones()) {
                int type = getType(phone, true);
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone.getValue())
                        .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, type)
                        .build());
            }
        }

        if (contact.getEmails() != null) {
            for (PhoneEmailHolder email : contact.getEmails()) {
                int type = getType(email, false);
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, email.getValue())
                        .withValue(ContactsContract.CommonDataKinds.Email.TYPE, type)
                        .build());
            }
        }

        if (contact.getBirthday() != null && contact.getBirthday() > 0) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Event.TYPE, ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY)
                    .withValue(ContactsContract.CommonDataKinds.Event.START_DATE,
                            new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(contact.getBirthday())))
                    .build());
        }
    }

    @Override
    protected void initActionBar() {
        // Also called from displayData after each load.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Message mode: a received contact's item is hidden until loaded and disabled if all phones
     * exist; one's own message hides it via disableAddButton. Contact mode shows a send item only
     * while isForSending.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(2131820545, menu);
        final MenuItem rightMenuItem = menu.findItem(2131558733);
        final MenuItem itemTimer = menu.findItem(2131558729);

        if (mode == MODE_MESSAGE) {
            rightMenuItem.setIcon(2130838568);
            if (!isMyMessage) {
                if (!isContactsChecked) {
                    rightMenuItem.setVisible(false);
                    rightMenuItem.setTitle(2131230744);
                } else if (isContactAlreadyExist) {
                    disableAddButton(rightMenuItem);
                }
            } else {
                disableAddButton(rightMenuItem);
            }
        } else {
            if (isForSending) {
                rightMenuItem.setTitle(2131231116).setIcon(2130837590);
            } else {
                rightMenuItem.setVisible(false);
            }
        }

        // The timer view replaces the menu item's content and gets the stored message and start
        // text.
        if (isTimerVisible) {
            MenuItemCompat.setActionView(itemTimer, timerText);
            timerText.setMessage(curTimerMessage);
            timerText.setText(curTimerText);

            itemTimer.setVisible(true);
        } else {
            itemTimer.setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // After adding, the item is disabled at once so repeated taps do not queue more inserts.
        if (item.getItemId() == 2131558733) {
            if (isForSending) {
                onSendPressed();
            } else {
                addContact();
                disableAddButton(item);
            }

            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    private void onSendPressed() {
        if (contact != null) {
            contact.getPhones().clear();
            contact.getEmails().clear();
            for (PhoneEmailHolder phoneEmailHolder : adapter.getChecked()) {
                if (phoneEmailHolder.getHolderType() == PHONE) {
                    contact.getPhones().add(phoneEmailHolder);
                } else {
                    contact.getEmails().add(phoneEmailHolder);
                }
            }

            if (!isBirthdayChecked) {
                contact.setBirthday(null);
            }

            Intent intent = new Intent();
            Type type = new TypeToken<PhoneContact>() {
            }.getType();
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            intent.putExtra("contact_json_key", gson.toJson(contact, type));

            getActivity().setResult(Activity.RESULT_OK, intent);
        }

        getActivity().finish();
    }

    private void displayData(PhoneContact localContact, boolean isForSending, boolean canAddToContacts) {
        // The avatar letter is the first character of the upper-cased full name; empty names leave
        // the avatar as it is.
        if (avatar != null && !TextUtils.isEmpty(localContact.getFullName())) {
            avatar.setLetter(localContact.getFullName().toUpperCase().charAt(0));
        }

        adapter.setCheckedMode(isForSending);
        // Notification is paused so phones and emails appear in one refresh; checkAll then starts
        // with every entry ticked.
        adapter.setNotifyOnChange(false);
        adapter.addAll(localContact.getPhones());
        adapter.addAll(localContact.getEmails());
        adapter.notifyDataSetChanged();
        adapter.checkAll();
        // Portrait shows the name in the collapsing header; landscape puts it in the action bar
        // title.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            name.setText(localContact.getFullName());
        } else {
            getSupportActionBar().setTitle(localContact.getFullName());
        }

        if (localContact.getBirthday() != null && localContact.getBirthday() > 0) {
            // Shown in the device locale, unlike the US-locale date written to the contacts
            // provider.
            birthday.setText(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(localContact.getBirthday())));
            birthday.setVisibility(View.VISIBLE);
            birthdayLabel.setVisibility(View.VISIBLE);
            if (isForSending) {
                birthdayCheckbox.setVisibility(View.VISIBLE);
            }
        }

        header.setVisibility(View.VISIBLE);
        contact = localContact;
        // The photo is read from the contact's URI only when the contact cannot be added, that is
        // contact mode or one's own message; a read error is only logged.
        if (!canAddToContacts && avatar != null) {
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), localContact.getContactUri());
                if (bitmap != null) {
                    avatar.setImageBitmap(ImageUtils.rounded(bitmap, 0));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.isForSending = isForSending;
        initActionBar();
        // A received contact counts as already present only if every phone is found on the device;
        // an empty phone list also counts as present.
        if (mode == MODE_MESSAGE && !isForSending && canAddToContacts) {
            boolean allPhonesExist = true;
            for (PhoneEmailHolder holder : localContact.getPhones()) {
                if (!PhoneContactHelper.isContactExists(getActivity(), holder.getValue())) {
                    allPhonesExist = false;
                    break;
                }
            }

            if (allPhonesExist) {
                isContactAlreadyExist = true;
            }
        }

        // Marks loading done and rebuilds the menu so it reflects the new flags.
        isContactsChecked = true;
        getActivity().invalidateOptionsMenu();
    }

    /**
     * A received contact's item stays visible but disabled with a new title; on one's own message
     * it is hidden.
     */
    private void disableAddButton(MenuItem addContactItem) {
        if (!isMyMessage) {
            addContactItem.setEnabled(false);
            addContactItem.setIcon(null);
            addContactItem.setTitle(getString(2131230746));
        } else {
            addContactItem.setVisible(false);
        }
    }

    @Override
    protected <T> void handleMessageFromServiceImpl(final int type, T data) {
        if (type == 45) {
            Message deletedMessage = (Message) data;
            if (deletedMessage.getStatus() == Message.Status.DELETED && mode == MODE_MESSAGE
                    && TextUtils.equals(convId, deletedMessage.getConversationId())
                    && TextUtils.equals(packetId, deletedMessage.getPacketID())) {
                getActivity().finish();
            }
        } else if (type == 11) {
            Message removedMessage = (Message) data;

            if (mode == MODE_MESSAGE
                    && TextUtils.equals(convId, removedMessage.getConversationId())
                    && TextUtils.equals(packetId, removedMessage.getPacketID())) {
                getActivity().finish();
            }
        } else if (type == 18) {
            Conversation conversation = (Conversation) data;
            if (mode == MODE_MESSAGE && TextUtils.equals(convId, conversation.getJid()) && !isMyMessage) {
                getActivity().finish();
            }
        }
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        if (orientation == Configuration.ORIENTATION_PORTRAIT && name != null && background != null && avatar != null && container != null && shadow != null) {
            int delta = Math.min(t, heightDiff);
            int transition = -delta;
            float factor = Math.max(1 - (t * 1.0f / heightDiff), 0);
            int textSize4Fit = TEXT_SIZE_MIN + (int) (factor * (TEXT_SIZE_MAX - TEXT_SIZE_MIN));
            name.setMaxTextSize(TypedValue.COMPLEX_UNIT_SP, textSize4Fit);
            background.setAlpha(factor);
            avatar.setAlpha(factor);
            container.setTranslationY(transition);
            shadow.setTranslationY(transition);
            name.setTranslationY(transition);

            if (transition != -heightDiff) {
                name.setShadowLayer(1, -1, -1, Color.BLACK);
            } else {
                name.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
            }
        }
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // timerText outlives the view, so its listener is removed here to stop timer updates to a
        // detached view.
        OTRService.deleteTimerListener(timerText);
    }

    /**
     * Static nested, so it holds no fragment reference; loadInBackground reads the message by
     * packet id through MessagesDAO.
     */
    public static class MessageLoader extends BaseAsyncTaskLoader<Message> {
        private String packetId;

        public MessageLoader(Context context, String packetId) {
            super(context);
            this.packetId = packetId;
        }

        @Override
        public Message loadInBackground() {
            return new MessagesDAO().getMessage(packetId);
        }
    }
}

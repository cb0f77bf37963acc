/*
 * Uploads the device's contacts for the given user on a background thread. Each contact is read
 * from the contacts provider as a vCard, and cards without a formatted name are dropped. Each
 * phone number is rewritten to E.164 using the SIM country, and a UID is derived from the MD5 of
 * the formatted name. Each card is written as vCard 4.0 and handed, with the user's session data,
 * to SyncContactService, one service start per contact. With no usable contacts a single
 * CONTACT_RECEIVED broadcast reports failure instead.
 */
package com.calririo.connect.mobile.full.data;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calririo.connect.mobile.full.model.User;
import com.calririo.connect.mobile.full.uep.SyncContactService;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.property.Telephone;
import ezvcard.property.Uid;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class ContactManager {
    private static final String TAG = "Contacts";
    private final Context mContext;
    private final User mUser;

    public ContactManager(Context context, User user) {
        this.mContext = context;
        mUser = user;
    }

    public void syncContacts() {
        // With no user nothing is read and nothing is broadcast.
        if (mUser == null) {
            return;
        }
        // syncContacts returns at once; provider queries, parsing and service starts all happen on
        // this new thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<VCard> contacts = new ArrayList<VCard>();

                Cursor phones = mContext.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null,null,null, null);
                // If the provider gives no cursor, the thread ends without any broadcast.
                if (phones == null) {
                    return;
                }
                while (phones.moveToNext()) {

                    String lookupKey = phones.getString(phones.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));

                    InputStream is = null;
                    // Each contact's lookup key addresses its vCard export in the contacts
                    // provider.
                    Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lookupKey);
                    try {
                        is = mContext.getContentResolver().openInputStream(uri);
                        // Only the first card in the stream is used.
                        VCard vcard = Ezvcard.parse(is).first();
                        // A card without a structured name is still sent; one without a formatted
                        // name is skipped.
                        if (vcard.getStructuredName() != null) {
                            vcard.getStructuredName().removeParameter("ENCODING");
                        }
                        if (vcard.getFormattedName() != null) {
                            vcard.getFormattedName().removeParameter("ENCODING");
                            contacts.add(vcard);
                        }
                    } catch (Exception e) {
                        // Any exception while reading one contact is logged and that contact is
                        // left out; the loop goes on with the next.
                        Log.e(TAG, e.getMessage(), e);
                    } finally {
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                }
                phones.close();

                // Zero contacts produce one broadcast with status false and both counts 0.
                // Otherwise nothing is broadcast here, and each service start carries the counts.
                if (contacts.size() == 0) {
                    Intent broadcastIntent = new Intent("com.calririo.connect.mobile.full.uep.action.CONTACT_RECEIVED");
                    broadcastIntent.putExtra("status", false);
                    broadcastIntent.putExtra("contact_number", 0);
                    broadcastIntent.putExtra("contact_max_number", 0);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcastIntent);
                }

                for (int i = 0; i < contacts.size(); i++) {
                    VCard vCard = contacts.get(i);
                    for (Telephone tel : vCard.getTelephoneNumbers()) {
                        // Keeps only the dialable characters, e.g. "+33 6 12-34-56-78" becomes
                        // "+33612345678".
                        String phoneToTest = PhoneNumberUtils.extractNetworkPortion(tel.getText());
                        TelephonyManager manager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                        String countryCode = manager.getSimCountryIso();
                        // Given a national number and the SIM's ISO country, e.g. "0612345678"
                        // with "fr", this gives "+33612345678". It returns null when the number
                        // can't be formatted, and then the stripped number is kept.
                        String phone = PhoneNumberUtils.formatNumberToE164(phoneToTest, countryCode);
                        if (phone == null || phone.isEmpty()) {
                            tel.setText(phoneToTest);
                        } else {
                            tel.setText(phone);
                        }
                    }

                    // The UID depends only on the formatted name, so the same contact gets the
                    // same UID on every sync, and contacts sharing a formatted name share one UID.
                    String uid = MD5(vCard.getFormattedName().getValue());
                    Uid vUid = new Uid("urn:uuid:" + uid);
                    vCard.setUid(vUid);
                    // The card is written without a PRODID, with caret-encoded parameter values,
                    // folded lines and version 4.0.
                    String vcard = Ezvcard.write(vCard)
                            .prodId(false)
                            .caretEncoding(true)
                            .foldLines(true)
                            .version(VCardVersion.V4_0)
                            .go();

                    // contact_number is 1-based against contact_max_number; for example, the third
                    // of ten cards sends 3 and 10.
                    Intent intent = new Intent(mContext, SyncContactService.class)
                            .putExtra("user_name", mUser.getUserName())
                            .putExtra("session", mUser.getSession())
                            .putExtra("csrf_token", mUser.getCSRFToken())
                            .putExtra("user_id", mUser.getUserId())
                            .putExtra("uep_domain", mUser.getUEPDomain())
                            .putExtra("user_directory_url", mUser.getDirectoryUrl())
                            .putExtra("contact_vcard", vcard)
                            .putExtra("contact_uid", uid)
                            .putExtra("contact_number", (i+1))
                            .putExtra("contact_max_number", contacts.size())
                            ;
                    mContext.startService(intent);
                }
            }
        }).start();
    }

    private String MD5(String text) {
        try {
            //Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            digest.update(text.getBytes());
            byte messageDigest[] = digest.digest();

            StringBuilder hexString = new StringBuilder();
            // OR-ing 0x100 forces three hex digits, and substring(1,3) keeps the last two, so
            // leading zeros stay: byte 0x0A gives "10a", then "0a".
            for (byte aMessageDigest : messageDigest)
                hexString.append(Integer.toHexString(0xFF & aMessageDigest | 0x100).substring(1,3));
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            // Returns null only if the platform has no MD5 digest.
            return null;
        }
    }
}

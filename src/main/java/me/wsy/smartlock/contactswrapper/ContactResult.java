/*
 * Turns a contact chosen through a returned Intent into that contact's phone numbers for a React
 * Native callback. It first queries the Intent's URI for the contact `_ID`, then queries that
 * contact's entity directory for MIME type and DATA1 rows, ordered by raw contact id. Phone rows
 * are pushed into an array. The callback receives that array when at least one phone exists, or a
 * map with empty name and phone if any exception is thrown.
 */
package me.wsy.smartlock.contactswrapper;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import java.util.HashMap;

import me.wsy.smartlock.MainApplication;

public class ContactResult {

  private static final String E_CONTACT_NO_DATA = "E_CONTACT_NO_DATA";


  /**
   * Created eagerly when the class loads; `getInstance` always returns this same object.
   */
  public static final ContactResult Contactresult = new ContactResult();

  public static ContactResult getInstance() {
    return  Contactresult;
  }

    /**
     * A null Intent returns at once without invoking the callback; each path invokes the callback
     * at most once.
     */
    public void doresult(Intent data, Callback callback ) {

      if (data != null) {
        try {
          // Depends on `MainApplication.appContext` being set before this runs.
          ContentResolver cr = MainApplication.appContext.getApplicationContext().getContentResolver();
          Uri contactData = data.getData();

          // Name and email rows are matched and logged, but only rows labelled "phone" are
          // collected.
          HashMap<String, String> keyRef = new HashMap<String, String>();
          keyRef.put(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "name");

          keyRef.put(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "phone");
          keyRef.put(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, "email");


          // A null projection returns every column, though only `_ID` is read from it.
          Cursor  cur = cr.query(contactData, null, null, null, null);
          if (cur.moveToFirst()) {

            String id = cur.getString(
                cur.getColumnIndex(ContactsContract.Contacts._ID));
            cur.close();


            // For id 42 this builds `.../contacts/42/entity`, which lists data rows across all raw
            // contacts of that contact.
            Uri.Builder b = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id).buildUpon();
            b.appendPath(ContactsContract.Contacts.Entity.CONTENT_DIRECTORY);
            Cursor cursor = cr.query(b.build(),
                new String[]{ContactsContract.Contacts.Entity.MIMETYPE, ContactsContract.Contacts.Entity.DATA1},
                null,
                null,
                ContactsContract.Contacts.Entity.RAW_CONTACT_ID + " ASC");



            boolean haveData=false;
            int mimeTypeIdx = cursor.getColumnIndex(ContactsContract.Contacts.Entity.MIMETYPE);
            int dataIdx = cursor.getColumnIndex(ContactsContract.Contacts.Entity.DATA1);
            WritableArray itemArray = new WritableNativeArray();

            if (cursor.moveToFirst()) {
              do {
                String type = cursor.getString(mimeTypeIdx);

                if (keyRef.containsKey(type)) {
                  Log.d("tag=====",cursor.getString(dataIdx) +"===="+keyRef.get(type));
                  if(keyRef.get(type)=="phone") {
                    String itemValue = cursor.getString(dataIdx);
                    itemArray.pushString(itemValue);
                    haveData = true;
                  }
                }


              } while (cursor.moveToNext());
            }
            cursor.close();

            // With no phone rows the result is only logged, so the JS side gets no callback at
            // all.
            if (!haveData) {
              Log.d(E_CONTACT_NO_DATA,"===No data found for contact");

              return;
            } else {
              callback.invoke(itemArray);
            }
          } else {
            cur.close();
            Log.d(E_CONTACT_NO_DATA, "===Contact Data Not Found");

            return;
          }
        } catch (Exception e) {
             // The failure result is a map, unlike the array sent on success, so the JS caller
             // must accept both shapes.
             WritableMap resultwmap = new WritableNativeMap();
            resultwmap.putString("name", "");
            resultwmap.putString("phone", "");

           callback.invoke(resultwmap);

        }
      }
    }

}

package me.wsy.smartlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.Settings;

import com.facebook.react.bridge.Callback;
import com.tiaoma.CaptureActivity;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import me.wsy.smartlock.PluginList.PluginList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/** The device and data methods of PluginList, called as JavaScript calls them. */
@RunWith(RobolectricTestRunner.class)
public class PluginListDataTest {

    /** A JavaScript callback: keeps the first argument of each reply, as text. */
    private static final class Reply implements Callback {
        final List<String> answers = new ArrayList<>();

        @Override
        public void invoke(Object... args) {
            // Only the first argument is kept; a reply with no arguments would throw
            // ArrayIndexOutOfBoundsException.
            answers.add(String.valueOf(args[0]));
        }

        String last() {
            // Throws if the callback was never invoked.
            return answers.get(answers.size() - 1);
        }
    }

    private static String get(PluginList module, String key) {
        Reply reply = new Reply();
        module.getLocalStorage(key, reply);
        return reply.last();
    }

    @Test
    public void localStorageKeepsRemovesAndCleansKeys() throws Exception {
        PluginList module = JsSide.start();
        module.setLocalStorage("user", "alice");
        module.setLocalStorage("phone", "13800000000");
        assertEquals("alice", get(module, "user"));
        assertEquals("13800000000", get(module, "phone"));

        module.removeStorage("user");
        // A removed key answers "", not null.
        assertEquals("", get(module, "user"));
        assertEquals("13800000000", get(module, "phone"));

        // cleanStorage drops every key, including ones never removed one by one.
        module.cleanStorage();
        assertEquals("", get(module, "phone"));
    }

    @Test
    public void aes256DecryptsEachCiphertextBackAndAnswersEmptyForOtherText() throws Exception {
        PluginList module = JsSide.start();
        Reply encrypted = new Reply();
        module.AES256EncryptWithPlainText("open door 1", encrypted);
        module.AES256EncryptWithPlainText("门锁密码 654321", encrypted);
        // Two texts must give two different, non-empty ciphertexts.
        assertTrue(!encrypted.answers.get(0).isEmpty()
                && !encrypted.answers.get(0).equals(encrypted.answers.get(1)));

        Reply decrypted = new Reply();
        module.AES256DecryptWithCiphertext(encrypted.answers.get(0), decrypted);
        module.AES256DecryptWithCiphertext(encrypted.answers.get(1), decrypted);
        // Text that is not a ciphertext answers "" rather than throwing.
        module.AES256DecryptWithCiphertext("not a ciphertext", decrypted);
        assertEquals(List.of("open door 1", "门锁密码 654321", ""), decrypted.answers);
    }

    @Test
    public void qrScanStartsScannerAndAnswersItsResultOrEmptyOnCancel() throws Exception {
        PluginList module = JsSide.start();
        ShadowActivity activity = shadowOf(JsSide.activity);
        Reply reply = new Reply();

        module.showQRCodeViewController(reply);
        Intent scan = activity.getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        // The scanner's text comes back in the "result" extra of a RESULT_OK reply.
        activity.receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", "LOCK-0042"));

        module.showQRCodeViewController(reply);
        // A cancel with null data still answers, with "".
        activity.receiveResult(activity.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

        assertEquals(List.of("LOCK-0042", ""), reply.answers);
    }

    /** Android's contacts provider as the device has it, holding one contact, id 7. */
    public static class ContactsProvider extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Entity.CONTENT_DIRECTORY is "entities", so this matches the rows of contact 7; any
            // other query lists just that contact's id.
            if (uri.getPath().equals("/contacts/7/" + ContactsContract.Contacts.Entity.CONTENT_DIRECTORY)) {
                MatrixCursor entity = new MatrixCursor(new String[]{
                        ContactsContract.Contacts.Entity.MIMETYPE, ContactsContract.Contacts.Entity.DATA1});
                // Name and email rows sit among the two phone rows; only the phone numbers, in row
                // order, may reach JS.
                entity.addRow(new Object[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "Zhang San"});
                entity.addRow(new Object[]{ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "13800000001"});
                entity.addRow(new Object[]{ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, "zs@example.com"});
                entity.addRow(new Object[]{ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "010-1234567"});
                return entity;
            }
            MatrixCursor contact = new MatrixCursor(new String[]{ContactsContract.Contacts._ID});
            contact.addRow(new Object[]{"7"});
            return contact;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void contactPickAnswersOnlyThePickedContactsPhoneNumbers() throws Exception {
        // The provider must be registered under the contacts authority before the app starts
        // querying it.
        Robolectric.buildContentProvider(ContactsProvider.class).create(ContactsContract.AUTHORITY);
        PluginList module = JsSide.start();
        ShadowActivity activity = shadowOf(JsSide.activity);
        Reply reply = new Reply();

        module.getContact(reply);
        Intent pick = activity.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        activity.receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));

        assertEquals(List.of("[\"13800000001\",\"010-1234567\"]"), reply.answers);
    }

    @Test
    public void appInfoAnswersVersionLanguageSensorAndNoStoredBundle() throws Exception {
        PluginList module = JsSide.start();
        Reply reply = new Reply();
        module.getVersion(reply);
        // Changing qualifiers switches the locale between the two calls, so each answer shows the
        // language at call time.
        RuntimeEnvironment.setQualifiers("zh-rCN");
        module.getCurrentLanguage(reply);
        RuntimeEnvironment.setQualifiers("en-rUS");
        module.getCurrentLanguage(reply);
        module.checkSensor(reply);
        module.getJSCodeVersion(reply);

        // Version, then the two languages, then "1" from checkSensor.
        assertEquals(List.of("2.0.0", "zh", "en", "1"), reply.answers.subList(0, 4));
        // getJSCodeVersion answers JSON; with no stored bundle, jsPath is "".
        assertEquals("", new JSONObject(reply.last()).getString("jsPath"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void screenShotSavesTheWindowAsJpegInExternalStorage() throws Exception {
        PluginList module = JsSide.start();
        Reply reply = new Reply();
        module.screenShotAction(reply);

        assertEquals(List.of("success"), reply.answers);
        // Exactly one file is written, under the "Boohee" folder.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "Boohee").listFiles();
        assertEquals(1, saved.length);
        try (FileInputStream jpeg = new FileInputStream(saved[0])) {
            // Every JPEG starts with the bytes FF D8.
            assertEquals(0xFF, jpeg.read());
            assertEquals(0xD8, jpeg.read());
        }
    }

    @Test
    public void screenShotThatCannotBeWrittenAnswersFaile() throws Exception {
        PluginList module = JsSide.start();
        // a file where the "Boohee" folder should be, so the JPEG can't be written
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Boohee").createNewFile());
        Reply reply = new Reply();
        module.screenShotAction(reply);

        // "faile" is the exact answer the app gives.
        assertEquals(List.of("faile"), reply.answers);
    }

    @Test
    public void mtopAnswersMethodErrorCode() throws Exception {
        PluginList module = JsSide.start();
        Reply reply = new Reply();
        // An unknown method name, here with null parameters, answers code "-1" with empty data.
        module.Mtop_invokeWithMethod("mtop.lock.open", null, reply);

        assertEquals(List.of("{\"code\":\"-1\",\"msg\":\"方法错误\",\"data\":\"[]\"}"), reply.answers);
    }

    @Test
    public void gpsIsEnabledWithAnyLocationProviderAndSetGpsOpensLocationSettings() throws Exception {
        PluginList module = JsSide.start();
        LocationManager location = (LocationManager) JsSide.activity.getSystemService(Context.LOCATION_SERVICE);
        Reply reply = new Reply();
        // GPS off but network on must still count as enabled.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        module.isGpsEnable(reply);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        module.isGpsEnable(reply);
        // setGps answers "true" and opens the location settings screen.
        module.setGps(reply);

        assertEquals(List.of("true", "false", "true"), reply.answers);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(JsSide.activity).getNextStartedActivityForResult().intent.getAction());
    }
}

package com.cymevo.visitor;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.cymevo.visitor.auth.ACVisitorLogin;
import com.cymevo.visitor.core.ACVisitorConfigDataSource;
import com.cymevo.visitor.core.ACVisitorDataSource;
import com.cymevo.visitor.entry.InitiateVisitorPassFlowComp;
import com.cymevo.visitor.entry.VisitorPassStatus;
import com.cymevo.visitor.exception.NotAuthorizedException;
import com.cymevo.visitor.guardpatrol.ACPatrolDataSource;
import com.cymevo.visitor.models.AttachmentPreview;
import com.cymevo.visitor.schoolbus.ACSchoolBusDataSource;
import com.cymevo.visitor.watertanker.dbhelpers.ACTankTypesDataSource;
import com.cymevo.visitor.watertanker.dbhelpers.ACTankVendorsDataSource;
import com.cymevo.visitor.watertanker.dbhelpers.ACTankerTripDataSource;

import org.json.JSONArray;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Helpers shared by the screens, sync tasks and services: permissions, preferences, notifications,
 * names for uploads, the image key, locale, and local data.
 */
public class ACHelper {

    private static final String TAG = "ACHelper";

    /** Language codes of the language menu and the names stored in the "language" preference. */
    private static final String[] LANGUAGE_CODES = {"en", "hi", "mr", "gu", "ta", "te", "bn", "or"};
    private static final String[] LANGUAGE_NAMES = {"english", "hindi", "marathi", "gujarati", "tamil", "telugu", "bengali", "oriya"};

    //Permissions : Start
    public static boolean isPermissionAllowed(String permission, Context context) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True until firstTimeAskingPermission stores false for this permission.
     */
    public static boolean isFirstTimeAskingPermission(Context context, String permission) {
        return context.getSharedPreferences("Login", Context.MODE_PRIVATE).getBoolean(permission, true);
    }

    public static void firstTimeAskingPermission(Context context, String permission, boolean isFirstTime) {
        context.getSharedPreferences("Login", Context.MODE_PRIVATE).edit().putBoolean(permission, isFirstTime).apply();
    }
    //Permissions : End

    /**
     * Text shown for a refused request: code 2456 means the app is not enabled for the community.
     */
    public String getNotAuthorizedMsg(NotAuthorizedException e, Context context) {
        if (e.getErrorCode() == 2456L) {
            return context.getString(R.string.app_not_enable_msg);
        }
        return context.getString(R.string.notAuthorizedError);
    }

    /**
     * Server messages may carry the marker "propcare_marker_url"; it is replaced by the server URL
     * the application stored under that name at start.
     */
    public String replaceDomainStr(String msg, Context context) {
        if (msg == null) {
            return null;
        }
        String url = context.getSharedPreferences("Login", Context.MODE_PRIVATE).getString("propcare_marker_url", getBaseurl());
        return msg.replace("propcare_marker_url", url);
    }

    public String getBaseurl() {
        return ACVisitorAndroidApplication.getContext().getString(R.string.base_url);
    }

    /**
     * Switches the app to the language code. With save, the language name is stored under
     * "language" (read at start and by the home menu) and the calling screen is recreated in it.
     */
    public static void setLocale(String lang, Context context, boolean save) {
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
        Resources appResources = context.getApplicationContext().getResources();
        if (appResources != context.getResources()) {
            appResources.updateConfiguration(config, appResources.getDisplayMetrics());
        }
        int index = Arrays.asList(LANGUAGE_CODES).indexOf(lang);
        if (save && index >= 0) {
            context.getSharedPreferences("Login", Context.MODE_PRIVATE).edit()
                    .putString("language", LANGUAGE_NAMES[index]).apply();
            if (context instanceof Activity) {
                ((Activity) context).recreate();
            }
        }
    }

    //Login preferences : Start
    /**
     * Cached credentials count as valid until a refused login marks them invalid.
     */
    public boolean areCachedCredValid(Context context) {
        return context.getSharedPreferences("Login", Context.MODE_PRIVATE).getBoolean("are_cached_cred_valid", true);
    }

    /**
     * The community's gk_app_enabled flag stored at login ("1" = enabled). Until the server has
     * answered, the app counts as not enabled; login itself uses unrestricted URLs.
     */
    public String isAppEnabled(Context context) {
        return context.getSharedPreferences("Login", Context.MODE_PRIVATE).getString("is_app_enabled", "0");
    }

    public String getLoggedInCommId(Context context) {
        return context.getSharedPreferences("Login", Context.MODE_PRIVATE).getString("comm_id", null);
    }

    public SharedPreferences getGcmPreferences(Context context) {
        return context.getSharedPreferences("Login", Context.MODE_PRIVATE);
    }

    /**
     * The stored push token, or "" when there is none or it was stored by another app version (a
     * new version must register again).
     */
    public String getRegistrationId(Context context) {
        SharedPreferences prefs = getGcmPreferences(context);
        String registrationId = prefs.getString("registration_id", "");
        if (registrationId.isEmpty() || prefs.getInt("appVersion", Integer.MIN_VALUE) != getAppVersion(context)) {
            return "";
        }
        return registrationId;
    }

    public int getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
    //Login preferences : End

    /**
     * Wipes every local table and the stored credentials, as at sign out.
     */
    public void clearDB(Context context) {
        new ACVisitorLogin(context).clear();
        ACVisitorConfigDataSource.getInstanceDataSource(context).clear_table_data();
        ACSyncStateDataSource.getInstanceDataSource(context).clear_sync_taable();
        ACStaffDataSource.getInstanceDataSource(context).clear_TABLE_STAFF();
        ACMemberDataSource.getInstanceDataSource(context).clear_members_table();
        ACRUMemberDataSource.getInstanceDataSource(context).clear_ru_member_table();
        ACVehiclesDataSource.getInstanceDataSource(context).clear_vehicles_table();
        ACBlocksDataSource.getInstanceDataSource(context).clear_blocks_table();
        ACUnitsDataSource.getInstanceDataSource(context).clear_units_table();

        ACVisitorDataSource vs = ACVisitorDataSource.getInstanceDataSource(context);
        vs.clearPassData();
        vs.clearExpectedVisitorsData();
        vs.clearVisitorsHostData();
        vs.clearVisitorsOrg();

        ACServiceStaffDataSource serStaffDS = ACServiceStaffDataSource.getInstanceDataSource(context);
        serStaffDS.clear_service_staff_table();
        serStaffDS.clear_service_staff_ru_table();
        ACStaffAttendanceDataSource.getInstanceDataSource(context).clear_staff_attd_table();
        ACTankerTripDataSource.getInstanceDataSource(context).clear_trips();
        ACTankTypesDataSource.getInstanceDataSource(context).clear_table();
        ACTankVendorsDataSource.getInstanceDataSource(context).clear_table();
        ACSchoolBusDataSource sds = ACSchoolBusDataSource.getInstanceDataSource(context);
        sds.clear_sch_buses();
        sds.clear_sch_bus_movements();
        ACPatrolDataSource patrolDS = ACPatrolDataSource.getInstanceDataSource(context);
        patrolDS.clearPatrolStops();
        patrolDS.clearPatrolRoute();
        patrolDS.clearPatrolRouteMappings();
        patrolDS.clearPatrolRouteLogs();
        patrolDS.clearPatrolSwipes();
    }

    /**
     * Upgrade step 8: a pass waiting to sync whose hosts include one without a server host id
     * cannot be matched to host decisions, so it is sent as a manual pass (flag 1).
     * Works on the database being upgraded; the helper must not be reopened here.
     */
    public void checkHostIdEmptyCaseAndResolve(SQLiteDatabase db) {
        Cursor passes = ACVisitorDataSource.getVistorsBySync(db);
        while (passes != null && passes.getCount() > 0 && !passes.isAfterLast()) {
            String guid = passes.getString(passes.getColumnIndex("guid"));
            Cursor hosts = ACVisitorDataSource.getVisitorHostDetailsByGuid(guid, db);
            boolean emptyHostId = false;
            while (hosts != null && hosts.getCount() > 0 && !hosts.isAfterLast()) {
                emptyHostId |= TextUtils.isEmpty(hosts.getString(hosts.getColumnIndex("host_id")));
                hosts.moveToNext();
            }
            if (hosts != null) hosts.close();
            if (emptyHostId) {
                ACVisitorDataSource.updatePassManualFlag(db, 1, guid);
            }
            passes.moveToNext();
        }
        if (passes != null) passes.close();
    }

    //Services : Start
    public boolean isServiceRunning(String className) {
        return isServiceRunning(ACVisitorAndroidApplication.getContext(), className);
    }

    public boolean isDataSyncServiceRunning(Context context) {
        return isServiceRunning(context, "com.cymevo.visitor.DataSyncService");
    }

    private static boolean isServiceRunning(Context context, String className) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (className.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    //Services : End

    //Notifications : Start
    /**
     * Builder on the app's notification channel with the app's small icon.
     */
    public static NotificationCompat.Builder getNotificationBuilder(Context context) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, ACVisitorAndroidApplication.CHANNEL_ID);
        if (Build.VERSION.SDK_INT < 24) {
            builder.setSmallIcon(R.drawable.app_icon);
        } else {
            builder.setColor(ContextCompat.getColor(context, R.color.material_light_blue));
            builder.setSmallIcon(R.drawable.gk_notification_white);
        }
        return builder;
    }

    /**
     * Base notification of the sync tasks; they set its content view and intent themselves.
     */
    public static Notification getNotification(Context context) {
        return getNotificationBuilder(context).build();
    }
    //Notifications : End

    /**
     * Closes a download's stream and disconnects its connection; either may be null. A failed
     * close is only logged.
     */
    public static void closeQuietly(InputStream inputStream, HttpURLConnection connection) {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                Log.d(TAG, e.getMessage(), e);
            }
        }
        if (connection != null) {
            connection.disconnect();
        }
    }

    //Files and upload names : Start
    public static Uri getFileUri(Context context, String absolutePath) {
        return Uri.fromFile(new File(absolutePath));
    }

    /**
     * Name-safe encoding (URL-safe Base64, no padding) used as the unique part of upload names.
     */
    public static String getEncodedString(String str) {
        return Base64.encodeToString(str.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * Hex MD5 digest, used as the unique part of upload names.
     */
    public static String getDigestMessage(String str) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format(Locale.US, "%02x", b));
        }
        return hex.toString();
    }

    /**
     * MIME type guessed from the file name; "application/octet-stream" when unknown.
     */
    public static String getContentType(File file) {
        String type = URLConnection.guessContentTypeFromName(file.getName());
        return type != null ? type : "application/octet-stream";
    }

    public static Boolean isImage(File file) {
        return getContentType(file).startsWith("image");
    }

    /**
     * True when the list already holds an attachment with the same name and size.
     */
    public static boolean isDuplicateImage(ArrayList<AttachmentPreview> attachments, AttachmentPreview attachment) {
        for (AttachmentPreview item : attachments) {
            if (attachment.getName().equals(item.getName()) && attachment.getFile_size() == item.getFile_size()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Name of the local copy of a downloaded image. The sync tasks save each image under the last
     * segment of its URL, which for uploaded images is "digest" + sep + "original name", so the
     * whole segment is kept.
     */
    public static String getFileNameFromUrl(String url, String sep) {
        return url.substring(url.lastIndexOf('/') + 1);
    }
    //Files and upload names : End

    //Images : Start
    /**
     * AES key text for the device's encrypted images: 32 hex characters (a 256-bit key) derived
     * from the device id, so the same device always gets the same key.
     */
    public String getCrypKey(String deviceId) {
        return UUID.nameUUIDFromBytes(String.valueOf(deviceId).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }

    /**
     * Downloads the image and saves it encrypted with the device key as enc_&lt;imageName&gt; in
     * the app's pictures folder, where the staff image loader reads it.
     */
    public Boolean getImageBitmap(String imageName, String imageUrl, Context context) {
        File directory = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), context.getString(R.string.directory_on_sd_card));
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(imageUrl).openConnection();
            conn.setInstanceFollowRedirects(true);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            InputStream is = conn.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            is.close();
            if (bitmap == null) {
                return false;
            }
            String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(getCrypKey(deviceId).getBytes(), "AES/CBC/PKCS5Padding"));
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            directory.mkdirs();
            File file = new File(directory, "enc_" + imageName);
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(cipher.doFinal(baos.toByteArray()));
            }
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, getFileUri(context, file.getAbsolutePath())));
            return true;
        } catch (Exception e) {
            Log.d(TAG, e.getMessage(), e);
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Turns the picture upright (or unmirrors it) as its EXIF orientation says.
     */
    public static Bitmap modifyOrientation(Bitmap bitmap, String imagePath) throws IOException {
        int orientation = new ExifInterface(imagePath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.postRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.postRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.postRotate(270);
                break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.preScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.preScale(1, -1);
                break;
            default:
                return bitmap;
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Blurred copy: scaled down by the radius and back up with filtering.
     */
    public static Bitmap getBlurredBitmap(Bitmap bitmap, int radius) {
        int r = Math.max(1, radius);
        Bitmap small = Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() / r), Math.max(1, bitmap.getHeight() / r), true);
        return Bitmap.createScaledBitmap(small, bitmap.getWidth(), bitmap.getHeight(), true);
    }
    //Images : End

    /**
     * Makes a list inside a scroll view as tall as all its rows, so it shows them all.
     */
    public static void setListViewHeight(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, listView);
            item.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalHeight += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * The current row as "{column=value, ...}" for crash logs. The cursor is not moved.
     */
    public static String convertResultSetToStr(Cursor cursor) {
        StringBuilder row = new StringBuilder("{");
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            if (i > 0) row.append(", ");
            row.append(cursor.getColumnName(i)).append('=')
                    .append(cursor.getType(i) == Cursor.FIELD_TYPE_BLOB ? "<blob>" : cursor.getString(i));
        }
        return row.append('}').toString();
    }

    /**
     * Ids as a quoted SQL list: 'id1','id2'.
     */
    public String convertListToStr(ArrayList<String> list) {
        StringBuilder str = new StringBuilder();
        for (String item : list) {
            if (str.length() > 0) str.append(',');
            str.append('\'').append(item).append('\'');
        }
        return str.toString();
    }

    /**
     * Expected visit duration in milliseconds: units starting with "h" are hours, with "d" days,
     * anything else minutes.
     */
    public long getExpDurInMillis(String unit, int duration) {
        String u = unit == null ? "" : unit.trim().toLowerCase(Locale.US);
        long minutes = u.startsWith("h") ? duration * 60L : u.startsWith("d") ? duration * 24L * 60L : duration;
        return minutes * 60L * 1000L;
    }

    public boolean is_alpha_numeric(String str) {
        return Pattern.matches("^[a-zA-Z0-9]+$", str);
    }

    /**
     * A letter or digit, then letters, digits, hyphens, underscores or spaces.
     */
    public boolean is_alpha_dash_space(String str) {
        return Pattern.matches("^[a-zA-Z0-9][-a-zA-Z0-9_\\s]*$", str);
    }

    public HashMap<String, Object> getPhoneInfo() {
        HashMap<String, Object> info = new HashMap<>();
        info.put("Manufacturer", String.valueOf(Build.MANUFACTURER));
        info.put("Model", String.valueOf(Build.MODEL));
        info.put("OS_version", String.valueOf(Build.VERSION.RELEASE));
        info.put("SDK_version", Build.VERSION.SDK_INT);
        info.put("App_version", BuildConfig.VERSION_NAME);
        return info;
    }

    //Expected visitors : Start
    /**
     * True when the expected visitor's details (vis_name, mob_num, vis_veh_num, vis_org) fill
     * every field the community's config for this visitor type marks "mandatory"; a mandatory field
     * an expected visitor has no value for (purpose, photo, ...) makes it false, so the form opens.
     */
    public boolean checkMandatoryFieldValues(Context context, Bundle data, String visitorType) {
        String commId = context.getSharedPreferences("Login", Context.MODE_PRIVATE).getString("comm_id", null);
        TreeMap<String, String> config = ACVisitorConfigDataSource.getInstanceDataSource(context).getVisitorsConfig(commId, visitorType);
        if (TextUtils.isEmpty(data.getString("vis_name"))) {
            return false;
        }
        String[] fields = {"cont_num", "num_of_vis", "veh_num", "vis_type", "vis_org", "entry_gate", "exp_dur",
                "purpose", "body_temp", "has_mask", "has_gloves", "access_card", "oximeter_read", "vis_img"};
        for (String field : fields) {
            String key = field.equals("cont_num") ? "mob_num" : field.equals("veh_num") ? "vis_veh_num" : field;
            if ("mandatory".equals(config.get(field)) && TextUtils.isEmpty(data.getString(key))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Issues the pass for an expected visitor straight away, the way the new visitor form does,
     * with the units that invited the visitor as hosts (ru_id to intimation guid).
     */
    public void createVisitorForExpVis(Context context, HashMap<String, String> expVisDetails, Bundle data, String visitorType) {
        SharedPreferences pref = context.getSharedPreferences("Login", 0);
        String currDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        String uid = pref.getString("uid", "");
        HashMap<String, String> hosts = new HashMap<>();
        if (expVisDetails != null) hosts.putAll(expVisDetails);
        if (hosts.isEmpty()) hosts.put(data.getString("ru_id"), data.getString("exp_guid"));

        StringBuilder toMeet = new StringBuilder();
        for (String ruId : new TreeSet<>(hosts.keySet())) {
            if (toMeet.length() > 0) toMeet.append(',');
            toMeet.append(ACUnitsDataSource.getInstanceDataSource(context).getUnitNameById(ruId, true));
        }

        Bundle visData = new Bundle();
        visData.putString("visitor_name", data.getString("vis_name"));
        visData.putString("number_of_visitors", "1");
        visData.putString("visitor_phone", data.getString("mob_num", ""));
        visData.putString("vehicle_number", data.getString("vis_veh_num", ""));
        visData.putString("org_description", data.getString("vis_org", ""));
        visData.putString("visit_date_time", currDate);
        visData.putString("in_date_time", currDate);
        for (String key : new String[]{"entry_gate", "expected_duration", "duration_unit", "purpose", "visit_type",
                "body_temp", "has_mask", "has_gloves", "approved_by", "access_card", "oximeter_read", "staff_id"}) {
            visData.putString(key, "");
        }
        visData.putString("pass_issued_date", currDate);
        visData.putString("created_by", uid);
        visData.putString("created_on", currDate);
        visData.putString("last_updated_by", uid);
        visData.putString("last_updated_on", currDate);
        visData.putString("comm_id", pref.getString("comm_id", ""));
        visData.putString("exp_guid", data.getString("exp_guid"));
        visData.putBoolean("is_exp_visitor", true);
        visData.putBoolean("is_expected_visitor", true);
        visData.putString("sync_status", "yes");
        visData.putString("guid", UUID.randomUUID().toString());
        visData.putString("ru_id", new JSONArray(hosts.keySet()).toString());
        visData.putString("to_meet", toMeet.length() > 100 ? toMeet.substring(0, 99) : toMeet.toString());
        if (pref.getInt("code_status", 0) == 1) {
            visData.putString("verification_code", pref.getString("verif_code", ""));
        }
        visData.putString("verification_status", pref.getInt("is_mob_num_verified", 0) == 1 ? "verified" : "skipped");
        visData.putString("vis_pass_img_base_url", pref.getString("visitor_image_base_url", null));
        visData.putString("visitor_type", visitorType);

        new InitiateVisitorPassFlowComp(context, hosts, visData).start();
    }

    /**
     * Intent for the pass status screen of a decided pass, from the local pass and host rows: each
     * host's name with its status, and the kind of host as the list label.
     */
    public Intent getIntentForVisitorPassStatusScreen(Context context, String guid) {
        ACVisitorDataSource dataSource = ACVisitorDataSource.getInstanceDataSource(context);
        Intent intent = new Intent(context, VisitorPassStatus.class);
        intent.putExtra("guid", guid);
        Cursor pass = dataSource.getVisByGuid(guid);
        if (pass != null && pass.getCount() > 0) {
            intent.putExtra("pass_status", pass.getString(pass.getColumnIndex("pass_status")));
            intent.putExtra("pass_number", pass.getString(pass.getColumnIndex("pass_number")));
            intent.putExtra("visitor_name", pass.getString(pass.getColumnIndex("visitor_name")));
            intent.putExtra("phone_number", pass.getString(pass.getColumnIndex("visitor_phone")));
        }
        if (pass != null) pass.close();

        HashMap<String, String> hostsList = new HashMap<>();
        int hostType = R.string.others_label;
        Cursor hosts = dataSource.getVisitorHostDetailsByGuid(guid);
        while (hosts != null && hosts.getCount() > 0 && !hosts.isAfterLast()) {
            String ruId = hosts.getString(hosts.getColumnIndex("ru_id"));
            String staffId = hosts.getString(hosts.getColumnIndex("staff_id"));
            String name;
            if (!TextUtils.isEmpty(ruId)) {
                name = ACUnitsDataSource.getInstanceDataSource(context).getUnitNameById(ruId, true);
                hostType = R.string.resident_label;
            } else if (!TextUtils.isEmpty(staffId)) {
                name = ACStaffDataSource.getInstanceDataSource(context).getStaffNameByUserID(staffId);
                hostType = R.string.staff_label;
            } else {
                name = hosts.getString(hosts.getColumnIndex("to_meet"));
            }
            hostsList.put(name, hosts.getString(hosts.getColumnIndex("host_status")));
            hosts.moveToNext();
        }
        if (hosts != null) hosts.close();
        intent.putExtra("host_type", context.getString(hostType));
        intent.putExtra("unit_or_staff_list", hostsList);
        return intent;
    }
    //Expected visitors : End
}

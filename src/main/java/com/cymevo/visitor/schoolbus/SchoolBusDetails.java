/*
 * Shows one school bus from the extras it is started with and offers actions on it. onCreate wires
 * the views, reads the extras and calls fillBusDetails to fill the text and photo. The buttons
 * then open a movement dialog fragment, the phone dialer, or a pick-up or drop-off alert. The
 * pick-up and drop-off buttons need an attendance device id saved in the "Login" preferences;
 * without one they open AttendanceDeviceList. DownloadImage fetches an image on a background
 * thread and shows a blurred copy in profile_photo.
 */
package com.cymevo.visitor.schoolbus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.cymevo.visitor.ACHelper;
import com.cymevo.visitor.AcNotification;
import com.cymevo.visitor.R;
import com.cymevo.visitor.SaveFirebaseAnalytics;
import com.cymevo.visitor.attendance.AttendanceDeviceList;
import com.cymevo.visitor.customviews.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

public class SchoolBusDetails extends AppCompatActivity{

    private RoundedImageView imageView;
    private TextView driverName,schoolName,routeNumber,contactNumber,schoolNameHeader;
    private ImageView backNavigateBtn;
    private Button movementBtn;
    Bundle bundle;
    private String url = "";
    private String school_bus_id = "";
    private String school_name = "";
    private String driver_name = "";
    private String route_number = "";
    private String contact_number = "";
    private ImageView callOption;
    private ImageView profile_photo;
    Bitmap bitmap = null;
    private Button btn_bus_pick,btn_bus_drop;
    SchoolBusListModel model = new SchoolBusListModel();

    private Activity context;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.school_bus_details_layout);
        context = SchoolBusDetails.this;
        // Must run before fillBusDetails and before the listeners are set, since both use the view
        // fields.
        initViewMembers();

        bundle = getIntent().getExtras();

        // Without extras the fields keep their "" defaults. With extras, a missing key gives null,
        // which fillBusDetails checks for the driver, contact and url fields.
        if(bundle != null){
            school_bus_id   = bundle.getString("school_bus_id");
            school_name     = bundle.getString("school_name");
            driver_name     = bundle.getString("driver_name");
            route_number    = bundle.getString("route_number");
            contact_number  = bundle.getString("contact_number");
            url             = bundle.getString("profile_image");
        }

        fillBusDetails();

        backNavigateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        movementBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String action = "SchoolBusMovementBtn";
                SaveFirebaseAnalytics.setUserAction("SchoolBusDetails", action, context);
                // This local Bundle hides the activity's bundle field and carries only the id,
                // name and image url to the fragment.
                Bundle bundle = new Bundle();
                bundle.putString("school_bus_id", school_bus_id);
                bundle.putString("school_name",school_name);
                bundle.putString("profile_image",url);

                SchoolBusMovementFragment movementFragment =  new SchoolBusMovementFragment();
                movementFragment.setArguments(bundle);
                movementFragment.show(getSupportFragmentManager(),"");

            }
        });

        callOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String action = "SchoolBusCallBtn";
                SaveFirebaseAnalytics.setUserAction("SchoolBusDetails", action, context);
                // The number is read from the displayed TextView. When the contact is empty,
                // fillBusDetails hides this button, so the empty_label text is never dialed.
                // ACTION_DIAL opens the dialer without placing the call.
                final Intent phoneIntent = new Intent(Intent.ACTION_DIAL, Uri.fromParts(
                        "tel", contactNumber.getText().toString(), null));
                PackageManager pm = context.getPackageManager();

                // Devices without telephony get an alert instead of an intent that no app could
                // handle.
                if (pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                    Log.v("PhoneIntent", "has phone feature " + pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY));
                    context.startActivity(phoneIntent);
                } else {
                    new AcNotification().showAlert(true, "Your device do not support calling feature", context);
                }
            }
        });

        SharedPreferences shipreferences = context.
                getSharedPreferences("Login", Context.MODE_PRIVATE);
        // Read once in onCreate and captured by both listeners. A device set up later takes effect
        // only when this activity is created again.
        final String attd_device_id = shipreferences.getString("attendance_device_id", null);

        btn_bus_pick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String action = "SchoolBusPickUpBtn";
                SaveFirebaseAnalytics.setUserAction("SchoolBusDetails", action, context);
                // With a device id, a throwaway adapter shows the confirm alert, and the pick-up
                // label tells it which action this is. Without an id, the user is sent to choose a
                // device.
                if (attd_device_id != null) {
                    SchoolBusListAdapter adapter = new SchoolBusListAdapter(context);
                    adapter.showAlert(context.getString(R.string.pick_up_label), school_name, school_bus_id);
                } else {
                    Intent intent = new Intent(context, AttendanceDeviceList.class);
                    context.startActivity(intent);
                }
            }
        });

        btn_bus_drop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String action = "SchoolBusDropBtn";
                SaveFirebaseAnalytics.setUserAction("SchoolBusDetails", action, context);
                // Same flow as pick-up, but with the drop-off label.
                if (attd_device_id != null) {
                    SchoolBusListAdapter adapter = new SchoolBusListAdapter(context);
                    adapter.showAlert(context.getString(R.string.drop_off_label), school_name, school_bus_id);
                } else {
                    Intent intent = new Intent(context, AttendanceDeviceList.class);
                    context.startActivity(intent);
                }
            }
        });
    }

    private void fillBusDetails(){
        schoolNameHeader.setText(school_name);
        schoolName.setText(school_name);

        // A null or empty driver name shows empty_label instead of a blank field.
        if(driver_name == null || driver_name.equals("")){
            driverName.setText(context.getString(R.string.empty_label));
        } else {
            driverName.setText(driver_name);
        }

        // The route number is shown as given, with no placeholder.
        routeNumber.setText(route_number);

        if(contact_number == null || contact_number.equals("")){
            contactNumber.setText(context.getString(R.string.empty_label));
            callOption.setVisibility(View.GONE);
        } else{
            contactNumber.setText(contact_number);
            callOption.setVisibility(View.VISIBLE);
        }

        // A null or empty url leaves the bus image as the layout defines it.
        if(url != null && !url.equals("")){
            // The cache file name is built from the url by ACHelper, with "___" as its separator,
            // and looked up in a named folder under the app's external Pictures directory. A local
            // copy is preferred over the network; both paths show the default placeholder and
            // resize the image to 200x200.
            String fileName = ACHelper.getFileNameFromUrl(url,"___");
            File directory = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), context.getString(R.string.directory_on_sd_card));
            String filePath = directory.getPath() + File.separator + fileName;
            File file = new File(filePath);
            if (file.exists()) {
                Picasso.get()
                        .load(file)
                        .placeholder(R.drawable.default_image)
                        .resize(200, 200)
                        .into(imageView);
            } else {
                Picasso.get().load(url)
                        .placeholder(R.drawable.default_image)
                        .resize(200, 200)
                        .into(imageView);
            }
        }
    }

    private void initViewMembers() {
        //similated screen background
        profile_photo = findViewById(R.id.profile_photo);
        imageView       = findViewById(R.id.bus_image);
        backNavigateBtn = findViewById(R.id.btn_bus_detail_back);
        movementBtn     = findViewById(R.id.btn_view_movement);
        callOption      = findViewById(R.id.school_bus_dial_contact_number);
        schoolNameHeader= findViewById(R.id.school_bus_name_header);
        schoolName      = findViewById(R.id.school_bus_name);
        driverName      = findViewById(R.id.school_bus_driver_name);
        routeNumber     = findViewById(R.id.school_bus_route_name);
        contactNumber   = findViewById(R.id.school_bus_contact_number);
        btn_bus_pick    = findViewById(R.id.btn_bus_enter);
        btn_bus_drop    = findViewById(R.id.btn_bus_exit);
    }

    /**
     * Downloads the url given to execute on a background thread. Any exception returns null, which
     * leaves profile_photo unchanged.
     */
    private class DownloadImage extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... URLs) {
            String imageURL = URLs[0];
            Bitmap bitmap = null;
            try {
                // Download Image from URL
                InputStream input = new URL(imageURL).openStream();
                // Decode Bitmap
                bitmap = BitmapFactory.decodeStream(input);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {


            // Set the bitmap into ImageView
            if(result != null){
                try {
                    profile_photo.setImageBitmap(ACHelper.getBlurredBitmap(result, 4));
                } catch (OutOfMemoryError e){
                    e.printStackTrace();
                }

            }
        }
    }
}

/*
 * Records a water tanker delivery trip: the user picks a vendor, one of that vendor's tanker
 * types, the volume delivered, the checking staff member, an optional description and up to three
 * photos, then submits. On creation, tanker types are read from the database and grouped by vendor
 * id into a map. Vendors are then loaded and kept only if that map holds types for them, and staff
 * are loaded into a spinner. Picking a vendor rebuilds the tanker type list, and picking a type
 * sets the shared selection fields and fills in the volume. Submit checks those fields, inserts
 * the trip with a timestamp and photo paths, starts the trip sync, logs an analytics action and
 * closes the screen.
 */
package com.cymevo.visitor.watertanker.activities;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevo.visitor.ACCamera;
import com.cymevo.visitor.ACHelper;
import com.cymevo.visitor.ACStaffDataSource;
import com.cymevo.visitor.R;
import com.cymevo.visitor.SaveFirebaseAnalytics;
import com.cymevo.visitor.customviews.FlowLayout;
import com.cymevo.visitor.watertanker.dbhelpers.ACTankTypesDataSource;
import com.cymevo.visitor.watertanker.dbhelpers.ACTankVendorsDataSource;
import com.cymevo.visitor.watertanker.dbhelpers.ACTankerTripDataSource;
import com.cymevo.visitor.watertanker.models.StaffModel;
import com.cymevo.visitor.watertanker.models.TankerType;
import com.cymevo.visitor.watertanker.models.TankerVendor;
import com.google.android.material.textfield.TextInputEditText;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CreateTankerTrip extends AppCompatActivity {

    /**
     * Request code for the photo capture screen; onActivityResult reads the captured path only for
     * this code.
     */
    private static final int CAPTURE_PHOTO = 1;
    /**
     * Request codes that tell the camera result apart from the storage result, so the handler can
     * chain from one permission to the next.
     */
    private final static int PERMISSION_CODE_CAMERA = 123;
    private final static int PERMISSION_CODE_WRITE_EXTERNAL_STORAGE = 321;
    RecyclerView tanker_vendors_view, tanker_capacities_view;
    VendorsAdapter vendor_adapter;
    TankerTypesAdapter types_adapter;
    TextInputEditText volume_delivered_txt;
    /**
     * Vendor id mapped to that vendor's tanker types; it is filled before vendors are loaded and
     * is read again on every vendor click.
     */
    TreeMap<String, ArrayList<TankerType>> tanker_types_main_list;
    Context mContext;
    Spinner staffSpinner;
    EditText desc_txt;
    /**
     * Set by the staff spinner listener; submit refuses to save while it is null or empty.
     */
    String staffId;
    ArrayList<StaffModel> mStaffList;
    /**
     * Id of the tanker type picked in the types list; it is cleared whenever a different vendor is
     * chosen.
     */
    String typeIdSelected;
    /**
     * Capacity of the picked tanker type, used as the upper bound for the volume delivered.
     */
    Integer selTankerCapacity;
    Button btn_submit;
    CardView btn_material_take_photo;
    FlowLayout trips_pictures_layout;
    /**
     * Paths of captured photos in capture order; the first three fill the three picture slots of
     * the saved trip.
     */
    ArrayList<String> tripPictures;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.create_tanker_trip);

        mContext = this;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        getSupportActionBar().setTitle(getResources().getString(R.string.create_tanker_trip_label));

        tanker_vendors_view = (RecyclerView) findViewById(R.id.tanker_vendors_view);
        tanker_capacities_view = (RecyclerView) findViewById(R.id.tanker_capacities_view);
        volume_delivered_txt = findViewById(R.id.volume_delivered_txt);
        staffSpinner = (Spinner) findViewById(R.id.checked_by_staff_label);
        desc_txt = findViewById(R.id.desc_txt);
        tripPictures = new ArrayList<>();
        btn_submit = findViewById(R.id.btn_submit);
        btn_material_take_photo = findViewById(R.id.btn_material_take_photo);
        trips_pictures_layout = findViewById(R.id.trips_pictures_layout);

        tanker_types_main_list = new TreeMap<>();
        mStaffList = new ArrayList<>();

        // Types must be loaded before getVendorsFromDB runs, because that method drops vendors
        // that have no entry in tanker_types_main_list.
        getTankerTypesFromDB();
        getStaffFromDB();

        // The types list stays empty until a vendor is clicked, since its adapter is created only
        // in the vendor click handler.
        vendor_adapter = new VendorsAdapter(getVendorsFromDB());
        tanker_vendors_view.setAdapter(vendor_adapter);
        LinearLayoutManager llm = new LinearLayoutManager(mContext);
        llm.setOrientation(RecyclerView.HORIZONTAL);
        tanker_vendors_view.setLayoutManager(llm);

        volume_delivered_txt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // No error is shown while no tanker type is picked or the field is blank, and this
                // also covers the field being cleared on a vendor change.
                if (selTankerCapacity == null || s.toString() == null || s.toString().trim().length() == 0) {
                    volume_delivered_txt.setError(null);
                } else if (selTankerCapacity < Long.valueOf(s.toString().trim())) {
                    volume_delivered_txt.setError(mContext.getString(R.string.vol_dev_error_msg));
                } else {
                    volume_delivered_txt.setError(null);
                }
            }
        });

        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in order (tanker type, staff, blank volume, range), and only the
                // first failing one is shown as a toast.
                String volDeliStr = volume_delivered_txt.getText().toString();
                if (typeIdSelected == null || typeIdSelected.length() == 0) {
                    Toast.makeText(mContext, mContext.getString(R.string.select_tanker_valid_msg), Toast.LENGTH_SHORT).show();
                } else if (staffId == null || staffId.length() == 0) {
                    Toast.makeText(mContext, mContext.getString(R.string.sel_staff_valid_msg), Toast.LENGTH_SHORT).show();
                } else if (volDeliStr.trim().length() == 0) {
                    /*Space key is pressed and there is only space*/
                    Toast.makeText(mContext, mContext.getString(R.string.vol_delv_valid_msg), Toast.LENGTH_SHORT).show();
                } else if (Long.valueOf(volDeliStr.trim()) > selTankerCapacity || Long.valueOf(volDeliStr.trim()) == 0L) {
                    // Reached when the trimmed volume is above the selected capacity or is zero;
                    // with capacity 5000, both 5001 and 0 end up here.
                    Toast.makeText(mContext, mContext.getString(R.string.vol_dev_error_msg), Toast.LENGTH_SHORT).show();
                } else {

                    // Locale.US keeps the timestamp digits and separators fixed whatever the
                    // device locale, giving text such as 2000-01-31 13:05:09 in this pattern.
                    final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                    String currentTimeStamp = simpleDateFormat.format(new Date());

                    // Photo slots that have no picture are passed as empty strings; with two
                    // photos, the third argument is "". The volume is passed as the untrimmed
                    // text.
                    ACTankerTripDataSource.getInstanceDataSource(mContext).insertTankTrip(typeIdSelected,
                            volDeliStr, desc_txt.getText().toString(), staffId, tripPictures.size() > 0 ? tripPictures.get(0) : "", tripPictures.size() > 1 ? tripPictures.get(1) : "", tripPictures.size() > 2 ? tripPictures.get(2) : "", currentTimeStamp);

                    Toast.makeText(mContext, mContext.getString(R.string.new_trip_success_msg), Toast.LENGTH_SHORT).show();

                    // The sync is started right after the local insert, so the new row is already
                    // stored when the sync begins.
                    TankerTripSyncCheck tankerTripSyncCheck = new TankerTripSyncCheck(mContext);
                    tankerTripSyncCheck.startTankerTripSyncService();

                    SaveFirebaseAnalytics.setUserAction("CreateTankerTrip", "CreateTankerTripBtn", mContext);

                    // Closes the screen after a successful save; failed checks keep it open with
                    // the entered values.
                    finish();
                }
            }
        });

        btn_material_take_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The limit of three matches the three picture slots passed to insertTankTrip.
                if (tripPictures.size() >= 3) {
                    Toast.makeText(mContext, mContext.getString(R.string.tanker_trip_pic_count_valid_msg), Toast.LENGTH_SHORT).show();
                } else {
                    // Both camera and storage permissions are needed; if either is missing, the
                    // chain starts with the camera request and onRequestPermissionsResult moves on
                    // to storage.
                    if (ACHelper.isPermissionAllowed(Manifest.permission.CAMERA, CreateTankerTrip.this)
                            && ACHelper.isPermissionAllowed(Manifest.permission.WRITE_EXTERNAL_STORAGE, CreateTankerTrip.this)) {
                        openCameraIntent();
                    } else {
                        requestPermission(Manifest.permission.CAMERA, PERMISSION_CODE_CAMERA);
                    }
                }
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The toolbar up arrow closes the screen without saving; other items are reported as not
        // handled.
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return false;
    }

    /**
     * Builds vendors from cursor column 0 (id) and column 1 (name). An empty or null cursor gives
     * an empty list, and vendors with no tanker types are skipped.
     */
    public ArrayList<TankerVendor> getVendorsFromDB() {
        ArrayList<TankerVendor> vendors_list = new ArrayList<TankerVendor>();
        ACTankVendorsDataSource ACTankVendorsDataSource = com.cymevo.visitor.watertanker.dbhelpers.ACTankVendorsDataSource.getInstanceDataSource(mContext);
        Cursor c = ACTankVendorsDataSource.getTankerVendors();
        // moveToFirst is needed before the first read because a fresh cursor sits before the first
        // row.
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            do {
                TankerVendor tankerVendor = new TankerVendor();
                tankerVendor.setVendor_id(c.getString(0));
                tankerVendor.setVendor_name(c.getString(1));
                if (tanker_types_main_list != null && tanker_types_main_list.containsKey(c.getString(0))) {
                    vendors_list.add(tankerVendor);
                }
                c.moveToNext();
            } while (!c.isAfterLast());
        }
        if (c != null) {
            c.close();
        }
        return vendors_list;
    }

    /**
     * Reads staff with the id from cursor column 4 and the name from column 0, then hands the list
     * to the spinner.
     */
    public void getStaffFromDB() {
        Cursor c = ACStaffDataSource.getInstanceDataSource(mContext).staff_getTable();
        if (c != null && c.getCount() > 0) {
            do {
                StaffModel staffModel = new StaffModel();
                staffModel.setStaff_id(c.getString(4));
                staffModel.setStaff_name(c.getString(0));
                mStaffList.add(staffModel);
                c.moveToNext();
            } while (!c.isAfterLast());
        }
        if (c != null) {
            c.close();
        }
        // The spinner is filled even when no staff rows were read, which leaves it with an empty
        // adapter.
        populateStaffSpinner(mStaffList);
    }

    /**
     * The spinner position maps straight to the index in mStaffList, so the list must not be
     * reordered after the adapter is set.
     */
    public void populateStaffSpinner(final ArrayList<StaffModel> mStaffList) {
        CustomArrayAdapter adapter =
                new CustomArrayAdapter(mContext, R.layout.spinner_item_layout, mStaffList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        staffSpinner.setAdapter(adapter);
        staffSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                staffId = mStaffList.get(position).getStaff_id();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Matches a positive whole number without leading zeros, for example "250" matches while "0",
     * "012" and "" do not.
     */
    private boolean is_numeric(String s) {
        Pattern p = Pattern.compile("^[1-9][0-9]*$");
        Matcher m = p.matcher(s);
        return m.matches();
    }

    /**
     * Groups tanker types by vendor using cursor columns 0 (vendor id), 1 (type id) and 2
     * (capacity). Rows (V1,T1,5000), (V1,T2,10000) and (V2,T3,3000) give {V1:[T1,T2], V2:[T3]}.
     */
    public void getTankerTypesFromDB() {
        ACTankTypesDataSource ACTankTypesDataSource = com.cymevo.visitor.watertanker.dbhelpers.ACTankTypesDataSource.getInstanceDataSource(mContext);
        Cursor c = ACTankTypesDataSource.getTankerTypes();

        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            do {

                String vendor_id = c.getString(0);
                String tanker_id = c.getString(1);
                String tanker_capacity = c.getString(2);

                // An existing vendor gets the type appended to its list, and a new vendor gets a
                // fresh one-item list; type order within a vendor follows cursor order.
                if (tanker_types_main_list.containsKey(vendor_id)) {
                    ArrayList<TankerType> temp = tanker_types_main_list.get(vendor_id);
                    TankerType tankerType = new TankerType();
                    tankerType.setTanker_type_id(tanker_id);
                    tankerType.setTanker_capacity(tanker_capacity);
                    temp.add(tankerType);

                } else {
                    ArrayList<TankerType> temp = new ArrayList<TankerType>();
                    TankerType tankerType = new TankerType();
                    tankerType.setTanker_type_id(tanker_id);
                    tankerType.setTanker_capacity(tanker_capacity);
                    temp.add(tankerType);
                    tanker_types_main_list.put(vendor_id, temp);
                }

                c.moveToNext();
            } while (!c.isAfterLast());
        }
        if (c != null) {
            c.close();
        }
    }

    /**
     * A cancelled capture or a missing Intent adds nothing, and a successful one appends the path
     * from the "capturePath" extra before redrawing the thumbnails.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case CAPTURE_PHOTO:
                if (resultCode == RESULT_OK && null != data) {
                    Bundle bundle = data.getExtras();
                    String capturePath = bundle.getString("capturePath", null);
                    tripPictures.add(capturePath);
                    populateCapturedPics();
                }
                break;
        }
    }

    /**
     * Rebuilds every thumbnail from tripPictures, so the layout always mirrors the list after an
     * add or a remove.
     */
    public void populateCapturedPics() {
        trips_pictures_layout.removeAllViewsInLayout();
        for (String path : tripPictures) {
            LayoutInflater inflater = (LayoutInflater)
                    mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.display_captured_layout, null, false);
            final ImageView tripImage = (ImageView) rowView.findViewById(R.id.trip_image);
            final ImageView removeImage = (ImageView) rowView.findViewById(R.id.remove_image);

            // A thumbnail is loaded only when the stored path exists and a file with the same name
            // also exists in the app's pictures subfolder; otherwise the row shows no image but
            // can still be removed.
            if (path != null) {
                File path_exists = new File(path);
                if (path_exists.exists()) {
                    if (path != null) {
                        // The file name is the text after the last slash; for .../dir/IMG_1.jpg it
                        // is IMG_1.jpg, which is then looked up under the app's external pictures
                        // directory.
                        String[] getFileName = path.split("/", 0);
                        String fileName = getFileName[getFileName.length - 1];
                        String imageFilePath = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), mContext.getString(R.string.directory_on_sd_card)).getPath() + File.separator + fileName;
                        path_exists = new File(imageFilePath);
                        if (path_exists.exists()) {
                            // Picasso resizes the image to 200 by 200 pixels before showing it in
                            // the row.
                            Picasso.get().load(new File(imageFilePath)).resize(200, 200).into(tripImage);
                        }
                    }
                }
            }

            // Removing deletes the file, drops the path from the list and redraws, which frees a
            // slot toward the three-photo limit.
            removeImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new File(path).delete();
                    tripPictures.remove(path);
                    populateCapturedPics();
                }
            });

            trips_pictures_layout.addView(rowView);
        }
    }

    /**
     * Launching camera
     */
    private void openCameraIntent() {
        // The result comes back through onActivityResult with CAPTURE_PHOTO.
        Intent intent = new Intent(this, ACCamera.class);
        startActivityForResult(intent, CAPTURE_PHOTO);
    }

    /**
     * Both branches send the same system request, and the first branch also records in ACHelper
     * that this permission has now been asked for.
     */
    private void requestPermission(String permission, final Integer permission_code) {
        if (ACHelper.isFirstTimeAskingPermission(this, permission)) {
            ACHelper.firstTimeAskingPermission(this, permission, false);
            ActivityCompat.requestPermissions(this, new String[]{permission}, permission_code);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{permission}, permission_code);
        }
    }

    /**
     * A granted camera result either opens the camera or asks for storage next, and a granted
     * storage result opens the camera.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_CODE_CAMERA:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ACHelper.isPermissionAllowed(Manifest.permission.WRITE_EXTERNAL_STORAGE, CreateTankerTrip.this)) {
                        openCameraIntent();
                    } else {
                        requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSION_CODE_WRITE_EXTERNAL_STORAGE);
                    }
                } else {
                    // When the system will not show a rationale after a denial, a dialog offers a
                    // path to the app settings instead of asking again.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                        alertDialogBuilder.setCancelable(true);
                        alertDialogBuilder.setTitle(getString(R.string.permission_neccessary_label));
                        alertDialogBuilder.setMessage(getString(R.string.never_ask_again_msg_camera_permission));
                        alertDialogBuilder.setNegativeButton(getString(R.string.not_now_label), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alertDialogBuilder.setPositiveButton(getString(R.string.settings_label), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Opens this app's details page in system settings, built from a
                                // package URI made with getPackageName.
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);

                            }
                        });
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    }
                }
                break;
            case PERMISSION_CODE_WRITE_EXTERNAL_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openCameraIntent();
                } else {
                    // Same settings dialog as for the camera, but with the storage message and
                    // keyed on the storage permission.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                        alertDialogBuilder.setCancelable(true);
                        alertDialogBuilder.setTitle(getString(R.string.permission_neccessary_label));
                        alertDialogBuilder.setMessage(getString(R.string.never_ask_again_msg_read_permission));
                        alertDialogBuilder.setNegativeButton(getString(R.string.not_now_label), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alertDialogBuilder.setPositiveButton(getString(R.string.settings_label), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);

                            }
                        });
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    }
                }
                break;
        }
    }

    /**
     * Staff spinner adapter that shows each StaffModel by name, for both the closed spinner and
     * its dropdown.
     */
    public class CustomArrayAdapter extends ArrayAdapter<StaffModel> {

        private final Context mContext;
        private final List<StaffModel> items;
        private final LayoutInflater mInflater;
        private final int mResource;

        public CustomArrayAdapter(@NonNull Context context, int resource,
                                  @NonNull List<StaffModel> objects) {
            // R.id.item_name is passed so the base ArrayAdapter knows which TextView in the row
            // layout holds the text.
            super(context, resource, R.id.item_name, objects);

            mContext = context;
            mInflater = LayoutInflater.from(context);
            mResource = resource;
            items = objects;
        }

        @Override
        public View getDropDownView(int position, @Nullable View convertView,
                                    @NonNull ViewGroup parent) {
            // Because this override uses mResource, the dropdown rows use spinner_item_layout
            // rather than the resource given in setDropDownViewResource.
            return createItemView(position, convertView, parent);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView,
                            @NonNull ViewGroup parent) {
            return createItemView(position, convertView, parent);
        }

        private View createItemView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is not reused.
            final View view = mInflater.inflate(mResource, parent, false);

            TextView item_name = view.findViewById(R.id.item_name);

            item_name.setText(items.get(position).getStaff_name());
            return view;
        }
    }

    /**
     * Horizontal vendor list; the selection state is kept on each TankerVendor through
     * is_selected, so it survives rebinding.
     */
    public class VendorsAdapter extends RecyclerView.Adapter {

        private ArrayList<TankerVendor> mVendorsList;

        public VendorsAdapter(ArrayList<TankerVendor> vendorsList) {
            mVendorsList = vendorsList;
        }

        @Override
        public int getItemCount() {
            return mVendorsList.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.vendor_row, parent, false);
            return new TankerVendorRow(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            final TankerVendor vendor_obj = mVendorsList.get(position);
            TankerVendorRow holder = (TankerVendorRow) viewHolder;
            holder.tanker_vendor_name_txt.setText(vendor_obj.getVendor_name());

            // Selected vendors get white text on the selected colour, and the rest get secondary
            // text on white.
            if (vendor_obj.isIs_selected()) {
                holder.tanker_vendor_name_txt.setTextColor(ContextCompat.getColor(mContext, R.color.white));
                holder.tanker_vendor_name_txt.setBackgroundColor(ContextCompat.getColor(mContext, R.color.selected_color));
            } else {
                holder.tanker_vendor_name_txt.setTextColor(ContextCompat.getColor(mContext, R.color.font_secondary));
                holder.tanker_vendor_name_txt.setBackgroundColor(ContextCompat.getColor(mContext, R.color.white));
            }

            holder.layout_root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Marks only the clicked vendor as selected, matching by vendor id, then
                    // redraws all rows.
                    for (int i = 0; i < mVendorsList.size(); i++) {
                        if (mVendorsList.get(i).getVendor_id().equals(vendor_obj.getVendor_id())) {
                            mVendorsList.get(i).setIs_selected(true);
                        } else {
                            mVendorsList.get(i).setIs_selected(false);
                        }
                    }

                    notifyDataSetChanged();
                    // A vendor with no map entry gives an empty types list; the new list holds the
                    // same TankerType objects as the map.
                    ArrayList<TankerType> temp_tankerTypes = tanker_types_main_list.get(vendor_obj.getVendor_id());
                    ArrayList<TankerType> typesList = new ArrayList<>();
                    if (temp_tankerTypes != null && temp_tankerTypes.size() > 0) {
                        typesList.addAll(temp_tankerTypes);
                    }

                    /*Resetting selected tanker for trip and volume delivered*/
                    typeIdSelected = null;
                    // Clearing the volume also fires the text watcher, which removes any leftover
                    // error.
                    volume_delivered_txt.setText("");

                    /*Resetting all tanker types to is_selected = false*/
                    for (TankerType type : typesList) {
                        // Because these objects are shared with the map, this also clears any
                        // selection left from an earlier visit to this vendor.
                        type.setIs_selected(false);
                    }

                    // A fresh adapter and layout manager are attached on every vendor click, which
                    // replaces the previous types list.
                    types_adapter = new TankerTypesAdapter(typesList);
                    tanker_capacities_view.setAdapter(types_adapter);
                    LinearLayoutManager llm = new LinearLayoutManager(mContext);
                    llm.setOrientation(RecyclerView.HORIZONTAL);
                    tanker_capacities_view.setLayoutManager(llm);
                }
            });
        }

        /**
         * Holds the vendor name view and the card that takes the click.
         */
        public class TankerVendorRow extends RecyclerView.ViewHolder {

            TextView tanker_vendor_name_txt;
            CardView layout_root;

            public TankerVendorRow(View itemView) {
                super(itemView);
                tanker_vendor_name_txt = (TextView) itemView.findViewById(R.id.tanker_vendor_name);
                layout_root = (CardView) itemView.findViewById(R.id.layout_root);
            }
        }
    }

    /**
     * Horizontal list of the clicked vendor's tanker types; clicking one records it as the trip's
     * tanker and its capacity as the volume limit.
     */
    public class TankerTypesAdapter extends RecyclerView.Adapter {

        private ArrayList<TankerType> mTypesList;

        public TankerTypesAdapter(ArrayList<TankerType> tankerTypes) {
            mTypesList = tankerTypes;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.tanker_type_row, parent, false);
            return new TankerTypeRow(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            final TankerType type_obj = mTypesList.get(position);
            TankerTypeRow holder = (TankerTypeRow) viewHolder;
            // The capacity text is shown with a litre suffix, for example "5000 ltrs".
            holder.tanker_type_name_txt.setText(type_obj.getTanker_capacity() + " ltrs");

            if (type_obj.isIs_selected()) {
                holder.tanker_type_name_txt.setTextColor(ContextCompat.getColor(mContext, R.color.white));
                holder.layout_root.setBackgroundColor(ContextCompat.getColor(mContext, R.color.selected_color));
                holder.tanker_img.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.tankerselected_ic));
            } else {
                holder.tanker_type_name_txt.setTextColor(ContextCompat.getColor(mContext, R.color.font_secondary));
                holder.layout_root.setBackgroundColor(ContextCompat.getColor(mContext, R.color.white));
                holder.tanker_img.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.tanker_ic));
            }

            holder.layout_root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Marks only the clicked type as selected, matching by type id.
                    for (int i = 0; i < mTypesList.size(); i++) {
                        if (mTypesList.get(i).getTanker_type_id().equals(type_obj.getTanker_type_id())) {
                            mTypesList.get(i).setIs_selected(true);
                        } else {
                            mTypesList.get(i).setIs_selected(false);
                        }
                    }

                    notifyDataSetChanged();
                    // The capacity is set before the volume text so the text watcher compares
                    // against the new limit. With capacity "5000", the field becomes 5000 and
                    // shows no error, because 5000 is not below 5000.
                    typeIdSelected = type_obj.getTanker_type_id();
                    selTankerCapacity = Integer.parseInt(type_obj.getTanker_capacity());
                    volume_delivered_txt.setText(type_obj.getTanker_capacity());
                }
            });

        }

        @Override
        public int getItemCount() {
            return mTypesList.size();
        }

        /**
         * Holds the capacity label, the clickable root layout and the tanker icon, which is
         * swapped for the selected one when the type is picked.
         */
        public class TankerTypeRow extends RecyclerView.ViewHolder {

            TextView tanker_type_name_txt;
            RelativeLayout layout_root;
            ImageView tanker_img;

            public TankerTypeRow(View itemView) {
                super(itemView);
                tanker_type_name_txt = (TextView) itemView.findViewById(R.id.tanker_type_name);
                layout_root = (RelativeLayout) itemView.findViewById(R.id.layout_root);
                tanker_img = (ImageView) itemView.findViewById(R.id.tanker_img);
            }
        }
    }
}

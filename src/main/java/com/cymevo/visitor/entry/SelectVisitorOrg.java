/*
 * Lets the user choose the visitor's organization and returns it to the calling activity as a
 * result. onCreate loads the community's visitor config, using the community id saved in the
 * "Login" preferences, and starts GetVisOrgData, which reads the saved organizations on a
 * background thread and fills the grid through CustomAdapter. Tapping a logo returns that
 * organization's name, local logo path and purpose. The others row, or an incoming "org_type"
 * extra, opens a dialog for a custom organization and purpose whose fields, hints and checks
 * follow the config's "vis_org" and "purpose" values. Each way out returns RESULT_OK with the keys
 * "vis_org", "vis_org_logo_path" and "visit_purpose" and finishes.
 */
package com.cymevo.visitor.entry;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.cymevo.visitor.R;
import com.cymevo.visitor.core.ACVisitorConfigDataSource;
import com.cymevo.visitor.core.ACVisitorDataSource;
import com.cymevo.visitor.models.VisitorOrg;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * An activity which lets the user choose the visitor's organization from the saved
 * organizations or enter a custom one.
 */
public class SelectVisitorOrg extends AppCompatActivity {

    GridView vis_org_view;
    TableRow btn_others_org;
    ArrayList<VisitorOrg> visOrgList;
    CustomAdapter adapter;
    Context mContext;
    AlertDialog.Builder builder;
    AlertDialog descDialog;
    TextInputLayout vis_org_layout;
    TextInputLayout vis_purpose_layout;
    TextInputEditText vis_org_txt;
    TextInputEditText vis_purpose_txt;
    ACVisitorConfigDataSource dbHelper;
    /**
     * Visitor config for the current community; the dialog reads its "vis_org" and "purpose"
     * entries.
     */
    TreeMap<String,String> VisConfig;
    /**
     * Set only from the extras; when non-null, every dialog opened is prefilled with org_name and
     * purpose.
     */
    String org_type;
    String org_name;
    String purpose;
    TextView vis_org_help_txt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vis_org_select_layout);
        mContext = this;

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setTitle(R.string.select_label);

        vis_org_view = findViewById(R.id.vis_org_grid_view);
        btn_others_org = findViewById(R.id.btn_others_org);

        SharedPreferences prefs = getSharedPreferences("Login", MODE_PRIVATE);
        // The value is null when no community id was saved, and is passed to the config lookup as
        // it is.
        String community_id = prefs.getString("comm_id",null);

        dbHelper = ACVisitorConfigDataSource.getInstanceDataSource(getApplicationContext());
        // VisConfig is used later with no null check, so the lookup has to return a map.
        VisConfig = dbHelper.getVisitorsConfig(community_id);

        Bundle extras = getIntent().getExtras();
        // An incoming organization opens the dialog at once, prefilled; org_name and purpose may
        // each be null.
        if (extras != null && extras.containsKey("org_type")) {
            org_type = extras.getString("org_type");
            org_name = extras.getString("org_name");
            purpose = extras.getString("purpose");
            GetCustomOrgData();
        }

        btn_others_org.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GetCustomOrgData();
            }
        });

        // The list is created before the task starts; the task replaces its contents on the UI
        // thread.
        visOrgList = new ArrayList<>();

        new GetVisOrgData().execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return false;
        }
    }

    /**
     * Builds and shows a new dialog on every call, rebinding the activity's field references to
     * the new views so the listeners below act on the current dialog.
     */
    private void GetCustomOrgData() {
        LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View mView = li.inflate(R.layout.custom_vis_org, (ViewGroup) findViewById(R.id.layout_root));

        vis_org_txt = (TextInputEditText) mView.findViewById(R.id.vis_org_txt);
        vis_org_layout = (TextInputLayout) mView.findViewById(R.id.vis_org_layout);
        vis_purpose_txt = (TextInputEditText) mView.findViewById(R.id.vis_purpose_txt);
        vis_purpose_layout = (TextInputLayout) mView.findViewById(R.id.vis_purpose_layout);

        vis_org_help_txt = (TextView) mView.findViewById(R.id.vis_org_help_txt);

        // Prefill happens only when an organization came in through the extras.
        if (org_type != null) {
            if (org_name != null) {
                vis_org_txt.setText(org_name);
            }
            if (purpose != null) {
                vis_purpose_txt.setText(purpose);
            }
        }

        // The three purpose settings are matched one at a time and are mutually exclusive, so at
        // most one of these blocks changes the help text: "don't ask" hides the purpose field and
        // asks only for the organization.
        if("don't ask".equals(VisConfig.get("purpose"))) {
            vis_purpose_layout.setVisibility(View.GONE);
            vis_org_help_txt.setText(mContext.getString(R.string.enter_org_label));
        }

        if(VisConfig.get("vis_org")!=null && VisConfig.get("vis_org").equals("mandatory")) {
            // Required fields get their label followed by an asterisk as the hint.
            markReqField(vis_org_layout, R.string.org_label, 3);
        }

        if(VisConfig.get("purpose")!=null && VisConfig.get("purpose").equals("mandatory")) {
            markReqField(vis_purpose_layout, R.string.purpose_label, 3);
            vis_org_help_txt.setText(mContext.getString(R.string.org_and_purpose_help_text));
        }

        if(VisConfig.get("purpose")!=null && VisConfig.get("purpose").equals("optional")) {
            vis_org_help_txt.setText(mContext.getString(R.string.org_and_purpose_help_text));
        }

        Button cancelbtn = (Button) mView.findViewById(R.id.cancelbtn);
        cancelbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                descDialog.cancel();
            }
        });

        // Typing in a field clears any validation error shown on it.
        vis_org_txt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                vis_org_layout.setError(null);
                vis_org_layout.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        vis_purpose_txt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                vis_purpose_layout.setError(null);
                vis_purpose_layout.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        Button submitbtn = (Button) mView.findViewById(R.id.submitbtn);
        submitbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The organization is checked first, so a click reports one missing field at a
                // time; with both settings "mandatory" and both fields empty, the first click
                // flags only the organization and the purpose error appears on a later click.
                boolean valid = true;

                if ("mandatory".equals(VisConfig.get("vis_org")) && vis_org_txt.getText().toString().trim().length()==0) {
                    valid = false;
                } else if ("mandatory".equals(VisConfig.get("purpose")) && vis_purpose_txt.getText().toString().trim().length()==0) {
                    valid = false;
                }

                if(valid) {
                    descDialog.cancel();
                    Bundle args = new Bundle();
                    // Text is returned untrimmed; the logo path is null because a custom
                    // organization has no logo, and the purpose is still sent when its field is
                    // hidden.
                    args.putString("vis_org",vis_org_txt.getText().toString());
                    args.putString("vis_org_logo_path",null);
                    args.putString("visit_purpose",vis_purpose_txt.getText().toString());
                    Intent intent = new Intent();
                    intent.putExtras(args);
                    setResult(RESULT_OK,intent);
                    finish();
                } else {
                    if ("mandatory".equals(VisConfig.get("vis_org")) && vis_org_txt.getText().toString().trim().length()==0) {
                        vis_org_layout.setError(mContext.getString(R.string.vis_org_valid_msg));
                        vis_org_layout.requestFocus();
                    } else if ("mandatory".equals(VisConfig.get("purpose")) && vis_purpose_txt.getText().toString().trim().length()==0) {
                        vis_purpose_layout.setError(mContext.getString(R.string.vis_purpose_valid_msg));
                        vis_purpose_layout.requestFocus();
                    }
                }
            }
        });

        // The dialog is stored in descDialog before it is shown, which the cancel and submit
        // listeners above need, since they close it by that field.
        builder = new AlertDialog.Builder(mContext);
        builder.setView(mView);
        descDialog = builder.create();
        descDialog.show();

    }

    /**
     * To mark the text field as mandatory.
     * @param view the field to mark
     * @param label_res string resource of the field's label
     * @param field_type the hint is set only when this is 3 (a TextInputLayout)
     */
    public void markReqField(View view, int label_res, int field_type) {
        Context context = getBaseContext();
        String txt_label = context.getResources().getString(label_res);

        // Hint is the label text followed by "*"; the span string carries no styling.
        SpannableString visHint = new SpannableString(txt_label + "*");

        if (field_type == 3) {
            TextInputLayout tv = (TextInputLayout) view;
            tv.setHint(visHint);
        }
    }

    /**
     * Adapter for the gridview (List of saved org's)
     */
    public class CustomAdapter extends BaseAdapter {

        Context mContext;
        /**
         * Holds the same list object as visOrgList, not a copy.
         */
        ArrayList<VisitorOrg> visitor_orgs;

        public CustomAdapter(Context context, ArrayList<VisitorOrg> visitor_orgs) {
            this.mContext = context;
            this.visitor_orgs = visitor_orgs;
        }

        @Override
        public int getCount() {
            return visitor_orgs.size();
        }

        @Override
        public VisitorOrg getItem(int position) {
            return visitor_orgs.get(position);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            final VisitorOrg org = visitor_orgs.get(i);
            if (view == null) {
                view = LayoutInflater.from(mContext).inflate(R.layout.vis_org_item_layout, viewGroup, false);
            }

            ImageView org_logo = view.findViewById(R.id.org_logo);
            CardView root = view.findViewById(R.id.card_root);
            // Recycled cells may still have a logo load pending for another organization;
            // cancelling it and resetting to the default image stops a stale logo from landing in
            // this cell.
            Picasso.get().cancelRequest(org_logo);
            org_logo.setImageResource(R.drawable.default_image);

            String path = null;
            String[] logo_path;
            // Only the file name after the last slash is kept and looked up under the app's
            // external Pictures folder, in a subfolder named by a string resource; for example
            // "a/b/logo.png" becomes that folder plus "logo.png". A value with no slash leaves the
            // default image and a null path, and getOrg_logo must not be null.
            if (org.getOrg_logo().contains("/")) {
                logo_path = org.getOrg_logo().split("/");
            } else {
                logo_path = null;
            }

            // Splitting can give an empty array: "/" splits to length 0, so the length check keeps
            // the index below from going negative.
            if (logo_path != null && logo_path.length != 0) {

                String file_name = logo_path[logo_path.length-1];
                // The path is built before the existence check, so it is returned even when the
                // file is absent and only the image load is skipped.
                path = new File(SelectVisitorOrg.this.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                        mContext.getString(R.string.directory_on_sd_card)).getPath() + File.separator + file_name;

                File path_file = new File(path);
                if (path_file.exists()) {
                    Picasso.get().load(new File(path)).into(org_logo);
                }
            }

            final String finalPath = path;

            final Bundle args = new Bundle();
            args.putString("vis_org", org.getOrg_name());
            args.putString("vis_org_logo_path", finalPath);
            args.putString("visit_purpose", org.getPurpose_of_visit());
            // Only a tap on the logo returns the organization to the caller.
            org_logo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.putExtras(args);
                    setResult(RESULT_OK,intent);
                    finish();
                }
            });

            return view;
        }
    }

    /**
     * Retrieving all the org's in the background
     */
    protected class GetVisOrgData extends AsyncTask<Void,String,Void> {

        /**
         * Filled on the background thread and copied into visOrgList only on the UI thread.
         */
        ArrayList<VisitorOrg> temp_org_list;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            temp_org_list = new ArrayList<>();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            Cursor cur;
            ACVisitorDataSource db = ACVisitorDataSource.getInstanceDataSource(mContext);

            cur = db.getVisitorOrgs();

            if (cur != null && cur.getCount()>0) {
                while (!cur.isAfterLast()) {

                    VisitorOrg org = new VisitorOrg();
                    // Columns are read by index: id, name, purpose, then logo.
                    org.setOrg_id(cur.getString(0));
                    org.setOrg_name(cur.getString(1));
                    org.setPurpose_of_visit(cur.getString(2));
                    org.setOrg_logo(cur.getString(3));

                    temp_org_list.add(org);

                    cur.moveToNext();
                }
            }
            if (cur != null) {
                cur.close();
            }

            // Published even when there are no rows or no cursor, so the grid always gets an
            // adapter, possibly empty.
            publishProgress("0");
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);

            if (Integer.parseInt(values[0]) == 0) {
                visOrgList.clear();
                visOrgList.addAll(temp_org_list);
                // A new adapter is set each time rather than notifying the old one.
                adapter = new CustomAdapter(mContext,visOrgList);
                vis_org_view.setAdapter(adapter);
            }
        }
    }
}

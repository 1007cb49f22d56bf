/*
 * Sends a user-written feedback message to the server together with device info and screen size,
 * then returns to HomeScreen on success. The send button gets a click listener only when a network
 * connection exists at creation time. A click copies the message, display metrics and ACHelper
 * phone info into activity fields, which FeedbackTask reads on its background thread. Results come
 * back as message codes to a Handler on the main thread. The isCancelled flag is cleared on resume
 * and set on pause or destroy; once set, it stops those messages from being sent.
 */
package com.cymevo.visitor;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.cymevo.visitor.exception.NoNetworkConnException;
import com.cymevo.visitor.exception.NotAuthorizedException;
import com.cymevo.visitor.exception.ServerSystemException;

import java.util.HashMap;

public class Feedback extends AppCompatActivity {
    ProgressDialog dialog;
    Feedback context;
    AppResponseBean arb;
    CheckConnection conn;
    String feedbackMsg;
    int width, height;
    HashMap<String, Object> devConfig;
    /**
     * Read on the background thread before each handler message. onResume and onPreExecute clear
     * it; onPause, onDestroy and onPostExecute set it.
     */
    boolean isCancelled = false;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback);

        context = this;
        dialog = new ProgressDialog(this);
        Button btnFb = (Button) findViewById(R.id.ButtonSendFeedback);

        conn = new CheckConnection();
        isCancelled = false;

        //toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.feedback_label);

        EditText et = (EditText) findViewById(R.id.EditTextFeedbackBody);
        et.requestFocus();

        // Check whether Internet connection exists or not
        if (conn.isConnected(this)) {

            btnFb.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    EditText et = (EditText) findViewById(R.id.EditTextFeedbackBody);

                    feedbackMsg = et.getText().toString();

                    // An empty message only shows the validation toast; no task is started.
                    if (feedbackMsg == null || feedbackMsg.length() == 0) {

                        Toast.makeText(getBaseContext(), context.getString(R.string.feedback_details_validation), Toast.LENGTH_LONG).show();
                    } else {
                        // Metrics are read at click time and sent in pixels as Display_width and
                        // Display_height.
                        DisplayMetrics dm = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(dm);
                        width = dm.widthPixels;
                        height = dm.heightPixels;

                        devConfig = new ACHelper().getPhoneInfo();

                        FeedbackTask aFbTask = new FeedbackTask();
                        aFbTask.execute("start");

                    }
                }

            });
        }

    }

    protected void onResume() {

        super.onResume();
        isCancelled = false;
    }

    protected void onPause() {

        super.onPause();
        isCancelled = true;
    }

    protected void onDestroy() {

        super.onDestroy();
        isCancelled = true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return false;
    }

    protected class FeedbackTask extends AsyncTask<String, String, String> {

        /**
         * Set by hidedialog whenever a handler message is handled, success included, so
         * onPostExecute then skips its own dismiss.
         */
        boolean onException = false;

        /**
         * Before starting background thread Show Progress Dialog
         * */
        protected void onPreExecute() {
            super.onPreExecute();
            isCancelled = false;
            dialog.setTitle("");
            dialog.setMessage(context.getString(R.string.feedback_progress));

            dialog.show();
        }

        /**
         * Send the feedback to the server
         * */
        protected String doInBackground(String... params) {

            // The request parameters are devConfig plus the message text and the two screen
            // dimensions.
            ServerConnection sc = new ServerConnection("m_feedback_url");
            sc.setParams(devConfig);
            sc.addParams("feedback_desc", feedbackMsg);
            sc.addParams("Display_width", width);
            sc.addParams("Display_height", height);

            try {
                arb = sc.getResponse(getBaseContext());

                // Only status 200 posts code 0. Any other status posts nothing, so onPostExecute
                // alone closes the dialog and the user stays on this screen.
                if (arb.getStatusCode() == 200) {

                    if (!isCancelled) {
                        FeedbackHandler.sendEmptyMessage(0);
                    }
                }
                Log.i(getLocalClassName(), arb.getAppData().toString());
            } catch (ServerSystemException e) {
                // Each exception type maps to its own code: 1 for a server error, 2 for no
                // network, 3 for not authorized.
                Log.i(getLocalClassName(), e.getMessage(), e);

                if (!isCancelled) {
                    FeedbackHandler.sendEmptyMessage(1);
                }

            } catch (NoNetworkConnException e) {
                Log.i(getLocalClassName(), e.getMessage(), e);

                if (!isCancelled) {
                    FeedbackHandler.sendEmptyMessage(2);
                }

            } catch (NotAuthorizedException e) {
                Log.i(getLocalClassName(), e.getMessage(), e);
                if (!isCancelled) {
                    FeedbackHandler.sendEmptyMessage(3);
                }
            }

            return null;

        }

        private void hidedialog() {

            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            onException = true;
        }

        protected void onPostExecute(String file_url) {
            // Setting the flag here blocks handler messages until onResume or a new task's
            // onPreExecute clears it.
            isCancelled = true;
            if (!onException) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }

        }

        /**
         * Built when the task object is created in onClick on the main thread, so messages are
         * handled on the main looper. A message sent from doInBackground is queued ahead of
         * onPostExecute.
         */
        private Handler FeedbackHandler = new Handler() {
            public void handleMessage(Message msg) {

                hidedialog();

                switch (msg.what) {
                    case 0:
                        // Code 0 finishes this activity and reopens HomeScreen with CLEAR_TOP.
                        // Codes 1 and 2 only show a toast, so the user can send again.
                        finish();
                        Intent intent = new Intent(getBaseContext(), HomeScreen.class)
                                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        startActivity(intent);
                        break;
                    case 1:
                        Toast.makeText(getBaseContext(), R.string.systemErrorMessage, Toast.LENGTH_LONG).show();

                        break;
                    case 2:
                        Toast.makeText(getBaseContext(), R.string.noNetworkConnection, Toast.LENGTH_LONG).show();

                        break;
                    case 3:
                        // Code 3 shows the not-authorized alert through AcNotification, with this
                        // activity as its context.
                        AcNotification notification = new AcNotification();
                        notification.showAlert(true, context.getString(R.string.notAuthorizedError), context);
                        break;
                }

            }
        };

    }

}

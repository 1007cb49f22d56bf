/*
 * Logs a user in against the server and keeps what the server returns. doLogin sends the email,
 * password and captcha. On status 200 it parses the community id, user id and URI list from the
 * JSON body, tags Crashlytics reports with both ids, and hands everything to
 * ACVisitorAuthorization.store. Any other status becomes InvalidLoginCredentials, carrying the
 * server message and the status code. Credentials are saved, read and cleared through
 * ACCredentialDatasource, and refreshLogin replays the stored user id and password to renew the
 * permissions.
 */
package com.cymevo.visitor.auth;

import android.content.Context;
import android.util.Log;

import com.cymevo.visitor.ACVisitorAndroidApplication;
import com.cymevo.visitor.AppResponseBean;
import com.cymevo.visitor.ServerConnection;
import com.cymevo.visitor.exception.NoNetworkConnException;
import com.cymevo.visitor.exception.NotAuthorizedException;
import com.cymevo.visitor.exception.ServerSystemException;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main class that handles the login with the server side authentication service. This process also includes downloading
 * of user privileges for future authorization of user actions within the application.
 *
 */
public class ACVisitorLogin {

	private static final String TAG = "aclogin";
	private Context mContext;
	public ACVisitorLogin(Context context){
		this.mContext = context;
	}
	/**
	 * Public entry point; refreshLogin runs the same flow with the stored values.
	 */
	public void Login(String email, String password, String captcha) throws InvalidLoginCredentials, ServerSystemException, IOException, NoNetworkConnException, NotAuthorizedException{
		doLogin(email, password, captcha);
	}
	
	private void doLogin(String email, String password, String captcha) throws InvalidLoginCredentials, ServerSystemException, IOException, NoNetworkConnException, NotAuthorizedException{
		ServerConnection conn = new ServerConnection("login_url");
		conn.addParams("email", email);
		conn.addParams("password", password);
		conn.addParams("captcha", captcha);
		AppResponseBean resp = conn.getResponse(mContext);
		int statusCode = resp.getStatusCode();
		String message = resp.getAppData();
		// Only 200 counts as success. For example, a 401 becomes InvalidLoginCredentials with code
		// 401 and the response body as its message.
		if (statusCode != 200) {
			throw new InvalidLoginCredentials(message, null, statusCode);
		} else {
			String jsonString = resp.getAppData();
			ArrayList<String> uris = new ArrayList<String>();
			String userID, commID;
			try {
				// A body that is not a JSON object, or one missing comm_id, user_id or uris,
				// throws JSONException. That exception is logged and rethrown as
				// ServerSystemException.
				JSONObject object = new JSONObject(jsonString);
				commID = object.getString("comm_id");
				userID = object.getString("user_id");
				FirebaseCrashlytics.getInstance().setCustomKey("comm_id", commID);
				FirebaseCrashlytics.getInstance().setCustomKey("user_id", userID);
				JSONArray uriarray = object.getJSONArray("uris");
				for (int i = 0; i < uriarray.length(); i++) {
					String uri = uriarray.getString(i);
					uris.add(uri);
				}
			} catch (JSONException e) {
				Log.e(TAG, null, e);
				throw new ServerSystemException("Error while parsing URIs.", e);
			}
			// Reached only after the whole body has parsed, so a parse failure never touches the
			// permission store.
			ACVisitorAuthorization.getAuthorization().store(userID,commID, uris);
		}
	}
	public void saveCredential(String userID,String password,String securitypin){
		// Replaces any earlier stored record, because saveCredentials clears the table before it
		// inserts.
		ACCredentialDatasource.getInstanceDataSource(ACVisitorAndroidApplication.getContext()).saveCredentials(userID, password,securitypin);
	}
	
	public void clear(){
		ACCredentialDatasource.getInstanceDataSource(ACVisitorAndroidApplication.getContext()).clearCredentials();
	}
	
	/**
	 * True once a record exists in the credentials table.
	 */
	public boolean hasCachedCredentials() {
		return (ACCredentialDatasource.getInstanceDataSource(
				ACVisitorAndroidApplication.getContext()).getCredentials() != null);
	}
	
	/** Logs in again with the stored credentials to refresh the user authentication and the
	 * user authorization.
	 * 
	 * @throws InvalidLoginCredentials
	 * @throws ServerSystemException
	 * @throws IOException
	 * @throws NoNetworkConnException
	 * @throws NotAuthorizedException
	 */
	public void refreshLogin() throws InvalidLoginCredentials, ServerSystemException, IOException, NoNetworkConnException, NotAuthorizedException {
		ACCredentialDatasource credDataSource	= ACCredentialDatasource.getInstanceDataSource(ACVisitorAndroidApplication.getContext());
		LoginCredentials creds = credDataSource.getCredentials();
		// With no stored record there is nothing to replay, so this fails before any network call.
		if (creds == null) {
			throw new InvalidLoginCredentials("Credentials not available in database");
		}
		String captcha= "captcha";
		doLogin(creds.getUserID(), creds.getPassword(),captcha);
	}
	
	/**
	 * Returns null when nothing is stored.
	 */
	public LoginCredentials getCredentials(){
		return ACCredentialDatasource.getInstanceDataSource(
				ACVisitorAndroidApplication.getContext()).getCredentials();
	}
}

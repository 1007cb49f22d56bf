/*
 * Answers whether a URI is permitted, using an in-memory map backed by the permissions store.
 * After a login, store replaces both the map and the stored rows. isAllowed fills the map from
 * storage when the map is empty.
 */
package com.cymevo.visitor.auth;

import com.cymevo.visitor.ACVisitorAndroidApplication;

import java.util.ArrayList;
import java.util.Hashtable;

public class ACVisitorAuthorization {
	private static ACVisitorAuthorization authObject = null;
	/**
	 * Maps each permitted URI to true; a URI with no key is not allowed.
	 */
	private Hashtable<String, Boolean> uritable;
	private String currentUserId;
	private String currentCommId;
	private ACVisitorAuthDataSource authDS;
	
	private ACVisitorAuthorization() {
		uritable = new Hashtable<String, Boolean>();
		authDS = ACVisitorAuthDataSource.getInstanceDatasource(ACVisitorAndroidApplication.getContext());
	}
	
	public synchronized static ACVisitorAuthorization getAuthorization() {
		if (authObject == null) {
			authObject = new ACVisitorAuthorization();
		}
		return authObject;
	}
	
	public boolean isAllowed(String uri) {
		ArrayList<String> permissionUris = new ArrayList<String>();
		// The map is also empty when the stored list is empty, so every check then queries the
		// database again.
		if(uritable.isEmpty()){
			permissionUris = authDS.getPermissions(currentUserId, currentCommId);
			for(int i=0; i<permissionUris.size(); i++){
				uritable.put(permissionUris.get(i), true);
			}
		}
		if(uritable.containsKey(uri)){
			return uritable.get(uri);
		}
		return false;
			
	}
	
	/**
	 * Clears the stored and cached URIs first, so permissions from an earlier login do not remain.
	 * A duplicate URI gets two database rows but only one map key.
	 */
	public void store(String userid, String commid, ArrayList<String> uris) {
		currentUserId = userid;
		currentCommId = commid;
		authDS.clearPermissionUris(userid, commid);
		uritable.clear();
		for (int i = 0; i < uris.size(); i++) {
				uritable.put(uris.get(i), true);
				authDS.savePermissions(userid, commid, uris.get(i));
		}
	}
	public String getCurrentCommId() {
		return currentCommId;
	}
	public void setCurrentCommId(String currentCommId) {
		this.currentCommId = currentCommId;
	}
}

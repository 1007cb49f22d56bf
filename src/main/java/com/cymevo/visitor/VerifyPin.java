/*
 * Shows a PIN entry screen (at most four digits, masked) and checks the entered PIN against
 * ACCredentialDatasource. On a match, the PIN is saved in the "Login" preferences. The screen then
 * opens Login if the intent asked for login, otherwise HomeScreen for result 19, which finishes
 * this activity when HomeScreen returns. Forgot PIN returns RESULT_OK to the caller. Create PIN
 * opens CreateSecurityPin with the stored user name and password.
 */
package com.cymevo.visitor;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.cymevo.visitor.auth.ACCredentialDatasource;
import com.cymevo.visitor.auth.ACVisitorLogin;
import com.cymevo.visitor.auth.LoginCredentials;

/**
 * Verifies saved security pin before showing the content to public.
 *
 */
public class VerifyPin extends Activity {

    private EditText verifPin;
    Button btn_create_pin;
    private boolean loginRequired;
    
    @Override
    protected void onCreate(final Bundle icicle) {
    	super.onCreate(icicle);
    	
    	loginRequired = false;
    	
    	// Read once at creation; it decides where a correct PIN leads.
    	loginRequired = getIntent().getBooleanExtra("login_required", false);

    	// When the caller has already verified the PIN, HomeScreen starts at once. The layout and
    	// listeners below are still set up.
    	if(getIntent().getBooleanExtra("pin_verified", false)) {
    		startActivityForResult(new Intent(this, HomeScreen.class), 19);
    	}

        setContentView(R.layout.verify_pin);

        verifPin = (EditText)findViewById(R.id.verify_pin_edittext);
        btn_create_pin=(Button)findViewById(R.id.btn_create_pin);
        
        // Limits entry to four characters on a numeric keypad and shows them as password dots.
        verifPin.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        verifPin.setInputType(InputType.TYPE_CLASS_NUMBER);
        verifPin.setTransformationMethod(PasswordTransformationMethod.getInstance());
        final ACCredentialDatasource cred = ACCredentialDatasource.getInstanceDataSource(this);
        
        findViewById(R.id.verify_pin_forgot_pin_button).
        			setOnClickListener(new View.OnClickListener() {
			
        				@Override
			public void onClick(View v) {
        					setResult(Activity.RESULT_OK);
        					finish();
				
			}
		});
        
        findViewById(R.id.verify_pin_submit_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(verifPin.getText().toString().length() == 0) {
					Toast.makeText(VerifyPin.this, R.string.enter_verification_pin_label, Toast.LENGTH_SHORT).show();
				} else {
					
					long result = cred.verifyPIN(verifPin.getText().toString());
					// A positive value from verifyPIN is treated as a match; zero or below shows
					// the incorrect PIN message.
					if(result > 0) {
                        SharedPreferences settings = getSharedPreferences("Login", 0);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("security_pin_in_use", verifPin.getText().toString());
                        editor.commit();
						if (loginRequired) {
							// Here send the application launcher to show login screen
							Intent intent = new Intent(VerifyPin.this, Login.class);
							// CLEAR_TOP removes activities above an existing Login in the back
							// stack. pin_verified tells Login the PIN step has passed.
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.putExtra("pin_verified", true);
							startActivity(intent);
						} else {
							startActivityForResult(new Intent(VerifyPin.this, HomeScreen.class), 19);
						}
					} else {
						Toast.makeText(VerifyPin.this, R.string.incorrect_pin_label, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
        
        btn_create_pin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ACVisitorLogin auth = new ACVisitorLogin(VerifyPin.this);
				LoginCredentials credentials = auth.getCredentials();
	        	String userName = "";
	        	String password = "";

				// If no credentials are stored, the button does nothing.
				if (credentials !=null) {
					userName = credentials.getUserID();
					password = credentials.getPassword();
					Intent intent = new Intent(VerifyPin.this, CreateSecurityPin.class);
		            
					Bundle bundle = new Bundle();
					bundle.putString("user_name", userName);
					bundle.putString("password", password);
	            	
					// Marks the PIN creation as coming from this screen, not from the first login.
					bundle.putBoolean("is_alternate_pin_create", true);
	            	
					intent.putExtras(bundle);
	            
					startActivity(intent);
				}
	
			}
		});
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 19 is HomeScreen. Whatever result it returns, leaving HomeScreen also
		// closes this PIN screen.
		if(requestCode == 19) {
			finish();
		}
	}
}

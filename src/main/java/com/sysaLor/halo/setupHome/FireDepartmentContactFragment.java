/*
 * Collects a fire department's name and phone number during home setup, either typed in or picked
 * from the device contacts, and hands the result to a ContactCallback as step 7. onCreateView
 * reuses the emergency contact layout with fire-department texts, pre-fills both fields from a
 * DeviceDetails passed under the "about_home" argument, and wires touch, click and text listeners
 * to them. Tapping a field's right-hand icon, or answering Yes in the fetch dialog, opens the
 * contact picker with request code 2; on API 23 and up it first needs READ_CONTACTS, which is
 * requested with code 5. onActivityResult then reads the chosen contact's name and numbers into
 * the fields, and submitContact validates both fields before filling the shared emergencyContact
 * and reporting it.
 */
package com.sysaLor.halo.setupHome;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sysaLor.halo.R;
import com.sysaLor.halo.model.DeviceDetails;
import com.sysaLor.halo.util.HaloUtils;
import com.sysaLor.halo.util.AppLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as the single TextWatcher for both fields and as the click listener for the name field,
 * so the shared handlers read both EditText fields directly rather than relying on their
 * arguments.
 */
public class FireDepartmentContactFragment extends Fragment implements TextWatcher, View.OnClickListener{
	
	/**
	 * Built once in onCreate and reused by every successful submitContact call, so repeated
	 * submits overwrite the same object before it is passed to the callback.
	 */
	private DeviceDetails emergencyContact;
	
	private EditText fullNameInput, phoneInput;
	
	/**
	 * Set from the picker's result data in onActivityResult and read by loadContactName and
	 * loadPhoneNumbers.
	 */
	private Uri contactUri;
	private String contactId;
	
	private HaloUtils helper;
	
	/**
	 * Cleared at the start of each phone lookup, so it holds only the numbers of the most recently
	 * picked contact; it also backs the adapter of the number picker dialog.
	 */
	private ArrayList<String> phoneNumbers;
	
	private ContactCallback listener;
	
	/**
	 * setButtonEnabled is called with true while either field is blank and with false once both
	 * hold non-blank text; onHomeSetupResult receives step 7 with the filled details.
	 */
	public interface ContactCallback{
		public void onHomeSetupResult(int step, DeviceDetails home);
		public void setButtonEnabled(boolean status);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		emergencyContact = new DeviceDetails();
		helper = new HaloUtils(getActivity());
		phoneNumbers = new ArrayList<>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contactView = inflater.inflate(R.layout.emergency_contact, null);
		
		// Reports true first; the check at the end of this method switches it to false when both
		// pre-filled fields are non-blank.
		if(listener != null)
			listener.setButtonEnabled(true);
		
		contactView.findViewById(R.id.fire_bottom_text).setVisibility(View.GONE);
		((TextView)contactView.findViewById(R.id.emr_info)).setText(getString(R.string.fire_dept_info));
		((TextInputLayout)contactView.findViewById(R.id.emergency_full_name_wrapper)).setHint(getString(R.string.fire_dept_name));
		((TextInputLayout)contactView.findViewById(R.id.phone_no_wrapper)).setHint(getString(R.string.fire_dept_number));
		
		DeviceDetails emrDetails = null;
		// getArguments() is dereferenced directly, so the fragment must be created with an
		// arguments bundle, even an empty one.
		if(getArguments().containsKey("about_home"))
			emrDetails = (DeviceDetails)getArguments().getSerializable("about_home");
		fullNameInput = (EditText)contactView.findViewById(R.id.emergency_full_name);
		// Pre-fills only when isFavorite is true and the stored value passes
		// HaloUtils.isEmptyOrNull; the phone field below follows the same rule.
		if(emrDetails != null && emrDetails.isFavorite() && !helper.isEmptyOrNull(emrDetails.getCreatedDate()))
			fullNameInput.setText(emrDetails.getCreatedDate());
		fullNameInput.setOnClickListener(this);
		fullNameInput.addTextChangedListener(this);
	    // Treats a release whose raw X lies within the right drawable's width of the view's right
	    // edge as a tap on the icon; for example, with getRight() 600 and a 48 px icon, any
	    // release at x 552 or more opens the picker. Returning true consumes that touch so the
	    // click listener is not also triggered; every other touch returns false and is handled
	    // normally.
	    fullNameInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
            	// getCompoundDrawables returns left, top, right, bottom, so index 2 is the
            	// right-hand icon.
            	final int DRAWABLE_RIGHT = 2;

                if(event.getAction() == MotionEvent.ACTION_UP) {
                    if(event.getRawX() >= (fullNameInput.getRight() - fullNameInput.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                    	// On API 23 and up the picker opens here only if permission is already
                    	// held; otherwise hasContactPermission requests it and
                    	// onRequestPermissionsResult opens the picker once it is granted.
                    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    		if (hasContactPermission()) 
                            		startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), 2);
                    	} else 
                            	startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), 2);
                    	return true;
                    }
                }
                return false;
            }
        });
		
		phoneInput = (EditText)contactView.findViewById(R.id.phone_no);
		if(emrDetails != null && emrDetails.isFavorite() && !helper.isEmptyOrNull(emrDetails.getModifiedDate()))
			phoneInput.setText(emrDetails.getModifiedDate());
		phoneInput.addTextChangedListener(this);
		// Same icon hit test and permission path as the name field.
		phoneInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
            	final int DRAWABLE_RIGHT = 2;

                if(event.getAction() == MotionEvent.ACTION_UP) {
                    if(event.getRawX() >= (phoneInput.getRight() - phoneInput.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    		if (hasContactPermission()) 
                            	startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), 2);
                    	} else 
                        	startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), 2);
                    	return true;
                    }
                }
                return false;
            }
        });
		
		// Inside FireDepartmentActivity, fields that already hold text are made editable and
		// focusable again.
		if(getActivity() instanceof FireDepartmentActivity){
			if(fullNameInput.getText().length() > 0){
				fullNameInput.setEnabled(true);
				fullNameInput.setFocusable(true);
				fullNameInput.setFocusableInTouchMode(true);
			}
			if(phoneInput.getText().length() > 0){
				phoneInput.setEnabled(true);
				phoneInput.setFocusable(true);
				phoneInput.setFocusableInTouchMode(true);
			}
		}
		
		if(fullNameInput.getText().toString().trim().length() > 0 && phoneInput.getText().toString().trim().length() > 0 && listener != null)
			listener.setButtonEnabled(false);
		
		return contactView;
	}
	
	/**
	 * Checks run in order: phone without name, then name without phone, then name with a phone
	 * shorter than 8 trimmed characters; each shows an alert and returns without reporting. For
	 * example, name "Station 4" with phone "12345" passes the first two checks and fails the
	 * third. Two blank fields pass every check and are reported as an empty contact.
	 */
	public void submitContact(){
		if(phoneInput.getText().toString().trim().length() > 0 && 
				fullNameInput.getText().toString().trim().length() <= 0){
			helper.showAlertDialog(getResources().getString(R.string.enter_fire_department_name), getActivity());
		}
		//Show an alert dialog to enter the phone no if user has entered name
		else if(fullNameInput.getText().toString().trim().length() > 0 && 
				phoneInput.getText().toString().trim().length() <= 0){
			helper.showAlertDialog(getResources().getString(R.string.enter_valid_phone_no), getActivity());
		} 
		//Show an alert dialog if the entered phone no is too short
		else if(fullNameInput.getText().toString().trim().length() > 0 && 
					phoneInput.getText().toString().trim().length() < 8){
			helper.showAlertDialog(getResources().getString(R.string.enter_valid_phone_no), getActivity());
		}
		else{
			// A blank name can only reach this point together with a blank phone, because a phone
			// without a name was rejected above.
			if(fullNameInput.getText().toString().trim().length() <= 0){
				emergencyContact.setCreatedDate("-1");
				emergencyContact.setModifiedDate("-1");
				emergencyContact.setFavorite(false);
			}
			else{
				emergencyContact.setCreatedDate(fullNameInput.getText().toString().trim());
				emergencyContact.setModifiedDate(phoneInput.getText().toString().trim());
				emergencyContact.setFavorite(true);
			}
			// Set to true whether or not a contact was entered.
			emergencyContact.setOnline(true);
			if(listener != null)
				listener.onHomeSetupResult(7, emergencyContact);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if(fullNameInput.getText().toString().trim().length() <= 0){
			if(listener != null)
				listener.setButtonEnabled(true);
			fullNameInput.setFocusable(false);
			fullNameInput.setFocusableInTouchMode(false);
		}else if(phoneInput.getText().toString().trim().length() <= 0){
			if(listener != null)
				listener.setButtonEnabled(true);
		}else{
			if(listener != null)
				listener.setButtonEnabled(false);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {}

	public void setListener(ContactCallback listener) {
		this.listener = listener;
	}
	
	/**
	 * Returns true when READ_CONTACTS is granted; otherwise it requests it with code 5 and returns
	 * false, and the answer arrives in onRequestPermissionsResult.
	 */
	private boolean hasContactPermission() {
    	// Must match the case 5 label in onRequestPermissionsResult.
    	final int PERMISSION_ALL = 5;
    	
	    int readContacts = android.support.v4.content.PermissionChecker.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS);

	    List<String> listPermissionsNeeded = new ArrayList<>();
	    boolean status = true;

	    if (readContacts != PackageManager.PERMISSION_GRANTED) 
	        listPermissionsNeeded.add(Manifest.permission.READ_CONTACTS);

	   if (!listPermissionsNeeded.isEmpty()) {
		   requestPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), PERMISSION_ALL);
		   status = false;
	   }else
		   status = true;
	    
	   return status;
    }
	
	/**
	 * An empty grantResults, as when the request is interrupted, does nothing. On a grant the
	 * picker opens; on a denial where a rationale may be shown, the dialog's positive button
	 * requests again; on a denial without rationale, it opens this app's system settings with code
	 * 6, which onActivityResult does not handle.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
	  switch (requestCode) {
	    case 5: {
	    	Map<String, Integer> perms = new HashMap<String, Integer>();
	    	// The default of granted only survives when the returned permissions array does not
	    	// contain READ_CONTACTS; the loop overwrites it with the real result otherwise.
	    	perms.put(Manifest.permission.READ_CONTACTS, PackageManager.PERMISSION_GRANTED);
	    	if(grantResults.length > 0){
	    		for (int i = 0; i < permissions.length; i++) 
			        perms.put(permissions[i], grantResults[i]);
			    
	    		if (perms.get(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) 
			    	startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), 2);
	    		else 
	    			if (shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) 
	    				showPermissionDialog(getResources().getString(R.string.error_read_contact_permission), getResources().getString(R.string.ok), getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
	                            @Override
	                            public void onClick(DialogInterface paramDialogInterface, int paramInt) {
	                                 AppLog.warn("permission dialog", "request perm settings which was clicked : " + paramInt);
	                                 hasContactPermission();
	                           }
	                    });
	                 else 
	                	 showPermissionDialog(getResources().getString(R.string.error_read_contact_permission), getResources().getString(R.string.go_to_settings_small), getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
	                      @Override
	                      public void onClick(DialogInterface paramDialogInterface, int paramInt) {
	                            AppLog.warn("permission dialog", "request perm settings which was clicked : " + paramInt);
	                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
	                            intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
	                            startActivityForResult(intent, 6);
	                     }
	                 });
		    }
	    }
	      break;
	    }
	    
	}
	
	/**
	 * The negative button has no listener, so it only dismisses the dialog.
	 */
	private void showPermissionDialog(String message, String okButtonLabel, String cancelButtonLabel, DialogInterface.OnClickListener onClickListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        builder.setMessage(message).setPositiveButton(okButtonLabel, onClickListener).setNegativeButton(cancelButtonLabel, null).create().show();
    }

	@Override
	public void onActivityResult(int reqCode, int resCode, Intent data) {
		super.onActivityResult(reqCode, resCode, data);
		// Only successful picks with code 2 are read. On API 23 and up the permission is checked
		// again, and if it has been revoked the pick is dropped while a new request is made; data
		// must be non-null since toString() is called on it.
		if(reqCode == 2){
			if (resCode == Activity.RESULT_OK) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	        		if (hasContactPermission()){
	        			AppLog.debugFor(getActivity(), "Response: "+ data.toString());
		        		
		        		contactUri = data.getData();
				        
				        loadContactName();
				        loadPhoneNumbers();
	        		}
	        	} else {
	        		AppLog.debugFor(getActivity(), "Response: "+ data.toString());
	        		
			        contactUri = data.getData();
			        
			        loadContactName();
			        loadPhoneNumbers();
			        
	        	}
	        }
		}
	}
	
	/**
	 * Uses two queries: the picked contact's _ID through contactUri, then every Phone row with
	 * that CONTACT_ID. No numbers clears the field, one number fills it with everything but digits
	 * and '+' removed, e.g. "+1 (555) 010-2030" becomes "+15550102030", and several numbers open
	 * the picker dialog.
	 */
	private void loadPhoneNumbers() {
	    Cursor cursorID = getActivity().getContentResolver().query(contactUri,new String[]{ContactsContract.Contacts._ID},null, null, null);
	    if(cursorID != null) {
	        if (cursorID.moveToFirst())
	            contactId = cursorID.getString(cursorID.getColumnIndex(ContactsContract.Contacts._ID));
	        // Closed before the phone query so only one cursor is open at a time.
	        cursorID.close();
	    
	        AppLog.debugFor(getActivity(), "Contact ID: " +contactId);
	        // Using the contact ID now we will get contact phone number
	        Cursor cursorPhone = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
	                 
	                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
	                 
	                ContactsContract.CommonDataKinds.Phone.CONTACT_ID +" = ? ",new String[]{contactId}, null);
	         
	        if(cursorPhone != null) {
	            int phoneNumberIndex = cursorPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
	            phoneNumbers.clear();
	            if (cursorPhone.moveToFirst()) {
	                while (!cursorPhone.isAfterLast()) {
	                    String number = cursorPhone.getString(phoneNumberIndex);
	                    
	                    phoneNumbers.add(number); //add the phone numbers in a list
	                     
	                    cursorPhone.moveToNext();
	                }
	                phoneInput.setEnabled(true);
	    			phoneInput.setFocusable(true);
	    			phoneInput.setFocusableInTouchMode(true);
	                if(phoneNumbers.size() <= 0)
	                	phoneInput.setText("");
	                else if(phoneNumbers.size() == 1)
	                	phoneInput.setText(phoneNumbers.get(0).replaceAll("[^\\p{Digit}+]+",""));
	                else
	                   showPhoneNumberPicker(phoneNumbers);
	            }
	            else
	            	phoneInput.setText("");
	            cursorPhone.close();
	        }
	    }
	 }
	
	/**
	 * Queries all columns of the picked contact and uses its DISPLAY_NAME; if no row comes back,
	 * the name field is left unchanged.
	 */
	private void loadContactName(){
		Cursor cursor = getActivity().getContentResolver().query(contactUri, null, null, null, null);
	    String contactName=null;
	    if (cursor != null) {
	      if (cursor.moveToFirst()) {
	        contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
	        AppLog.debugFor(getActivity(), "Contact Name: " + contactName);
	        fullNameInput.setEnabled(true);
	        fullNameInput.setFocusable(true);
	        fullNameInput.setFocusableInTouchMode(true);
	        fullNameInput.setText(contactName);
	      }
	      cursor.close();
	    }
	}
	
	/**
	 * Lists the numbers as stored; choosing one applies the same digit-and-plus filter as a single
	 * number and dismisses the dialog. The dialog cannot be cancelled by back or outside taps, so
	 * only Cancel or a choice closes it, and Cancel leaves the phone field as it was.
	 */
	private void showPhoneNumberPicker(final ArrayList<String> phoneNumbers){
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
		final View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_select_pic, null);
	    builder.setView(view);
	    builder.setCancelable(false);
	    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int which) {
	    		try {
	    			dialog.cancel();
	    		} catch (Exception e) {
	    			e.printStackTrace();
	    		}
	    	}
	    });
	    ListView optionListView = (ListView) view.findViewById(R.id.listView1);
	    optionListView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, phoneNumbers));
	    final android.support.v7.app.AlertDialog dialog = builder.create();
	    dialog.setCanceledOnTouchOutside(false);
	    dialog.show();
	    optionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    	public void onItemClick(AdapterView<?> parent, View v,int pos, long id) {
	    		phoneInput.setText(phoneNumbers.get(pos).replaceAll("[^\\p{Digit}+]+",""));
	    		dialog.dismiss();
	    	}
	    });
	}
	
	@Override
	public void onClick(View v) {
		if(v == fullNameInput){
			if (fullNameInput.getText().toString().trim().length() == 0) 
		    	showFetchContactsDialog(getResources().getString(R.string.fetch_contacts));
		    
		}else if(v == phoneInput){
			 showFetchContactsDialog(getResources().getString(R.string.fetch_contacts));
		}
	}
	
	/**
	 * Yes opens the picker through the same permission path as the field icons; No makes both
	 * fields editable and focusable for manual entry. Exceptions in either button are printed and
	 * otherwise ignored.
	 */
	private void showFetchContactsDialog(String dialogTitle){
		ContextThemeWrapper cw = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(cw);
	    builder.setCancelable(false);
	    builder.setInverseBackgroundForced(true);
	    builder.setMessage(dialogTitle).setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int which) {
	    		try {
	    			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	            		if (hasContactPermission()) 
	            			startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), 2);
	    			} else 
	            		startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), 2);
	    		} catch (Exception e) {
	    			e.printStackTrace();
	    		}
	    	}
	    }).setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int which) {
	    		try {
	    			fullNameInput.setEnabled(true);
	    			fullNameInput.setFocusable(true);
	    			fullNameInput.setFocusableInTouchMode(true);
	    			phoneInput.setEnabled(true);
	    			phoneInput.setFocusable(true);
	    			phoneInput.setFocusableInTouchMode(true);
	    			dialog.cancel();
	    		} catch (Exception e) {
	    			e.printStackTrace();
	    		}
	    	}
	    });
	    android.support.v7.app.AlertDialog dialog = builder.create();
	    dialog.show();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		helper.checkStoragePermission(getActivity());
	}	
}

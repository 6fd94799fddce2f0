/*
 * Collects an emergency contact's name and phone number, either typed in or picked from the device
 * contacts, and hands them to a registered Callback. Tapping the right-hand icon of either field,
 * or answering yes to the prompt shown when the empty name field is clicked, checks READ_CONTACTS
 * on Android M and later and opens the contact picker with request code 2. onActivityResult then
 * reads the picked contact's display name and phone numbers through the content resolver. One
 * number fills the phone field directly, and several open a chooser. Text edits drive the
 * callback's setButtonEnabled, and submit validates both fields before sending a DeviceDetails as
 * step 3.
 */
package com.sysaLor.halo.setupHome;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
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

import com.sysaLor.halo.R;
import com.sysaLor.halo.model.DeviceDetails;
import com.sysaLor.halo.util.PhoneNumberFormatter;
import com.sysaLor.halo.util.HaloUtils;
import com.sysaLor.halo.util.AppLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EmergencyContactFragment extends Fragment
		implements TextWatcher, View.OnClickListener {
	private EmergencyContactFragment.Callback listener;
	private EditText phoneField, fullNameField;
	/**
	 * Result object reused across submits; only submit writes to it.
	 */
	private DeviceDetails contact;
	private HaloUtils dialogHelper;
	/**
	 * Filled by loadPhoneNumbers from the picked contact's _ID row and used as the selection
	 * argument of the phone query; it keeps its previous value if that row is missing.
	 */
	private String contactId;
	/**
	 * Set from the picker result before loadContactName and loadPhoneNumbers run, since both query
	 * it.
	 */
	private Uri contactUri;
	/**
	 * Cleared and refilled on each pick, and passed to showPhoneChooser's adapter.
	 */
	private ArrayList<String> phoneNumbers;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		contact = new DeviceDetails();
		dialogHelper = new HaloUtils(getActivity());
		phoneNumbers = new ArrayList<>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.emergency_contact, null);
		// Only takes effect if setListener was called before the view is created; the initial
		// state passed is true, the same value onTextChanged uses while a field is blank.
		if (this.listener != null) {
			this.listener.setButtonEnabled(true);
		}
		fullNameField = (EditText) view.findViewById(R.id.emergency_full_name);
		fullNameField.setOnClickListener(this);
		fullNameField.addTextChangedListener(this);
		fullNameField.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The right compound drawable acts as a button that opens the contact picker
				final int contactImageIndex = 2;
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// A release counts as an icon tap only when its x lies within the icon's width
					// of the field's right edge, for example x of at least 936 when getRight is
					// 1000 and the icon is 64 wide.
					if (event.getRawX() >= (fullNameField.getRight()
							- fullNameField.getCompoundDrawables()[contactImageIndex]
							.getBounds().width())) {
						// Runtime permission applies only from M on; when checkContactsPermission
						// returns false it has already requested the permission, and
						// onRequestPermissionsResult opens the picker once it is granted.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							if (checkContactsPermission()) {
								Intent contactPickerIntent =
										new Intent(Intent.ACTION_PICK,
												ContactsContract.Contacts.CONTENT_URI);
								EmergencyContactFragment.this.startActivityForResult(contactPickerIntent, 2);
							}
						} else {
							Intent contactPickerIntent =
									new Intent(Intent.ACTION_PICK,
											ContactsContract.Contacts.CONTENT_URI);
							EmergencyContactFragment.this.startActivityForResult(contactPickerIntent, 2);
						}
						// Consuming the icon tap keeps it from also reaching the field; other
						// touches return false and get normal handling.
						return true;
					}
				}
				return false;
			}
		});
		phoneField = (EditText) view.findViewById(R.id.phone_no);
		phoneField.addTextChangedListener(this);
		phoneField.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Same icon-tap rule as the name field, applied to the phone field.
				final int contactImageIndex = 2;
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (event.getRawX() >= (phoneField.getRight()
							- phoneField.getCompoundDrawables()[contactImageIndex].getBounds().width())) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							if (checkContactsPermission()) {
								Intent contactPickerIntent =
										new Intent(Intent.ACTION_PICK,
												ContactsContract.Contacts.CONTENT_URI);
								EmergencyContactFragment.this.startActivityForResult(contactPickerIntent, 2);
							}
						} else {
							Intent contactPickerIntent =
									new Intent(Intent.ACTION_PICK,
											ContactsContract.Contacts.CONTENT_URI);
							EmergencyContactFragment.this.startActivityForResult(contactPickerIntent, 2);
						}
						return true;
					}
				}
				return false;
			}
		});
		// The formatter is attached only when country_code equals "US", ignoring case; other
		// countries keep unformatted input.
		if (getArguments() != null && getArguments().containsKey("country_code")) {
			if (getArguments().getString("country_code")
					.equalsIgnoreCase("US")) {
				PhoneNumberFormatter addLineNumberFormatter = new PhoneNumberFormatter(
						new WeakReference<EditText>(phoneField), phoneField);
				phoneField.addTextChangedListener(addLineNumberFormatter);
			}
		}

		// Prefill applies only under EmergencyContactActivity, and each field is made editable
		// only when its own argument key is present.
		if (getActivity() instanceof EmergencyContactActivity) {
			if (getArguments() != null) {
				if (getArguments().containsKey("emergencyName")) {
					fullNameField.setText(getArguments().getString("emergencyName"));
					fullNameField.setEnabled(true);
					fullNameField.setFocusable(true);
					fullNameField.setFocusableInTouchMode(true);
				}
				if (getArguments().containsKey("emergencyNumber")) {
					phoneField.setText(getArguments().getString("emergencyNumber"));
					phoneField.setEnabled(true);
					phoneField.setFocusable(true);
					phoneField.setFocusableInTouchMode(true);
				}
			}
		} else if (getActivity() instanceof AboutYourHome) {
		}
		return view;
	}

	/**
	 * The dialog can't be closed by back or an outside touch, so it ends only through Cancel or a
	 * row choice.
	 */
	private void showPhoneChooser(final ArrayList<String> numbers) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View customTitle = getActivity().getLayoutInflater().inflate(R.layout.dialog_select_pic, null);
		builder.setView(customTitle);
		builder.setCancelable(false);
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				try {
					dialog.cancel();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		final ListView listView = (ListView) customTitle.findViewById(R.id.listView1);
		listView.setAdapter(new ArrayAdapter<>(getActivity(),
				android.R.layout.simple_list_item_1,
				numbers));
		final AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Keeps only digits and '+', so "(555) 123-4567" becomes "5551234567".
				phoneField.setText(numbers.get(position).replaceAll("[^\\p{Digit}+]+", ""));
				dialog.dismiss();
			}
		});

	}

	/**
	 * Checks run in order: blank phone, blank name, then fewer than 8 digits or '+' after
	 * stripping. Each failure shows an alert and sends nothing. "555-1234" strips to "5551234", 7
	 * characters, and is rejected. On success the trimmed name goes into setThumbnail and the
	 * trimmed phone, still with any formatting, into setImageUrl.
	 */
	public void submit() {
		if (phoneField.getText().toString().trim().length() <= 0) {
			dialogHelper.showAlertDialog(getResources().
					getString(R.string.enter_valid_phone_no), getActivity());
		} else if (fullNameField.getText().toString().trim().length() <= 0) {
			dialogHelper.showAlertDialog(getResources().
					getString(R.string.enter_emergency_contact), getActivity());
		} else if (phoneField.getText().toString().length() > 0 &&
				phoneField.getText().toString()
						.replaceAll("[^\\p{Digit}+]+", "")
						.length() < 8) {
			dialogHelper.showAlertDialog(getResources().getString(R.string.enter_valid_phone_no),
					getActivity());
		} else {
			if (fullNameField.getText().toString().trim().length() <= 0) {
				contact.setThumbnail("-1");
			} else {
				contact.setThumbnail(fullNameField.getText().toString().trim());
			}
			if (phoneField.getText().toString().trim().length() <= 0) {
				contact.setImageUrl("-1");
			} else {
				contact.setImageUrl(phoneField.getText().toString().trim());
			}


			// Nothing is sent when no listener is set.
			if (listener != null) listener.onHomeSetupResult(3, contact);
		}
	}


	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// nothing to do here
	}

	/**
	 * Registered on both fields, so it reads both fields instead of s. It passes true while either
	 * field is blank and false only when both hold non-blank text. A blank name also makes the
	 * name field non-focusable, so the next tap goes to onClick and shows the contacts prompt
	 * instead of focusing.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (fullNameField.getText().toString().trim().length() <= 0) {
			if (listener != null) {
				listener.setButtonEnabled(true);
			}
			fullNameField.setFocusable(false);
			fullNameField.setFocusableInTouchMode(false);
		} else {
			if (phoneField.getText().toString().trim().length() <= 0) {
				if (listener != null) {
					listener.setButtonEnabled(true);
				}
			} else {
				if (listener != null) {
					listener.setButtonEnabled(false);
				}
			}
		}
	}


	@Override
	public void afterTextChanged(Editable s) {
		// nothing to do here
	}


	/**
	 * The name field shows the prompt only while it is blank.
	 */
	@Override
	public void onClick(View v) {
		if (v == fullNameField) {
			if (fullNameField.getText().toString().trim().length() == 0) {
				showContactsPrompt(getResources().getString(R.string.fetch_contacts));
			}
		} else if (v == phoneField) {
			showContactsPrompt(getResources().getString(R.string.fetch_contacts));
		}


	}
	public void setListener(EmergencyContactFragment.Callback listener) {
		this.listener = listener;
	}

	/**
	 * Implemented by the host, which receives the finished step number and the collected
	 * DeviceDetails.
	 */
	public interface Callback {
		public void onHomeSetupResult(final int step, final DeviceDetails response);
		public void setButtonEnabled(boolean enabled);
	}


	/**
	 * Yes follows the same permission path as the icon tap before opening the picker. No makes
	 * both fields enabled and focusable again, undoing the non-focusable state set in
	 * onTextChanged, so the user can type by hand.
	 */
	private void showContactsPrompt(String msg) {
		ContextThemeWrapper contextWrapper = new ContextThemeWrapper(getActivity(),
				android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
		AlertDialog.Builder dialog = new AlertDialog.Builder(contextWrapper);
		dialog.setCancelable(false);
		dialog.setInverseBackgroundForced(true);
		dialog.setMessage(msg)
				.setPositiveButton(getResources().getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								try {

									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
										if (checkContactsPermission()) {
											Intent contactPickerIntent =
													new Intent(Intent.ACTION_PICK,
															ContactsContract.Contacts.CONTENT_URI);
											EmergencyContactFragment.this.startActivityForResult(contactPickerIntent, 2);

										}
									} else {
										Intent contactPickerIntent =
												new Intent(Intent.ACTION_PICK,
														ContactsContract.Contacts.CONTENT_URI);
										EmergencyContactFragment.this.startActivityForResult(contactPickerIntent, 2);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}).setNegativeButton(getResources().getString(R.string.no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								try {
									fullNameField.setEnabled(true);
									fullNameField.setFocusable(true);
									fullNameField.setFocusableInTouchMode(true);
									phoneField.setEnabled(true);
									phoneField.setFocusable(true);
									phoneField.setFocusableInTouchMode(true);
									dialog.cancel();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
		final AlertDialog alertDialog = dialog.create();
		alertDialog.show();
	}

	/**
	 * Only request code 2 with RESULT_OK is read, so a cancelled pick leaves the fields as they
	 * were. The permission is checked again on M and later; if it is missing, a new request is
	 * made and this pick is not read.
	 */
	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);

		switch (reqCode) {
			case (2):
				if (resultCode == getActivity().RESULT_OK) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						if (checkContactsPermission()) {
							AppLog.debugFor(getActivity(), "Response: " + data.toString());
							contactUri = data.getData();
							loadContactName();
							loadPhoneNumbers();

						}
					} else {
						AppLog.debugFor(getActivity(), "Response: " + data.toString());
						contactUri = data.getData();
						loadContactName();
						loadPhoneNumbers();
					}
				}
				break;
		}
	}

	/**
	 * Two queries are made: first the _ID behind the picked contact URI, then every phone row with
	 * that CONTACT_ID. No rows clears the field, one row fills it, and several open the chooser.
	 */
	private void loadPhoneNumbers() {

		final Cursor cursor = getActivity().getContentResolver().query(contactUri,
				new String[]{ContactsContract.Contacts._ID}, null,
				null, null);

		if (cursor.moveToFirst()) {
			contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
		}
		cursor.close();


		AppLog.debugFor(getActivity(), "Contact ID: " + contactId);

		final Cursor phones = getActivity().getContentResolver()
				.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
						ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ? ", new String[]{contactId}, null);

		final int numberIdx = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
		String selectedPhone;
		// Needed because the list is reused across picks.
		phoneNumbers.clear();
		if (phones.moveToFirst()) {
			while (!phones.isAfterLast()) {
				selectedPhone = phones.getString(numberIdx).replaceAll("[^\\p{Digit}+]+", "");
				// Numbers are stripped to digits and '+' first, then cut to their last 10
				// characters, so formatting characters do not count toward the limit. For example,
				// "+1 (555) 123-4567" becomes "+15551234567" and then "5551234567".
				if (selectedPhone.length() > 10) {
					// Cuts to the last 10 characters of the stripped number.
					selectedPhone = selectedPhone.substring(selectedPhone.length() - 10);
				}
				phoneNumbers.add(selectedPhone);
				phones.moveToNext();
			}
			phoneField.setEnabled(true);
			phoneField.setFocusable(true);
			phoneField.setFocusableInTouchMode(true);

			if (phoneNumbers.size() <= 0) {
				phoneField.setText("");
			} else if (phoneNumbers.size() == 1) {
				phoneField.setText(phoneNumbers.get(0).
						replaceAll("[^\\p{Digit}+]+", ""));
			} else {
				showPhoneChooser(phoneNumbers);
			}

		} else {
			phoneField.setText("");
		}
		phones.close();
	}

	/**
	 * Reads the display-name column of the first row behind the picked URI; with no row the name
	 * field is left unchanged.
	 */
	private void loadContactName() {
		Cursor cursor = getActivity().getContentResolver().query(contactUri, null, null, null, null);
		if (cursor.moveToFirst()) {
			int idDisplayName = cursor
					.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
			String name = cursor.getString(idDisplayName);
			AppLog.debugFor(getActivity(), "Contact Name: " + name);
			fullNameField.setEnabled(true);
			fullNameField.setFocusable(true);
			fullNameField.setFocusableInTouchMode(true);
			fullNameField.setText(name);
		}
		cursor.close();
	}

	/**
	 * The negative button has no listener, so it only closes the dialog.
	 */
	private void showDialog(String msg, String posBtn, String negBtn,
	                        DialogInterface.OnClickListener posListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(msg).setPositiveButton(posBtn, posListener).setNegativeButton(negBtn, null).create().show();
	}


	/**
	 * Returns true only when READ_CONTACTS is already granted. Otherwise it requests it with code
	 * 5 and returns false, so callers skip opening the picker and onRequestPermissionsResult
	 * continues the flow.
	 */
	private boolean checkContactsPermission() {
		final int READ = android.support.v4.content.PermissionChecker.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS);

		List<String> permissions = new ArrayList<>();
		if (READ != PackageManager.PERMISSION_GRANTED) {
			permissions.add(Manifest.permission.READ_CONTACTS);
		}

		if (!permissions.isEmpty()) {
			requestPermissions(permissions.toArray(new String[permissions.size()]), 5);
		} else {
			return true;
		}

		return false;
	}


	/**
	 * The map starts with READ_CONTACTS as granted and is overwritten by the real results. Empty
	 * grantResults, as when the request is interrupted, changes nothing. A grant opens the picker
	 * right away. A denial offers OK to ask again when a rationale is due. Otherwise it offers a
	 * shortcut to this package's settings page.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
		switch (requestCode) {
			case 5: {
				Map<String, Integer> perms = new HashMap<>();
				perms.put(Manifest.permission.READ_CONTACTS, PackageManager.PERMISSION_GRANTED);

				if (grantResults.length > 0) {
					for (int i = 0; i < permissions.length; i++)
						perms.put(permissions[i], grantResults[i]);
					// Check for READ
					if (perms.get(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {

						Intent contactPickerIntent =
								new Intent(Intent.ACTION_PICK,
										ContactsContract.Contacts.CONTENT_URI);
						EmergencyContactFragment.this.startActivityForResult(contactPickerIntent, 2);

					} else {
						if (shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {
							showDialog(getResources().getString(R.string.error_read_contact_permission),
									getResources().getString(R.string.ok),
									getResources().getString(R.string.cancel),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											AppLog.warn("permission dialog", "request perm settings which was clicked : " + which);
											checkContactsPermission();
										}

									});
						} else {
							showDialog(getResources().getString(R.string.error_read_contact_permission),
									getResources().getString(R.string.go_to_settings_small),
									getResources().getString(R.string.cancel),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											AppLog.warn("permission dialog", "request perm settings which was clicked : " + which);
											Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
											Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
											intent.setData(uri);
											EmergencyContactFragment.this.startActivityForResult(intent, 6);
										}
									});
						}
					}
				}

			}
		}

	}
	/**
	 * Also runs whenever the picker or the settings screen covers this screen, since starting
	 * another activity pauses this one.
	 */
	@Override
	public void onPause() {
		super.onPause();
		dialogHelper.checkStoragePermission(getActivity());
	}

}

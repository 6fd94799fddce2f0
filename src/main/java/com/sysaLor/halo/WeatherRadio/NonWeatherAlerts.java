/*
 * Lets the user choose which non-weather alert types are enabled, keeping the choices as two
 * strings of '0'/'1' characters that arrive in and leave through the intent extras "weatherRadio1"
 * and "weatherRadio2". onCreate sets up the toolbar, then initViews seeds the bit strings, loads a
 * flat item list, marks it from secondBinary and builds grouped list rows that consume that flat
 * list in order. Child clicks and the select-all dialog flip both an item's selected flag and the
 * matching character of secondBinary, and set changed. Saving converts both strings to numbers,
 * publishes them for every topic, and after five seconds returns the strings as the activity
 * result.
 */
package com.sysaLor.halo.WeatherRadio;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.sysaLor.halo.R;
import com.sysaLor.halo.adapter.NotificationListAdapter;
import com.sysaLor.halo.model.ItemGroup;
import com.sysaLor.halo.model.ListItem;
import com.sysaLor.halo.util.HaloCommandSender;
import com.sysaLor.halo.util.HaloUtils;
import com.sysaLor.halo.util.AppLog;
import com.sysaLor.halo.halotutorials.WeatherRadioNotiTutorial;

import java.util.ArrayList;
import java.util.List;

public class NonWeatherAlerts extends AppCompatActivity implements View.OnClickListener {

	/**
	 * Header rows from buildGroups; each holds ListItems whose selected flags track characters of
	 * secondBinary.
	 */
	private ArrayList<ItemGroup> groups = new ArrayList<>();
	private HaloUtils uiHelper;
	/**
	 * Running count of selected children, compared with 28 to pick the select/deselect label; the
	 * select-all dialog pins it to 28 or 0.
	 */
	private int selectedCount = 0;
	private TextView saveButton, selectAllButton, helpButton;
	/**
	 * Bit strings indexed by an item's subtitle; this screen edits only secondBinary, while
	 * firstBinary is passed through to saving.
	 */
	private StringBuilder firstBinary, secondBinary;
	private HaloCommandSender store;
	private NotificationListAdapter adapter;
	/**
	 * Flat list from temp_child_array; restoreSelections sets its flags and buildGroups removes
	 * entries from the front as it consumes them.
	 */
	private ArrayList<ListItem> items = new ArrayList<>();
	private ExpandableListView notificationList;
	/**
	 * Starts true and is cleared in initViews as soon as any child is found unselected.
	 */
	private boolean allSelected = true;
	private List<String> topicList;
	/**
	 * Set by every toggle or select-all confirmation; the toolbar back arrow checks it to offer
	 * the unsaved-changes dialog.
	 */
	private boolean changed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		uiHelper = new HaloUtils(this);
		uiHelper.initLanguage();
		setContentView(R.layout.other_notifications);
		// Keeps the display on while this screen is in front.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setupToolbar();
		initViews();
	}

	public void setupToolbar() {
		saveButton = (TextView) findViewById(R.id.right_title);
		saveButton.setText(getResources().getString(R.string.save));
		saveButton.setOnClickListener(this);
		Toolbar appToolbar = (Toolbar) findViewById(R.id.app_bar);
		appToolbar.setTitleTextColor(Color.WHITE);
		appToolbar.setTitleTextAppearance(this, R.style.ToolbarTitleSmall13);
		appToolbar.setNavigationIcon(R.drawable.top_back_arrow);
		setSupportActionBar(appToolbar);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			// offset the toolbar below the status bar
			appToolbar.setPadding(0, uiHelper.getStatusBarHeight(this), 0, 0);
		}
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		appToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With pending changes the user must choose Save or Discard; otherwise the screen
				// simply goes back.
				if (changed) {
					showUnsavedDialog();
				} else
					onBackPressed();
			}
		});
		getSupportActionBar().setTitle(getResources().getString(R.string.non_weather_noti));
	}

	private void initViews() {
		// objects of builder for evaluating binary values
		firstBinary = new StringBuilder(32);
		secondBinary = new StringBuilder(32);
		for (int i = 0; i < 32; i++)
			firstBinary.append(0);
		for (int i = 0; i < 32; i++)
			secondBinary.append(0);

		store = new HaloCommandSender();
		topicList = new ArrayList<>();
		topicList = getIntent().getStringArrayListExtra("topicList");
		if (getIntent().hasExtra("weatherRadio1") && getIntent().getStringExtra("weatherRadio1") != null) {
			firstBinary.setLength(0);
			// The builder is replaced by the extra's text, so its length follows the incoming
			// string rather than the 32 seeded above.
			firstBinary = new StringBuilder(getIntent().getStringExtra("weatherRadio1"));
		}
		if (getIntent().hasExtra("weatherRadio2") && getIntent().getStringExtra("weatherRadio2") != null) {
			secondBinary.setLength(0);
			secondBinary = new StringBuilder(getIntent().getStringExtra("weatherRadio2"));
		}
		// help and select-all buttons
		helpButton = (TextView) findViewById(R.id.help);
		helpButton.setOnClickListener(this);
		selectAllButton = (TextView) findViewById(R.id.select_all);
		selectAllButton.setOnClickListener(this);
		// The order matters: restoreSelections marks the flat items, and buildGroups then copies
		// those flags into the grouped children in list order.
		loadTempItems();
		restoreSelections();
		groups = buildGroups();
		// The break leaves only the inner loop, but once allSelected is false nothing sets it back
		// to true, so the result is the same.
		for (int i = 0; i < groups.size(); i++) {
			for (int j = 0; j < groups.get(i).items.size(); j++) {
				if (!groups.get(i).items.get(j).selected) {
					allSelected = false;
					break;
				}
			}
		}

		if (allSelected) {
			selectAllButton.setText(getResources().getString(R.string.deselect_all));
		} else {
			selectAllButton.setText(getResources().getString(R.string.select_all));
		}

		notificationList = (ExpandableListView) findViewById(R.id.weather_radio_other_notifications);
		adapter = new NotificationListAdapter(this, notificationList, groups);
		notificationList.setAdapter(adapter);
		notificationList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			// Kept across expansions so that opening one group collapses the one opened before it,
			// leaving at most one group expanded.
			int previousGroup = -1;

			@Override
			public void onGroupExpand(int groupPosition) {
				if (previousGroup != -1 && !(groupPosition == previousGroup)) {
					notificationList.collapseGroup(previousGroup);
				}
				previousGroup = groupPosition;
			}
		});
		notificationList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				AppLog.warn("Group position :: " + groupPosition, " &&   Child position :: " + childPosition);
				changed = true;
				// The child's subtitle holds its bit index, so a child with subtitle "5" writes
				// secondBinary character 5, '0' when deselecting and '1' when selecting.
				if (groups.get(groupPosition).items.get(childPosition).selected) {
					groups.get(groupPosition).items.get(childPosition).selected = false;
					selectedCount--;
					AppLog.info("counter on click minus", selectedCount + " ");
					groups.get(groupPosition).setVisible(false);
					AppLog.warn("index of", groups.get(groupPosition).items.get(childPosition).getSubtitle() + " ");
					secondBinary.setCharAt(Integer.parseInt(groups.get(groupPosition).items.get(childPosition).getSubtitle()), '0');
					AppLog.warn("binaryStringRadioEvent2 groupPosition == 20", secondBinary.toString() + " ");
				} else {
					groups.get(groupPosition).items.get(childPosition).selected = true;
					selectedCount++;
					AppLog.info("counter on click plus", selectedCount + " ");
					groups.get(groupPosition).setVisible(true);
					AppLog.warn("index of", groups.get(groupPosition).items.get(childPosition).getSubtitle() + " ");
					secondBinary.setCharAt(Integer.parseInt(groups.get(groupPosition).items.get(childPosition).getSubtitle()), '1');
					AppLog.warn("binaryStringRadioEvent2", secondBinary.toString() + " ");
				}
				// 28 matches the number of positions, 2 through 29, that the select-all dialog
				// sets.
				if (selectedCount == 28) {
					selectAllButton.setText(getResources().getString(R.string.deselect_all));
				} else {
					selectAllButton.setText(getResources().getString(R.string.select_all));
				}
				// If any child of the group is still selected, the group is marked visible again,
				// so setVisible(false) above only lasts when the last selected child is cleared.
				for (int i = 0; i < groups.get(groupPosition).items.size(); i++) {
					if (groups.get(groupPosition).items.get(i).selected) {
						groups.get(groupPosition).setVisible(true);
						AppLog.info("all selected false", "all selected false");
						break;
					}
				}
				adapter.notifyDataSetChanged();
				// Returning true tells the list that the click was handled.
				return true;
			}
		});
	}

	@Override
	public void onClick(View view) {
		if (view == saveButton) {
			AppLog.info("binary value first 32", firstBinary.toString() + " integer : " + uiHelper.binaryToLong(firstBinary.toString()));
			AppLog.info("binary value last 32", secondBinary.toString() + " integer : " + uiHelper.binaryToLong(secondBinary.toString()));
			saveSettings();
		} else if (view == selectAllButton) {
			// The button's current label decides which question is asked, and the dialog's Yes
			// handler reads the same label to decide whether to select or clear.
			if (selectAllButton.getText().toString().trim()
					.equalsIgnoreCase(getResources().getString(R.string.select_all))) {
				showConfirmDialog(getResources().getString(R.string.sure_selectall), this);
			} else {
				showConfirmDialog(getResources().getString(R.string.sure_deselectall), this);
			}
		} else if (view == helpButton) {
			startActivity(new Intent(NonWeatherAlerts.this, WeatherRadioNotiTutorial.class));
		}
	}

	/**
	 * Shows a non-cancelable Yes/No dialog; Yes flips the label, every child flag, the group
	 * enabled/visible/selectable states and secondBinary positions 2 to 29, then refreshes the
	 * list.
	 */
	public void showConfirmDialog(String alert, Context context) {
		ContextThemeWrapper tworks = new ContextThemeWrapper(context,
				android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
		AlertDialog.Builder adb = new AlertDialog.Builder(tworks);
		adb.setCancelable(false);
		adb.setInverseBackgroundForced(true);
		adb.setMessage(alert).setPositiveButton(context.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				try {
					dialog.cancel();
					changed = true;
					if (selectAllButton.getText().toString().trim()
							.equalsIgnoreCase(getResources().getString(R.string.select_all))) {
						selectAllButton.setText(getResources().getString(R.string.deselect_all));
						for (int i = 0; i < groups.size(); i++) {
							for (int j = 0; j < groups.get(i).items.size(); j++) {
								groups.get(i).items.get(j).selected = true;
								selectedCount++;
							}
							groups.get(i).setEnabled(true);
							groups.get(i).setVisible(true);
							groups.get(i).setSelectable(true);
						}
						// Only indices 2 to 29 (28 characters) are written; the other characters
						// of secondBinary keep their values.
						for (int i = 2; i < 30; i++) {
							secondBinary.setCharAt(i, '1');
						}
						// Overrides whatever the loop counted, so the counter matches the 28 bits
						// just set.
						selectedCount = 28;
					} else {
						selectAllButton.setText(getResources().getString(R.string.select_all));
						for (int i = 0; i < groups.size(); i++) {
							for (int j = 0; j < groups.get(i).items.size(); j++) {
								groups.get(i).items.get(j).selected = false;
								selectedCount--;
							}
							groups.get(i).setEnabled(false);
							groups.get(i).setVisible(false);
							groups.get(i).setSelectable(false);
						}

						for (int i = 2; i < 30; i++) {
							secondBinary.setCharAt(i, '0');
						}
						// Likewise reset to exactly zero after clearing everything.
						selectedCount = 0;
					}
					adapter.notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).setNegativeButton(context.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				try {
					dialog.cancel();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		AlertDialog alertDialog = adb.create();
		alertDialog.show();

	}

	/**
	 * Pairs each header title with the string array at the same index of child_other_noti_array;
	 * each child entry is split on commas into bit index, title and UI position.
	 */
	public ArrayList<ItemGroup> buildGroups() {
		String[] group = getResources().getStringArray(R.array.header_other_notifications_array);
		ArrayList<ItemGroup> itemGroup = new ArrayList<>();
		String[][] array;
		TypedArray arr = getResources().obtainTypedArray(R.array.child_other_noti_array);
		int n = arr.length();
		array = new String[n][];
		int i = -1;
		while (++i < n) {
			ItemGroup bd = new ItemGroup();
			bd.setTitle(group[i]);
			AppLog.warn("header name ", "" + group[i]);
			ArrayList<ListItem> listItems = new ArrayList<ListItem>();
			int id = arr.getResourceId(i, 0);
			// A slot that is not a resource reference yields id 0, and that group gets an empty
			// child list.
			if (id > 0) {
				array[i] = getResources().getStringArray(id);
				for (int j = 0; j < array[i].length; j++) {
					ListItem listItem = new ListItem();
					String[] subgroup = array[i][j].split(",");
					listItem.setTitle(subgroup[1]);
					AppLog.verbose("position ", subgroup[0] + " ui position " + subgroup[2]);
					listItem.setSubtitle(subgroup[0]);
					listItem.setDescription(subgroup[2]);
					// Each child takes the selected flag of the next flat item and removes it, so
					// the first child overall uses items[0] and the second uses the next entry;
					// once items run out, children stay unselected.
					if (items != null) {
						if (items.size() > 0) {
							AppLog.info("radioEvent01Binary size >0 ", items.get(0).title + " is selected: " + items.get(0).selected);
							if (items.get(0).selected) {
								listItem.selected = true;
								selectedCount++;
								AppLog.info("radioEvent01Binary equals(1) ", items.get(0).title + " ");
								bd.setVisible(true);
							} else
								listItem.selected = false;
							items.remove(0);
						} else {
							listItem.selected = false;
						}
					}
					// The three flags depend on entry order: a matching word sets one flag without
					// clearing the others, while an entry with none of the words clears all three,
					// including flags set by earlier children.
					if (array[i][j].contains(getResources().getString(R.string.watch)))

						bd.setHasWatch(true);
					else if (array[i][j].contains(getResources().getString(R.string.warning)))
						bd.setHasWarning(true);
					else if (array[i][j].contains(getResources().getString(R.string.statement)))
						bd.setHasStatement(true);
					else {
						bd.setHasWatch(false);
						bd.setHasWarning(false);
						bd.setHasStatement(false);
					}
					AppLog.warn("array[i] ", "i = " + i + "j= " + j + " array[i]" + array[i][j]);
					listItems.add(listItem);
				}
			}
			bd.setItems(listItems);
			itemGroup.add(bd);
		}
		// A TypedArray from obtainTypedArray must be recycled after use.
		arr.recycle();// this is required to free up memory since we used obtain
		return itemGroup;
	}

	/**
	 * Parses the same comma-separated format, keeping the bit index as the subtitle and the UI
	 * position as the description; titles are not set here.
	 */
	private void loadTempItems() {
		items.clear();
		String[] subgroup;
		subgroup = getResources().getStringArray(R.array.temp_child_array);

		for (int j = 0; j < subgroup.length; j++) {
			ListItem listItem = new ListItem();
			String[] parts = subgroup[j].split(",");
			AppLog.verbose("position ", parts[0] + " ");
			listItem.setSubtitle(parts[0]);
			listItem.setDescription(parts[2]);
			AppLog.verbose("Ui Position : ", " " + parts[2]);
			items.add(listItem);
		}
	}

	public void restoreSelections() {
		AppLog.info("binaryList size: ", secondBinary.length() + " binaryStringRadioEvent2:  " + secondBinary);
		// Strings of length 0 or 1 are ignored and leave every item unselected.
		if (secondBinary.length() > 0 && secondBinary.length() != 1) {
			for (int i = 0; i < items.size(); i++) {
				// For each item i whose UI position p is below 31, character i of secondBinary
				// sets items[p]; for example, item 4 with description "9" and character 4 equal to
				// '1' marks items[9] selected.
				if (Integer.parseInt(items.get(i).getDescription()) < 31) {
					if (secondBinary.charAt(i) == '1') {
						AppLog.verbose("if 1 true: ", "i-6" + i + " ui position : " + Integer.parseInt(items.get(i).getDescription()) + " name at ui position: "
								+ items.get(Integer.parseInt(items.get(i).getDescription())).getTitle());
						AppLog.info("i - 32", i + " 1");
						items.get(Integer.parseInt(items.get(i).getDescription())).selected = true;
					} else {
						AppLog.verbose("if 0 true: ", "i-6" + i + " ui position : " + Integer.parseInt(items.get(i).getDescription()) + " name at ui position: "
								+ items.get(Integer.parseInt(items.get(i).getDescription())).getTitle());
						AppLog.info("i - 32", i + " 0");
						items.get(Integer.parseInt(items.get(i).getDescription())).selected = false;
					}
				}
			}
		}
	}

	public void saveSettings() {
		// reverse() changes the builders in place, so binaryToLong sees the strings right to left;
		// the second reverse in the delayed task restores the original order before they are
		// returned.
		long longFmValue_32 = uiHelper.binaryToLong(firstBinary.reverse().toString()),
				longFmValue_34 = uiHelper.binaryToLong(secondBinary.reverse().toString());
		// One publish call per topic, each carrying both numeric values.
		for (String topic : topicList)
			store.publishWeatherEvents(topic, longFmValue_32, longFmValue_34);
		AppLog.warn("coming from menu", "coming from menu");
		final ProgressDialog progressDialog = HaloUtils.createProgressDialog(NonWeatherAlerts.this);
		// After five seconds the progress dialog is dismissed, both strings go back to the caller
		// with RESULT_OK, and the activity finishes.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				progressDialog.dismiss();
				Intent result = new Intent();
				result.putExtra("weatherRadio1", firstBinary.reverse().toString());
				result.putExtra("weatherRadio2", secondBinary.reverse().toString());
				setResult(RESULT_OK, result);
				finish();
			}
		}, 5 * 1000);
	}

	/**
	 * Save runs the full saveSettings flow; Discard closes the dialog and goes back without
	 * publishing or setting a result.
	 */
	private void showUnsavedDialog() {
		ContextThemeWrapper tworks = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
		AlertDialog.Builder adb = new AlertDialog.Builder(tworks);
		adb.setCancelable(false);
		adb.setInverseBackgroundForced(true);
		adb.setMessage(getResources().getString(R.string.unsaved_changes))
				.setPositiveButton(getResources().getString(R.string.save), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						try {
							saveSettings();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).setNegativeButton(getResources().getString(R.string.discard), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						try {
							dialog.cancel();
							onBackPressed();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
		AlertDialog alertDialog = adb.create();
		alertDialog.show();
	}
}

/*
 * Lists the actions of one stored rule and lets the user add, edit, enable, disable and delete
 * them. The rule's row id comes from the "idpk" extra. reloadData parses that row's XML into a
 * Profile whose actionList backs the adapter. Every change follows the same cycle: mutate an
 * Action inside profile.actionList, serialise the whole profile into the row with saveProfile,
 * then rebuild profile from the row with reloadData and refresh the list. The editor is chosen by
 * Action.inputType, and all but one share showEditorDialog. The ringtone picker answers through
 * onActivityResult, so its row position is kept in ringtonePosition across activity recreation.
 */
package info.selmevia.autotask;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SwitchCompat;
import android.text.InputType;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The action list of one rule: add, edit, enable and delete its actions. Every change is written
 * to the rule's row at once, because ProfileActivity reloads the rule from the database when this
 * screen returns (request 2).
 */
public class ActionActivity extends AppCompatActivity {

	/**
	 * Request code that onActivityResult matches to tell the ringtone picker's result from others.
	 */
	private static final int REQUEST_PICK_RINGTONE = 1;

	private ActionAdapter adapter;
	private Profile profile;
	private Context mContext = this;
	/**
	 * After each reloadData this is the same list object as profile.actionList. The adapter's
	 * getCount and getView read this field rather than the list handed to ArrayAdapter.
	 */
	private List<Action> actions = new ArrayList<Action>();
	/**
	 * -1 means no rule was passed; onCreate then finishes at once.
	 */
	private int profileId = -1;
	/**
	 * The row loaded for profileId. It is null when the row is missing, and then saveProfile never
	 * writes.
	 */
	private DataProfile dataProfile = null;

	private TextView emptyView;
	private ListView listView;
	private LinearLayout addActionLayout;

	/**
	 * Position of the action whose ringtone picker is open, -1 when none.
	 */
	private int ringtonePosition = -1;

	/**
	 * Writes the dialog's input into the action. Called only when OK is pressed.
	 */
	private interface ValueSetter {
		/**
		 * Choice editors read their selection from dialog.getListView(); view-based editors read
		 * the widgets they captured instead.
		 */
		void set(AlertDialog dialog);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Applied before setContentView so the inflated layout picks up the theme.
		Util.setTheme(mContext);

		Intent i = getIntent();
		if (i != null) {
			this.profileId = i.getIntExtra("idpk", -1);
		}
		// Without a rule id there is nothing to edit. Returning before setContentView means no
		// views or listeners are set up for this finishing activity.
		if (this.profileId == -1) {
			finish();
			return;
		}

		if (savedInstanceState != null) {
			// Restores the row of an open ringtone picker, so a result that arrives after the
			// activity was recreated still reaches its action.
			ringtonePosition = savedInstanceState.getInt("ringtonePosition", -1);
		}

		setContentView(R.layout.activity_action);
		setTitle(getString(R.string.actions));
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		initListView();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("ringtonePosition", ringtonePosition);
	}

	private void initListView() {
		// Loaded before the adapter is built, so its first pass sees the rule's actions.
		reloadData();

		this.emptyView = findViewById(R.id.emptyView);
		this.listView = findViewById(R.id.lvAction);
		this.addActionLayout = findViewById(R.id.addActionLayout);

		addActionLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAddActionDialog();
			}
		});

		// The list shows emptyView whenever the adapter's count is 0.
		this.listView.setEmptyView(emptyView);
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showActionEditor(view, position);
			}
		});
		this.listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				showRowMenu(view, position);
				// Returning true consumes the long click, so the item click listener does not also
				// open an editor.
				return true;
			}
		});

		// Built after reloadData, so actions already holds the rule's list on the first getCount.
		adapter = new ActionAdapter(this, R.layout.action_list_row);
		this.listView.setAdapter(adapter);
	}

	/**
	 * Builds a new Profile from the stored XML. Action objects held from before the call are no
	 * longer part of profile.
	 */
	public void reloadData() {
		// A helper is opened and closed per call; no database handle outlives this method.
		DBHelperProfile dbHelperProfile = new DBHelperProfile(mContext);
		this.dataProfile = dbHelperProfile.getProfile(this.profileId);
		dbHelperProfile.close();

		// If the row is missing, profile stays a new empty Profile, so the list simply shows
		// emptyView.
		this.profile = new Profile(mContext);
		if (this.dataProfile != null) {
			this.profile.fromXmlString(this.dataProfile.xml);
		}
		// Aliasing the list means removing from or adding to profile.actionList changes what the
		// adapter shows.
		this.actions = this.profile.actionList;

		// adapter is still null on the first call from initListView.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Writes this.profile's XML into the rule's row. Nothing is written without a loaded row.
	 */
	private void saveProfile(Context context, DataProfile theDataProfile) {
		if (this.profile != null && theDataProfile != null && context != null) {
			DBHelperProfile dbHelperProfile = new DBHelperProfile(context);
			// The whole profile is serialised, so every pending change to any action in
			// profile.actionList is stored by one call.
			theDataProfile.xml = this.profile.toXmlString();
			dbHelperProfile.updateProfileRecord(theDataProfile);
			dbHelperProfile.close();
		}
	}

	private void showRowMenu(View v, final int position) {
		// Guards against a position that went stale after a delete or reload.
		if (profile == null || position < 0 || position >= profile.actionList.size()) return;

		View anchorView = v;
		// The popup is anchored to the description text when the row has one, otherwise to the row
		// itself.
		if (v != null && v.findViewById(R.id.tvDesc) != null) anchorView = v.findViewById(R.id.tvDesc);
		PopupMenu popup = new PopupMenu(mContext, anchorView);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.menu_action_activity_row, popup.getMenu());

		// Actions without input have nothing to edit.
		Action action = profile.actionList.get(position);
		popup.getMenu().findItem(R.id.action_edit).setVisible(action.inputType != Action.INPUT_TYPE_NONE);

		// Kept so the Edit item can pass the row on to showActionEditor.
		final View row = v;
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				int id = item.getItemId();
				if (id == R.id.action_edit) {
					showActionEditor(row, position);
					return true;
				} else if (id == R.id.action_delete) {
					// The delete is saved first, then reloadData rebuilds profile from the stored
					// XML.
					doDeleteAction(position);
					reloadData();
					return true;
				}
				return false;
			}
		});
		popup.show();
	}

	private void doDeleteAction(int position) {
		if (profile != null && position >= 0 && position < profile.actionList.size()) {
			profile.actionList.remove(position);
			saveProfile(mContext, dataProfile);
		}
	}

	private void showAddActionDialog() {
		// The list of available actions is built only once and then cached in the static BGService
		// field for later dialogs.
		if (BGService.availableActionCodeList == null) {
			BGService.availableActionCodeList = Action.getAvailableActionList(mContext);
		}

		String title = getString(R.string.actions) + " (" + getString(R.string.multiple_select) + ")";

		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Without a loaded row nothing could be saved, so the picked actions are dropped.
				if (profile == null || dataProfile == null) return;

				AlertDialog dd = (AlertDialog) dialog;
				ExpandableListView list = (ExpandableListView) dd.findViewById(R.id.lvMain);
				SparseBooleanArray checked = list.getCheckedItemPositions();
				if (checked == null) return;

				boolean duplicated = false;
				for (int i = 0; i < checked.size(); i++) {
					// The array can hold false entries for rows that were checked and then
					// unchecked, so those are skipped.
					if (!checked.valueAt(i)) continue;

					// Checked rows are matched back to their action code by display text.
					String text = list.getAdapter().getItem(checked.keyAt(i)).toString();
					// Stops at the first entry whose text matches; entries later in the list with
					// the same text are never added.
					for (int k = 0; k != BGService.availableActionCodeList.size(); k++) {
						AdvanceSelectData data = BGService.availableActionCodeList.get(k);
						if (data.text.equals(text)) {
							Action newAction = new Action();
							newAction.prepareAction(data.code, true);
							// Each false return from addAction sets a flag, and one duplicated
							// toast is shown after all picks are processed.
							if (!profile.addAction(newAction)) {
								duplicated = true;
							}
							break;
						}
					}
				}

				// All picks are saved in one write and then reloaded, whether or not any were
				// added.
				saveProfile(mContext, dataProfile);
				reloadData();

				if (duplicated) {
					Toast.makeText(mContext, getString(R.string.action_editor_duplicated), Toast.LENGTH_SHORT).show();
				}
			}
		};

		DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		};

		DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		};

		ArrayList<String> groupNames = Action.getGroupStringList(mContext);
		Util.showOkCancelDialogWithSingleChoiceWithSelected_grouping(mContext, title, getString(R.string.ok), getString(R.string.cancel),
				okListener, cancelListener, dismissListener, BGService.availableActionCodeList, groupNames, "", true);
	}

	/**
	 * Opens the editor that fits the action's input type. Actions without input show the row menu
	 * instead.
	 */
	private void showActionEditor(View row, int position) {
		if (profile == null || position < 0 || position >= profile.actionList.size()) return;

		Action action = profile.actionList.get(position);
		// Numeric and percent values both get the number keyboard; floating-point values also
		// allow a decimal point.
		switch (action.inputType) {
		case Action.INPUT_TYPE_NUM:
		case Action.INPUT_TYPE_PERCENT:
			showTextEditor(action, InputType.TYPE_CLASS_NUMBER, "");
			break;
		case Action.INPUT_TYPE_FP:
			showTextEditor(action, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, "");
			break;
		case Action.INPUT_TYPE_IMAGE:
			showTextEditor(action, InputType.TYPE_CLASS_TEXT, getString(R.string.action_editor_image_path));
			break;
		case Action.INPUT_TYPE_STRING:
		case Action.INPUT_TYPE_TTS:
		case Action.INPUT_TYPE_FILE:
		case Action.INPUT_TYPE_CUSTOM_INTENT:
			showTextEditor(action, InputType.TYPE_CLASS_TEXT, "");
			break;
		case Action.INPUT_TYPE_STRING2:
			showTwoTextEditor(action);
			break;
		case Action.INPUT_TYPE_BOOLEAN:
			showBooleanEditor(action);
			break;
		case Action.INPUT_TYPE_SPECIAL_SET:
			showRingerModeEditor(action);
			break;
		case Action.INPUT_TYPE_PHONE_RINGTONE:
		case Action.INPUT_TYPE_ALERT_RINGTONE:
		case Action.INPUT_TYPE_NOTIFICATION_RINGTONE:
			showRingtonePicker(action, position);
			break;
		case Action.INPUT_TYPE_APPS:
			showAppEditor(action);
			break;
		case Action.INPUT_TYPE_TOAST_MESSAGE:
			showToastEditor(action);
			break;
		case Action.INPUT_TYPE_NOTIFICATION_MESSAGE:
			showNotificationEditor(action);
			break;
		default:
			// Input types with no editor, such as INPUT_TYPE_NONE, fall back to the row menu, so a
			// tap still offers Delete there.
			showRowMenu(row, position);
			break;
		}
	}

	/**
	 * An AlertDialog titled with the action's name, holding either a single-choice list or a view.
	 * OK runs the setter, saves the rule and reloads the list; cancel changes nothing.
	 */
	private void showEditorDialog(Action action, View view, String[] choices, int checked, final ValueSetter setter) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(Util.getActionText(mContext, action.name));
		// A choice list takes precedence: when both choices and view are given, only the list is
		// shown.
		if (choices != null) {
			// No click listener is set, so a tap only moves the selection. The setter reads it
			// from the list view when OK is pressed.
			builder.setSingleChoiceItems(choices, checked, null);
		} else if (view != null) {
			builder.setView(view);
		}
		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A setter may return early without changing the action. The rule is still written
				// back unchanged and then reloaded.
				setter.set((AlertDialog) dialog);
				saveProfile(mContext, dataProfile);
				reloadData();
			}
		});
		// A null listener means Cancel only dismisses the dialog, leaving the action as it was.
		builder.setNegativeButton(getString(R.string.cancel), null);
		builder.show();
	}

	private LinearLayout newEditorLayout() {
		LinearLayout layout = new LinearLayout(mContext);
		layout.setOrientation(LinearLayout.VERTICAL);
		// 16dp is converted to pixels for this density; the bottom padding is left at 0.
		int pad = Util.dip2px(mContext, 16);
		layout.setPadding(pad, pad, pad, 0);
		return layout;
	}

	private EditText newEditText(String text, int inputType, String hint) {
		EditText editText = new EditText(mContext);
		editText.setInputType(inputType);
		editText.setHint(hint);
		editText.setText(text);
		return editText;
	}

	/**
	 * One text field for value. Numbers must be numeric to be taken; a percent is kept within
	 * 0..100.
	 */
	private void showTextEditor(final Action action, int inputType, String hint) {
		LinearLayout layout = newEditorLayout();
		final EditText editText = newEditText(action.value, inputType, hint);
		layout.addView(editText);

		showEditorDialog(action, layout, null, 0, new ValueSetter() {
			@Override
			public void set(AlertDialog dialog) {
				String text = editText.getText().toString().trim();
				if (action.inputType == Action.INPUT_TYPE_NUM ||
					action.inputType == Action.INPUT_TYPE_PERCENT ||
					action.inputType == Action.INPUT_TYPE_FP) {
					// Input that is not numeric returns without touching value, so the old value
					// stays.
					if (!Util.isNumeric(text)) return;
				}
				if (action.inputType == Action.INPUT_TYPE_PERCENT) {
					try {
						// Clamps the percent, for example "150" becomes "100". A decimal such as
						// "12.5" fails parseInt and is dropped even if isNumeric accepts it.
						int percent = Integer.parseInt(text);
						percent = Math.max(0, Math.min(100, percent));
						text = String.valueOf(percent);
					} catch (NumberFormatException e) {
						return;
					}
				}
				action.value = text;
			}
		});
	}

	/**
	 * value and value2: the number and the message of an SMS, or the source and the target of a
	 * file move or copy.
	 */
	private void showTwoTextEditor(final Action action) {
		// An SMS action gets a phone keyboard and number/message hints; every other action gets
		// from/to hints.
		boolean sms = action.name.equals(Action.ACTION_SEND_SMS);

		LinearLayout layout = newEditorLayout();
		final EditText editText1 = newEditText(action.value,
				sms ? InputType.TYPE_CLASS_PHONE : InputType.TYPE_CLASS_TEXT,
				getString(sms ? R.string.phone_no : R.string.action_editor_from));
		final EditText editText2 = newEditText(action.value2, InputType.TYPE_CLASS_TEXT,
				getString(sms ? R.string.action_editor_message : R.string.action_editor_to));
		layout.addView(editText1);
		layout.addView(editText2);

		showEditorDialog(action, layout, null, 0, new ValueSetter() {
			@Override
			public void set(AlertDialog dialog) {
				action.value = editText1.getText().toString().trim();
				action.value2 = editText2.getText().toString().trim();
			}
		});
	}

	private void showBooleanEditor(final Action action) {
		String[] choices = new String[] {
				Util.getActionBooleanValue(mContext, "true"),
				Util.getActionBooleanValue(mContext, "false")
		};
		// A true value preselects row 0 and a false value row 1, the same order as choices.
		int checked = action.getValueBoolean() ? 0 : 1;

		showEditorDialog(action, null, choices, checked, new ValueSetter() {
			@Override
			public void set(AlertDialog dialog) {
				int pos = dialog.getListView().getCheckedItemPosition();
				// With no selection, pos is -1 and value is left as it was.
				if (pos == 0) {
					action.value = "true";
				} else if (pos == 1) {
					action.value = "false";
				}
			}
		});
	}

	/**
	 * Ringer mode "0" sound, "1" silent, "2" vibrate (ActionExecuter.setRingerMode).
	 */
	private void showRingerModeEditor(final Action action) {
		if (Util.types_ringer_mode == null) {
			Util.initActionTypes(mContext);
		}
		// An out-of-range stored value falls back to row 0; for example, "5" with three modes
		// opens with the first mode checked.
		int checked = action.getIntValue();
		if (checked < 0 || checked >= Util.types_ringer_mode.length) {
			checked = 0;
		}

		showEditorDialog(action, null, Util.types_ringer_mode, checked, new ValueSetter() {
			@Override
			public void set(AlertDialog dialog) {
				int pos = dialog.getListView().getCheckedItemPosition();
				if (pos != AbsListView.INVALID_POSITION) {
					// The row position itself is stored, so the order of Util.types_ringer_mode
					// defines the stored codes.
					action.value = String.valueOf(pos);
				}
			}
		});
	}

	/**
	 * The system ringtone picker; the picked URI becomes value in onActivityResult.
	 */
	private void showRingtonePicker(Action action, int position) {
		// The phone ringtone type is the default; the two other ringtone input types switch it to
		// alarm or notification.
		int type = RingtoneManager.TYPE_RINGTONE;
		if (action.inputType == Action.INPUT_TYPE_ALERT_RINGTONE) {
			type = RingtoneManager.TYPE_ALARM;
		} else if (action.inputType == Action.INPUT_TYPE_NOTIFICATION_RINGTONE) {
			type = RingtoneManager.TYPE_NOTIFICATION;
		}

		Intent i = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		i.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, type);
		i.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, Util.getActionText(mContext, action.name));
		// Silent and default are hidden, so the picker only offers specific tones.
		i.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
		i.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
		// An empty value means there is no existing tone for the picker to preselect.
		if (!action.getStringValue().equals("")) {
			i.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(action.getStringValue()));
		}

		// Set before the picker starts so onActivityResult knows which row to write; reset when no
		// picker activity exists.
		ringtonePosition = position;
		try {
			startActivityForResult(i, REQUEST_PICK_RINGTONE);
		} catch (ActivityNotFoundException e) {
			ringtonePosition = -1;
			e.printStackTrace();
		}
	}

	/**
	 * One launchable app; value is its package name.
	 */
	private void showAppEditor(final Action action) {
		PackageManager pm = getPackageManager();
		Intent launcher = new Intent(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> infos = pm.queryIntentActivities(launcher, 0);
		// Sorting by display name before de-duplication decides which label a package keeps.
		Collections.sort(infos, new ResolveInfo.DisplayNameComparator(pm));

		final List<String> packages = new ArrayList<String>();
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i != infos.size(); i++) {
			ResolveInfo info = infos.get(i);
			String packageName = info.activityInfo.packageName;
			// Only one entry per package: an app with several launcher activities appears once,
			// under the first label in sorted order.
			if (packages.contains(packageName)) continue;
			packages.add(packageName);
			labels.add(info.loadLabel(pm).toString());
		}

		// -1 when the stored package is not in the list, so the dialog opens with nothing checked.
		int checked = packages.indexOf(action.getStringValue());

		showEditorDialog(action, null, labels.toArray(new String[labels.size()]), checked, new ValueSetter() {
			@Override
			public void set(AlertDialog dialog) {
				int pos = dialog.getListView().getCheckedItemPosition();
				// A missing or invalid selection leaves the stored package unchanged.
				if (pos >= 0 && pos < packages.size()) {
					action.value = packages.get(pos);
				}
			}
		});
	}

	/**
	 * The toast text and whether it shows long (bLongShow) or short.
	 */
	private void showToastEditor(final Action action) {
		LinearLayout layout = newEditorLayout();
		final EditText editText = newEditText(action.value, InputType.TYPE_CLASS_TEXT, "");
		layout.addView(editText);

		RadioGroup radioGroup = new RadioGroup(mContext);
		radioGroup.setOrientation(RadioGroup.HORIZONTAL);
		final RadioButton rbLong = new RadioButton(mContext);
		rbLong.setText(getString(R.string.action_editor_toast_long));
		RadioButton rbShort = new RadioButton(mContext);
		rbShort.setText(getString(R.string.action_editor_toast_short));
		radioGroup.addView(rbLong);
		radioGroup.addView(rbShort);
		layout.addView(radioGroup);
		// One radio button is always checked, so bLongShow reads false only when Short is chosen.
		if (action.bLongShow) {
			rbLong.setChecked(true);
		} else {
			rbShort.setChecked(true);
		}

		showEditorDialog(action, layout, null, 0, new ValueSetter() {
			@Override
			public void set(AlertDialog dialog) {
				action.value = editText.getText().toString().trim();
				action.bLongShow = rbLong.isChecked();
			}
		});
	}

	/**
	 * Notification title (value), message (value2), icon index (0 is the default icon) and
	 * heads-up, as ActionExecuter.showNotification passes them on.
	 */
	private void showNotificationEditor(final Action action) {
		View view = LayoutInflater.from(mContext).inflate(R.layout.action_dialog_notification, null);
		final EditText etTitle = (EditText) view.findViewById(R.id.etNotificationTitle);
		final EditText etMessage = (EditText) view.findViewById(R.id.etNotificationMessage);
		final GridView gvIcon = (GridView) view.findViewById(R.id.gvNotificationIcon);
		final CheckBox cbHeadsUp = (CheckBox) view.findViewById(R.id.cbHeadsUp);

		etTitle.setText(action.value);
		etMessage.setText(action.value2);
		cbHeadsUp.setChecked(action.bNotificationHeadsUp);

		// Icon index 0 is the default icon; the others are the indexes Util has a drawable for.
		// iconIndexes holds the icon index of each grid position.
		ArrayList<IconItem> icons = new ArrayList<IconItem>();
		final ArrayList<Integer> iconIndexes = new ArrayList<Integer>();
		IconItem defaultIcon = new IconItem();
		defaultIcon.imageResId = R.drawable.ic_stat_user_defined_notification;
		icons.add(defaultIcon);
		iconIndexes.add(0);
		// Indexes 1 to 99 are probed and those without a drawable are skipped. If only 3 and 7 had
		// one, iconIndexes would be [0, 3, 7], and grid position 2 would store icon 7.
		for (int i = 1; i < 100; i++) {
			int resId = Util.getNotificationIconResId(mContext, i);
			if (resId <= 0) continue;
			IconItem item = new IconItem();
			item.imageResId = resId;
			icons.add(item);
			iconIndexes.add(i);
		}
		gvIcon.setAdapter(new IconGridviewAdapter(this, R.layout.action_icon_grid_item, icons));
		gvIcon.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		// -1 when the stored icon has no grid entry, and then no cell is checked.
		int checked = iconIndexes.indexOf(action.notificationIcon);
		if (checked != -1) {
			gvIcon.setItemChecked(checked, true);
		}

		showEditorDialog(action, view, null, 0, new ValueSetter() {
			@Override
			public void set(AlertDialog dialog) {
				action.value = etTitle.getText().toString().trim();
				action.value2 = etMessage.getText().toString().trim();
				// The title and message are also copied into the notification fields, so both
				// field pairs hold the same text.
				action.notificationTitle = action.value;
				action.notificationMessage = action.value2;
				int pos = gvIcon.getCheckedItemPosition();
				// With no checked cell, the previous notificationIcon is kept.
				if (pos != AbsListView.INVALID_POSITION) {
					action.notificationIcon = iconIndexes.get(pos);
				}
				action.bNotificationHeadsUp = cbHeadsUp.isChecked();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes only go on to super.
		if (requestCode == REQUEST_PICK_RINGTONE) {
			if (resultCode == RESULT_OK && data != null && profile != null &&
				ringtonePosition >= 0 && ringtonePosition < profile.actionList.size()) {
				Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
				// A null URI stores nothing and leaves the old tone in place.
				if (uri != null) {
					profile.actionList.get(ringtonePosition).value = uri.toString();
					saveProfile(mContext, dataProfile);
					reloadData();
				}
			}
			// Cleared whatever the outcome, so a later unrelated result cannot write to this row.
			ringtonePosition = -1;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Binds each action row: name, value description and enable switch.
	 */
	class ActionAdapter extends ArrayAdapter<Action> {
		Context context;
		int layoutResId;
		/**
		 * True while getView binds a row. The switch listener ignores changes made during that
		 * time.
		 */
		private boolean binding = false;

		public ActionAdapter(Context context, int layoutResId) {
			// The list passed to super is only the one at construction; getCount and getView
			// override its use.
			super(context, layoutResId, ActionActivity.this.actions);
			this.context = context;
			this.layoutResId = layoutResId;
		}

		@Override
		public int getCount() {
			// reloadData replaces the activity's list, so it is read on every call.
			if (ActionActivity.this.actions == null) {
				return 0;
			} else {
				return ActionActivity.this.actions.size();
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Keeps setChecked on a recycled row from saving through the previous row's listener.
			binding = true;

			View row = convertView;
			ActionViewHolder holder = null;

			if (row == null) {
				row = View.inflate(getContext(), layoutResId, null);
				holder = new ActionViewHolder(row);
				row.setTag(holder);
			} else {
				holder = (ActionViewHolder) row.getTag();
			}

			Action data = ActionActivity.this.actions.get(position);

			holder.tvName.setText(Util.getActionText(context, data.name));
			holder.tvDesc.setText(Util.fromHtml(Action.getActionValueDesc(context, data)));
			holder.switchEnable.setChecked(data.bEnable);

			// The switch carries its row's Action, so the listener updates the right action even
			// after the view is recycled.
			holder.switchEnable.setTag(data);
			holder.switchEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (!binding) {
						Object tag = buttonView.getTag();
						if (tag != null) {
							Action act = (Action) tag;
							act.bEnable = isChecked;
							// The toggle is saved without reloadData, so the list is not rebuilt;
							// only the parent's background is recoloured below.
							saveProfile(context, dataProfile);

							LinearLayout ll = (LinearLayout) buttonView.getParent();
							if (ll != null) {
								if (isChecked) {
									ll.setBackgroundColor(Color.TRANSPARENT);
								} else {
									ll.setBackgroundColor(BGService.disableRowColor);
								}
							}
						}
					}
				}
			});

			// Set on every bind because a recycled row keeps the colour of the action it last
			// showed.
			if (data.bEnable) {
				holder.mainRowHolder.setBackgroundColor(Color.TRANSPARENT);
			} else {
				holder.mainRowHolder.setBackgroundColor(BGService.disableRowColor);
			}

			binding = false;
			return row;
		}
	}

	/**
	 * Holds the looked-up row views in the row's tag, so recycled rows skip findViewById.
	 */
	static class ActionViewHolder {
		public LinearLayout mainRowHolder;
		public TextView tvName;
		public TextView tvDesc;
		public SwitchCompat switchEnable;

		public ActionViewHolder(View view) {
			this.mainRowHolder = (LinearLayout) view.findViewById(R.id.mainRowHolder);
			this.tvName = (TextView) view.findViewById(R.id.tvName);
			this.tvDesc = (TextView) view.findViewById(R.id.tvDesc);
			this.switchEnable = (SwitchCompat) view.findViewById(R.id.switchEnable);
		}
	}
}

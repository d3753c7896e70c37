/*
 * Lets the user view and edit the conditions of one stored profile, whose id arrives in the intent
 * extra "idpk". The profile record is read from DBHelperProfile and parsed from XML into a Profile
 * whose conditionList backs the list view. Conditions that share a setId and sit next to each
 * other form a group with its own And/Or flag, while the profile keeps a main And/Or flag shown in
 * the title and options menu. Every edit changes the in-memory Profile, writes it back as XML with
 * saveProfile, and then calls reloadData, which rereads the record and refreshes the list. The
 * static showCondition evaluates each enabled condition and shows a pass/fail report in a dialog.
 */
package info.selmevia.autotask;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SwitchCompat;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ConditionActivity extends BannerAppCompatActivity {

	private ConditionAdapter adapter;
	private Profile profile;
	/**
	 * Set when the instance is constructed, so it refers to this activity before onCreate runs.
	 */
	private Context mContext = this;
	/**
	 * Points at profile.conditionList after each reloadData; the adapter reads this field
	 * directly, so the reassignment is picked up without a new adapter.
	 */
	private List<Condition> conditions = new ArrayList<Condition>();
	/**
	 * Stays -1 when the intent lacks "idpk", which makes readIntentExtras finish the activity.
	 */
	private int profileId = -1;
	private DataProfile dataProfile = null;
	
	private TextView emptyView;
	
	private ListView listView;
	
	private int orangeColor = 0;
	private int greenColor = 0;
	/**
	 * Mirrors the profile's main And/Or flag and picks which word updateTitle puts after the
	 * title.
	 */
	private boolean satisfyAnd = true;
	private int[] randomColors = new int[10];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.setTheme(mContext);
		// Must run before initLayout, because initListView calls reloadData, which looks the
		// profile up by profileId.
		readIntentExtras();
		initColors();
		initLayout();

		superHandleConsent(this);		
	}

	private void initColors() {
		orangeColor = Color.parseColor("#FF6D00");
		greenColor = Color.parseColor("#66bb6a");
		for(int i=0; i != randomColors.length; i++) {
			randomColors[i] = Util.getRandomColor();			
		}
	}

	private void readIntentExtras() {

		Intent i = getIntent();
		if (i != null) {
			this.profileId = i.getIntExtra("idpk", -1);
		}
		// finish() only schedules the close; onCreate still goes on to initColors and initLayout
		// after this returns.
		if (this.profileId == -1) {
			finish();
		}
	}



	private void initLayout() {
		setContentView(R.layout.activity_condition);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		updateTitle();
		initListView();
	}

	private void updateTitle() {
		if (this.satisfyAnd) {
			setTitle(getString(R.string.conditions) + " - " + getString(R.string.action_condition_and));
		}
		else {
			setTitle(getString(R.string.conditions) + " - " + getString(R.string.action_condition_or));
		}
	}
	
	private LinearLayout addConditionLayout;
	/**
	 * reloadData runs before the adapter is built, so the adapter's constructor already sees the
	 * loaded list in conditions.
	 */
	private void initListView() {

		reloadData();

		this.emptyView = findViewById(R.id.emptyView);
		this.listView = findViewById(R.id.lvCondition);
		addConditionLayout = findViewById(R.id.addConditionLayout);
		
		addConditionLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showAddConditionDialog();
			}
		});
		
		this.listView.setEmptyView(emptyView);
		this.listView.setOnItemClickListener(new ListView.OnItemClickListener() {

			@Override
			public void onItemClick(
					AdapterView<?> parent,
					View view, int position, long id) {
				// The clicked position indexes profile.conditionList, which is the same list the
				// adapter shows, so row and condition line up.
				if (profile != null && profile.conditionList != null) {
					Condition condition = profile.conditionList.get(position);
					showConditionDialog(condition, position);
				}
			}
		});
		
		this.listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				showRowMenu(mContext, view, position);
				// Returning true consumes the long press so it does not also count as an item
				// click.
				return true;
			}
		});

		adapter = new ConditionAdapter(this, R.layout.condition_list_row);
		this.listView.setAdapter(adapter);
	}
	/**
	 * Shows the Edit/Delete popup for one row; Delete removes the condition at that index, saves,
	 * then reloads so the list and the group headers are rebuilt.
	 */
	private void showRowMenu(Context context, View v, final int position) {
		if (context == null) return;

		// Anchor the popup to tvDesc if the row has one
		View anchorView = v;
		// Rows inflated from condition_list_row carry tvDesc, so the popup usually opens under the
		// description text and not over the whole row.
		if (v != null && v.findViewById(R.id.tvDesc) != null) anchorView = v.findViewById(R.id.tvDesc);
		PopupMenu popup = new PopupMenu(context, anchorView);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.condition_row_menu, popup.getMenu());

		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				int id = item.getItemId();
				if (id == R.id.action_edit) {
					Condition condition = profile.conditionList.get(position);
					showConditionDialog(condition, position);
					return true;
				} else if (id == R.id.action_delete) {
					doDeleteCondition(position);
					reloadData();
					return true;
				}
				return false;
			}
		});
		popup.show();
	}
	
	/**
	 * Opens the edit dialog for one condition through Util. The OK and Cancel listeners do
	 * nothing, so saving happens in the dismiss listener, which also runs after Remove, OK or
	 * Cancel close the dialog. Remove deletes the row by its index and saves; the later dismiss
	 * saves the profile again and reloads the list.
	 */
	private void showConditionDialog(Condition condition, int i) {

		if (condition != null) {

			String name = condition.name;
			String title = Util.getConditionText(mContext, name);
			String ok_text = mContext.getString(R.string.ok);
			String cancel_text = mContext.getString(R.string.cancel);
			String remove_text = mContext.getString(R.string.action_remove);

			DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			};

			DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			};
			
			DialogInterface.OnClickListener removeListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					doDeleteCondition(i);
				}
			};
			
			DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					// Whatever the dialog changed on the Condition object is written back here,
					// after which reloadData replaces profile with a fresh copy from the database.
					saveProfile(mContext, dataProfile);
					reloadData();
				}
			};
			Util.showOkCancelConditionDialogWithValues(mContext, title, ok_text
					, cancel_text
					, remove_text
					, okListener
					, cancelListener
					, dismissListener
					, removeListener
					, condition);
		} // if not null
		
	}
	
	// Popup menu for grouping headers (And/Or / Delete group)
	private void showHeaderMenu(Context context, View anchor, final int groupFirstPosition) {
		if (context == null) return;
		// groupFirstPosition comes from the tag on a header row, and headers are visible only on
		// rows where a new set starts, so this is the first condition of its group.
		Condition gHeader = this.conditions.get(groupFirstPosition);

		// Anchor the popup to ivChangeAndOr if the row has one
		View anchorView = anchor;
		if (anchor != null && anchor.findViewById(R.id.ivChangeAndOr) != null) anchorView = anchor.findViewById(R.id.ivChangeAndOr);
		PopupMenu popup = new PopupMenu(context, anchorView);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.condition_header_row_menu, popup.getMenu());

		// Check the item matching the group's current And/Or state
		MenuItem orItem = popup.getMenu().findItem(R.id.action_change_or);
		MenuItem andItem = popup.getMenu().findItem(R.id.action_change_and);
		// The group's And/Or state is read from its first condition; the matching item is checked
		// so the popup shows the current mode.
		if (gHeader.IsSetSatisfyAnd()) {
			andItem.setChecked(true);
		} else {
			orItem.setChecked(true);
		}


		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				int id = item.getItemId();
				if (id == R.id.action_change_and) {
					setGroupSatisfyAnd(context, groupFirstPosition, true);
					return true;
				} else if (id == R.id.action_change_or) {
					setGroupSatisfyAnd(context, groupFirstPosition, false);
					return true;
				} else if (id == R.id.action_delete) {
					confirmDeleteGroup(groupFirstPosition);
					return true;
				}
				return false;
			}
		});

		popup.show();
	}

	/**
	 * Asks before removing a whole group; only the OK button deletes, and Cancel leaves the list
	 * unchanged.
	 */
	private void confirmDeleteGroup(final int groupFirstPosition) {
		String title = mContext.getString(R.string.delete);
		String message = mContext.getString(R.string.confirm_delete_group);
		String ok = mContext.getString(R.string.ok);
		String cancel = mContext.getString(R.string.cancel);
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteConditionSet(groupFirstPosition);
				reloadData();
			}
		};
		DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		};
		Util.showOkCancelDialog(mContext, title, message, ok, cancel, okListener, cancelListener);
	}

	/**
	 * Profile.deleteConditionSet works from the group's first index; the result is saved, and the
	 * list is rebuilt by reloadData.
	 */
	private void deleteConditionSet(int groupFirstPosition) {
		if (profile == null) return;
		profile.deleteConditionSet(groupFirstPosition);
		saveProfile(mContext, dataProfile);
		reloadData();
	}

	private void setGroupSatisfyAnd(Context context, int groupFirstPosition, boolean satisfyAnd) {
		if (profile == null) return;
		// The Context is passed through to Profile, which applies the flag to the group that
		// starts at groupFirstPosition.
		profile.setConditionGroupSatisfyAnd(context, groupFirstPosition, satisfyAnd);
		saveProfile(mContext, dataProfile);
		reloadData();
	}

	/**
	 * Removes by index and saves, but does not reload; callers reload afterwards, either directly
	 * or through the edit dialog's dismiss listener. An out-of-range index throws inside the try,
	 * the stack trace is printed, and nothing is saved.
	 */
	public void doDeleteCondition(int position) {
		if (profile != null && profile.conditionList != null) {
			try {
				
				profile.conditionList.remove(position);

				saveProfile(mContext, dataProfile);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	} 
	
	/**
	 * Static so it can be called with just a Context and a stored DataProfile. It parses a
	 * separate Profile from the XML, so the report reflects what is saved, not unsaved edits on
	 * screen.
	 */
	public static void showCondition(Context context, DataProfile theProfile) {
		if (theProfile != null) {
				Profile profile = new Profile(context);
				profile.fromXmlString(theProfile.xml);

				List<DataProfile> testProfileList = new ArrayList<DataProfile>();
				testProfileList.add(theProfile);
				// When any condition needs screen facing, a fresh reading is stored in
				// BGService.prevCheckScreenFacing before the tests below run; otherwise the value
				// is reset to 0.
				if (BGService.IsConditionRequireFacingDetection(context, testProfileList)) {
					BGService.prevCheckScreenFacing = MotionUtil.detectFacing(context);
				}
				else {
					BGService.prevCheckScreenFacing = 0;
				}
				
				if (profile.conditionList != null && profile.conditionList.size() > 0) {
					
					StringBuilder sb = new StringBuilder();
					
					String overallResponse = "";
					if (profile.IsConditionListMainSatisfyAnd()) {
						overallResponse = context.getString(R.string.action_condition_and);
					}
					else {
						overallResponse = context.getString(R.string.action_condition_or);
					}

					boolean atLeastOneDisabledCondition = false;
					// Collects each setId that has at least one enabled condition; group headers
					// are printed only for these sets, so a group whose members are all disabled
					// adds no header.
					List<Integer> activeSetIds = new ArrayList<Integer>();
					for(int i=0; i != profile.conditionList.size(); i++) {
						Condition condition = profile.conditionList.get(i);
						if (condition.bEnable) {
							if (activeSetIds.indexOf(condition.setId) == -1) {
								activeSetIds.add(condition.setId);
							}
						}
					}
					
					for(int i=0; i != profile.conditionList.size(); i++) {
						Condition condition = profile.conditionList.get(i);
						
						// A header is printed at the first row of a set, using that row's And/Or
						// flag even when that row is itself disabled. For setIds [1 on, 1 off, 2
						// off], activeSetIds is [1]; index 0 prints a header and a line, index 1
						// is skipped, and index 2 prints nothing.
						boolean setStart = IsSetStartBoundary(profile.conditionList, i);
						
						if (activeSetIds.indexOf(condition.setId) != -1) {
							if (setStart) {
								sb.append("\n");
								if (condition.IsSetSatisfyAnd()) {
									sb.append("<b>" + context.getString(R.string.and_group) + "</b>");
									sb.append("\n");
								}
								else {
									sb.append("<b>" + context.getString(R.string.or_group) + "</b>");
									sb.append("\n");									
								}
							}
						}
						
						// Disabled conditions are left out of the report but noted, so an
						// all-disabled list can be reported as having no active condition.
						if (condition.bEnable == false) {
							atLeastOneDisabledCondition = true;
							continue;
						}
						
						String conditionName = Util.getConditionText(context, condition.name);
						String value = Condition.getConditionValueDesc(context,condition, false);
						
						// Each enabled condition is evaluated now; the line is black with symOk
						// when it passes and red with symFail when it fails.
						boolean testResult = Condition.testCondition(context, condition);
						if (testResult) {
							
							sb.append("<font color=#000000>" + BGService.symOk + "  " + conditionName + " " + value + "</font>");
							sb.append("\n");
						}
						else {
							sb.append("<font color=#ff2200>" + BGService.symFail + "  " + conditionName +  " " + value + "</font>");
							sb.append("\n");
						}
					}
					
					DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
						}
					};
									
					if (profile.conditionList.size() == 0) {
						Util.showOkDialog(context, context.getString(R.string.conditions), context.getString(R.string.no_condition), context.getString(R.string.ok), okListener);
					}
					else {
						// The builder is empty only when every condition is disabled, because
						// active sets always add a header and a line.
						if (sb.toString().trim().equals("") && atLeastOneDisabledCondition) {
							Util.showOkDialogHtml(context, context.getString(R.string.conditions), context.getString(R.string.no_active_condition), context.getString(R.string.ok), okListener);
						}
						else {
							// The title carries the main And/Or word, so the user sees how the
							// groups are combined.
							Util.showOkDialogHtml(context, context.getString(R.string.conditions)+" ("+overallResponse+")", sb.toString().trim(), context.getString(R.string.ok), okListener);
						}
					}
				} // if
				else {
	    			DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
						}
					};
					
					Util.showOkDialogHtml(context, context.getString(R.string.conditions), context.getString(R.string.no_condition_response), context.getString(R.string.ok), okListener);
				}
				
		} // if
	};

	/**
	 * Rereads the record by profileId and replaces profile, conditions and satisfyAnd, so any
	 * in-memory change not yet saved is lost. Every editing path therefore calls saveProfile
	 * first.
	 */
	public void reloadData() {

		DBHelperProfile dbHelperProfile = new DBHelperProfile(mContext);
		this.dataProfile = dbHelperProfile.getProfile(this.profileId);
		this.profile = new Profile(mContext);
		this.profile.fromXmlString(this.dataProfile.xml);
		dbHelperProfile.close();

		this.conditions = this.profile.conditionList;
		this.satisfyAnd = this.profile.IsConditionListMainSatisfyAnd();
		updateTitle();
		
		if (adapter != null) {
			adapter.notifyDataSetChanged();	
		}
	}


	private void showAddConditionDialog() {

		// Nothing happens when the background service is not running, because the list of
		// selectable conditions comes from BGService.
		if (BGService.service != null) {
			
			if (BGService.availableActionCodeList == null) {
				BGService.service.prepareAvailableList(this);
			}
			
			String title = this.getString(R.string.conditions) + " (" + this.getString(R.string.multiple_select)+ ")";
			String ok_text = this.getString(R.string.ok);
			String cancel_text = this.getString(R.string.cancel);
			
			DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog,int which) {
					
					AlertDialog dd = (AlertDialog)dialog;
					ExpandableListView list = (ExpandableListView)dd.findViewById(R.id.lvMain);
					
					if (BGService.availableConditionCodeList != null) {
						// Checked positions are read from the ExpandableListView inside the
						// dialog; the adapter text at each checked position is then matched back
						// to an AdvanceSelectData entry.
						SparseBooleanArray checked = list.getCheckedItemPositions();
						
						List<AdvanceSelectData> checkedItems = new ArrayList<AdvanceSelectData>();
						for(int i=0; i<checked.size(); i++) {
							boolean ch = checked.valueAt(i);
							if (ch) {
								
								String str = list.getAdapter().getItem(checked.keyAt(i)).toString();
								
								for(int k=0; k != BGService.availableConditionCodeList.size(); k++) {
									AdvanceSelectData data = BGService.availableConditionCodeList.get(k);
									// Checked rows are matched back to their code by display text.
									// The first entry with an equal text wins, and a row with no
									// match adds nothing.
									if (data.text.equals(str)) {
										checkedItems.add(data);
										break;
									}
								}
							}
						}
						
						// Computed once before the loop, so all conditions picked in one dialog
						// share a setId and form a single new group.
						int nextSetId = nextSetId();
						for(int i=0; i != checkedItems.size(); i++) {
							String code = checkedItems.get(i).code;

							if (profile != null) {
								Condition newCondition = new Condition();
								
								// The second argument of prepareCondition is passed as true for
								// each newly added condition.
								newCondition.prepareCondition(code, true);
								newCondition.setId = nextSetId;
								
								profile.addCondition(newCondition);
								
								// Saved after each addition, so conditions added before a later
								// permission request are already stored.
								saveProfile(mContext, dataProfile);
								
								// A non-empty permission string means the condition needs a
								// runtime permission, which ProfileActivity requests for this
								// activity.
								if (newCondition.getConditionPermission().equals("") == false) {
									newCondition.getConditionPermission();
									
									ProfileActivity.requestPermissionForCondition(ConditionActivity.this, newCondition);
								}
							}
						}
						

						reloadData();

						
					}
				}
			};
			
			DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog,int which) {

				}
			};
			
			DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog ) {
				}
			};
			
			
			if (BGService.availableConditionCodeList != null) {
				ArrayList<String> groupNames = Condition.getGroupStringList(mContext);
				
				Util.showOkCancelDialogWithSingleChoiceWithSelected_grouping(mContext, title, ok_text, cancel_text, okListener, cancelListener, dismissListener
					, BGService.availableConditionCodeList, groupNames, "", true);
			}
		}
	}

	/**
	 * Returns one more than the largest setId in use, or 1 when the list is empty or every setId
	 * is negative, and 0 when no profile is loaded. For setIds {1, 3, 2} it returns 4; for an
	 * empty list maxSetId stays -999 and the result is 1.
	 */
	private int nextSetId() {
		if (this.profile != null) {
			int maxSetId = -999;
			for(int i=0; i != this.profile.conditionList.size(); i++) {
				Condition c = this.profile.conditionList.get(i);
				
				if (c.setId > maxSetId) {
					maxSetId = c.setId;
				}
			} // for

			if (maxSetId >= 0) {
				return maxSetId + 1;
			}
			else {
				return 1;
			}
		}

		return 0;
	}
	
	/**
	 * Serializes the whole in-memory profile into the given record's xml field and writes that
	 * record; it does nothing if the profile, record or context is null.
	 */
	private void saveProfile(Context context, DataProfile theDataProfile) {
		if (this.profile != null && theDataProfile != null && context != null) {
			DBHelperProfile dbHelperProfile = new DBHelperProfile(context);
			theDataProfile.xml = this.profile.toXmlString();
			dbHelperProfile.updateProfileRecord(theDataProfile);
			dbHelperProfile.close();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Both reset calls run each time the activity leaves the foreground, which includes after
		// any editing done here.
		BGService.resetAllAlarms(mContext);
		BGService.resetAllPeriodicAlarms(mContext);
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.condition, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu m) {
		
		try {
			MenuItem mnuAnd = m.findItem(R.id.action_and);
			MenuItem mnuOr = m.findItem(R.id.action_or);
			
			MenuItem mnuTest = m.findItem(R.id.action_test_condition);
			// The test action is enabled only while the profile has at least one condition.
			mnuTest.setEnabled((profile != null && profile.conditionList != null && profile.conditionList.size() > 0));
			

			if (this.profile != null) {
				// Exactly one of And/Or is shown checked, taken from the profile's main flag; a
				// missing menu item only prints a stack trace.
				if (this.profile.IsConditionListMainSatisfyAnd()) {
					mnuAnd.setChecked(true);
				}
				else {
					mnuOr.setChecked(true);
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		return super.onPrepareOptionsMenu(m);
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		switch (id) {
		case R.id.action_and:
			if (this.profile != null) {
				// Changes only the main flag that joins the groups; each group keeps its own
				// And/Or setting.
				this.profile.setConditionListMainSatisfyAnd(true);	
				saveProfile(mContext, dataProfile);
				reloadData();	
			}
			return true;
		case R.id.action_or:
			if (this.profile != null) {
				this.profile.setConditionListMainSatisfyAnd(false);
				saveProfile(mContext, dataProfile);
				reloadData();	
			}
			return true;
		case android.R.id.home:
			this.finish();
			return true;
		case R.id.action_test_condition:
			testConditions();
			// break rather than return, so the result of super.onOptionsItemSelected is what gets
			// returned for this item.
			break;
		}		
		
		return super.onOptionsItemSelected(item);
	};
	
	private void testConditions() {
		if (mContext != null && dataProfile != null) {
			ConditionActivity.showCondition(mContext, dataProfile);
		}
	}
	
	
	/**
	 * True when index is the last row or the next row has a different setId. For setIds [1, 1, 2],
	 * index 0 gives false and indexes 1 and 2 give true; an index out of range is caught and gives
	 * false.
	 */
	public static boolean IsSetEndBoundary(List<Condition>conditionList, int index) {
		try {
			if (index == conditionList.size() - 1) {
				return true;
			}

			Condition condition1 = conditionList.get(index);
			Condition condition2 = conditionList.get(index+1);

			if (condition1.setId != condition2.setId) {
				return true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		return false;
	}
	
	/**
	 * True for index 0 or when the row above has a different setId. For setIds [1, 1, 2], index 0
	 * and 2 are starts and index 1 is not; a failure to read either row is caught and gives false.
	 */
	public static boolean IsSetStartBoundary(List<Condition>conditionList, int index) {
		if (index == 0) {
			return true;
		}

		try {
			Condition condition1 = conditionList.get(index);
			Condition condition0 = conditionList.get(index-1);

			if (condition1.setId != condition0.setId) {
				return true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}
	
	
	/**
	 * Shows each condition with its group header, name, description and an enable switch. It keeps
	 * no list of its own and reads the activity's conditions field for the count and each row.
	 */
	class ConditionAdapter extends ArrayAdapter<Condition> {
		Context context;
		int layoutResId;
		/**
		 * True while getView binds a row, so switch changes made by setChecked during binding do
		 * not save anything.
		 */
		private boolean binding = false;

		public ConditionAdapter(Context context, int layoutResId) {
			super(context, layoutResId, ConditionActivity.this.conditions);
			this.context = context;
			this.layoutResId = layoutResId;
		}

		@Override
		public int getCount() {
			if (ConditionActivity.this.conditions == null) {
				return 0;
			} else {
				return ConditionActivity.this.conditions.size();
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row still holds the previous row's switch listener, and setChecked below
			// can fire it; setting binding first makes that listener return without acting.
			binding = true;

			View row = convertView;
			ConditionViewHolder holder = null;

			if (row == null) {
				row = View.inflate(getContext(), layoutResId, null);
				holder = new ConditionViewHolder(row);
				row.setTag(holder);
			} else {
				holder = (ConditionViewHolder) row.getTag();
			}

			Condition data = ConditionActivity.this.conditions.get(position);
			holder.conditionName = data.name;

			// Show the And/Or group header only on the first row of a set
			boolean startBoundary = ConditionActivity.IsSetStartBoundary(ConditionActivity.this.conditions, position);
			if (startBoundary) {
				holder.groupHeaderRowHolder.setVisibility(View.VISIBLE);

				if (data.IsSetSatisfyAnd()) {
					holder.tvHeader.setText(context.getString(R.string.and_group));
				} else {
					holder.tvHeader.setText(context.getString(R.string.or_group));
				}
			} else {
				holder.groupHeaderRowHolder.setVisibility(View.GONE);
			}

			holder.tvName.setText(Util.getConditionText(context, data.name));

			// keep position tag for popup menu
			holder.groupHeaderRowHolder.setTag(new Integer(position));
			holder.groupHeaderRowHolder.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View vv) {
					int pos = (Integer) vv.getTag();
					showHeaderMenu(context, vv, pos);
				}
			});

			String s = Condition.getConditionValueDesc(context, data, true);
			holder.tvDesc.setText(Util.fromHtml(s));
			holder.switchEnable.setChecked(data.bEnable);

			// The Condition object itself is the switch tag, so a toggle updates the instance in
			// the current list before saveProfile writes the profile.
			holder.switchEnable.setTag(data);
			holder.switchEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (!binding) {
						Object tag = buttonView.getTag();
						if (tag != null) {
							Condition cnd = (Condition) tag;
							cnd.bEnable = isChecked;
							saveProfile(context, dataProfile);

							// Only the switch's parent layout is recoloured, so the change shows
							// without reloading the list.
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

			// The row background is set from bEnable each time it binds, because a recycled row
			// may still carry the colour of the condition it showed before.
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
	 * Holds the views of one inflated row so getView looks them up once per row and not on every
	 * bind.
	 */
	static class ConditionViewHolder {
		public LinearLayout mainRowHolder;
		public LinearLayout groupHeaderRowHolder;
		public TextView tvName;
		public TextView tvDesc;
		public SwitchCompat switchEnable;
		public String conditionName = "";
		public View rootAndOrIndicator;
		public View groupAndOrIndicator;
		public ImageView ivChangeAndOr;
		public TextView tvHeader;

		public ConditionViewHolder(View view) {
			this.mainRowHolder = (LinearLayout)view.findViewById(R.id.mainRowHolder);
			this.groupHeaderRowHolder = (LinearLayout)view.findViewById(R.id.groupHeaderRowHolder);
			this.tvName = (TextView)view.findViewById(R.id.tvName);
			this.tvDesc = (TextView)view.findViewById(R.id.tvDesc);
			this.switchEnable = (SwitchCompat)view.findViewById(R.id.switchEnable);
			this.rootAndOrIndicator = view.findViewById(R.id.rootAndOrIndicator);
			this.groupAndOrIndicator = view.findViewById(R.id.groupAndOrIndicator);
			this.ivChangeAndOr = (ImageView)view.findViewById(R.id.ivChangeAndOr);
			this.tvHeader = (TextView)view.findViewById(R.id.tvHeader);
		}
	}
}

/*
 * Shows the stored automation rules in a drag-sortable list and lets the user open, reorder,
 * enable or disable, rename, duplicate, delete, run or export each one, next to a master on/off
 * switch, a warning panel and an ad banner. reloadData reads the rows from DBHelperProfile into
 * the profiles field, and the inner ProfileRowAdapter reads that field on each getCount and
 * getView, parsing each row's XML into a Profile through profileCache. Row actions write to the
 * database and then call reloadData, and several also ask BGService or the hosting MainActivity,
 * cast from getActivity, to refresh notifications, alarms or receivers. onCreateView sets context
 * and rootView, and the view and database helpers rely on it having run first.
 */
package info.selmevia.autotask;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

public class ProfileListFragment extends Fragment
{
    /**
     * Set in initViews; its header count is subtracted from click positions to get indexes into
     * profiles.
     */
    public DragSortListView lvProfile = null;

    /**
     * Non-selectable footer added after the rows; a click on it maps to index profiles.size(),
     * which the item click listener skips.
     */
    private View dummyFooterView = null;

	private LinearLayout addEventLayout = null;

	private TextView emptyView = null;

	private View rootView = null;

	private Context context = null;

	private ProfileRowAdapter profileAdapter = null;

	/**
	 * Backing list for the adapter. reloadData replaces the whole list rather than editing it,
	 * which works because the adapter's getCount and getView read this field instead of the list
	 * handed to its super constructor.
	 */
	private List<DataProfile> profiles = new ArrayList<DataProfile>();

	/**
	 * Place table loaded from the database in onCreateView and again on each onResume.
	 */
	private Hashtable<String, DataPlace> placeMap = null;

	private boolean bScrollListenerEnabled = false;

	private boolean bLongClickEnabled = false;

	private View groupProfileView = null;

	/**
	 * Checked when an ad finishes loading; while false, a loaded ad stays hidden.
	 */
	public boolean bCanLoadAd = true;

	public static ProfileListFragment newInstance() {
		ProfileListFragment fragment = new ProfileListFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	public ProfileListFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initialize();
	}

	private void initPlaceData() {
		loadPlaceHash();
	}

	/**
	 * Replaces placeMap with a fresh read from the database each time it runs.
	 */
	private void loadPlaceHash() {
		placeMap = GeofenceTransitionsIntentService.getPlaceHashFromDB(context);
	}

	/**
	 * Called once from setupAllViews, after setupIndicator, because its first step, reloadData,
	 * ends in updateIndicatorText, which needs indicatorText already found.
	 */
	private void initViews() {
		reloadData();

		emptyView = (TextView) rootView.findViewById(R.id.emptyView);
		lvProfile = (DragSortListView) rootView.findViewById(R.id.lvProfile);
		addEventLayout = (LinearLayout) rootView
				.findViewById(R.id.addEventlayout);

		// Drag-sort wiring needs lvProfile, found just above.
		setupDragSort();

		// add event click
		addEventLayout.setVisibility(View.GONE);
		// The add-event row is hidden, but its click handler still starts ProfileActivity through
		// addEventTask if it is shown.
		addEventLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addEventTask(context);
			}
		});

		LayoutInflater inflater = LayoutInflater.from(context);
		groupProfileView = inflater.inflate(R.layout.inc_group_profile, null);

		dummyFooterView = inflater.inflate(R.layout.inc_dummy_footer, null);
		// Added with isSelectable false, so the footer row after the last profile is not treated
		// as a selectable item.
		lvProfile.addFooterView(dummyFooterView, null, false);

		// emptyView takes the list's place whenever the adapter count is zero.
		lvProfile.setEmptyView(emptyView);

		// listener for row click
		lvProfile.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Any row tap first closes MainActivity's floating action menu.
				ProfileListFragment.this.closeParentFabMenu();

				try {
					if (profiles != null) {
						// Example: with one header view, tap position 3 becomes index 2 in
						// profiles; position 0 is the header, gives -1 and is skipped.
						int nRealPos = position - lvProfile.getHeaderViewsCount();
						if (nRealPos >= 0) { // still within list range

							// An index equal to profiles.size() is the dummy footer row, so only
							// indexes 0 to size-1 open the editor.
							if (profiles.size() != nRealPos) { // not the last position
								DataProfile obj = profiles.get(nRealPos);

								editProfileRow(context, obj);
							}
						}
					}

				} catch (Exception oops) {
					oops.printStackTrace();
				}
			}
		});

		// listener for row scrolling
		lvProfile.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Any change in scroll state closes the floating menu without animation.
				closeFab();
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});

		if (bScrollListenerEnabled) {
			lvProfile.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				}

				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
				}
			});
		}

		if (bLongClickEnabled) {
			// listener for row long press
			lvProfile
					.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
						@Override
						public boolean onItemLongClick(AdapterView<?> parent,
								View view, int position, long id) {

							int nRealPos = position - lvProfile.getHeaderViewsCount();

							openRowMenu(view, nRealPos);
							return true;
						}
					});
		}

		// attach adapter to the list
		profileAdapter = new ProfileRowAdapter(context,
				R.layout.profile_list_row);
		// The adapter is created after reloadData has run, so notifyDatasetChanged in that first
		// reload found no adapter and did nothing; the list's first draw uses the data already
		// loaded.
		lvProfile.setAdapter(profileAdapter);
	}

	/**
	 * Casts the host to MainActivity; any failure, such as a different host type, is caught and
	 * printed and the menu stays as it was.
	 */
	public void closeParentFabMenu() {
		try {
			Activity activity = getActivity();
			if (activity != null) {
				MainActivity mainActivity = (MainActivity) activity;
				mainActivity.closeFabMenu(true);
			}
		} catch (Exception oops) {
			oops.printStackTrace();
		}

	}

	/**
	 * Returns 0 when profiles is null, otherwise its current size.
	 */
	public int getProfileListSize() {
		int nSize = 0;

		if (profiles != null) {
			nSize = profiles.size();
		}

		return nSize;
	}

	/**
	 * Rows are dragged only by the view with id ivSort; removal by swipe is off and sorting is on.
	 * The controller acts as both float-view manager and touch listener, so it sees touches on the
	 * list.
	 */
	private void setupDragSort() {
		if (lvProfile != null) {
			// drag listener
			lvProfile.setDragListener(new DragSortListView.DragListener() {
				@Override
				public void drag(int from, int to) {
					// Set during a drag so getView leaves row backgrounds alone while the floating
					// row is being moved.
					bDragging = true;
				}
			});

			// drop listener
			lvProfile.setDropListener(new DragSortListView.DropListener() {
				@Override
				public void drop(int from, int to) {
					bDragging = false;

					// Dropping a row back where it started writes nothing; otherwise the new order
					// is saved and the list rebuilt from the database.
					if (from != to) {
						try {
							moveProfile(from, to);
							reloadData();
						} catch (Exception oops) {
							Log.d("autotask", "Dragsort error:" + oops.getMessage());

							oops.printStackTrace();
						}
					}
				}
			});

			lvProfile.setRemoveListener(new DragSortListView.RemoveListener() {
				@Override
				public void remove(int which) {
				}
			});

			DragSortController controller = new DragSortController(lvProfile);
			controller.setDragHandleId(R.id.ivSort);
			controller.setRemoveEnabled(false);
			controller.setSortEnabled(true);
			controller.setDragInitMode(DragSortController.ON_DRAG);

			// The dragged row's background comes from BGService.dragSortColor.
			controller.setBackgroundColor(BGService.dragSortColor);

			lvProfile.setFloatViewManager(controller);
			lvProfile.setOnTouchListener(controller);
			lvProfile.setDragEnabled(true);
		}
	}

	/**
	 * True between a drag callback and the next drop; read by getView.
	 */
	private boolean bDragging = false;

	/**
	 * Rewrites ordernum of the moved row, and of later rows when needed, in the database, using
	 * indexes into profiles as they were before the move. Returns at once without a context. Any
	 * exception is printed and the helper is still closed in finally, so a failure can leave only
	 * some rows updated.
	 */
	private void moveProfile(int fromIndex, int toIndex) {
		if (context == null) {
			return;
		}

		DBHelperProfile dbp = new DBHelperProfile(context);

		try {
			DataProfile dbFrom = profiles.get(fromIndex);
			DataProfile dbTo = profiles.get(toIndex);

			// ordering implementation:
			/*
			 * when from < to: check if to is last :if yes, set from as
			 * to.ordernum+1; if no, check for to+1's order num gap 1 from to.
			 * If yes, set from as to.ordernum+1 if no, set from as to.ordernum
			 * +1, then loops to update the remaining ordernum with+1;
			 */
			if (fromIndex < toIndex) {
				// Moving down onto the last row only needs the moved row numbered one past it.
				if (toIndex != (profiles.size() - 1)) { // not last item of the
														// array
					DataProfile dbToNext = profiles.get(toIndex + 1);

					// Gap example: the target has ordernum 3 and the next row 6; the moved row
					// gets 4, which fits between them, and no other row is touched.
					if (((dbTo.ordernum + 1) < dbToNext.ordernum)) {
						// there is gap
						dbFrom.ordernum = (int) dbTo.ordernum + 1;
						dbp.updateProfileRecord(dbFrom);

					} else {
						// no gap, hence update the order of remaining items

						// move from first
						int newOrderNum = (int) dbTo.ordernum + 1;
						// No-gap example: ordernums 1,2,3,4, moving index 0 to index 2; the target
						// has 3 and the next row 4, so the moved row gets 4 and the loop gives
						// index 3 the value 5, leaving 2,3,4,5 with the moved row right after the
						// target.
						dbFrom.ordernum = newOrderNum;
						dbp.updateProfileRecord(dbFrom);

						// update the remaining
						for (int i = (toIndex + 1); i != profiles.size(); i++) {
							newOrderNum += 1;

							DataProfile tmp = profiles.get(i);
							tmp.ordernum = newOrderNum;
							dbp.updateProfileRecord(tmp);
						}
					}

				} else { // last item in array
							// just put the "from" to past "to" using order
					dbFrom.ordernum = (int) dbTo.ordernum + 1;
					dbp.updateProfileRecord(dbFrom);
				}

			} else { // from > to
				// Moving up: the moved row takes the target's number and every row from the target
				// to the end is renumbered upward from there.
				int newOrderNum;

				// put from to to
				newOrderNum = (int) dbTo.ordernum;
				dbFrom.ordernum = newOrderNum;
				dbp.updateProfileRecord(dbFrom);

				// and update the following
				for (int i = toIndex; i != profiles.size(); i++) {
					newOrderNum += 1;

					DataProfile tmp = profiles.get(i);

					// skip fromIndex
					if (tmp.idpk != dbFrom.idpk) {
						tmp.ordernum = newOrderNum;
						dbp.updateProfileRecord(tmp);
					}
				}

				Log.d("autotask", "From: " + fromIndex + ", TO: " + toIndex);
			}
		} catch (Exception oops) {
			oops.printStackTrace();
		} finally {
			try {
				if (dbp != null) {
					dbp.close();
				}
			} catch (Exception oops) {
				oops.printStackTrace();
			}
		}
	}

	/**
	 * Opens the row popup only while the master switch (PrefsUtil.bIndicator) is on and the index
	 * is within profiles; negative and out-of-range positions do nothing.
	 */
	public void openRowMenu(View view, int position) {
		try {
			if (!PrefsUtil.bIndicator) {
				// not to show
				return;
			}

			if (position < 0) {
				return;
			}

			if (position < profiles.size()) {
				DataProfile row = profiles.get(position);
				showRowMenu(context, view, row);
			}
		} catch (Exception oops) {
			oops.printStackTrace();
		}
	}

	/**
	 * Sets the floating menu's bottom margin to basic_padding plus 51 dp converted to pixels, with
	 * basic_padding on the other three sides. Returns early while fabMenu is null; the cast
	 * requires the menu's layout params to be CoordinatorLayout ones.
	 */
	public void setFabPaddingWithAd() {
		MainActivity mainActivity = (MainActivity) getActivity();
		if (mainActivity != null) {
			if (!mainActivity.isFinishing()) {
				if (mainActivity.fabMenu == null) {
					return;
				}

				int nPadding = (int) getResources().getDimension(
						R.dimen.basic_padding);
				android.support.design.widget.CoordinatorLayout.LayoutParams lp = (android.support.design.widget.CoordinatorLayout.LayoutParams) mainActivity.fabMenu
						.getLayoutParams();
				lp.setMargins(nPadding, nPadding, nPadding,
						nPadding + Util.dip2px(context, 51));
				mainActivity.fabMenu.setLayoutParams(lp);
			}
		}
	}

	/**
	 * Same as setFabPaddingWithAd but with basic_padding on all four sides.
	 */
	public void setFabPaddingNoAd() {
		MainActivity mainActivity = (MainActivity) getActivity();
		if (mainActivity != null) {
			if (!mainActivity.isFinishing()) {

				if (mainActivity.fabMenu == null) {
					return;
				}

				int nPadding = (int) getResources().getDimension(
						R.dimen.basic_padding);
				android.support.design.widget.CoordinatorLayout.LayoutParams lp = (android.support.design.widget.CoordinatorLayout.LayoutParams) mainActivity.fabMenu
						.getLayoutParams();
				lp.setMargins(nPadding, nPadding, nPadding,
						nPadding + 0);
				mainActivity.fabMenu.setLayoutParams(lp);
			}
		}
	}

	/**
	 * Closes the floating menu without animation only when it is open; errors are caught and
	 * printed.
	 */
	public void closeFab() {
		try {
			MainActivity mainActivity = (MainActivity) getActivity();
			if (mainActivity != null) {
				if (mainActivity.fabMenu != null) {
					if (mainActivity.fabMenu.isOpened()) {
						mainActivity.fabMenu.close(false);
					}
				}
			}
		} catch (Exception oops) {
			oops.printStackTrace();
		}
	}

	/**
	 * Tracks whether showFab last made the menu visible; it starts false, so hideFab does nothing
	 * until showFab has succeeded once.
	 */
	private boolean bFabShown = false;

	/**
	 * Returns at once when the menu is already marked hidden; otherwise closes it and animates it
	 * out.
	 */
	public void hideFab() {

		if (bFabShown == false) {
			return;
		}

		MainActivity mainActivity = (MainActivity) getActivity();
		if (mainActivity != null) {
			if (!mainActivity.isFinishing()) {
				if (mainActivity.fabMenu != null) {
					bFabShown = false;
					mainActivity.fabMenu.close(false);
					Util.animateOut(context, mainActivity.fabMenu);
				}
			}
		}
	}

	/**
	 * Animates the menu in only when it is not already marked shown, so repeated calls don't
	 * replay the animation.
	 */
	public void showFab() {

		if (bFabShown == true) {
			return;
		}

		MainActivity mainActivity = (MainActivity) getActivity();
		if (mainActivity != null) {
			if (!mainActivity.isFinishing()) {
				if (mainActivity.fabMenu != null) {
					Util.animateIn(mainActivity.fabMenu);
					bFabShown = true;
				}
			}
		}
	}

	/**
	 * Starts ProfileActivity for the row's idpk through the activity, not the fragment, so the
	 * REQUEST_EDIT_EVENT_TASK result goes to MainActivity's onActivityResult. A null profile or
	 * context does nothing.
	 */
	public void editProfileRow(Context context, DataProfile profile) {
		if (profile == null) {
			return;
		}

		if (context == null) {
			return;
		}

		Toast.makeText(context, getString(R.string.loading), Toast.LENGTH_LONG).show();

		Intent intent = new Intent();
		intent.setClass(context, ProfileActivity.class);
		intent.putExtra("idpk", profile.idpk);
		getActivity().startActivityForResult(intent, MainActivity.REQUEST_EDIT_EVENT_TASK);
	}

	/**
	 * Only one row menu is kept; showRowMenu dismisses the previous one and onPause dismisses the
	 * current one.
	 */
	private PopupMenu popupMenu = null;

	/**
	 * Anchors the popup to the row's menuPlaceholder view when the row has one, else to the given
	 * view. Items are enabled from the row's parsed XML before the menu is shown.
	 */
	private void showRowMenu(final Context context, View view, final DataProfile profile) {

		if (context == null) {
			return;
		}

		if (profile == null) {
			return;
		}

		View itemPlaceHolder = view;

		if (view != null) {
			if (view.findViewById(R.id.menuPlaceholder) != null) {
				itemPlaceHolder = view.findViewById(R.id.menuPlaceholder);
			}
		}

		dismissRowMenu();

		popupMenu = new PopupMenu(context, itemPlaceHolder);
		popupMenu.getMenuInflater().inflate(R.menu.profile_list_menu,
				popupMenu.getMenu());

		final MenuItem checkConditionMenu = popupMenu.getMenu()
				.findItem(R.id.action_check_condition);
		final MenuItem executeMenu = popupMenu.getMenu()
				.findItem(R.id.action_execute);
		final MenuItem toggleMenu = popupMenu.getMenu()
				.findItem(R.id.action_toggle);
		final MenuItem addShortcutMenu = popupMenu.getMenu()
				.findItem(R.id.action_add_shortcut);

		MenuItem exportXmlMenu = popupMenu.getMenu()
				.findItem(R.id.action_export_xml);

		final MenuItem duplicateRuleMenu = popupMenu.getMenu()
				.findItem(R.id.action_duplicate_rule);

		exportXmlMenu.setVisible(false);

		// The toggle title offers the opposite of the current state: enablenum 1 offers disable,
		// any other value offers enable.
		if (profile.enablenum == 1) {
			toggleMenu.setTitle(context.getString(R.string.disable));
		} else {
			toggleMenu.setTitle(context.getString(R.string.enable));
		}

		// The row's XML is parsed here each time the menu opens, not taken from profileCache.
		final Profile profileActual = new Profile(context);
		profileActual.fromXmlString(profile.xml);

		// Checking conditions needs at least one condition; a null or empty list disables it.
		if (profileActual.conditionList != null) {
			if (profileActual.conditionList.size() > 0) {
				checkConditionMenu.setEnabled(true);
			} else {
				checkConditionMenu.setEnabled(false);
			}
		} else {
			checkConditionMenu.setEnabled(false);
		}

		// Running now and adding a shortcut both need at least one action.
		if (profileActual.actionList != null) {
			if (profileActual.actionList.size() > 0) {
				executeMenu.setEnabled(true);
				addShortcutMenu.setEnabled(true);
			} else {
				executeMenu.setEnabled(false);
				addShortcutMenu.setEnabled(false);
			}
		} else {
			executeMenu.setEnabled(false);
			addShortcutMenu.setEnabled(false);
		}

		// Duplicating is enabled only for a rule with exactly one event whose name is
		// EVENT_REPETITIVE_TASK or EVENT_TIMED_SCHEDULE; zero events, two or more, or any other
		// name disable it.
		if (profileActual.eventList != null) {
			if (profileActual.eventList.size() > 0) {
				if (profileActual.eventList.size() == 1) {
					if (profileActual.eventList.get(0).eventName.equals("EVENT_REPETITIVE_TASK") ||
							profileActual.eventList.get(0).eventName.equals("EVENT_TIMED_SCHEDULE")) {
						duplicateRuleMenu.setEnabled(true);
					} else {
						duplicateRuleMenu.setEnabled(false);
					}
				} else {
					duplicateRuleMenu.setEnabled(false);
				}
			} else {
				duplicateRuleMenu.setEnabled(false);
			}
		} else {
			duplicateRuleMenu.setEnabled(false);
		}

		popupMenu
				.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// Each handled id returns true to consume the click; an id not listed
						// returns false.
						switch (item.getItemId()) {
						case R.id.action_add_shortcut:
							showAddShortcutDialog(context, profile.name, profile.idpk);
							return true;

						case R.id.action_edit:
							editProfileRow(context, profile);
							return true;

						case R.id.action_delete:
							confirmDeleteProfile(context, profile);
							return true;

						case R.id.action_rename:
							showRenameMessageDialog(context, profile);
							return true;

						case R.id.action_toggle:
							toggleProfileEnabled(context, profile);
							return true;

						case R.id.action_execute:
							// executeProfile receives the stored row, not the parsed
							// profileActual.
							BGService.executeProfile(context , profile);
							return true;

						case R.id.action_export_xml:
							doExportXml(context, profile);
							return true;

						case R.id.action_check_condition:
							ConditionActivity.showCondition(context, profile);
							return true;

						case R.id.action_duplicate_rule:
							duplicateProfile(context, profile);
							return true;

						case R.id.action_remove_shortcut:
							ActionShortcut.deleteShortcut(context , profile.name , profile.idpk);
							return true;
						}
						return false;
					}
				});

		popupMenu.show();
	}

	/**
	 * Adds a copy of the row under a new UUID; the other fields, ordernum included, are copied, so
	 * the copy has the same order number as the source. Needs a MainActivity host; without one
	 * nothing happens.
	 */
	private void duplicateProfile(Context context, DataProfile profile) {

		if (context == null) {
			return;
		}

		if (profile == null) {
			return;
		}

		MainActivity activity = (MainActivity) getActivity();

		if (activity != null) {
			// check the count of records.
			int nRecCount = activity.getRecordCount();
			// Without the full-app purchase, a rule count at or above MAX_RULE_ALLOW_FREE shows
			// the upgrade dialog instead of copying.
			if (nRecCount >= BGService.MAX_RULE_ALLOW_FREE &&
					!PrefsUtil.bBuyFullApp) {
				activity.showUpgradeDialog();
				return;
			}

			DBHelperProfile dbp = new DBHelperProfile(context);
			// duplicate
			DataProfile tmp = new DataProfile();

			// copy the data from existing record

			tmp.iconnum = profile.iconnum;
			tmp.name = profile.name;
			tmp.desc = profile.desc;
			tmp.enablenum = profile.enablenum;
			tmp.tag = profile.tag;
			tmp.typenum = profile.typenum;
			tmp.repeatnum = profile.repeatnum;
			tmp.ordernum = profile.ordernum;
			tmp.uuid = UUID.randomUUID().toString();
			tmp.usercomment = profile.usercomment;
			tmp.taskinfoxml = profile.taskinfoxml;
			tmp.targetsdkint = profile.targetsdkint;
			tmp.creatoremail = profile.creatoremail;
			tmp.creatorname = profile.creatorname;
			tmp.modifydate = profile.modifydate;

			// modify Xml to have new event IDs
			Profile profileModified = new Profile(context);
			profileModified.fromXmlString(profile.xml);

			// Every event in the copy gets a fresh id from Event.generateId, so no event id is
			// shared with the source rule.
			if (profileModified.eventList.size() > 0) {

				for (int nEvent = 0; nEvent != profileModified.eventList.size(); nEvent++) {
					Event tmpEvent = profileModified.eventList.get(nEvent);
					tmpEvent.id = Event.generateId();
				}
			}

			// The copy stores the regenerated XML, not the source's xml string.
			tmp.xml = profileModified.toXmlString();
			// set xml to duplicate
			dbp.addProfileRecord(tmp);
			dbp.close();

			// MainActivity is left to refresh after the insert; this method does not call
			// reloadData itself.
			activity.onAfterDuplicateRow();
		}
	}

	/**
	 * Does nothing when no menu is open; clears the field so the next showRowMenu starts fresh.
	 */
	private void dismissRowMenu() {
		try {
			if (popupMenu != null) {
				popupMenu.dismiss();
				popupMenu = null;
			}
		} catch (Exception oops) {
			oops.printStackTrace();
		}
	}

	/**
	 * Writes the row's XML to external storage at root/APP_SD_DIR/idpk-name.xml and reports the
	 * outcome in a toast. Example: idpk 7 and name Home give the file 7-Home.xml in that folder.
	 * Empty XML is refused, and unmounted storage gives only a toast.
	 */
	public static void doExportXml(Context context, DataProfile profile) {
		if (context == null) {
			return;
		}

		if (profile == null) {
			return;
		}

		String SDCardRoot = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		String state = Environment.getExternalStorageState();

		// profile.xml must not be null here; trimming makes whitespace-only XML count as empty
		// too.
		String rawXmlString = profile.xml.trim();

		if (rawXmlString.equals("")) {
			Toast.makeText(context, "XML is empty", Toast.LENGTH_SHORT).show();
			return;
		}

		if (state.equals(Environment.MEDIA_MOUNTED)) {

			// prepare the dir
			String filePath = SDCardRoot + "/" + MainActivity.APP_SD_DIR + "/";

			// prep the file name
			filePath += "" + profile.idpk + "-" + profile.name + ".xml";

			// check if the file exist
			File checkFile = new File(filePath);
			// An existing file stops the export with a toast; nothing is overwritten.
			if (checkFile.exists()) { // file exist
				Toast.makeText(context,
						"Target file exist" + "\n" + filePath,
						Toast.LENGTH_SHORT).show();
				return;
			}

			Writer out = null;
			try {

				// replace html code
				rawXmlString = rawXmlString.replace("op=\">\"", "op=\"&gt;\"");
				// With the line above, op=">" becomes op="&gt;" and op="<" becomes op="&lt;"; no
				// other < or > in the text is touched.
				rawXmlString = rawXmlString.replace("op=\"<\"", "op=\"&lt;\"");

				// The file is written as UTF-8; the writer is closed in finally whether or not
				// write succeeded, and the success toast shows before that close.
				out = new BufferedWriter(new OutputStreamWriter(
						new FileOutputStream(filePath), "UTF-8"));
				out.write(rawXmlString);

				Toast.makeText(context, "XML is exported to" + "\n" + filePath,
						Toast.LENGTH_SHORT).show();
			} catch (Exception oops) {
				oops.printStackTrace();
				Toast.makeText(context, context.getString(R.string.file_export_failed), Toast.LENGTH_SHORT).show();
			} finally {
				try {
					if (out != null) {
						out.close();
					}
				} catch (Exception oops) {
					oops.printStackTrace();
				}
			}
		} else {
			Toast.makeText(context, "SD CARD not ready", Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Hands the rule name and idpk, with the dialog's title, description and button labels, to
	 * Util.showOkCancelShortcutNameDialog.
	 */
	private void showAddShortcutDialog(Context context, String ruleName, int profileId) {

		Util.showOkCancelShortcutNameDialog(
				context,
				context.getString(R.string.create_action_shortcut),
				context.getString(R.string.action_shortcut_desc),
				context.getString(R.string.ok),
				context.getString(R.string.cancel),
				ruleName,
                profileId);
	}

	/**
	 * Flips the enabled state on the record read fresh by idpk, not on the in-memory row: 0
	 * becomes 1 and any other value becomes 0. Uses the fragment's context field throughout.
	 */
	private void toggleProfileEnabled(Context context, DataProfile profile) {
		DBHelperProfile dbp = new DBHelperProfile(this.context);

		DataProfile existing = dbp.getProfile(profile.idpk);
		if (existing != null) {
			if (existing.enablenum == 0) {
				existing.enablenum = 1;
			} else {
				existing.enablenum = 0;
			}

			// After saving, the general notification is rebuilt, and if
			// Profile.HaveToRefreshSchedule returns true for the rule's XML, all day and periodic
			// alarms are reset.
			dbp.updateProfileRecord(existing);
			dbp.close();

			BGService.prepareGeneralNotification(this.context, false, true);

			// reset timer if time event found
			if (Profile.HaveToRefreshSchedule(this.context, existing.xml)) {
				BGService.resetAllAlarms(this.context);
				BGService.resetAllPeriodicAlarms(this.context);
			}

			// The list is reloaded before the activity checks, so the row's new state shows even
			// when the activity is finishing and the permission and receiver steps are skipped.
			reloadData();

			MainActivity mainActivity = (MainActivity) getActivity();
			if (mainActivity != null) {
				if (!mainActivity.isFinishing()) {
					mainActivity.checkPermissions();
					mainActivity.serviceReRegisterAllReceivers();
				}
			}
		} else {
			dbp.close();
		}
	}

	/**
	 * Deletes only after the user confirms; cancel does nothing. Confirm runs, in order: delete
	 * with alarm cancel, reload the list, rebuild the notification and re-register receivers.
	 */
	private void confirmDeleteProfile(Context context, final DataProfile profile) {

		if (context == null) {
			return;
		}

		// show the ok cancel dialog
		Util.showOkCancelDialog(context,
				context.getString(R.string.delete),
				context.getString(R.string.do_you_remove),
				context.getString(R.string.ok),
				context.getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						deleteProfileById(profile.idpk);
						reloadData();
						// Uses the fragment's context field, not the method parameter.
						BGService.prepareGeneralNotification(ProfileListFragment.this.context, false, true);

						notifyMainActivityReRegisterReceivers();
					}
				},
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
	}

	/**
	 * Does nothing when there is no host or it is finishing; errors are printed.
	 */
	public void notifyMainActivityReRegisterReceivers() {
		try {
			MainActivity mainActivity = (MainActivity) getActivity();

			if (mainActivity != null) {
				if (!mainActivity.isFinishing()) {
					mainActivity.serviceReRegisterAllReceivers();
				}
			}
		} catch (Exception oops) {
			oops.printStackTrace();
		}
	}

	/**
	 * The rename dialog receives the row and this fragment; nothing is written here.
	 */
	public void showRenameMessageDialog(Context context, DataProfile profile) {
		if (context == null) {
			return;
		}

		// show the ok cancel dialog to rename the profile
		Util.showOkCancelRenameDialog(context,
				context.getString(R.string.rename),
				context.getString(R.string.ok),
				context.getString(R.string.cancel), profile, this);
	}

	/**
	 * Needs context set; cancels the rule's alarms, then removes the row by id.
	 */
	private void deleteProfileById(int profileId) {
		if (context == null) {
			return;
		}

		try {
			DBHelperProfile dbp = new DBHelperProfile(context);

			DataProfile existing = dbp.getProfile(profileId);

			// The stored xml is parsed before the row is deleted, so time-schedule and repetitive
			// alarms can still be cancelled. A missing record ends in the catch with nothing deleted.
			Profile p = new Profile(context);
			p.fromXmlString(existing.xml);

			// cancel the alarms of time schedule and repetitive events
			for (int nEvent = 0; nEvent != p.eventList.size(); nEvent++) {
				Event e = p.eventList.get(nEvent);
				// Only time-schedule and repetitive events have alarms cancelled here; other event
				// types are left as they are.
				if (e.IsTimeScheduleEvent()) {
					BGService.cancelDayAlarm(context, e);
				} else if (e.IsRepetitiveEvent()) {
					BGService.cancelPeriodicAlarm(context, e);
				}
			}

			// The delete comes after all alarm cancels, so an exception in the loop skips it and
			// the row stays stored.
			dbp.deleteProfile(existing);
			dbp.close();
		} catch (Exception oops) {
			oops.printStackTrace();
		}
	}

	/**
	 * Starts ProfileActivity with no idpk extra and request code 1, from the fragment, so the
	 * result returns to this fragment's onActivityResult.
	 */
	public void addEventTask(Context context) {
		if (context == null) {
			return;
		}

		Intent intent = new Intent();
		intent.setClass(context, ProfileActivity.class);
		startActivityForResult(intent, 1);
	}

	/**
	 * Changes only the in-memory row with matching idpk, not the database, then redraws. The loop
	 * stops at the first match; with no match it walks the whole list and only redraws.
	 */
	public void setObjectEnable(int id, boolean bEnable) {
		try {
			int i = 0;
			while (i != profiles.size()) {
				DataProfile row = profiles.get(i);
				if (row.idpk != id) {
					i++;
					continue;
				}

				// set the given status
				if (bEnable) {
					row.enablenum = 1;
				} else {
					row.enablenum = 0;
				}
				break;
			}

			// update and refresh display
			notifyDatasetChanged();
		} catch (Exception oops) {
			oops.printStackTrace();
		}
	}

	/**
	 * Reads the rows into a new list and closes the helper before swapping the list in, then
	 * notifies the adapter and refreshes the summary text, which needs indicatorText already
	 * found.
	 */
	public void reloadData() {
		DBHelperProfile dbp = new DBHelperProfile(context);

		List<DataProfile> tmpProfiles = dbp.getAllProfile();
		
		dbp.close();
		
		profiles = tmpProfiles;

		notifyDatasetChanged();
		updateIndicatorText();
	}

	/**
	 * Does nothing before initViews creates the adapter.
	 */
	public void notifyDatasetChanged() {
		if (profileAdapter != null) {
			profileAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * context must be set before loading places and before the views, which build the adapter and
	 * read the database with it.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		context = getActivity();
		initPlaceData(); // data

		rootView = inflater.inflate(R.layout.fragment_profilelist, container,
				false);

		setupAllViews();// view

		// adFreePolicy only hides the ad area, so the banner starts hidden.
		adFreePolicy();

		return rootView;
	}

	public void adFreePolicy() {
		hideAdLayout();
	}

	/**
	 * bInitializing stays true while setupIndicator sets the switch, so that change does not run
	 * the listener's save and service calls. setupIndicator runs before initViews because
	 * reloadData there writes indicatorText.
	 */
	private void setupAllViews() {
		bInitializing = true;
		setupIndicator();
		initViews();
		setupNotificationPanel();
		bInitializing = false;
	}

	/**
	 * API 23 and later only. If the app is already exempt from battery optimization, opens the
	 * general exemption list; otherwise asks for the exemption with a package: URI. Below API 23
	 * nothing opens.
	 */
	private void openBatteryOptimizationSettings(Context context) {
		try {
			if (context != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					Intent intent = new Intent();
					String packageName = context.getPackageName();
					PowerManager pm = (PowerManager) context
							.getSystemService(Context.POWER_SERVICE);
					if (pm.isIgnoringBatteryOptimizations(packageName))
						intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
					else {
						intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
						intent.setData(Uri.parse("package:" + packageName));
					}

					context.startActivity(intent);
				}
			}
		} catch (Exception oops) {
			oops.printStackTrace();
		}
	}

	/**
	 * Returns whether the package is exempt from battery optimization on API 23 and later; returns
	 * true below API 23, when context or PowerManager is null, or when the check throws.
	 */
	public boolean IsInBatteryOptimizationWhiteList_or_noNeedToCheck(Context context) {
		try {
			if (context != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

					if (pm != null) {
						return pm.isIgnoringBatteryOptimizations(context.getPackageName());
					}
				}
			}
		} catch (Exception oops) {
			oops.printStackTrace();
		}

		return true;
	}

	private LinearLayout hideNotificationPanel = null;
	private TextView messageText = null;
	private ImageView messageIcon = null;

	/**
	 * Finds the panel views and sets a click handler that acts on whichever message
	 * updateNotificationPanel last put in messageText.
	 */
	private void setupNotificationPanel() {
		hideNotificationPanel = (LinearLayout) rootView.findViewById(R.id.hideNotificationPanel);
		messageText = (TextView) rootView.findViewById(R.id.tvMessage);
		messageIcon = (ImageView) rootView.findViewById(R.id.ivIconMessage);

		hideNotificationPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (context == null) {
					return;
				}

				String message = messageText.getText().toString();

				// The action is chosen by comparing the shown text with the two string resources,
				// so the panel text and these checks must use the same strings.
				if (message.equals(context.getString(R.string.android8_hide_notification_desc))) {
					if (Util.IsAndroid8OrLater()) {
						// The access dialog opens only while notification-listener access is still
						// missing.
						if (NLService.isNotificationAccessGiven(context) == false) {
							askAndroid8HideNotification();
						}
					}
				} else if (message.equals(context.getString(R.string.android6_put_app_to_battery_optimization_whitelist))) {
					if (Util.IsAndroid6OrLater()) {
						if (!IsInBatteryOptimizationWhiteList_or_noNeedToCheck(context)) {
							openBatteryOptimizationSettings(context);
						}
					}
				}
			}
		});
	}

	/**
	 * Mirrors PrefsUtil.bIndicator; set by refreshIndicator.
	 */
	private SwitchCompat indicatorSwitch = null;

	/**
	 * True only inside setupAllViews; read by the switch listener.
	 */
	private boolean bInitializing = false;

	private void setupIndicator() {
		indicatorText = (TextView) rootView.findViewById(R.id.tvIndicator);
		indicatorSwitch = (SwitchCompat) rootView.findViewById(R.id.switchIndicator);
		indicatorSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
				// Ignores the setChecked call made by refreshIndicator during setup.
				if (bInitializing) {
					return;
				}

				try {
					// The new state is saved first; the rest is passed to Util.sleepAndRun with
					// 200 as its second argument.
					PrefsUtil.getDefault(context).setIndicator(isChecked);

					Toast.makeText(context, getString(R.string.loading), Toast.LENGTH_SHORT).show();

					Util.sleepAndRun(
							new Runnable() {
								@Override
								public void run() {
									try {
										MainActivity activity = (MainActivity) getActivity();

										if (activity != null) {
											if (!activity.isFinishing()) {

												// Visibility, priority, notification and summary
												// changes run only when activity.bUserInteracted is
												// true; receiver re-registration still needs a live,
												// not finishing, activity.
												if (activity.bUserInteracted) {

													// On: show the floating menu, re-check permissions
													// and raise service priority. Off: hide the menu,
													// lower priority and stop playback.
													if (isChecked) {

														if (activity.fabMenu != null) {
															activity.fabMenu.setVisibility(View.VISIBLE);
														}

														activity.checkPermissions();

														BGService.toHighPriority(context);

														Toast.makeText(context, getString(R.string.app_enabled), Toast.LENGTH_SHORT).show();
													} else {

														if (activity.fabMenu != null) {
															activity.fabMenu.setVisibility(View.GONE);
														}

														BGService.toLowerPriority();

														Toast.makeText(context, getString(R.string.app_disabled), Toast.LENGTH_SHORT).show();

														// stop playback
														Player.stopPlayback(context);
													}

													BGService.prepareGeneralNotification(context, true, false);

													updateIndicatorText();
												}

												notifyMainActivityReRegisterReceivers();
											}
										}
										// These steps run whatever the activity state, as long as
										// nothing above threw: redraw rows, reset day and periodic
										// alarms and refresh geofence monitoring.
										notifyDatasetChanged();

										BGService.resetAllAlarms(context);
										BGService.resetAllPeriodicAlarms(context);

										BGService.tickOffGeofenceMonitoringAndLocationUpdate(context, false);
									} catch (Exception oops) {
										oops.printStackTrace();
									}
								}
							}, 200);

				} catch (Exception oops) {
					oops.printStackTrace();
				}
			}
		});

		// Runs while bInitializing is still true, so setting the switch from the stored preference
		// does not fire the listener.
		refreshIndicator();
	}

	private TextView indicatorText = null;

	/**
	 * Refreshes the summary text and sets the switch from PrefsUtil.bIndicator.
	 */
	private void refreshIndicator() {
		updateIndicatorText();

		if (indicatorSwitch != null) {
			indicatorSwitch.setChecked(PrefsUtil.bIndicator);
		}
	}

	/**
	 * Needs indicatorText found by setupIndicator. On: the enable string, a space and the rule
	 * summary. Off: the disable string only.
	 */
	private void updateIndicatorText() {
		String ruleText = getEnabledRuleSummary();

		if (PrefsUtil.bIndicator) {
			indicatorText.setText(getString(R.string.enable) + " " + ruleText);
		} else {
			indicatorText.setText(getString(R.string.disable));
		}
	}

	/**
	 * Counts rows with enablenum exactly 1. Example: 2 enabled among 5 rows gives "(2/5)"; an
	 * empty list gives "(0)"; a null list gives an empty string.
	 */
	public String getEnabledRuleSummary() {
		String ruleText = "";
		if (profiles != null) {
			int nCount = 0;
			for (int i = 0; i != profiles.size(); i++) {
				DataProfile obj = profiles.get(i);
				if (obj.enablenum == 1) {
					nCount += 1;
				}
			}

			if (profiles.size() == 0) {
				ruleText = "(" + 0 + ")";
			} else {
				ruleText = "(" + nCount + "/" + profiles.size() + ")";
			}

		}
		return ruleText;
	}

	public void setCanLoadAd(boolean bVal) {
		bCanLoadAd = bVal;
	}

	/**
	 * Re-reads places and rules each time the fragment returns, so edits made in other screens
	 * show up, then resumes the ad, hides it for buyers and refreshes the warning panel.
	 */
	@Override
	public void onResume() {
		super.onResume();
		loadPlaceHash();
		reloadData();
		resumeAd();
		hide4BuyAppOnResume();
		updateNotificationPanel();
	}

	/**
	 * Looks the panel views up again each time. From Android 8 up to but not including 10: without
	 * notification access the hide-notification warning shows; with it, the battery warning shows
	 * only if the app is not exempt. Otherwise, on 6 or later the battery warning shows if not
	 * exempt, and below 6 the panel is hidden.
	 */
	private void updateNotificationPanel() {
		try {
			if (context != null) {

				hideNotificationPanel = (LinearLayout) rootView.findViewById(R.id.hideNotificationPanel);
				messageText = (TextView) rootView.findViewById(R.id.tvMessage);
				messageIcon = (ImageView) rootView.findViewById(R.id.ivIconMessage);

				if (Util.IsAndroid8OrLater() && !Util.IsAndroid10OrLater()) {
					if (NLService.isNotificationAccessGiven(context)) {
						if (!IsInBatteryOptimizationWhiteList_or_noNeedToCheck(context)) {
							messageText.setText(context.getString(R.string.android6_put_app_to_battery_optimization_whitelist));
							messageIcon.setImageResource(R.drawable.ic_always_in_background);

							hideNotificationPanel.setBackgroundColor(Color.parseColor("#FCE4EC"));
							hideNotificationPanel.setVisibility(View.VISIBLE);
						} else {
							hideNotificationPanel.setVisibility(View.GONE);
						}
					} else {
						messageText.setText(context.getString(R.string.android8_hide_notification_desc));
						messageIcon.setImageResource(R.drawable.ic_warning_hide_notification);

						hideNotificationPanel.setBackgroundColor(Color.parseColor("#FFF59D"));
						hideNotificationPanel.setVisibility(View.VISIBLE);
					}
				} else {
					if (Util.IsAndroid6OrLater()) {
						if (!IsInBatteryOptimizationWhiteList_or_noNeedToCheck(context)) {
							messageText.setText(context.getString(R.string.android6_put_app_to_battery_optimization_whitelist));
							messageIcon.setImageResource(R.drawable.ic_always_in_background);

							hideNotificationPanel.setBackgroundColor(Color.parseColor("#FCE4EC"));
							hideNotificationPanel.setVisibility(View.VISIBLE);
						} else {
							hideNotificationPanel.setVisibility(View.GONE);
						}
					} else {
						hideNotificationPanel.setVisibility(View.GONE);
					}
				}
			}
		} catch (Exception oops) {
			oops.printStackTrace();
		}
	}

	/**
	 * Hides the ad area when either the remove-ads or full-app purchase flag is set; otherwise
	 * leaves it as it is.
	 */
	public void hide4BuyAppOnResume() {
		if (PrefsUtil.bBuyRemoveAd || PrefsUtil.bBuyFullApp) {
			hideAdLayout();
		}
	}

	public void setAdViewVisibility(int nVisible) {
	}

	/**
	 * Pauses the banner and closes any row popup before the fragment leaves the screen.
	 */
	@Override
	public void onPause() {
		super.onPause();
		pauseAd();
		dismissRowMenu();

		refreshPriority();
	}

	/**
	 * On devices matched by Util.isXiaomiPhone, on Android 8 or later, with the master switch on,
	 * drops and then raises service priority on each pause.
	 */
	private void refreshPriority() {
		try {
			if (context != null) {

				if (Util.isXiaomiPhone()) {
					if (Util.IsAndroid8OrLater()) {
						if (PrefsUtil.bIndicator) {
							BGService.toLowerPriority();
							BGService.toHighPriority(context);
						}
					}
				}
			}
		} catch (Exception oops) {
			oops.printStackTrace();
		}
	}

	/**
	 * destroyAd releases the banner created by loadAd, if any.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		destroyAd();
	}

	/**
	 * Posted so it runs after the list's pending layout, then selects the last adapter item; with
	 * zero items the index passed is -1.
	 */
	public void scrollToEnd() {
		if (lvProfile != null && profileAdapter != null) {
			lvProfile.post(new Runnable() {
				@Override
				public void run() {
					lvProfile.setSelection(profileAdapter.getCount() - 1);
				}
			});
		}
	}

	private void loadAdIfAllowed() {
		if (MainActivity.bShowAd &&
				Util.IsNetworkConnected(context)) {
			if (PrefsUtil.bBuyRemoveAd == false &&
					PrefsUtil.bBuyFullApp == false) {
				loadAd();
			} else {
				hideAdLayout();
			}
		} else {
			hideAdLayout();
		}
	}

	private void initialize() {
	}

	/**
	 * Portrait shows the ad area and landscape hides it; showAdLayout does nothing while adLayout
	 * is still null.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (Util.IsPortraitMode(context)) {
			showAdLayout();
		} else {
			hideAdLayout();
		}
	}

	/**
	 * Replaced by a new banner on each loadAd call; the earlier one is only hidden.
	 */
	private AdView adView = null;

	/**
	 * Each call makes a new SMART_BANNER AdView, shows the ad area, adds the view to it and shifts
	 * the floating menu up. If ConsentHelper.canSkipAd returns true, the method returns before any
	 * request is built or sent; otherwise consent settings are applied to the builder and the ad
	 * is requested.
	 */
	private void loadAd() {

		try {
			if (adView != null) {
				adView.setVisibility(View.GONE);
			}

			// Create the adView
			adView = new AdView(context);
			adView.setAdUnitId(MainActivity.MY_AD_UNIT_ID);
			AdSize adSize = com.google.android.gms.ads.AdSize.SMART_BANNER;
			adView.setAdSize(adSize);

			// Lookup the layout holding the ad
			adLayout = (RelativeLayout) rootView
					.findViewById(R.id.adRelativeLayout);

			adLayout.setVisibility(View.VISIBLE);

			setFabPaddingWithAd();

			// Add the adView to it
			adLayout.addView(adView);

			// Initiate a generic request to load it with an ad
			AdRequest.Builder builder = new AdRequest.Builder()
					.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
					.addTestDevice("9BA44518B0AF99300F69B1AFAC1B80D3")
					.addTestDevice("661812C5DE016F158048AFAF92581027")
					.addTestDevice("43C380036CB9108CAADC81BC4448993C")
					.addTestDevice("505BDD91E382B78EB997DBFBE43E4B20")
					.addTestDevice("DEC23D6A4303732D476E5B4CEC7A0D77")
					.addTestDevice("6D87ED192704D854FF8711FE5CAD47B0")
					.addTestDevice("5F9BC74E27C53FB7DD6A6532CD6B37F1")
					.addTestDevice("B4567196DD3F8C1F69E6FBF474AA6957")
					;

			if (ConsentHelper.canSkipAd(context)) return;

			ConsentHelper.processAdRequestBuilder(context, builder);

			AdRequest adRequest = builder.build();

			// A load failure hides the ad area; a successful load shows it only while bCanLoadAd
			// is true.
			adView.setAdListener(new AdListener() {
				@Override
				public void onAdFailedToLoad(int errorCode) {
					super.onAdFailedToLoad(errorCode);
					hideAdLayout();
					Log.d("autotask", "onAdFailedToLoad:" + errorCode);
				}

				@Override
				public void onAdLoaded() {
					if (bCanLoadAd) {
						showAdLayout();
						Log.d("autotask", "onAdLoaded");
					}
					super.onAdLoaded();
				}

				@Override
				public void onAdOpened() {
					Log.d("autotask", "onAdOpened");
					super.onAdOpened();
				}
			});

			// Start loading the ad in the background
			adView.loadAd(adRequest);
		} catch (Exception oops) {
			oops.printStackTrace();
		}
	}

	/**
	 * Found by loadAd and null until then, which makes showAdLayout do nothing.
	 */
	public RelativeLayout adLayout = null;

	/**
	 * Restores the banner margin for the floating menu and shows the area and banner.
	 */
	public void showAdLayout() {
		try {
			if (adLayout != null) {
				setFabPaddingWithAd();
				adLayout.setVisibility(View.VISIBLE);

				if (adView != null) {
					adView.setVisibility(View.VISIBLE);
				}
			}

		} catch (Exception oops) {
			oops.printStackTrace();
		}
	}

	/**
	 * Looks the ad area up from rootView rather than adLayout, so it also works before loadAd has
	 * run; resets the floating menu margin first.
	 */
	public void hideAdLayout() {
		try {
			setFabPaddingNoAd();
			RelativeLayout rl = (RelativeLayout) rootView
					.findViewById(R.id.adRelativeLayout);

			if (rl != null) {
				rl.setVisibility(View.GONE);
			}

			if (adView != null) {
				adView.setVisibility(View.GONE);
			}
		} catch (Exception oops) {
			oops.printStackTrace();
		}
	}

	/**
	 * Called from onDestroy; nothing happens when no banner was created.
	 */
	private void destroyAd() {
		try {
			if (adView != null) {
				adView.destroy();
			}
		} catch (Exception oops) {
			oops.printStackTrace();
		}
	}

	/**
	 * Called from onPause; nothing happens when no banner was created.
	 */
	private void pauseAd() {
		try {
			if (adView != null) {
				adView.pause();
			}
		} catch (Exception oops) {
			oops.printStackTrace();
		}
	}

	/**
	 * Called from onResume; nothing happens when no banner was created.
	 */
	private void resumeAd() {
		try {
			if (adView != null) {
				adView.resume();
			}
		} catch (Exception oops) {
			oops.printStackTrace();
		}
	}

	/**
	 * On Android 8 or later shows the notification access dialog and returns false; below 8, or if
	 * that throws, returns true.
	 */
	public boolean askAndroid8HideNotification() {
		try {
			if (Util.IsAndroid8OrLater()) {
				showNotificationAccessDialog();
				return false;
			}
		} catch (Exception oops) {
			oops.printStackTrace();
		}

		return true;

	}

	/**
	 * Kept so a later showNotificationAccessDialog can dismiss the previous dialog first.
	 */
	private AlertDialog messageDialog = null;

	/**
	 * Needs context; builds the dialog from the access_notification_holder layout through Util's
	 * ok/cancel helper, with the positive button opening the access settings and cancel doing
	 * nothing.
	 */
	private void showNotificationAccessDialog() {

		if (context == null) {
			return;
		}

		try {
			dismissMessageDialog();

			String okButtonText = this.getString(R.string.next_page);
			String cancelButtonText = this.getString(R.string.cancel);
			String title = this.getString(R.string.require_notification_access);
			String message = this.getString(R.string.require_notification_access_permission);

			DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {
					openNotificationAccessSettings();
				}
			};

			DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {
				}
			};

			int gravity = Gravity.CENTER_VERTICAL;

			LayoutInflater inflater = LayoutInflater.from(context);
			View contentView = inflater.inflate(R.layout.access_notification_holder, null);

			// call the version with return for dismissing
			messageDialog = Util
					.showOkCancelDialogReturnWithViewNoContent(
							context,
							title,
							okButtonText,
							cancelButtonText,
							positiveListener,
							negativeListener,
							gravity, contentView);

		} catch (Exception oops) {
			oops.printStackTrace();
		}
	}

	/**
	 * Dismisses only a dialog that is currently showing.
	 */
	private void dismissMessageDialog() {
		if (messageDialog != null) {
			if (messageDialog.isShowing()) {
				messageDialog.dismiss();
			}
		}
	}

	/**
	 * When access is missing, starts the NLService return-to-main logic before opening the access
	 * page; when it is already given, opens the page directly.
	 */
	private void openNotificationAccessSettings() {
		if (context != null) {
			if (!NLService.isNotificationAccessGiven(context)) {
				NLService.startReturnMainActivityLogic_notificationAccess(context);
				NLService.showNotificationAccessPage(context);
			} else {
				NLService.showNotificationAccessPage(context);
			}
		}
	}

	/**
	 * Renders each DataProfile as a row, reading the fragment's profiles field, display flags and
	 * profileCache directly.
	 */
	class ProfileRowAdapter extends ArrayAdapter<DataProfile> {
		Context context;
		int layoutId;

		boolean bRendering = false;

		public ProfileRowAdapter(Context context, int layoutResourceId) {
			// The super list is whatever profiles held at construction; getCount and getView read
			// the field instead, so later replacements by reloadData are used.
			super(context, layoutResourceId, profiles);
			this.layoutId = layoutResourceId;
			this.context = context;
		}

		/**
		 * Builds one row: icon from the first matching enabled event's group, an HTML list of
		 * event lines, condition and action notes, a missing-permission warning, the name, and
		 * colors for the enabled and master-switch states. Row views are reused through
		 * ProfileRowHolder tags.
		 */
		@Override
		public View getView(int row, View view, ViewGroup parent) {
			bRendering = true;

			View rowView = view;
			ProfileRowHolder holder;

			if (view == null) {
				rowView = View.inflate(this.getContext(), layoutId, null);

				holder = new ProfileRowHolder(rowView);
				rowView.setTag(holder);

				// Applied once per new row view, not on reuse.
				Util.dragSortListViewFullRowWidthFix(rowView);

			} else {
				holder = (ProfileRowHolder) view.getTag();
			}

			final DataProfile profile = profiles.get(row);

			// The parsed Profile comes from profileCache, so a row is parsed again only when its
			// idpk or XML changes.
			Profile p = getCachedProfile(profile);

			String descText = "";

			final boolean bEnabled = (profile.enablenum == 1)? true : false;

			StringBuilder stringBuilder = new StringBuilder();

			int nEventGroup = -1;

			boolean bLocationEvent = false;
			boolean bVisibleGeo = false;

			String permissionText = "";

			List<String> permissionList = new ArrayList<>();

			if (p.eventList.size()>0)
			{
				int nEventGroupIconId;

				// -1 means no enabled event matched the available event list, and the unknown icon
				// is used.
				nEventGroup = getEventGroup(p);

				if (nEventGroup != -1) {
					nEventGroupIconId = Util.getEventGroupIconId(nEventGroup);
					holder.iconView.setImageResource(nEventGroupIconId);
				} else {
					holder.iconView.setImageResource(R.drawable.ic_event_group_unknown);
				}

				for (int j = 0; j != p.eventList.size(); j++)
				{
					Event e = p.eventList.get(j);

					String eventText = "";

					String timePlaceText = "";

					boolean bHasNotDefinedPlace = false;
					boolean bHasNotBTDeviceName = false;

					eventText = Util.getEventText(context , e.eventName);

					// Timed and repeat schedule labels are swapped for their short forms by
					// comparing the localized text.
					if (eventText.equals(ProfileListFragment.this.getString(R.string.event_timed_schedule))) {
						eventText = ProfileListFragment.this.getString(R.string.event_timed_schedule_short);
					} else if (eventText.equals(ProfileListFragment.this.getString(R.string.event_repeat_schedule))) {
						eventText = ProfileListFragment.this.getString(R.string.event_repeat_schedule_short);
					}

					// An empty placeUUID, or one whose place name lookup returns empty, shows
					// place_not_defined and marks the detail for red text. Any enabled location
					// event sets bVisibleGeo, used below for the geo note.
					if (e.IsLocationProximityAlert())
					{
						// check the location name
						if (e.bEnable) {
							bVisibleGeo = true;
						}

						if (e.placeUUID.equals("")) {
							bLocationEvent = true;
							bHasNotDefinedPlace = true;
							timePlaceText = ProfileListFragment.this.getString(R.string.place_not_defined);
						} else {
							bLocationEvent = true;
							timePlaceText = LocationShowActivity.getPlaceNameByUUID(context, e.placeUUID);
							if (timePlaceText.equals("")) {
								timePlaceText = ProfileListFragment.this.getString(R.string.place_not_defined);
								bHasNotDefinedPlace = true;
							}
						}
					} else if (e.IsTimeScheduleEvent()) {
						timePlaceText = e.getFormatDateTime(context);
					} else if (e.IsRepetitiveEvent()) {
						timePlaceText = e.getPeriodicTimeString(context);
					} else if (e.IsIncomingSMSEvent() || e.IsIncomingOutgoingCallEventWithNumber()) {
						// A null or empty phone number shows any_number.
						if (e.phoneNumber != null && !e.phoneNumber.equals("")) {
							timePlaceText = e.phoneNumber;
						} else {
							timePlaceText = context.getString(R.string.any_number);
						}
					} else if (e.IsBluetoothACLConnectEvent()) {
						// A Bluetooth event with no device name shows bt_device_not_entered and
						// marks the detail red.
						if (e.btDeviceName.equals("")) {
							timePlaceText = context.getString(R.string.bt_device_not_entered);
							bHasNotBTDeviceName = true;
						} else {
							timePlaceText = e.btDeviceName;
							if (timePlaceText.equals("")) {
								timePlaceText = context.getString(R.string.bt_device_not_entered);
								bHasNotBTDeviceName = true;
							}
						}
					}

					// check the divider
					String sepText = "";
					// Lines are joined with a newline between events and none after the last.
					if (j != (p.eventList.size() - 1)) { // not last
						sepText = "\n";
					}

					timePlaceText = Util.truncateText(timePlaceText);

					// The detail is appended only for enabled events with non-empty detail.
					// Example: an enabled schedule event renders as "label = detail", while a
					// missing place renders its detail in red font.
					if (!TextUtils.isEmpty(timePlaceText) && e.bEnable) {

						if (bHasNotDefinedPlace ||
								bHasNotBTDeviceName) {
							eventText += " = <font color=#F44336>" + timePlaceText + "</font>";
						} else {
							eventText += " = " + timePlaceText;
						}
					}

					// A disabled event's whole line is wrapped in grey font and strike-through
					// tags, with no detail appended.
					if (!e.bEnable) {
						// not enabled
						eventText = "<font color=#cccccc><del>" + eventText
								+ "</del></font>";
					}

					stringBuilder.append(eventText + sepText);

					holder.placeTimeText.setVisibility(View.GONE);

					String tmpPermission = e.getEventPermission();

					// On Android 10 and later, an event needing fine location is reported as
					// needing background location if either background or fine location is not
					// granted.
					if (Util.IsAndroid10OrLater() &&
							tmpPermission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
						// need to check background location
						boolean bGranted_BackgroundLocation =
								PermissionUtil.IsPermissionGranted(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
						boolean bGranted_FineLocation =
								PermissionUtil.IsPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION);

						if (!bGranted_BackgroundLocation || !bGranted_FineLocation) {
							// to fix: multiple event with the same permission shows many times.
							if (permissionList.indexOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == -1) {
								// permissionList keeps each permission listed once; two events
								// needing the same permission add one entry.
								permissionText += Util.getPermissionText(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) + ", ";

								permissionList.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
							}
						}
					} else {

						if (!PermissionUtil.IsPermissionGranted(context, tmpPermission)) {

							// to fix: multiple event with the same permission shows many times.
							if (permissionList.indexOf(tmpPermission) == -1) {
								permissionText += Util.getPermissionText(context, tmpPermission) + ", ";

								permissionList.add(tmpPermission);
							}
						}
					}
				}

			} else
			{
				holder.iconView.setImageResource(R.drawable.ic_event_group_unknown);

				stringBuilder.append(context.getString(R.string.event_not_defined));

				holder.placeTimeText.setText("");
				holder.placeTimeText.setVisibility(View.GONE);
			}

			// condition
			boolean bHasWifiSSIDField = false;
			int nConditionEnabledCount = 0;

			for (int j = 0; j != p.conditionList.size(); j++) {
				Condition c = p.conditionList.get(j);

				// Only enabled conditions are counted; an enabled Wi-Fi SSID check with an empty
				// value flags the row.
				if (c.bEnable) {
					nConditionEnabledCount += 1;
					if (c.IsWifiSSIDCheck()) {
						if (c.value.equals("")) {
							bHasWifiSSIDField = true;
						}
					}
				}
			}

			// action
			boolean bHasSendSMSActionWithoutPhoneNumber = false;
			int nActionEnabledCount = 0;

			for (int k = 0; k != p.actionList.size(); k++) {
				Action a = p.actionList.get(k);

				// count the true
				if (a.bEnable) {
					nActionEnabledCount += 1;

					// An enabled SMS action whose value is empty or "0000000000" counts as having
					// no number.
					if (a.IsSendSMS()) {
						if (a.value.equals("") ||
								a.value.equals("0000000000")) {
							bHasSendSMSActionWithoutPhoneNumber = true;
						}
					}
				}

				// record the permission
				String actionPermission = a.getActionPermission();

				// Action permissions are collected whether the action is enabled or not, unlike
				// the counts above.
				if (!PermissionUtil.IsPermissionGranted(context, actionPermission)) {
					// to fix: multiple event with the same permission shows many times.
					if (permissionList.indexOf(actionPermission) == -1) {
						permissionText += Util.getPermissionText(context, actionPermission) + ", ";

						permissionList.add(actionPermission);
					}
				}
			}

			String conditionText = "";
			// With bShowConditionSummary false, conditionText stays empty unless the SSID flag
			// replaces it below.
			if (bShowConditionSummary) {
				conditionText =
						context.getString(R.string.conditions) +
								" (" + nConditionEnabledCount + "/" + p.conditionList.size() + ")";

				if (p.conditionList.size() == 0) {
					conditionText = "";
				}
			}

			if (bHasWifiSSIDField) {
				conditionText = context.getString(R.string.wifi_ssid_not_defined);
			}

			String actionText = "";

			// show action summary
			if (bShowActionSummary) {
				actionText = context.getString(R.string.actions) + " (" + nActionEnabledCount + "/" + p.actionList.size() + ")";
			}

			// check zero size
			if (p.actionList.size() == 0) {
				// Action text order: the count only when bShowActionSummary is set, then
				// action_not_defined for no actions, then sms_number_not_entered, which wins when
				// both apply.
				actionText = context.getString(R.string.action_not_defined);
			}

			// SMS errors
			if (bHasSendSMSActionWithoutPhoneNumber) {
				actionText = context.getString(R.string.sms_number_not_entered);
			}

			descText = stringBuilder.toString();

			if (profile.name != null && !profile.name.trim().equals("")) {
				holder.profileNameText.setText(profile.name.trim());
                holder.profileNameText.setVisibility(View.VISIBLE);
			} else {
				holder.profileNameText.setText("");
                holder.profileNameText.setVisibility(View.GONE);
            }

			// Example: "Location, SMS, " trims to "Location, SMS," and then loses the comma,
			// giving "Location, SMS" after the require_permission prefix.
			permissionText = permissionText.trim();
			// user alert on missing permission
			String errorPermissionText = "";
			if (permissionText.equals("")) {
				holder.permissionText.setVisibility(View.GONE);
			} else {
				if (permissionText.endsWith(",")) {
					permissionText = permissionText.substring(0, permissionText.length()-1);
				}
				errorPermissionText = context.getString(R.string.require_permission) + ": " + permissionText;
				holder.permissionText.setVisibility(View.VISIBLE);
				holder.permissionText.setTextColor(Color.RED);
				holder.permissionText.setText(errorPermissionText);
			}

			// descText holds font and del tags, so it goes through Util.fromHtml.
			holder.eventNameText.setText(Util.fromHtml(descText.trim()));
			holder.conditionDescText.setText(conditionText.trim());
			holder.actionDescText.setText(actionText.trim());

			// check empty text view to avoid redundant height
			if (actionText.trim().equals("")) {
				holder.actionDescText.setVisibility(View.GONE);
			} else {
				holder.actionDescText.setVisibility(View.VISIBLE);
			}

			if (conditionText.trim().equals("")) {
				holder.conditionDescText.setVisibility(View.GONE);
			} else {
				holder.conditionDescText.setVisibility(View.VISIBLE);
			}

			if (bHasWifiSSIDField) {
				holder.conditionDescText.setTextColor(Color.RED);
			} else {
				holder.conditionDescText.setTextColor(Color.GRAY);
			}

			// geo messages
			if (bLocationEvent &&
					bVisibleGeo &&
				PrefsUtil.bLocationNetworkConnectionMessage) {
				// The geo note needs a location event in the rule, at least one of them enabled,
				// and PrefsUtil.bLocationNetworkConnectionMessage.
				holder.geoDescText.setVisibility(View.VISIBLE);
			} else {
				holder.geoDescText.setVisibility(View.GONE);
			}

			holder.profileId = profile.idpk;

			// With a visible name, the event text takes the lighter color; without one it uses the
			// standard color.
			if (holder.profileNameText.getText().toString()
					.equals("")) {
				holder.eventNameText
						.setTextColor(BGService.standardEventNameTextColor);
			} else {
				holder.eventNameText
						.setTextColor(BGService.lighterEventNameTextColor);
			}

			if (p.actionList.size() == 0 || bHasSendSMSActionWithoutPhoneNumber) {

				holder.actionDescText
						.setTextColor(BGService.noActionColor);

            } else {
            	holder.actionDescText.setTextColor(Color.GRAY);
            }

			// Backgrounds are left untouched during a drag; a rule with enablenum other than 1
			// gets disableRowColor.
			if (!bDragging) {
				if (bEnabled) {
					holder.mainRow.setBackgroundColor(Color.TRANSPARENT);
				} else {
					holder.mainRow.setBackgroundColor(BGService.disableRowColor);
				}
			}

			// if not enable
			if (PrefsUtil.bIndicator) {
				// Master switch on: more button visible, normal icon tint. Off: the button ends
				// INVISIBLE, keeping its layout space, and the icon gets the disabled tint.
				holder.moreButton.setVisibility(View.VISIBLE);

				holder.iconView
						.setColorFilter(ContextCompat.getColor(
                                context, R.color.event_group_icon_color));
			} else {
				holder.moreButton.setVisibility(View.GONE);
				holder.moreButton.setVisibility(View.INVISIBLE);

				holder.iconView
						.setColorFilter(ContextCompat.getColor(
                                context, R.color.event_group_icon_disabled_color));
			}

			// The row index is stored on the button because the view is reused; the click reads it
			// back and opens that row's menu, which openRowMenu allows only while the master
			// switch is on.
			holder.moreButton.setTag(new Integer(row));
			holder.moreButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						Integer nRow = Integer.parseInt(v.getTag().toString());
						openRowMenu(v, nRow);
					} catch (Exception oops) {
						oops.printStackTrace();
					}
				}
			});

			bRendering = false;

			return rowView;
		}

		/**
		 * Returns the group of the first enabled event whose name matches a code in
		 * BGService.availableEventArray; disabled events are skipped, and -1 comes back when the
		 * array or profile is null or nothing matches.
		 */
		private int getEventGroup(Profile p) {
			int nGroup = -1;

			if (BGService.availableEventArray ==null ||
					p == null) {
				return nGroup;
			}

			for (int i=0; i!=p.eventList.size(); i++) {
				Event e = p.eventList.get(i);

				if (!e.bEnable)
				{
					continue;
				}

				for (int j=0; j!= BGService.availableEventArray.size(); j++) {
					AdvanceSelectData obj = BGService.availableEventArray.get(j);
					if (obj.code.equals(e.eventName)) {
						nGroup = obj.group;
						return nGroup;
					}
				}
			}

			return nGroup;
		}

		/**
		 * The key is idpk, a space and the full XML, so a changed XML or id misses and parses a
		 * new Profile.
		 */
		public Profile getCachedProfile(final DataProfile profile) {
			Profile parsedProfile = null;
			String key = profile.idpk + " " + profile.xml;
			if (!profileCache.containsKey(key)) {
				parsedProfile = new Profile(context);
				parsedProfile.fromXmlString(profile.xml);

				profileCache.put(key, parsedProfile);
			} else {
				parsedProfile = profileCache.get(key);
			}

			return parsedProfile;
		}

		/**
		 * Reads the fragment's current profiles; 0 when null.
		 */
		@Override
		public int getCount() {
			if (profiles == null) {
				return 0;
			}

			return profiles.size();
		}

		/**
		 * While the master switch is off every row is disabled, so taps do not reach the item
		 * click listener.
		 */
		@Override
		public boolean isEnabled(int position) {
			if (PrefsUtil.bIndicator) {
				return true;
			}else {
				return false; // disable item click
			}
		}
	}

	/**
	 * Holds a row's child views, found once per inflated row and kept in its tag.
	 */
	static class ProfileRowHolder {
		public TextView profileNameText;
		public TextView eventNameText;
		public TextView placeTimeText;
		public TextView actionDescText;
		public TextView permissionText;
		public TextView conditionDescText;
		public TextView geoDescText;

		/**
		 * Set in getView to the row's idpk; -1 until then.
		 */
		public int profileId = -1;

		public ImageView moreButton;

		public ImageView sortHandle;

		public ImageView iconView;

		public FrameLayout mainRow;

		public ProfileRowHolder(View view) {
			mainRow = (FrameLayout) view.findViewById(R.id.mainRowHolder);
			profileNameText = (TextView) view.findViewById(R.id.tvProfileName);
			eventNameText = (TextView) view.findViewById(R.id.tvEventName);
			actionDescText = (TextView) view.findViewById(R.id.tvActionDesc);
			conditionDescText = (TextView) view
					.findViewById(R.id.tvConditionDesc);
			permissionText = (TextView) view
					.findViewById(R.id.tvPermission);
			placeTimeText = (TextView) view
					.findViewById(R.id.tvPlaceTimeName);
			moreButton = (ImageView) view.findViewById(R.id.ivMore);
			sortHandle = (ImageView) view.findViewById(R.id.ivSort);
			iconView = (ImageView) view.findViewById(R.id.ivIcon);
			geoDescText = (TextView) view.findViewById(R.id.tvGeoDesc);
		}
	}

	/**
	 * Parsed Profile per idpk-and-XML key, filled by getCachedProfile.
	 */
	private Hashtable<String, Profile> profileCache = new Hashtable<String, Profile>();

    private boolean bShowEventSummary = true;

    /**
     * Read by getView; when false, no condition count is shown.
     */
    private boolean bShowConditionSummary = false;

    /**
     * Read by getView; when false, no action count is shown, only the missing-action or SMS notes.
     */
    private boolean bShowActionSummary = false;

}

/*
 * Edits one automation rule made of an event trigger, optional conditions and actions, shown as
 * three tappable rows. loadProfile either creates an empty rule or reads the record whose id
 * arrives in the "idpk" extra, then parses its XML into a Profile. Dialogs and popup menus change
 * that in-memory Profile. saveProfile writes it back as XML, inserting the record the first time
 * so it gets an idpk. Child editors receive only that idpk, so it must exist before they open.
 * When a child editor returns, onActivityResult reloads the record from the database and redraws
 * the rows. The modified flag decides whether pausing or pressing back saves.
 */
package info.selmevia.autotask;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.PermissionChecker;
import android.support.v7.widget.PopupMenu;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Shares dataProfile, profile and the row views among all methods. Nearly every dialog callback
 * ends with saveProfile(false) followed by a row refresh, so the database copy and the display
 * follow each edit.
 */
public class ProfileActivity extends BannerAppCompatActivity
{
	/**
	 * Looked up again on each refreshTitle call; its background marks a disabled rule.
	 */
	private RelativeLayout profileHolderLayout;
	private LinearLayout eventRowContainer;
	/**
	 * Stay null until initRows runs, so each refresh method returns early if called before then.
	 */
	private FlexRow eventRow, conditionRow, actionRow;
	private SplitterRow eventSplitter, conditionSplitter, actionSplitter;

	private Button saveButton;
	private Button okButton;

	private View	footerView, headerView;

	private PopupMenu popupMenu;
	/**
	 * The activity itself, used as the context for dialogs, toasts and database helpers.
	 */
	private Context mContext = this;

	private String defaultEventName = "event";
	
	// 0 = new profile, 1 = editing an existing profile
	private int mode = 0;

	/**
	 * Set to true after every save or removal and to false after a reload.
	 */
	private boolean dirty = false;

	/**
	 * Database record of the rule. An idpk of 0 or -1 means it has not been inserted yet, and its
	 * xml field holds the serialized profile.
	 */
	private DataProfile dataProfile;
	/**
	 * Parsed form of dataProfile.xml. Dialogs edit it in place, and saveProfile serializes it
	 * back.
	 */
	private Profile profile;

	/**
	 * Parallel arrays rebuilt by showEventPicker: entry i of eventDisplayNames is the translated
	 * label for entry i of eventTypeNames. The picker's OK listener uses them to map the chosen
	 * label back to a type name.
	 */
	private String[] eventDisplayNames = null;
	private String[] eventTypeNames = null;

	/**
	 * When true, refreshConditionRow evaluates each condition with Condition.testCondition and
	 * prefixes a pass or fail symbol.
	 */
	private boolean showConditionStatus = false;

	/**
	 * Tells onPause and onBackPressed to save. Menu and row actions set it to true. It is cleared
	 * before a child editor opens and after a reload or removal, because in those cases the record
	 * is already in the database.
	 */
	private boolean modified = false;

	@Override
	protected void onCreate(Bundle savedState)
	{
		// Order matters: loadProfile loads dataProfile and profile, and initLayout (through initRows)
		// builds the rows whose refresh methods read them.
		super.onCreate(savedState);
		loadProfile();
		initLayout();
		superHandleConsent(this);
	}

	private void loadProfile() 
	{
		// Must run before the event picker can open: showEventPicker returns without a dialog when
		// BGService.availableEventList is null or empty.
		BGService.prepareAvailableEvent( mContext );
		
		Intent intent = getIntent();
		int profileId;
		// With no intent, or no "idpk" extra (read as -1), the activity creates a new rule (mode
		// 0).
		if ( intent == null )
		{
			mode = 0;
			profileId = -1;
		}
		else
		{
			profileId = intent.getIntExtra( "idpk", -1 );
			if ( profileId == -1 )
				mode = 0;
			else
				mode = 1;
		}
		
		if ( mode == 0 )
		{
			// A new rule starts enabled and of type "event" but is not in the database.
			// saveProfile inserts it when idpk is 0 or -1.
			dataProfile = new DataProfile();
			dataProfile.enablenum = 1;
			
			profile = new Profile(mContext);
			profile.type = "event";
			
			dirty = false;
		}
		else
		{
			// For an existing rule, the record is read by id, its XML is parsed, and the helper is
			// closed straight after the read.
			DBHelperProfile dbHPro = new DBHelperProfile( mContext );
			dataProfile = dbHPro.getProfile( profileId );
			
			profile = new Profile(mContext);
			profile.fromXmlString(dataProfile.xml);
			
			dbHPro.close();
		}
	}
	
	private void initLayout() 
	{
		// refreshTitle follows setContentView because it looks up profileHolderLayout inside this
		// layout.
		setContentView(R.layout.activity_event_task);
		
		refreshTitle();
		eventRowContainer = (LinearLayout)findViewById(R.id.eventRowContainerLayout);
		saveButton = ((Button)findViewById(R.id.btnSave));
		okButton = ((Button)findViewById(R.id.btnOk));
		// Both buttons start hidden. The save button's handler saves and then finishes the
		// activity.
		saveButton.setVisibility(View.GONE);
		okButton.setVisibility(View.GONE);
		saveButton.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				saveProfile( true );
			}
		});
		okButton.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
			}
		});
		
		headerView = LayoutInflater.from( mContext ).inflate(R.layout.flex_row_header, null );

		initRows();
	}

	/**
	 * Builds the three rows, each with a tap handler and a long-press handler, and fills each one
	 * right after init. It then adds them to the container in the order event, condition, action,
	 * with a splitter after each and the footer last.
	 */
	private void initRows()
	{
		eventRow = new FlexRow( this );
		String title = getString(R.string.event_trigger);
        eventRow.init(title, "-",  R.drawable.ic_action_blank, new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
                // Saving before any navigation matters here: EventActivity loads the rule from the
                // database by idpk, and the dialogs write into the saved record.
                saveProfileWithExit(false);

                // With multiple-event support the whole event list is edited in EventActivity.
                // Otherwise the first event is edited directly, or its type is chosen again.
                if (Event.bSupportMultipleEvent)
                    onClickMultipleEvents();
                else
                    onClickSingleEvent();
                // Marked so that onPause or back saves changes made in the dialog this click
                // opens.
                modified = true;
			}
		}, new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                // As for a plain click, saving first gives a new profile its idpk.
                saveProfileWithExit(false);

                if (Event.bSupportMultipleEvent)
                    onClickMultipleEvents();
                else
                    showEventMenu( mContext, v, dataProfile );
                modified = true;
                return true;
            }
        } );
		refreshEventRow();
		
		conditionRow = new FlexRow( this );
		title = getString(R.string.conditions);
		// Tapping opens the condition editor. A long press offers edit, clear and check through
		// showConditionMenu.
		conditionRow.init(title, " - ", R.drawable.ic_action_blank, new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				openConditionEditor();
			}
		}, new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                showConditionMenu( mContext, v, dataProfile );
                return true;
            }
        } );
		refreshConditionRow();
		
		actionRow = new FlexRow( this );
		title = getString(R.string.actions);
		// Tapping opens the action editor. A long press offers edit and execute through
		// showActionMenu.
		actionRow.init(title, " - " , R.drawable.ic_action_blank, new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				openActionEditor();
			}
		}, new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                showActionMenu( mContext, v, dataProfile );
                return true;
            }
        } );
		refreshActionRow();

		
		eventSplitter = new SplitterRow( this );
		conditionSplitter = new SplitterRow( this );
		actionSplitter = new SplitterRow( this );
		
		eventRowContainer.addView(eventRow);
		eventRowContainer.addView(eventSplitter);
		eventRowContainer.addView(conditionRow);
		eventRowContainer.addView(conditionSplitter);
		eventRowContainer.addView(actionRow);
		eventRowContainer.addView(actionSplitter);
		
		// A spacer layout placed after the last splitter.
		footerView = LayoutInflater.from( mContext ).inflate(R.layout.inc_dummy_footer_without_splitter, null );
		eventRowContainer.addView(footerView);
	}

	/**
	 * Looks only at the first event. A location, time-schedule, repeat, call-with-number or
	 * incoming-SMS event gets a two-choice dialog: edit its settings or change the type. Any other
	 * event type, or no event at all, goes straight to the type picker.
	 */
	public void onClickSingleEvent()
	{
		boolean handOffEventPage = false;

		if ((profile != null) && (profile.eventList != null) && (profile.eventList.size() > 0))
		{
			Event singleEvent = profile.eventList.get(0);
			if ((singleEvent.IsLocationProximityAlert()) || (singleEvent.IsTimeScheduleEvent()) || (singleEvent.IsRepetitiveEvent()) || (singleEvent.IsIncomingOutgoingCallEventWithNumber())  || singleEvent.IsIncomingSMSEvent()  )
			{
				handOffEventPage = true;
			}
		}

		if (handOffEventPage)
			showEventEditDialog();
		else
			showEventPicker();
	}

	/**
	 * Request code 6 makes onActivityResult reload the record and redraw all three rows. The idpk
	 * is only meaningful after a save, which the row handlers in initRows do first.
	 */
	public void onClickMultipleEvents()
	{
		if ((dataProfile != null) && (mContext != null))
		{
			Intent i = new Intent();
			i.setClass(mContext, EventActivity.class);
			i.putExtra("idpk", dataProfile.idpk);
			startActivityForResult(i, 6);
		}
	}

	private void showEventEditDialog()
	{
		// The checks are repeated here so the method stays harmless if called directly. For event
		// types without settings it shows nothing.
		if ((profile == null) || (profile.eventList == null) || (profile.eventList.size() <= 0)) {
			return;
		}
		final Event event = profile.eventList.get(0);

		if ((!event.IsLocationProximityAlert() ) && (!event.IsTimeScheduleEvent() ) && (!event.IsRepetitiveEvent() ) && (!event.IsIncomingOutgoingCallEventWithNumber() ) && (!event.IsIncomingSMSEvent() ))
			return;

		String eventSummary = getString(R.string.event);
		String okBtn = getString(R.string.ok);
		String cancelBtn = getString(R.string.cancel);

		android.content.DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Position 0 is the settings entry relabelled below for this event type. Any other
				// position, and -1 when nothing is checked, opens the type picker. For example,
				// with a repeat event, choosing entry 0 (labelled set_repeat_time) opens
				// showRepeatTimeDialog.
				int i = ((AlertDialog)dialog).getListView().getCheckedItemPosition();

				if (i == 0)
				{
					if (event.IsTimeScheduleEvent())
					{
						showTimeScheduleDialog(mContext, event);
					}
					else if (event.IsRepetitiveEvent())
					{
						showRepeatTimeDialog(mContext, event);
					}
					else if (event.IsIncomingOutgoingCallEventWithNumber())
					{
						showPhoneNumberDialog(mContext, event);
					}
                    else if (event.IsIncomingSMSEvent())
                    {
                        showPhoneNumberDialog(mContext, event);
                    }
                    else if (event.IsLocationProximityAlert())
                    {
                        showPlacePicker( mContext, event );
                    }
				}
				else
				{
					showEventPicker();
				}
			}
		};
		android.content.DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			}
		};

		// Only the first entry is replaced by a label matching the event type. The other entries
		// come from the resource array as they are.
		String[] eventsInfoArray = getResources().getStringArray(R.array.eventInfoArray);

		if (event.IsLocationProximityAlert())
			eventsInfoArray[0] = this.mContext.getString(R.string.set_location);
		if (event.IsTimeScheduleEvent())
			eventsInfoArray[0] = this.mContext.getString(R.string.set_time);
		if (event.IsRepetitiveEvent())
			eventsInfoArray[0] = this.mContext.getString(R.string.set_repeat_time);
		if (event.IsIncomingOutgoingCallEventWithNumber())
			eventsInfoArray[0] = this.mContext.getString(R.string.enter_phone_no);
        if (event.IsIncomingSMSEvent())
            eventsInfoArray[0] = this.mContext.getString(R.string.enter_phone_no);

		Util.showOkCancelDialogWithSingleChoice(this,  eventSummary, okBtn, cancelBtn, okListener, cancelListener, eventsInfoArray);
	}

	/**
	 * Builds the window title from the mode, the rule name and the enabled state. Example: name "
	 * Home  " with enablenum 0 gives "Home" plus a space plus "(" + disable + ")". An enabled rule
	 * has an empty suffix, so the final trim drops the trailing space. When dataProfile is null
	 * the title is left unchanged.
	 */
	public void refreshTitle()
	{
		String title;
		if (mode == 0)
		{
			title = getString(R.string.new_event_rule);
		}
		else
		{
			title = getString(R.string.edit_event_rule);
		}
		String suffix = "";

		if (dataProfile != null)
		{
            boolean isDisabled = false;
			if ( dataProfile.enablenum == 0 )
			{
                suffix = "(" + getString( R.string.disable ) + ")";
                isDisabled = true;
            }
			
			// A non-empty name replaces the default title. A name made only of spaces becomes
			// empty after the trim below, which falls back to the new or edit title.
			if (dataProfile.name != null && !dataProfile.name.equals( "" ))
				title = dataProfile.name;
			
			if ( title != null )
			{
				title = title.trim();
				if ( title.equals( "" ))
				{
					if (mode == 0)
					{
						title = getString(R.string.new_event_rule);
					}
					else
					{
						title = getString(R.string.edit_event_rule);
					}
				}
			}
			
			title = title + " " + suffix;
			title = title.trim();

			setTitle( title );

            // The background is set from BGService.disableListColor for a disabled rule and is
            // transparent otherwise.
            profileHolderLayout = (RelativeLayout)findViewById(R.id.profileHolderLayout);
            if (profileHolderLayout != null)
            {
                if (isDisabled)
                    profileHolderLayout.setBackgroundColor(BGService.disableListColor);
                else
                    profileHolderLayout.setBackgroundColor(Color.TRANSPARENT);
            }
		}
		
		
	}
	
	/**
	 * Anchors the popup on the row's ivImage child when that exists. The previous popup kept in
	 * the popupMenu field is dismissed first.
	 */
	private void showActionMenu(final Context context, View anchorView, final DataProfile dataProfile)
	{
		if (context == null)
			return;

		if (dataProfile == null)
			return;

		if ((anchorView != null) && (anchorView.findViewById(R.id.ivImage) != null))
			anchorView = anchorView.findViewById(R.id.ivImage);

		if (popupMenu != null)
			popupMenu.dismiss();
		
		popupMenu = new PopupMenu( context, anchorView );
	    MenuInflater inflater = popupMenu.getMenuInflater();
	    
	    inflater.inflate( R.menu.profile_activity_action_menu, popupMenu.getMenu() );
	    
	    // Execute is enabled only when the saved XML, not the in-memory profile, contains at least
	    // one action. The state therefore reflects the last save.
	    MenuItem executeMenuItem = popupMenu.getMenu().findItem( R.id.action_execute );
	    Profile profile = new Profile(context);
	    profile.fromXmlString(dataProfile.xml);
	    if ((profile.actionList != null) && (profile.actionList.size() > 0))
	    	executeMenuItem.setEnabled(true);
	    else {
	    	executeMenuItem.setEnabled(false);
	    }
	    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
		{
			public boolean onMenuItemClick(MenuItem item)
			{
        		// Any item click marks the rule modified, including clicks that fall through to
        		// return false.
        		modified = true;

				switch (item.getItemId()) {
				case R.id.action_edit:
					openActionEditor();
					return true;
				case R.id.action_execute:
					// Runs the saved record's actions at once through BGService.
					BGService.executeProfile(context, dataProfile);
					return true;
				}
				return false;
			}
		} );
	    popupMenu.show();
	}
	
	/**
	 * The only handled item is edit, which reopens the event type picker.
	 */
	private void showEventMenu(Context context, View anchorView, final DataProfile dataProfile)
	{
		if (context == null) {
			return;
		}
		
		if (dataProfile == null) {
			return;
		}

		if ((anchorView != null) && (anchorView.findViewById(R.id.ivImage) != null)) {
			anchorView = anchorView.findViewById(R.id.ivImage);
		}
		PopupMenu popupMenu = new PopupMenu(context, anchorView);
		MenuInflater inflater = popupMenu.getMenuInflater();

		inflater.inflate(R.menu.profile_activity_event_menu, popupMenu.getMenu());

		Profile profile = new Profile(context);
		profile.fromXmlString(dataProfile.xml);

		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
		{
			public boolean onMenuItemClick(MenuItem item)
			{
        		modified = true;

        		switch (item.getItemId()) {
				case R.id.action_edit:
					showEventPicker();
					return true;
				}
				return false;
			}
		});
		popupMenu.show();
	}

	/**
	 * Clear asks for confirmation first. The check item is enabled only when the saved XML has
	 * conditions, and it shows condition results through ConditionActivity.
	 */
	private void showConditionMenu(final Context context, View view, final DataProfile dataProfile )
	{
		if (context == null)
			return;

		if (dataProfile == null)
			return;
		
		View subview = view;
		if (subview != null && subview.findViewById( R.id.ivImage ) != null)
			subview = subview.findViewById( R.id.ivImage );
	    PopupMenu popupMenu = new PopupMenu( context, subview );
	    MenuInflater inflater = popupMenu.getMenuInflater();
	    
	    inflater.inflate( R.menu.profile_activity_condition_menu, popupMenu.getMenu() );
	    
	    MenuItem checkConditionMenuItem = popupMenu.getMenu().findItem( R.id.action_check_condition );
	    Profile profile = new Profile(context);
	    profile.fromXmlString(dataProfile.xml);
	    if ((profile.conditionList != null) && (profile.conditionList.size() > 0))
	    	checkConditionMenuItem.setEnabled(true);
	    else {
	    	checkConditionMenuItem.setEnabled(false);
	    }
		
	    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
		{
			public boolean onMenuItemClick(MenuItem item)
			{
        		modified = true;

        		switch (item.getItemId())
				{
				    case R.id.action_edit:
					    openConditionEditor();
					    return true;
                    case R.id.action_clear:
                        confirmClearConditions();
                        return true;
                    case R.id.action_check_condition:
                        ConditionActivity.showCondition(context, dataProfile);
                        return true;
				}
				return false;
			}
		} );
	    popupMenu.show();
	}

	/**
	 * On yes, removes every condition from the in-memory profile, saves without finishing, and
	 * redraws the condition row.
	 */
	private void confirmClearConditions()
	{
		String title = mContext.getString( R.string.clear );
		String message = mContext.getString( R.string.do_you_clear );
		String okBtn = mContext.getString( R.string.ok );
		String cancelBtn = mContext.getString( R.string.cancel );
		
		android.content.DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick( DialogInterface dialog, int which ) {
				if ( profile != null )
				{
					profile.conditionList.clear();
					saveProfile( false );
					refreshConditionRow();
				}
			}
		};
		android.content.DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick( DialogInterface dialog, int which ) {
			}
		};
		
		Util.showOkCancelDialog( mContext,
		title,
		message,
		okBtn,
		cancelBtn,
		yesListener,
		noListener
		);
	}

	/**
	 * Saves first so the record has an idpk. If it still has none (dataProfile is null, or idpk is
	 * 0 or -1), nothing opens. Request code 2 makes onActivityResult reload the record, which
	 * ActionActivity edits by idpk.
	 */
	private void openActionEditor()
	{
		saveProfileWithExit( false );
		
		if (	dataProfile == null || 
				dataProfile.idpk == 0 ||
				dataProfile.idpk == -1 )
		{
			return;
		}
		
		// action activity
		modified = false;
		Intent i = new Intent();
		i.setClass( this, ActionActivity.class );
		i.putExtra( "idpk", dataProfile.idpk );
		startActivityForResult( i, 2 );
	}

	/**
	 * Same save-then-open sequence as openActionEditor, with request code 1 for ConditionActivity.
	 */
	private void openConditionEditor()
	{
		saveProfileWithExit( false );
		
		if ( dataProfile == null || 
			 dataProfile.idpk == 0 ||
			 dataProfile.idpk == -1 )
		{
			return;
		}

		modified = false;
		Intent i = new Intent();
		i.setClass( this, ConditionActivity.class );
		i.putExtra( "idpk", dataProfile.idpk );
		startActivityForResult( i, 1 );
	}

	/**
	 * Writes one line per event into the event row, in the form "<short name> = <detail>". A red
	 * detail marks an error, and a disabled event is greyed and struck through. statusError is
	 * reassigned for every event, so the colour set after the loop follows the last event.
	 * requireNetwork is set if any enabled location event exists.
	 */
	private void refreshEventRow()
	{
		if (eventRow == null)
			return;
		
		eventRow.setExtraDesc( "" );
		String desc = "";
		boolean statusError 		= false;
		boolean requireNetwork = false;

        // Both drawables start from BGService. placeDrawable is passed to the row only when the
        // rule has no events.
        Drawable timeDrawable = BGService.timeDrawable;
		Drawable placeDrawable 		= BGService.placeDrawable;

		if ((profile != null) && (profile.eventList != null) && (profile.eventList.size() > 0))
		{
	        StringBuffer sb = new StringBuffer();
	        if (profile.eventList.size() > 0)
	        {
	        	for (int i = 0; i != profile.eventList.size(); i++)
				{
					Event event = profile.eventList.get(i);
					desc = "";
					
					String eventName = event.eventName;
					// For a time schedule, the detail shown is the event's formatted day and time.
					if (event.IsTimeScheduleEvent())
					{
						desc = Util.getEventText( mContext, eventName );
						desc = event.getFormatDateTime(this);
						statusError = false;
						
						timeDrawable = BGService.timeDrawable;
					}
					else if (event.IsRepetitiveEvent())
					{
						// For a repeat event, the detail is the event's periodic time text.
						desc = Util.getEventText( mContext, eventName );
						desc = event.getPeriodicTimeString(this);
						statusError = false;
						
						timeDrawable = BGService.timeDrawable;
					}
					else if (event.IsIncomingOutgoingCallEventWithNumber())
					{
						desc = Util.getEventText( mContext, eventName );
						// An empty or null number is shown as the any_number text.
						if (	(event.phoneNumber != null) && 
								(!event.phoneNumber.equals( "" )) )
							desc = event.phoneNumber;
						else
							desc = mContext.getString( R.string.any_number );
						statusError = false;
						
						timeDrawable = BGService.timeDrawable;
					}
					else if (event.IsIncomingSMSEvent())
					{
						// The SMS detail is the number or any_number, as for calls.
						String smsEventText = Util.getEventText( mContext, eventName );
						if ((event.phoneNumber != null) && (!event.phoneNumber.equals( "" )))
							desc = event.phoneNumber;
						else
							desc = mContext.getString( R.string.any_number );
						statusError = false;

                        timeDrawable = BGService.timeDrawable;
                        if (!Action.ENABLE_SMS)
                        {
                            String smsWarning = "<b><font color=#F44336>" + smsEventText + "</font></b>";
                            // SMS events cannot run, so the number is shown in red.
                            statusError = true;
                        }
					}
					else if ( event.IsBluetoothACLEvent() )
					{
						desc = Util.getEventText( mContext, eventName );
						// For a Bluetooth event, an empty device name is reported as not entered
						// and counts as an error.
						if ( event.btDeviceName.equals( "" ) )
						{
							desc = mContext.getString( R.string.bt_device_not_entered );
							statusError = true;
						}
						else
						{
							desc = event.btDeviceName;
							if ( desc.equals( "" ) )
							{
								desc = mContext.getString( R.string.bt_device_not_entered );
								statusError = true;
							}
							else
							{
								statusError = false;
							}
						}
					}
					else if (	event.IsLocationProximityAlert() )
					{
						desc = Util.getEventText( mContext, eventName );
						// For a location event, the place is looked up by UUID. An empty UUID, or
						// a UUID that resolves to an empty name, shows place_not_defined as an
						// error.
						if ( event.placeUUID.equals( "" ))
						{
							desc = mContext.getString( R.string.place_not_defined );
							statusError = true;
						}
						else
						{
							desc = LocationShowActivity.getPlaceNameByUUID( mContext, event.placeUUID );
							
							if ( desc.equals( "" ))
							{
								desc = mContext.getString( R.string.place_not_defined );
								statusError = true;
							}
							else
							{
								statusError = false;
							}
						}
						
						if (event.bEnable)
							requireNetwork = true;
						
						placeDrawable = BGService.placeDrawable;
					}
					else
					{
						desc = "";
						statusError = false;
					}
					
					// The timed and repeat schedule labels are swapped for their short variants.
					// The match is made on the translated text, so both sides come from the same
					// resources.
					String eventShortDisplayName = Util.getEventText( mContext, event.eventName );
					if (eventShortDisplayName.equals(getString(R.string.event_timed_schedule)))
					{
						eventShortDisplayName = getString( R.string.event_timed_schedule_short );
					}
					else if (eventShortDisplayName.equals(getString(R.string.event_repeat_schedule)))
					{
						eventShortDisplayName = getString( R.string.event_repeat_schedule_short );
					}

					// The detail is shortened by Util.truncateText and appended only for an
					// enabled event with non-empty text. For example, an enabled repeat event
					// gives "<repeat short name> = <period text>".
					desc = Util.truncateText( desc );
					if (!TextUtils.isEmpty(desc) && event.bEnable)
					{
						if (statusError)
							eventShortDisplayName = eventShortDisplayName + " " + "= <font color=#F44336>" + desc + "</font>";
						else
							eventShortDisplayName = eventShortDisplayName + " " + "= " + desc;
					}

					// A disabled event shows only its name, wrapped in grey strikethrough markup.
					if (!event.bEnable)
						eventShortDisplayName = "<font color=#cccccc><del>" + eventShortDisplayName + "</del></font>";

					sb.append( eventShortDisplayName );
					sb.append( "\n" );
				}
	        	
	        	// The network hint appears only when there is an enabled location event and the
	        	// preference PrefsUtil.bLocationNetworkConnectionMessage is on. Otherwise the hint
	        	// is cleared.
	        	if (requireNetwork)
	        	{
		    		if (PrefsUtil.bLocationNetworkConnectionMessage)
		    		{
		    			eventRow.setExtraDesc( mContext.getString( R.string.geofence_require_network_connection_gps ) );
		    		}
		    		else
		    		{
		    			eventRow.setExtraDesc( "" );
		    		}
	        	}
	    		else
	    		{
	    			eventRow.setExtraDesc( "" );
	    		}
	        	
	        }
	        
	        desc = sb.toString();

			eventRow.setValue( desc );
			// The second value's colour uses the error state of the last event in the list.
			if (statusError)
				eventRow.setValue2TextColor( BGService.errorPlaceColor );
			else
				eventRow.setValue2TextColor( BGService.okPlaceColor );
		}
		else
		{
			// With no events, the row shows the required-event message and an empty second value
			// with the place drawable.
			eventRow.setValue( mContext.getString( R.string.profile_event_required ) );

			eventRow.setValue2( "", placeDrawable );
		}
	}

	/**
	 * Shows text in a dialog where both buttons only dismiss. It is reached through
	 * action_show_xml, which onPrepareOptionsMenu hides.
	 */
	private void showXmlDialog(String text )
	{
		String okBtn = mContext.getString( R.string.ok );
		String cancelBtn = mContext.getString( R.string.cancel );
		DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick( DialogInterface dialog, int which ) {
			}
		};
		DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick( DialogInterface dialog, int which ) {
			}
		};

		Util.showOkCancelDialog( mContext,
		"XML",
		text,
		okBtn,
		cancelBtn,
		yesListener,
		noListener
		);
	}
	
	/**
	 * Lists enabled actions only. A TTS action while SpeakUtil.ENABLE_TTS is off, or an SMS action
	 * while Action.ENABLE_SMS is off, shows as its name in bold red without a value. Every other
	 * enabled action shows "name = value". Disabled actions only set atLeastOneDisabledAction.
	 */
	private void refreshActionRow()
	{
		if (this.actionRow == null)
			return;
		
		if (	profile == null || 
				profile.actionList == null || 
				profile.actionList.size() <=0 )
		{
			actionRow.setValue( mContext.getString( R.string.profile_action_required ) );
			return;
		}
		
		boolean atLeastOneDisabledAction = false;
		boolean requirePopup = false;
		
		StringBuilder sb = null;
		sb = new StringBuilder();
		for ( int i = 0; i != profile.actionList.size(); i++ )
		{
			Action action = profile.actionList.get(i);
			
			if ( !action.bEnable )
			{
				atLeastOneDisabledAction = true;
				continue;
			}
			
			String actionName = Util.getActionText( mContext, action.name );
			String value = Action.getActionValueDesc( mContext, action );			
			
			if ( ( !SpeakUtil.ENABLE_TTS ) && ( action.name.equals( "ACTION_TTS_SPEAK" ) ) )
			{
				sb.append( "<b><font color=#F44336>" + actionName + "</font></b>" );
				sb.append( "\n" );
				
			}
            else if ((!Action.ENABLE_SMS) && (action.name.equals( "ACTION_SEND_SMS" )) )
            {
                sb.append( "<b><font color=#F44336>" + actionName + "</font></b>" );
                sb.append( "\n" );
            }
			else
			{
				sb.append( actionName + " = " + value );
				sb.append( "\n" );
			}

			// These actions bring up another screen. When any is enabled, the row adds a
			// popup-permission hint that depends on the device: an MIUI text, a general text for
			// non-Google phones, and nothing for Google phones.
			if (	
					( action.name.equals( "ACTION_OPEN_URL" ) ) || 
					( action.name.equals( "ACTION_OPEN_APP" ) ) || 
					( action.name.equals( "ACTION_GO_HOME" ) ) || 
					( action.name.equals( "ACTION_SHOW_COMPOSE_EMAIL_UI" ) ) || 
					( action.name.equals( "ACTION_SHOW_VOICE_COMMAND" ) )  || 
					( action.name.equals( "ACTION_SHOW_DIALER" ) )  || 
					( action.name.equals( "ACTION_SHOW_SETTINGS" ) )  || 
					( action.name.equals( "ACTION_SHOW_SETTINGS_LOCATION" ) )  || 
					( action.name.equals( "ACTION_SHOW_SETTINGS_BLUETOOTH" ) )  || 
					( action.name.equals( "ACTION_SHOW_SETTINGS_SECURITY" ) )  || 
					( action.name.equals( "ACTION_SHOW_SETTINGS_LOCALE" ) )  
				) 
				
			{
				requirePopup = true;
				
			}
			
		}
		
		// If every action is disabled the list is empty, so no_active_action is shown instead of a
		// blank value.
		if ( ( sb.toString().trim().equals( "" ) ) && 
			 ( atLeastOneDisabledAction ) )
			actionRow.setValue( getString( R.string.no_active_action ) );
		else
			actionRow.setValue( sb.toString().trim() );

		if ( profile.actionList.size() ==0 )
			actionRow.setValue( getString( R.string.no_action ) );
		
		if ( requirePopup )
		{
			String permissionDesc = "";

			if (Util.isMiui())
				permissionDesc = getString( R.string.require_display_popup_permission_miui );
			else if ( !Util.isGooglePhone() )
				permissionDesc = getString( R.string.require_display_popup_permission_general );
			
			if ( !permissionDesc.equals( "" ) )
				actionRow.setExtraDesc( permissionDesc );
			else
				actionRow.setExtraDesc( "" );
		}
		else
		{
			actionRow.setExtraDesc( "" );
		}

		// The title is reset on each refresh.
		actionRow.setTitle( getString( R.string.actions ) );
	}
	/**
	 * Works in two passes. The first pass collects each setId that has at least one enabled
	 * condition. The second pass writes a bold AND or OR group header at each set's start
	 * boundary, only for those sets, and then one line per enabled condition. Example: A (set 1,
	 * enabled), B (set 1, disabled), C (set 2, disabled) gives a newline, the header of set 1,
	 * then A's line. Set 2 gets no header.
	 */
	private void refreshConditionRow()
	{
		if (this.conditionRow == null)
			return;

		if (	profile == null ||
				profile.conditionList == null || 
				profile.conditionList.size() <=0 )
		{
			conditionRow.setValue( mContext.getString( R.string.profile_condition_optional ) );
			return;
		}		
		
		boolean atLeastOneDisabledCondition = false;

		StringBuilder sb = new StringBuilder();
		
		List<Integer> setIdsWithEnableCondition = new ArrayList<Integer>();
		
		for ( int i = 0; i != profile.conditionList.size(); i++ )
		{
			Condition c = profile.conditionList.get(i);
			if (!c.bEnable)
				continue;
			
			if ( setIdsWithEnableCondition.indexOf( c.setId ) == -1 )
			{
				setIdsWithEnableCondition.add( c.setId );
			}
		}
		
		conditionRow.setExtraDesc( "" );
		for ( int i = 0; i != profile.conditionList.size(); i++ )
		{
			Condition c = profile.conditionList.get(i);
			String permissionDesc = "";
			// A hint collects "location service required" when the condition needs location and it
			// is off, plus the require_location_permission text when the condition's permission is
			// not granted.
			if ( c.IsConditionRequireLocationService() )
			{
				if ( !Util.IsLocationEnabled(mContext) )
					permissionDesc = getString( R.string.require_location_service ) + "\n\n";
			}
			if ( !c.getConditionPermission().equals( "" ) )
			{
				if ( PermissionChecker.checkSelfPermission(this, c.getConditionPermission()) != android.content.pm.PackageManager.PERMISSION_GRANTED )
					permissionDesc += getString( R.string.require_location_permission );
			}
			// A condition that needs nothing keeps the hint of an earlier one; of several hints,
			// the last stays visible.
			if ( !permissionDesc.equals( "" ) )
				conditionRow.setExtraDesc( permissionDesc.trim() );
			
			boolean setStartBoundary = ConditionActivity.IsSetStartBoundary( profile.conditionList, i );
			if ( setIdsWithEnableCondition.indexOf( c.setId ) != -1 )
			{
				if ( setStartBoundary )
				{
					sb.append( "\n" );
					// Whether the header reads AND or OR comes from the condition at the set's
					// start boundary.
					if ( c.IsSetSatisfyAnd() )
					{
						sb.append( "<b>" + mContext.getString( R.string.and_group ) + "</b>" );
						sb.append( "\n" );
					}
					else
					{
						sb.append( "<b>" + mContext.getString( R.string.or_group ) + "</b>" );
						sb.append( "\n" );
					}
				}
			}
			
			if ( !c.bEnable )
			{
				atLeastOneDisabledCondition = true;
				continue;
			}
			
			String conditionName = Util.getConditionText( mContext, c.name );
			String value = Condition.getConditionValueDesc( mContext, c, false );
			if (showConditionStatus)
			{
				if ( Condition.testCondition( mContext, c ) )
				{
					sb.append( BGService.symOk + " " + conditionName + " " + value );
					sb.append( "\n" );
				}
				else
				{
					sb.append( BGService.symFail + " " + conditionName + " " + value );
					sb.append( "\n" );
				}
			}
			else
			{
				sb.append( conditionName + " " + value );
				sb.append( "\n" );
			}
			
		}
		
		if ( ( sb.toString().trim().equals( "" ) ) && 
			 ( atLeastOneDisabledCondition ) )
			conditionRow.setValue( getString( R.string.no_active_condition ) );
		else
			conditionRow.setValue( Util.fromHtml( sb.toString().trim() ) );

		if ( profile.conditionList.size() ==0 )
			conditionRow.setValue( getString( R.string.no_condition ) );

		// The title shows whether the main condition list is combined with AND or with OR.
		String satisfyAndOr = getString( R.string.action_condition_and );
		if ( !profile.IsConditionListMainSatisfyAnd() )
			satisfyAndOr = getString( R.string.action_condition_or );
		
		conditionRow.setTitle( getString( R.string.conditions ) + " (" + satisfyAndOr + ")" );
	}
	
	/**
	 * True when at least one event exists. The picker uses it to decide between editing the first
	 * event and adding a new one.
	 */
	public boolean IsEditEvent()
	{
		return ( ( profile != null ) && ( profile.eventList != null ) && ( profile.eventList.size() > 0 ) );
	}
	
	/**
	 * Shows a grouped single-choice dialog of all available event types, with the current first
	 * event preselected by its display name. The OK listener maps the choice back to a type name
	 * through the parallel arrays filled below.
	 */
	private void showEventPicker()
	{
		String title = getString( R.string.select_event ) + " (" + getString( R.string.single_select ) + ")";
		String okBtn = getString( R.string.ok );
		String cancelBtn = getString( R.string.cancel );
		android.content.DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
		{

			@Override public void onClick( DialogInterface dialog, int which )
			{
				AlertDialog d = (AlertDialog)dialog;
				final ExpandableListView expandableListView = (ExpandableListView)d.findViewById( R.id.lvMain );
				SparseBooleanArray checkedPositions = expandableListView.getCheckedItemPositions();
				if ( checkedPositions != null && checkedPositions.size() > 0 )
				{
					// Only the first checked position is used. Its adapter item's text is matched
					// against eventDisplayNames to find index j. If no label matches, j stays 0
					// and the first available type is used.
					int firstCheckedPosition = checkedPositions.keyAt( 0 );				

					Object obj = expandableListView.getAdapter().getItem( firstCheckedPosition );
					String selectedDisplayName = obj.toString();
					int j = 0;
					if (eventDisplayNames != null)
					{
						for (int i = 0; i != eventDisplayNames.length; i++)
						{
							String name = eventDisplayNames[i];
							if (selectedDisplayName.equals(name))
							{
								j = i;
								break;
							}
						}
					}
					
					if (eventTypeNames==null)
						return;
					
					boolean isEdit = IsEditEvent();

					String selectedEvent = eventTypeNames[j];
					
					// While editing, a type that has settings reuses the first event: the type
					// name is changed in place, so the event keeps its id, and its settings dialog
					// opens.
					if (selectedEvent.equals("EVENT_TIMED_SCHEDULE") && isEdit)
					{
						Event te = profile.eventList.get(0);
						te.eventName = selectedEvent;
						showTimeScheduleDialog( mContext, te );
					}
					else if (selectedEvent.equals("EVENT_REPETITIVE_TASK") && isEdit)
					{
						Event te = profile.eventList.get(0);
						te.eventName = selectedEvent;
						showRepeatTimeDialog( mContext, te );
					}
					else if (Event.IsEventIncomingOutgoingCallWithNumber(selectedEvent) && isEdit)
					{
						Event te = profile.eventList.get(0);
						te.eventName = selectedEvent;
						showPhoneNumberDialog( mContext, te );
					}
					else if (	(	(selectedEvent.equals( "android.bluetooth.device.action.ACL_CONNECTED" )) || 
									(selectedEvent.equals( "android.bluetooth.device.action.ACL_DISCONNECTED" )) ) && isEdit)
					{
						Event te = profile.eventList.get(0);
						te.eventName = selectedEvent;
						showBluetoothDeviceDialog( mContext, te );
					}
					else if (selectedEvent.equals("android.provider.Telephony.SMS_RECEIVED") && isEdit)
					{
						Event te = profile.eventList.get(0);
						te.eventName = selectedEvent;
						showPhoneNumberDialog( mContext, te );
					}
					else if (	(	(selectedEvent.equals( "EVENT_LOCATION_PROXIMITY_ALERT" )) || 
									(selectedEvent.equals( "EVENT_LOCATION_PROXIMITY_ALERT_EXIT" )) ) && isEdit)
					{
						Event te = profile.eventList.get(0);
						te.eventName = selectedEvent;
						showPlacePicker( mContext, te );
					}
					else
					{
						// Any other choice, or any choice for a rule with no events, first cancels
						// the day alarms of the existing time-schedule events and then adds a new
						// event with a freshly generated id.
						if (profile != null && profile.eventList != null && profile.eventList.size() > 0)
						{
							// cancel previous alarm
							for (int i = 0; i != profile.eventList.size(); i++)
							{
								Event event = profile.eventList.get(i);
								if (event.IsTimeScheduleEvent()) 
								{
									BGService.cancelDayAlarm( ProfileActivity.this, event );
								}
							}
						}
						
						if ( profile != null )
						{
							Event event = new Event();

							event.eventName = selectedEvent;
							event.id = Event.generateId();
							profile.addEvent( event );

							refreshEventRow();
							
							// For a new rule, schedule, repeat and call events open their settings
							// dialog at once. SMS, location and Bluetooth events open theirs
							// whether or not the rule was being edited.
							if (event.IsTimeScheduleEvent() && (!isEdit))
							{
								showTimeScheduleDialog( mContext, event );
							}
							else if (event.IsRepetitiveEvent() && (!isEdit))
							{
								// A new repeat event defaults to 15 minutes, so the repeat dialog
								// preselects the matching entry.
								event.periodicMinuteNum = 15;
								
								showRepeatTimeDialog( mContext, event );
							}
							else if (event.IsIncomingOutgoingCallEventWithNumber() && (!isEdit))
							{
								showPhoneNumberDialog( mContext, event );
							}
							else if (event.IsIncomingSMSEvent())
							{
								showPhoneNumberDialog( mContext, event );
							}
							else if (event.IsLocationProximityAlert())
							{
								showPlacePicker( mContext, event );
							}
							else if ( event.IsBluetoothACLEvent() )
							{
								showBluetoothDeviceDialog( mContext, event );
							}
						}
					}
					
					// Asks for the first event's permission here, except for location, call and
					// SMS events. Call and SMS events ask after their number dialog closes.
					if ( profile != null )
					{
						Event event = profile.eventList.get( 0 );
						if (!( event.IsLocationProximityAlert() || 
								event.IsIncomingOutgoingCallEventWithNumber() ||
                                event.IsIncomingSMSEvent() ) )
						{
							requestEventPermission( mContext, event );
						}
					}
				}
				else {
					// Pressing OK with nothing checked only shows a toast.
					Toast.makeText( mContext, getString( R.string.please_select_event ), Toast.LENGTH_SHORT ).show();
				}
			}
		};
		android.content.DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick( DialogInterface dialog, int which )
			{
			
			}
		};
		DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss( DialogInterface dialog )
			{

			}
		};
		// The listeners are built first, but no dialog appears without available event types or a
		// profile.
		if (BGService.availableEventList  == null || BGService.availableEventList.size() <=0 || profile == null)
			return;

		List<String> eventTypeNameList = new ArrayList();
		List<String> eventDisplayNameList = new ArrayList();
		String eventName = "";
		try
		{
			// The current event's translated name is used for preselection. Any failure here is
			// printed and leaves eventName empty.
			if (profile.eventList.size() > 0)
			{
				eventName = profile.eventList.get(0).eventName;
				eventName = Util.getEventText(mContext, eventName);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		for ( int i = 0; i != BGService.availableEventList.size(); i++ )
		{
			DataEventType dataEvent = BGService.availableEventList.get(i);
			String availableEvent = Util.getEventText( this,  dataEvent.getEventname() );
			String availableEventName = dataEvent.getEventname();
			
			eventDisplayNameList.add( availableEvent );
			eventTypeNameList.add(availableEventName);
		}
		
		// The arrays are rebuilt on every open, so the OK listener always maps against the list
		// the dialog was built from.
		eventDisplayNames = eventDisplayNameList.toArray( new String[(eventDisplayNameList.size())] );
		eventTypeNames = eventTypeNameList.toArray(new String[(eventTypeNameList.size())]);

		List<String> groupStringList = Event.getGroupStringList(mContext);
		Util.showOkCancelDialogWithSingleChoiceWithSelected_grouping(this, title, okBtn, cancelBtn, okListener, cancelListener, onDismissListener, Event.getAvailableEventList(this), groupStringList, eventName, false );
	}
	
	
	/**
	 * Requests the event's single permission under request code 5 only if it is not granted yet.
	 * No result callback is registered.
	 */
	private void requestEventPermission(Context context, Event ev)
	{
		if (	context == null || 
				ev == null ) 
		{
			return;
		}
		
		ArrayList<String> permissionList = new ArrayList<String>();
		String permission = ev.getEventPermission();
		if (!PermissionUtil.IsPermissionGranted(context, permission)) {
			permissionList.add(permission);
			PermissionUtil.requestGroupWithoutCallback(this, permissionList, 5);
		}
	}

	/**
	 * Static version for conditions, so any Activity can request a condition's permission the same
	 * way.
	 */
	public static void requestPermissionForCondition(Activity activity, Condition condition)
	{
        if (	activity == null ||
                condition == null )
        {
            return;
        }

        ArrayList<String> permissionList = new ArrayList<String>();
        String permission = condition.getConditionPermission();
        if (!PermissionUtil.IsPermissionGranted(activity, permission)) {
            permissionList.add(permission);
            PermissionUtil.requestGroupWithoutCallback(activity, permissionList, 5);
        }
	}
	
	/**
	 * With saved places, shows a single-choice list. OK stores the chosen place's tag as
	 * event.placeUUID and saves. The button labelled add_place opens LocationShowActivity (request
	 * 4). The button labelled manage opens LocationPickerActivity (request 3), subject to the
	 * place limit. With no saved places, it goes straight to LocationPickerActivity.
	 */
	private void showPlacePicker(final Context context, final Event event)
	{
		DBHelperPlace db = new DBHelperPlace(context);
		final List<DataPlace> places = db.getAllPlace();
		db.close();
		if (places != null && places.size() > 0) {
			String title = this.mContext.getString(R.string.show_place);
			String okBtn = this.mContext.getString(R.string.ok);
			String neturalBtn = this.mContext.getString(R.string.manage);
			String cancelBtn = this.mContext.getString(R.string.add_place);
			android.content.DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which) {
					AlertDialog d = (AlertDialog) dialog;
					int i = d.getListView().getCheckedItemPosition();

					DataPlace place = places.get(i);
					if (place != null) {
						String uuid = place.getTag();
						event.placeUUID = uuid;

						saveProfile(false);

						refreshEventRow();
					}
				}
			};
			android.content.DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					Intent serviceIntent = new Intent();
					serviceIntent.setClass(context, LocationShowActivity.class);
					startActivityForResult(serviceIntent, 4);
				}
			};
			android.content.DialogInterface.OnClickListener neutralListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i)
				{
					
					// Users without the full app may do this only while fewer than 2 places are
					// stored. For example, 1 saved place is allowed, but 2 saved places shows the
					// buy dialog instead.
					boolean allowed = PrefsUtil.bBuyFullApp;
					if ( !allowed ) 
					{
						DBHelperPlace db = new DBHelperPlace(context);
						List<DataPlace> places = db.getAllPlace();
						db.close();
						if ( places.size() >= 2 ) 
						{
							allowed = false;
						} 
						else 
						{
							allowed = true;
						}
					}

					if (allowed)
					{
						Toast.makeText(context, context.getString(R.string.loading), Toast.LENGTH_SHORT).show();
						// The picker opens through Util.waitAndRunUI after the loading toast. The
						// event id is sent so that onActivityResult can find which event receives
						// the new place.
						Util.waitAndRunUI(context, new Runnable() {
							@Override
							public void run() {
								Intent serviceIntent = new Intent();
								serviceIntent.putExtra( "eventId", event.id );
								serviceIntent.setClass( context, LocationPickerActivity.class );
								startActivityForResult( serviceIntent, 3 );
							}
						});
					}
					else
					{
						showBuyDialog( context );
					}
				}
			};
			final ArrayList<String> placeDisplayNameList = new ArrayList<String>();
			int selectedIndex = 0;
			for (int i = 0; i != places.size(); i++)
			{
				DataPlace place = places.get(i);
				placeDisplayNameList.add(place.name);

				// Preselects the place whose tag equals the event's UUID. If the UUID is empty or
				// matches nothing, the first place is preselected.
				if ((!event.placeUUID.equals( "" ) )) 
				{
					if (event.placeUUID.equals(place.tag))
						selectedIndex = i;
				}
			}

			String[] availablePlaceDisplayNames = placeDisplayNameList.toArray(new String[placeDisplayNameList.size()]);
			Util.showOkCancelNeturalDialogWithSingleChoiceWithSelected(this.mContext, title, okBtn, neturalBtn, cancelBtn, okListener,
					cancelListener, neutralListener, availablePlaceDisplayNames, selectedIndex );
		}
		else
		{
			Toast.makeText(context, context.getString(R.string.loading), Toast.LENGTH_SHORT).show();

			Util.waitAndRunUI(context, new Runnable() {
				@Override
				public void run() {
					Intent i = new Intent();
					i.putExtra( "eventId", event.id );
					i.setClass( context, LocationPickerActivity.class );
					startActivityForResult( i, 3 );
				}
			});
		}
	}

	private void showBuyDialog(final Context context)
	{
		String title = context.getString( R.string.buy );
		// The limit of 2 places is passed as the message's format argument.
		String message = this.mContext.getString(R.string.max_place_upgrade, 2);
		String okBtn = context.getString( R.string.buy );
		String cancelBtn = context.getString(R.string.cancel);
		
		android.content.DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick( DialogInterface dialog, int which )
			{
				Intent intent = new Intent();
				intent.setClass( context, UpgradeActivity.class );
				startActivity( intent );
			}
		};
		android.content.DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick( DialogInterface dialog, int which ) {
			}
		};
		
		Util.showOkCancelDialog( mContext,
		title,
		message,
		okBtn,
		cancelBtn,
		yesListener,
		noListener
		);

		
	}

	/**
	 * Offers the names of bonded Bluetooth devices as auto-complete suggestions but accepts any
	 * typed text. OK saves the trimmed name and redraws the event row.
	 */
	private void showBluetoothDeviceDialog( Context context, final Event event )
	{
		if ( context == null )
			return;
		
		LayoutInflater factory = LayoutInflater.from( context );
		final View view = factory.inflate( R.layout.event_input_dialog_bt_device_name, null );
		final AutoCompleteTextView editText = (AutoCompleteTextView)view.findViewById( R.id.txtValue );
		
		BluetoothAdapter mBluetoothAdapter= BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
		ArrayList<String> names = new ArrayList<String>();
		if (pairedDevices.size() > 0) 
		{
		    // Loop through paired devices
		    for (BluetoothDevice device : pairedDevices) 
		    {
		        // Collect the device names for the auto-complete list
		        names.add( device.getName() );
		    }
		}
		ArrayAdapter <String> adapter =  new ArrayAdapter<String>( this, android.R.layout.simple_dropdown_item_1line, names );
		editText.setAdapter( adapter );
		
		editText.setText( event.btDeviceName );
		
		Util.showOkCancelEventTimeDialogWithView( context,  
												  context.getString( R.string.bluetooth_device ), 
												  "", 
												  context.getString( R.string.ok ), 
												  context.getString(R.string.cancel), 
												  new DialogInterface.OnClickListener() 
										            {
										                @Override
										                public void onClick(DialogInterface dialog, int which) 
										                {
										                	String value = editText.getText().toString();
										                	event.btDeviceName =  value.trim();
										                	saveProfile( false );
															
															refreshEventRow();
										                }
										            }, 
										            new DialogInterface.OnClickListener() 
										            {
										                @Override
										                public void onClick(DialogInterface dialog, int which) {
										                }
										            }, 
										            view );		
	}

	private void showPhoneNumberDialog( final Context context, final Event event )
	{
		if ( context == null )
			return;
		
		LayoutInflater factory = LayoutInflater.from( context );
		final View view = factory.inflate( R.layout.event_input_dialog_phone_number, null );
		final EditText editText = (EditText)view.findViewById( R.id.txtValue );
		// The key listener restricts typing to digits and the characters -+(), and space.
		editText.setRawInputType( InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED );
		editText.setKeyListener(DigitsKeyListener.getInstance("0123456789-+(), "));
		
		editText.setText( event.phoneNumber );
		
		// The negative button is labelled any_number. It clears the number and saves, so the event
		// matches any caller or sender. Both buttons request the event's permission afterwards.
		Util.showOkCancelEventTimeDialogWithView( context,  
												  context.getString( R.string.phone_no ), 
												  "", 
												  context.getString( R.string.ok ), 
												  context.getString(R.string.any_number), 
												  new DialogInterface.OnClickListener() 
										            {
										                @Override
										                public void onClick(DialogInterface dialog, int which) 
										                {
										                	String value = editText.getText().toString();
										                	event.phoneNumber =  value.trim();
										                	saveProfile( false );
															
															refreshEventRow();
									
															requestEventPermission(context, event);
										                }
										            }, 
										            new DialogInterface.OnClickListener() 
										            {
										                @Override
										                public void onClick(DialogInterface dialog, int which) 
										                {
										                	event.phoneNumber = "";
										                	event.phoneNumber =  event.phoneNumber.trim();
										                	saveProfile( false );
															
															refreshEventRow();	
															
															requestEventPermission(context, event);
										                }
										            }, 
										            view );		
	}
	
	/**
	 * The spinner shows periodicTextArray, whose entries line up by index with the minute values
	 * in periodicValueArray. An event with 0 or -1 minutes keeps the spinner's default selection.
	 * For example, 15 minutes selects the index whose value string is "15".
	 */
	private void showRepeatTimeDialog(final Context context, final Event event)
	{
		if (context == null)
			return;

		LayoutInflater factory = LayoutInflater.from( context );
		final View view = factory.inflate( R.layout.event_input_dialog_time_periodic, null );
		final Spinner spinner = (Spinner)view.findViewById( R.id.spinnerValue );
		
		final String [] valuesString = getResources().getStringArray( R.array.periodicValueArray );
		final String [] textString   = getResources().getStringArray( R.array.periodicTextArray );
		ArrayAdapter adapter = new ArrayAdapter( ProfileActivity.this, android.R.layout.simple_list_item_1, textString );
		spinner.setAdapter( adapter );

		if ((event.periodicMinuteNum != 0) && (event.periodicMinuteNum != -1))
		{
			int selectedIndex = 0;
			try
			{
				String value = "" + event.periodicMinuteNum;
				for (int i = 0; i != valuesString.length; i++)
				{
					String v = valuesString[i];
					if (v.trim().equals(value.trim()))
						selectedIndex = i;
				}
			}
			catch (Exception e)
			{
			}
			spinner.setSelection( selectedIndex );
		}
		
		Util.showOkCancelEventTimeDialogWithView( context,  
												  context.getString( R.string.set_repeat_time ), 
												  "", 
												  context.getString( R.string.ok ), 
												  context.getString(R.string.cancel),
												  new DialogInterface.OnClickListener() 
										            {
										                @Override
										                public void onClick(DialogInterface dialog, int which) 
										                {
										                	try
															{
										                		event.eventName = "EVENT_REPETITIVE_TASK";
										                		int selectedIndex = spinner.getSelectedItemPosition();
										                		// Stores the minute value at the selected index. If
										                		// parsing fails, the value is set to -1. Either way
										                		// the rule is saved, and all periodic alarms are
										                		// reset so the new period takes effect.
										                		event.periodicMinuteNum = Integer.parseInt(valuesString[selectedIndex]);
										                		
															}
										                	catch (Exception e)
															{
																e.printStackTrace();
																event.periodicMinuteNum = -1;
															}
										                	saveProfile( false );
															
															refreshEventRow();
															
															BGService.resetAllPeriodicAlarms(context);
										                }
										            }, 
										            new DialogInterface.OnClickListener() 
										            {
										                @Override
										                public void onClick(DialogInterface dialog, int which) {
															// Cancel only redraws the row, because a picker
															// choice may already have changed the event's type.
															refreshEventRow();
										                }
										            }, 
										            view );		
	}
	
	/**
	 * Shows a time picker in the system's 12- or 24-hour style plus one checkbox per weekday, all
	 * loaded from the event. OK writes them back, forces the schedule type, saves, and resets all
	 * alarms. API 23 and later use getHour and setHour; older versions use the current-hour
	 * methods.
	 */
	private void showTimeScheduleDialog( final Context context, final Event event )
	{
		if ( context == null )
			return;
		
		LayoutInflater factory = LayoutInflater.from( context );
		final View view = factory.inflate( R.layout.event_input_dialog_time_weekday, null );
		final TimePicker timePicker = (TimePicker)view.findViewById( R.id.tpValue );
		
		timePicker.setIs24HourView( DateFormat.is24HourFormat(context) );
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
			timePicker.setHour(event.timeSchedule_hour);
			timePicker.setMinute(event.timeSchedule_minute);
		} else {
			timePicker.setCurrentHour(event.timeSchedule_hour);
			timePicker.setCurrentMinute(event.timeSchedule_minute);
		}
		
		
		final CheckBox cbSunday = (CheckBox)view.findViewById( R.id.cbSunday );
		final CheckBox cbMonday = (CheckBox)view.findViewById( R.id.cbMonday );
		final CheckBox cbTuesday = (CheckBox)view.findViewById( R.id.cbTuesday );
		final CheckBox cbWednesday = (CheckBox)view.findViewById( R.id.cbWednesday );
		final CheckBox cbThursday = (CheckBox)view.findViewById( R.id.cbThursday );
		final CheckBox cbFriday = (CheckBox)view.findViewById( R.id.cbFriday );
		final CheckBox cbSaturday = (CheckBox)view.findViewById( R.id.cbSaturday );

		cbSunday.setChecked( event.bTimeSchedule_Sunday );
		cbMonday.setChecked( event.bTimeSchedule_Monday);
		cbTuesday.setChecked( event.bTimeSchedule_Tuesday );
		cbWednesday.setChecked( event.bTimeSchedule_Wednesday );
		cbThursday.setChecked( event.bTimeSchedule_Thursday );
		cbFriday.setChecked( event.bTimeSchedule_Friday );
		cbSaturday.setChecked( event.bTimeSchedule_Saturday );

		Util.showOkCancelEventTimeDialogWithView( context,  
												  context.getString( R.string.time ), 
												  "", 
												  context.getString( R.string.ok ), 
												  context.getString(R.string.cancel), 
												  new DialogInterface.OnClickListener() 
										            {
										                @Override
										                public void onClick(DialogInterface dialog, int which ) 
										                {
										                	TimePicker tp = (TimePicker)view.findViewById( R.id.tpValue );
										                	if ( tp != null )
										                	{
										                		// Clearing focus first lets a value still being
										                		// typed into the picker be read.
										                		tp.clearFocus();

										                		int hour;
										                		int minute;
										                		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
										                			hour = tp.getHour();
										                			minute = tp.getMinute();
										                		} else {
										                			hour = tp.getCurrentHour();
										                			minute = tp.getCurrentMinute();
										                		}

										                		CheckBox cbSunday = (CheckBox)view.findViewById( R.id.cbSunday );
										                		CheckBox cbMonday = (CheckBox)view.findViewById( R.id.cbMonday );
										                		CheckBox cbTuesday = (CheckBox)view.findViewById( R.id.cbTuesday );
										                		CheckBox cbWednesday = (CheckBox)view.findViewById( R.id.cbWednesday );
										                		CheckBox cbThursday = (CheckBox)view.findViewById( R.id.cbThursday );
										                		CheckBox cbFriday = (CheckBox)view.findViewById( R.id.cbFriday );
										                		CheckBox cbSaturday = (CheckBox)view.findViewById( R.id.cbSaturday );
										                		
										                		event.bTimeSchedule_Sunday = cbSunday.isChecked();
										                		event.bTimeSchedule_Monday = cbMonday.isChecked();
										                		event.bTimeSchedule_Tuesday = cbTuesday.isChecked();
										                		event.bTimeSchedule_Wednesday = cbWednesday.isChecked();
										                		event.bTimeSchedule_Thursday = cbThursday.isChecked();
										                		event.bTimeSchedule_Friday = cbFriday.isChecked();
										                		event.bTimeSchedule_Saturday = cbSaturday.isChecked();
										                		
										                		event.timeSchedule_hour = hour;
										                		event.timeSchedule_minute = minute;
										                		
										                		event.eventName = "EVENT_TIMED_SCHEDULE";
										                		
										                		saveProfile( false );
										                		
										                		refreshEventRow();
										                		
										                		BGService.resetAllAlarms(context);											                		
										                	}
										                }
										            }, 
										            new DialogInterface.OnClickListener() 
										            {
										                @Override
										                public void onClick(DialogInterface dialog, int which) {
															refreshEventRow();
										                }
										            }, 
										            view );
	}
	
	/**
	 * Serializes the profile to XML. typenum becomes 1 for type "event" and 2 for type "time";
	 * other types leave it as it was. An idpk of 0 or -1 means insert: empty strings fill the
	 * missing text fields, a random UUID is assigned, the next order number is taken, and the
	 * returned row id becomes idpk. Otherwise the record is updated. With finish true, the
	 * activity closes even when there was nothing to save.
	 */
	private void saveProfile( boolean finish )
	{
		if ( dataProfile != null && profile != null )
		{
			int newRecord = 0;
			
			Log.d( "autotask", "Saving record..." );
			
			String xml = profile.toXmlString();
			if (	profile.type.equals( "event" ) )
				dataProfile.typenum = 1;
			if (	profile.type.equals( "time" ) )
				dataProfile.typenum = 2;
			
			dataProfile.xml = xml;
			
			if (	( dataProfile.idpk == 0 ) || 
					( dataProfile.idpk == -1 ) )
			{
				
				newRecord = 1;
			}
			
			if ( newRecord == 1 )
			{
				if ( dataProfile.name == null )
					dataProfile.name = "";
				
				if ( dataProfile.usercomment == null )
					dataProfile.usercomment = "";
				
				if ( dataProfile.usercomment == null )
					dataProfile.usercomment = "";						

				dataProfile.uuid = UUID.randomUUID().toString();
				dataProfile.creatoremail = "";
				dataProfile.desc = "";
				
				DBHelperProfile dbHPro = new DBHelperProfile( mContext );
				dataProfile.ordernum = dbHPro.getNextOrderNum();
				long idpk = dbHPro.addProfileRecord( dataProfile );
				dataProfile.idpk = (int)idpk;
				// From now on the title uses the edit text, and later saves update this record
				// instead of inserting another.
				mode = 1;
				dbHPro.close();
			}
			else
			{
				DBHelperProfile dbHPro = new DBHelperProfile( mContext );
				dbHPro.updateProfileRecord( dataProfile );
				dbHPro.close();
			}
			
			dirty = true;
		}

		if (finish)
			finish();
	}

	/**
	 * Request codes: 1 condition editor, 2 action editor, 6 event editor, 3 location picker, 4
	 * place list. Codes 1, 2, 6 and 4 reload from the database whatever the result code, because
	 * those screens wrote to the record themselves.
	 */
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
        switch ( requestCode )
		{
		case 1:
		case 2:
			if ( dataProfile != null )
			{
				reloadProfile();

				refreshConditionRow();
				refreshActionRow();
				refreshEventRow();
			}

			super.onActivityResult( requestCode, resultCode, data );
			break;
		case 3:                                           
			if ( resultCode == RESULT_OK )
			{
				// On success, the returned place is stored as a new place record. Its tag is
				// assigned to the event whose id came back in "eventId".
				DataPlace place = LocationShowActivity.addPlaceRecord( mContext, data );
				String placeUUID = place.getTag();
				int eventId = data.getIntExtra( "eventId", -1 );
				
				if ( profile != null && profile.eventList != null && profile.eventList.size() > 0 )
				{
					for ( int i = 0; i != profile.eventList.size(); i++ )
					{
						Event event = profile.eventList.get(i);
						if ( event.id == eventId )
						{
							event.placeUUID = placeUUID;
						}
					}
				}
				
				saveProfile( false );
				
				refreshEventRow();
				
				// Geofence monitoring is refreshed so the changed place is watched.
				BGService.tickOffGeofenceMonitoringAndLocationUpdate(mContext, false);
			}
			else
				refreshEventRow();
			super.onActivityResult( requestCode, resultCode, data );
			break;
		case 4:
			if ( dataProfile != null )
			{
				reloadProfile();
						
				refreshEventRow();
			}
			super.onActivityResult( requestCode, resultCode, data );
			break;
		case 6:
			if ( dataProfile != null )
			{
				reloadProfile();

				refreshConditionRow();
				refreshActionRow();
				refreshEventRow();
			}
			super.onActivityResult( requestCode, resultCode, data );
			break;
		default:
			super.onActivityResult( requestCode, resultCode, data );
			break;
		}
	}

	/**
	 * Replaces both dataProfile and profile with the stored copy, dropping any in-memory edit that
	 * was not saved. Callers check first that dataProfile is not null, because its idpk is read
	 * here.
	 */
	private void reloadProfile()
	{
		DBHelperProfile dbHPro = new DBHelperProfile( mContext );
		dataProfile = dbHPro.getProfile( dataProfile.idpk );
		
		profile = new Profile(mContext);
		profile.fromXmlString(dataProfile.xml);
		
		dirty = false;		
		modified = false;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Pausing with pending changes saves without finishing. The quick-check flags are updated
		// on every pause.
		if ( modified )
		{
			Toast.makeText( mContext, getString( R.string.saving ), Toast.LENGTH_SHORT ).show();
			saveProfileWithExit( false );
		}

		BGService.updateQuickCheckFlags(mContext);
    }
	
	
	@Override public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

    @Override protected void onResume()
    {
    	super.onResume();
    	hide4BuyAppOnResume();
    }
    
    /**
     * Hides the ad layout once ad removal or the full app has been bought.
     */
    public void hide4BuyAppOnResume() {
    	if (PrefsUtil.bBuyRemoveAd || PrefsUtil.bBuyFullApp) {
        	hideAdLayout();
        }
    }

	@Override
	public void onBackPressed()
	{
		// With pending changes, back saves and finishes through saveProfile(true). Otherwise it
		// leaves without saving.
		if ( modified ) {
			saveProfileWithExit(true);
		} else {
			super.onBackPressed();
		}
	}

	private void saveProfileWithExit( boolean finish )
	{
		saveProfile( finish );
	}
	
	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		getMenuInflater().inflate( R.menu.profile_edit_menu, menu );
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		// The toggle item's label offers the opposite of the current state. The XML item is always
		// hidden.
		MenuItem item = menu.findItem( R.id.action_toggle_enable );
		if ( dataProfile != null )
		{
			if (dataProfile.enablenum == 0)
				item.setTitle( getString( R.string.enable ) );
			else
				item.setTitle( getString( R.string.disable ) );
		}
		
		menu.findItem(R.id.action_show_xml).setVisible( false );
		
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Flips enablenum in memory only; it is written on the next save. refreshTitle updates the
	 * disabled suffix and the background.
	 */
	private void toggleEnabled()
	{
		if ( dataProfile != null )
		{
			if (dataProfile.enablenum == 0)
			{
				dataProfile.enablenum = 1;
			}
			else
			{
				dataProfile.enablenum = 0;
			}
			refreshTitle();
		}			
	}
	
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		// Most items set modified so that leaving later saves. The save item saves and finishes at
		// once.
		switch ( item.getItemId())
		{
		case R.id.action_toggle_enable:
			toggleEnabled();
            modified = true;
			break;
		case R.id.action_rename:
			if ( dataProfile != null )
				showRenameMessageDialog( mContext, dataProfile );
            modified = true;
			break;
		case R.id.action_remove:
			confirmRemove();
            modified = true;
			break;
		case R.id.action_save:
			Toast.makeText( mContext, getString( R.string.saving ), Toast.LENGTH_SHORT ).show();
			saveProfileWithExit( true );
			break;
		case R.id.action_show_xml:
			if ( profile != null )
				showXmlDialog( profile.toXmlString() );
			break;
		case R.id.action_test_action:
			if ( dataProfile != null )
				executeProfile();
            modified = true;
			break;
        case R.id.action_test_condition:
            if (dataProfile != null)
                ConditionActivity.showCondition(mContext, dataProfile);
            modified = true;
            break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void executeProfile()
	{
		BGService.executeProfile(mContext, dataProfile);
	}
	
	/**
	 * Delegates the rename dialog to Util, passing this activity along with the record.
	 */
	public void showRenameMessageDialog( Context context, DataProfile p )
	{
		if ( context == null )
			return;
		
		String okBtn = context.getString(R.string.ok);
		String cancelBtn = context.getString(R.string.cancel);
		String title = context.getString(R.string.rename);
		
		Util.showOkCancelRenameDialog4ProfileActivity( context, title, okBtn, cancelBtn, p, this );

	}

	/**
	 * On yes, deletes the rule and closes the activity.
	 */
	private void confirmRemove()
	{
		String title = mContext.getString( R.string.action_remove );
		String message = mContext.getString( R.string.do_you_remove );
		String okBtn = mContext.getString( R.string.ok );
		String cancelBtn = mContext.getString( R.string.cancel );
		
		android.content.DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick( DialogInterface dialog, int which )
			{
				removeProfile();
				
				finish();
			}
		};
		android.content.DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick( DialogInterface dialog, int which ) {
			}
		};
		
		Util.showOkCancelDialog( this,
		title,
		message,
		okBtn,
		cancelBtn,
		yesListener,
		noListener
		);
	}
	
	/**
	 * Deletes only a record that has been saved. It first cancels the day alarms of its
	 * time-schedule events, then clears both references. modified is cleared so that the onPause
	 * caused by finish() does not save the rule again.
	 */
	private void removeProfile()
	{
		if ( mContext == null )
			return;
		
		Toast.makeText( mContext, getString( R.string.loading ), Toast.LENGTH_SHORT ).show();
		
		DBHelperProfile dbHPro = new DBHelperProfile( mContext );
		if (	( dataProfile != null ) &&
				( dataProfile.idpk != -1 ) &&
				( dataProfile.idpk != 0 )
			)
		{
			for ( int i = 0; i != profile.eventList.size(); i++ )
			{
				Event event = profile.eventList.get(i);
				if (event.IsTimeScheduleEvent())
				{
					BGService.cancelDayAlarm(mContext, event);
				}
			}

			dbHPro.deleteProfile( dataProfile );

			dataProfile = null;
			profile = null;
		}
		
		dbHPro.close();
		
		dirty = true;
		
		modified = false;

		finish();
	}
	
}

/*
 * Lets the user view, add, reorder, toggle, edit and delete the trigger events of one stored
 * profile, whose row id comes from the "idpk" intent extra. reloadData reads the profile row
 * through DBHelperProfile and parses its XML into a Profile whose eventList backs the
 * drag-sortable list through EventAdapter. Menus and dialogs change Event objects in place, then
 * serialize the whole profile back into the row's XML (saveProfile or saveProfileRow) and reload
 * it, so every reload builds fresh Event objects. The free version caps a profile at two events
 * and the app at two places; place selection goes through LocationPickerActivity and
 * LocationShowActivity, whose results return in onActivityResult.
 */
package info.selmevia.autotask;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SwitchCompat;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class EventActivity extends BannerAppCompatActivity {
   /**
    * The activity itself serves as the context for dialogs, toasts and database helpers.
    */
   private Context mContext = this;
   /**
    * Rows the adapter shows. reloadData and moveEvent point it at profile.eventList, so list
    * positions and eventList indexes refer to the same events.
    */
   private List<Event> events = new ArrayList<Event>();
   /**
    * Parsed form of dataProfile.xml. Each reload replaces it with a new Profile, so Event objects
    * captured earlier then belong to the previous instance.
    */
   private Profile profile;
   private DragSortListView listView;
   private LinearLayout addEventLayout;
   private TextView emptyView;
   private EventAdapter adapter;
   /**
    * Database key of the profile being edited; -1 means the intent carried no id, and
    * readIntentExtras then finishes the activity.
    */
   private int profileId = -1;
   /**
    * Database row of the profile; its xml field holds the serialized events and its idpk decides
    * between insert and update in saveProfile.
    */
   private DataProfile dataProfile = null;
   /**
    * Display labels and event type keys are filled together in showEventTypePicker, so index i of
    * eventNames is the label for eventTypes[i]; the picker's OK handler relies on this to turn a
    * chosen label back into a type.
    */
   private String[] eventNames = null;
   private String[] eventTypes = null;
   /**
    * Set to 1 when saveProfile inserts a new profile row rather than updating one.
    */
   private int profileAdded = 0;
   /**
    * Raised after each saveProfile write and cleared by reloadProfileFromDb.
    */
   private boolean profileChanged = false;
   /**
    * Raised when a row is tapped; onPause saves the profile again while it is set, and
    * reloadProfileFromDb clears it.
    */
   private boolean pendingSave = false;
   
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);		 
      // The theme is applied right after the base call and before setContentView, because a theme
      // must be in place before views are inflated.
      Util.setTheme(mContext);
      
      // Must run before initLayout, since initLayout calls reloadData, which looks the profile up
      // by profileId. finish() inside it only schedules the close, so the layout is still built.
      readIntentExtras();
      this.initLayout();     
      this.superHandleConsent(this);
   }
   
   private void initLayout() {
      this.setContentView(R.layout.activity_event);
      this.setTitle(this.getString(R.string.event));	   
      this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	   
      this.initListView();
   }

   private void initListView() {
      // Loads the profile first so that events already holds the parsed list when the adapter is
      // built from it below.
      reloadData();
      emptyView=(TextView)findViewById(R.id.emptyView);        

      listView = (DragSortListView)findViewById(R.id.lvEvent);      
      this.setupDragSort();
      addEventLayout = (LinearLayout)findViewById(R.id.addEventlayout);
      addEventLayout.setOnClickListener(new View.OnClickListener()
      {
         public void onClick(View v)
         {	    		
            // Adding needs a loaded profile; without one the tap does nothing.
            if (profile != null)
            {
               // if bought full app then allow to create new event
               if (PrefsUtil.bBuyFullApp) {
                  addEvent();
               }
               else {
                  // if free version then check if less than allowed	    			
                  int eventFull = 2;	    			
	    			
                  int count = profile.eventList.size();
                  // With one event, 1 < 2 and a new event is added; with two, 2 < 2 is false and
                  // the upgrade dialog opens.
                  boolean canAdd = (count < eventFull);
	    			
                  if (canAdd) {
                     addEvent();
                  }
                  else {	    				
                     // if full then show buy full version dialog
                     showBuyFullAppDialog(mContext);
                  }   	    			
               }
            }
         }
      });	   
      // The empty view replaces the list whenever the adapter reports zero rows.
      listView.setEmptyView(emptyView);       
             
      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView<?> adapterView,
              View view, int position, long arg3) {	            
            // The row's enable switch is passed as the popup anchor; showEventMenu anchors on
            // tvDesc instead only when that view can be found within it.
            if (mContext != null && profile != null &&
                profile.eventList != null)
            {
               showEventMenu(mContext, view.findViewById(R.id.switchEnable), position);	        	   
               pendingSave = true;
            }
         }
      });
      listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

         @Override
         public boolean onItemLongClick(AdapterView<?> parent, View view,
                    int position, long id) {
            // Returning true consumes the long press, so it does not also count as an item click.
            return true;
         }
      });           
      adapter = new EventAdapter(mContext, R.layout.new_event_list_row);      
      listView.setAdapter(adapter);
   }

   /**
    * Shows the per-row popup menu with edit, select event and delete actions. The edit title and
    * the editor it opens depend on the event's kind; events with no settings hide "select event"
    * and label edit as "change event".
    */
   private void showEventMenu(final Context context, View view, 
        final int position)
   {
      if (context == null)
         return;     
     
      if (this.profile == null)
         return;
     
      if (this.profile.eventList == null)
         return;
     
      if (view != null)
      {
        if (view.findViewById(R.id.tvDesc) != null)
            view = view.findViewById(R.id.tvDesc);
      }
     
      PopupMenu popup = new PopupMenu(context, view);
      MenuInflater inflater = popup.getMenuInflater();
      inflater.inflate(R.menu.event_row_menu, popup.getMenu());
                    
      // determine if this is time-schedule event or place event
      final Event event = this.profile.eventList.get(position);
      boolean isLocation = event.IsLocationProximityAlert();
      boolean isTime = event.IsTimeScheduleEvent();
      boolean isRepetitive = event.IsRepetitiveEvent();
      boolean isCall = event.IsIncomingOutgoingCallEventWithNumber();
      boolean isSms = event.IsIncomingSMSEvent();

      // make the edit menu visible
      MenuItem editMenuItem = popup.getMenu().findItem(R.id.action_edit);
      MenuItem selectEventMenuItem = popup.getMenu().findItem(R.id.action_select_event);
      
      // Only location, time, repetitive, call-with-number and SMS events have settings to edit, so
      // only they get a separate "select event" item for changing the type.
      if (!isLocation && !isTime && !isRepetitive && !isCall && !isSms){
    	  editMenuItem.setVisible(true);
          editMenuItem.setTitle(this.getString(R.string.change_event));
          selectEventMenuItem.setVisible(false);
      }
      else{
    	  selectEventMenuItem.setVisible(true);
    	  editMenuItem.setVisible(true);
    	  
    	  // The title checks run location first, while the click handler below checks time first;
    	  // an event answering true to several checks can therefore show one title and open
    	  // another editor.
    	  if (isLocation){
    		  editMenuItem.setTitle(context.getString(R.string.show_place));
    	  }
    	  else if (isTime){
    		  editMenuItem.setTitle(context.getString(R.string.time));
    	  }
    	  else if (isRepetitive){
    		  editMenuItem.setTitle(context.getString(R.string.set_repeat_time));
    	  }
    	  else if (isCall){
    		  editMenuItem.setTitle(context.getString(R.string.phone_no));
    	  }
    	  else if (isSms){
    		  editMenuItem.setTitle(context.getString(R.string.phone_no));
    	  }
    	  else{
    		  editMenuItem.setTitle(context.getString(R.string.change_event));
    	  }         	  
      }
    
        
      popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
          public boolean onMenuItemClick(MenuItem item) {
              // Each handled item returns true to mark the click as consumed; unknown items return
              // false.
              switch (item.getItemId())
              {
                  case R.id.action_edit:
                  {
                     if (context == null)
                        return true;
                    		
                     if (isTime) {
                        showTimeScheduleDialog(context, event);
                     }
                     else if (isRepetitive){
                        showRepeatDialog(context, event);
                     }
                     else if (isCall){
                        showPhoneNumberDialog(context, event);                     
                     }
                     else if (isSms){
                        showPhoneNumberDialog(context, event);                     
                     }
                     else if (isLocation) {
                        showPlacePicker(context, event);
                     }
                     else {
                        // Events with no settings dialog go through openEventRow, which opens the
                        // type picker for them.
                        openEventRow(position);
                     }
                    	
                     return true;
                  }
                  case R.id.action_select_event:
                  {
                     showEventTypePicker(event, false);                    
                     return true;
                  }
                  case R.id.action_delete:
                  {
                     // Deletion only happens after the user confirms in the dialog.
                     confirmDeleteEvent(context, position);
                     return true;
                  }
              }
              return false;
          }
      });

      popup.show();     
   }
   
   /**
    * Asks for confirmation before removing the event at position, quoting its display name; only
    * the OK button deletes.
    */
   private void confirmDeleteEvent(Context context, final int position)
   {
      if (this.profile == null)
         return;
     
      if (context == null)
         return;
     
      if (this.profile.eventList == null)
         return;
     
       final Event event = this.profile.eventList.get(position);
       
       String title = mContext.getString(R.string.remove);
       String message = mContext.getString(R.string.delete_event_confirm) + "\n\n" +
            Util.getEventText(context, event.eventName);
       String yes = mContext.getString(R.string.ok);
       String no = mContext.getString(R.string.cancel);

       DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
           @Override
           public void onClick(DialogInterface arg0, int arg1) {
               // yes btn click
        	   deleteEvent(position);
           }
       }; 
      
       DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
           @Override
           public void onClick(DialogInterface arg0, int arg1) {
        	// no btn click
       	}  
       }; 
       
       Util.showOkCancelDialog(mContext, title, message, yes, no, yesListener, noListener);		    
   }
   
   /**
    * Removes the event shown at position by matching its id rather than by index, stopping at the
    * first match. Only when an event was removed is the profile written back and reloaded;
    * exceptions, such as a position outside the list, are printed and swallowed.
    */
   private void deleteEvent(int position)
   {
      try {
         if (this.profile == null || this.profile.eventList == null)
            return;
           
         Event event = this.profile.eventList.get(position);
          
         // remove the event
         boolean bFound = false;
         // The Iterator's own remove is used so the list can shrink while it is being walked.
         Iterator<Event> iter = this.profile.eventList.iterator();
         while(iter.hasNext()){
            Event eventObj = iter.next();
            if (eventObj.id == event.id) {
               iter.remove();
               bFound = true;
               break;
            }
         }
                       
         if (bFound) {
             this.saveXmlRowToDB(this.mContext);
             this.reloadData();	        	        
         }
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
      }
   } 
      
   /**
    * Events with settings get the two-choice edit dialog; any other event goes straight to the
    * type picker.
    */
   private void openEventRow(int position)
   {
      if (this.profile == null)
         return;
     
      if (this.profile.eventList == null)
         return;
     
      Event event = this.profile.eventList.get(position);

      boolean hasEventDialog = (event.IsLocationProximityAlert() ||
          event.IsTimeScheduleEvent() || event.IsRepetitiveEvent() ||
          event.IsIncomingOutgoingCallEventWithNumber() || 
          event.IsIncomingSMSEvent());
      
      if (hasEventDialog)	    	 
      {
         showEventEditDialog(event);
      }
      else
      {
         showEventTypePicker(event, false);
      }
   }
   
   /**
    * Shows the grouped single-choice list of event types and applies the choice to eventObj.
    * bAdding is true only for a fresh empty event created by addEvent; it lets location and
    * Bluetooth types appear more than once in one profile. Cancelling or dismissing removes events
    * whose name is still empty.
    */
   private void showEventTypePicker(final Event eventObj, final boolean bAdding){
      if (eventObj == null)
         return;	      
      
      String title = "";
      title = getString(R.string.select_event) + 
              " (" + getString(R.string.single_select) + ")";
      final DialogInterface.OnClickListener addEventListener = new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            // The dialog built by Util is expected to contain an ExpandableListView with id lvMain
            // holding the choices.
            AlertDialog dlg = (AlertDialog)dialog;                     
            ExpandableListView lv = (ExpandableListView)dlg.findViewById(R.id.lvMain);
            
            boolean hasEvent = false;
            boolean allowAdd = false;
            String selectedEvent = "";
            
            SparseBooleanArray checked = lv.getCheckedItemPositions();
            if (checked != null && checked.size() > 0) {
               hasEvent = true;                        
            
               // keyAt(0) is the first checked position; the adapter item's text is the display
               // label, which is then looked up in eventNames.
               String selectedEventName = lv.getAdapter().getItem(checked.keyAt(0)).toString();
               
               // If the label is not found in eventNames, position stays 0 and the first event
               // type is used.
               int position = 0;
               if (eventNames != null) {
                  for (int i=0; i != eventNames.length; i++) {
                     String eventName = eventNames[i];
                     if (selectedEventName.equals(eventName)){
                        position = i;
                        break;
                     }
                  }
               }
                  
               if (eventTypes == null){
                  return;
               }                  
               // IsEditEvent is true whenever the profile holds any event, so it also holds while
               // adding to a non-empty list.
               boolean bEdit = IsEditEvent();
               selectedEvent = eventTypes[position];
               
               // check if user has specified the very same event
               allowAdd = !hasEventNamed(selectedEvent);
               
               // allow adding place and bluetooth events again for a new event
               if (bAdding){
            	   // Two location events, or two Bluetooth events, can differ by place or device,
            	   // so these four types are exempt from the duplicate rule while adding.
            	   if (selectedEvent.equals("EVENT_LOCATION_PROXIMITY_ALERT") || 
                  	    selectedEvent.equals("EVENT_LOCATION_PROXIMITY_ALERT_EXIT") ||
                  	    selectedEvent.equals(BluetoothDevice.ACTION_ACL_CONNECTED) ||
            		    selectedEvent.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED) ){
            		   allowAdd = true;
            	   }
               }
               
               // no duplicate message when the event keeps its current type
               if (eventObj != null && !TextUtils.isEmpty(eventObj.eventName) && 
            	   eventObj.eventName.equals(selectedEvent))
               {
                  hasEvent = false;
               }
               
               // When editing and the type needs details, the name is set in memory and the
               // matching editor opens at once; nothing is saved until that editor's OK.
               // Cancelling such an editor calls reloadData, which drops the unsaved name.
               if (allowAdd) {
                           
                  // special handling for timed schedule 
                  // if editing then show timeschedule editor immediately
                  if (selectedEvent.equals("EVENT_TIMED_SCHEDULE") && 
                      bEdit){
                     eventObj.eventName = selectedEvent;
                     showTimeScheduleDialog(mContext, eventObj);
                  }
                  // special handling for periodic schedule 
                  // if editing then show periodic task editor
                  else if (selectedEvent.equals("EVENT_REPETITIVE_TASK") && 
                      bEdit){
                     eventObj.eventName = selectedEvent;
                     showRepeatDialog(mContext, eventObj);
                  }
                  // special handling for call: let user enter number
                  else if (Event.IsEventIncomingOutgoingCallWithNumber(selectedEvent) && 
                          bEdit){
                     eventObj.eventName = selectedEvent;
                     showPhoneNumberDialog(mContext, eventObj);
                  }
                  // special handling for bluetooth acl connected: let user enter device name
                  else if ((selectedEvent.equals(BluetoothDevice.ACTION_ACL_CONNECTED) ||
                            selectedEvent.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) && 
                          bEdit){
                     eventObj.eventName = selectedEvent;
                     showBluetoothDeviceDialog(mContext, eventObj);
                  }
                  // special handling for incoming sms
                  else if (selectedEvent.equals("android.provider.Telephony.SMS_RECEIVED") && 
                          bEdit){
                     eventObj.eventName = selectedEvent;
                     showPhoneNumberDialog(mContext, eventObj);
                  }
                  // special handling for place event: let user show places immediately                             
                  else if ((selectedEvent.equals("EVENT_LOCATION_PROXIMITY_ALERT") || 
                      selectedEvent.equals("EVENT_LOCATION_PROXIMITY_ALERT_EXIT")) &&
                      bEdit){
                     eventObj.eventName = selectedEvent;
                     showPlacePicker(mContext, eventObj);
                  }
                  else{

                     if (profile != null) {
	                        
                        // The old alarm must be cancelled before the rename, because
                        // IsTimeScheduleEvent reads eventObj's current name.
                        if (eventObj.IsTimeScheduleEvent()) {
                           // cancel the alarm of the previous time schedule
                           BGService.cancelDayAlarm(mContext, eventObj);	        				    	                
                        }                           

                        // The new type is saved and the list reloaded before any follow-up editor
                        // opens.
                        eventObj.eventName = selectedEvent;  
	                    	
                        saveXmlRowToDB(mContext);
                        reloadData();
	                    
                        // Time, repetitive and call follow-ups open only when not editing; SMS,
                        // location and Bluetooth follow-ups open in both cases.
                        if (eventObj.IsTimeScheduleEvent() && !bEdit) 
                        {
                           showTimeScheduleDialog(mContext, eventObj);
                        }
                        else if (eventObj.IsRepetitiveEvent() && !bEdit) 
                        {
                           // A newly chosen repeating task starts at 15 minutes, which
                           // showRepeatDialog uses to preselect its interval.
                           eventObj.periodicMinuteNum = 15;
                           showRepeatDialog(mContext, eventObj);
                        }
                        else if (eventObj.IsIncomingOutgoingCallEventWithNumber() && !bEdit) 
                        {
                           showPhoneNumberDialog(mContext, eventObj);
                        }
                        else if (eventObj.IsIncomingSMSEvent()) 
                        {
                           showPhoneNumberDialog(mContext, eventObj);
                        }
                        else if (eventObj.IsLocationProximityAlert()) 
                        {
                           showPlacePicker(mContext, eventObj);
                        }
                        else if (eventObj.IsBluetoothACLEvent())
                        {
                           showBluetoothDeviceDialog(mContext, eventObj);
                        }
	                    
                     }  		        		
                  }
                  
                  if (profile != null) {
                     
                     // request event permission
                     if (!eventObj.IsLocationProximityAlert() && 
                    	 !eventObj.IsIncomingOutgoingCallEventWithNumber() &&
                    	 !eventObj.IsIncomingSMSEvent())
                     {
                        requestEventPermission(mContext, eventObj);
                     }
                  }
               }
               else{	  
                  // show notification to user that event duplicated
                  if (hasEvent) {
                     showMessageDialog(getString(R.string.add_event), getString(R.string.event_duplicated));
                  }
                  
                  // Reloading discards the in-memory type change, and an empty added event that
                  // was never saved.
                  reloadData();
               }                                  
            }
            else{
               // OK with nothing selected only shows a hint; the reload drops an added empty event
               // that was never saved.
               Toast.makeText(mContext, 
               getString(R.string.please_select_event), Toast.LENGTH_SHORT).show();                                  

               // remove the added empty event
               reloadData();
            }                  
         }
      };
      
      final DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            // remove the added empty event
            removeEmptyEvent();
         }
      };
            
      final DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
         @Override
         public void onDismiss(DialogInterface dialog) {
            removeEmptyEvent();                     
         }
      };       
   
      // Without a loaded event catalogue or a profile no picker is shown; the listeners above are
      // then never attached.
      if (BGService.availableEventList == null ||
    	  BGService.availableEventList.size() == 0 ||
    	  profile == null)
      {
         return;
      }
     
      List<String> types = new ArrayList<String>();
      List<String> names = new ArrayList<String>();
      
      // The current type's display label is passed to the dialog so the matching entry starts
      // selected.
      String eventName = Util.getEventText(mContext, eventObj.eventName);
      // Labels come from Util.getEventText and keys from the catalogue entry, added in the same
      // order so the two arrays stay index-aligned.
      for (int i=0; i != BGService.availableEventList.size(); i++)
      {
    	  DataEventType dataEventType = BGService.availableEventList.get(i);
    	  
          String name = Util.getEventText(this, dataEventType.getEventname());
          String type = dataEventType.getEventname();
          names.add(name);
          types.add(type);
      }
     
      eventNames = names.toArray(new String[names.size()]);
      eventTypes = types.toArray(new String[types.size()]); 
      
      List<String> groups = Event.getGroupStringList(mContext);  
      Util.showOkCancelDialogWithSingleChoiceWithSelected_grouping (this, title, getString(R.string.ok), getString(R.string.cancel),
    	   addEventListener, cancelListener, dismissListener, 
    	   Event.getAvailableEventList(this), groups,
    	   eventName, false);
   }   
   
   /**
    * Drops every event whose name is null or empty, such as one created by addEvent and left
    * without a type. The profile is written and reloaded only if something was removed.
    */
   public void removeEmptyEvent(){
      try {
    	  
         if (profile == null || profile.eventList == null) {
            return;
         }
         
         boolean bFound = false;
         Iterator<Event> iter = this.profile.eventList.iterator();
         while(iter.hasNext()){
            Event eventObj = iter.next();
            // Every empty-named event is removed, not only the most recent one, so the loop does
            // not break after a match.
            if (TextUtils.isEmpty(eventObj.eventName)) {
               iter.remove();
               bFound = true;
            }
         }
         
         if (bFound) {
            saveXmlRowToDB(mContext);
            reloadData(); 	            
         }
      }
      catch (Exception ex) {
         ex.printStackTrace();
      }
   } 
   
   /**
    * Shows a single-button informational dialog whose OK does nothing beyond closing it.
    */
   private void showMessageDialog(String title, String message) {
      String yes = mContext.getString(R.string.ok);
      
      DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface arg0, int arg1) {
             // yes btn click
         }
      };
      
      Util.showOkDialog(mContext, title, message, yes, yesListener); 
   }
      
   /**
    * Tells whether any event in the loaded profile has exactly this type name. Null or empty
    * names, or a missing profile or list, give false.
    */
   private boolean hasEventNamed(String eventName) {
      if (eventName == null)
         return false;
      
      if (eventName.equals(""))
         return false;
      
      if (profile == null || profile.eventList == null)
         return false;
      
      for (int i=0; i != profile.eventList.size(); i++) {
         Event eventObj = profile.eventList.get(i);
         if (eventObj.eventName.equals(eventName)) {
            return true;
         }
      }
      
      return false;
   }
   
   /**
    * True whenever the loaded profile already holds at least one event; the type picker uses it to
    * decide whether to open a settings editor directly.
    */
   public boolean IsEditEvent() {
      // check if profile.eventList > 0 for time period event dialog
      return (profile != null && profile.eventList != null && profile.eventList.size() > 0);
   }   
   
   /**
    * Offers two choices for an event that has settings: entry 0 edits its settings, any other
    * entry changes its type. Events without settings return without a dialog.
    */
   private void showEventEditDialog(final Event eventObj) {
      if (eventObj == null)
         return;	      
      
      // allow editing when editing time or place event
      if (!eventObj.IsLocationProximityAlert() &&
    	    !eventObj.IsTimeScheduleEvent() && 
    	    !eventObj.IsRepetitiveEvent() &&
            !eventObj.IsIncomingOutgoingCallEventWithNumber() &&
            !eventObj.IsIncomingSMSEvent()){
         return;
      }
            
      String title = getString(R.string.event);
      final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {                            
            AlertDialog dlg = (AlertDialog)dialog;
            
            ListView lv = dlg.getListView();
            // Index 0 is the "edit settings" entry relabelled below; any other position, including
            // none selected, opens the type picker.
            if (lv.getCheckedItemPosition() == 0) {
               // edit the settings of the current event
               if (eventObj.IsTimeScheduleEvent()) {
                  showTimeScheduleDialog(mContext, eventObj); 
               }
               else if (eventObj.IsRepetitiveEvent()) {
                  showRepeatDialog(mContext, eventObj);               	   
               }
               else if (eventObj.IsIncomingOutgoingCallEventWithNumber()) {
                  showPhoneNumberDialog(mContext, eventObj);               	   
               }
               else if (eventObj.IsIncomingSMSEvent()) {
                  showPhoneNumberDialog(mContext, eventObj);               	   
               }
               else if (eventObj.IsLocationProximityAlert()) {
                  showPlacePicker(mContext, eventObj);
               }
            }
            else {   
               // else allow to change event
               showEventTypePicker(eventObj, false);
            }                  
         }
      };
      
      final DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
         }
      };

      // Entry 0 is replaced with a label matching the event kind; later checks overwrite earlier
      // ones if several match.
      String[] changeEvents = this.getResources().getStringArray(R.array.eventInfoArray);
      
      // change string according to event
      if (eventObj.IsLocationProximityAlert())
         changeEvents[0] = mContext.getString(R.string.set_location);
      
      if (eventObj.IsTimeScheduleEvent())
         changeEvents[0] = mContext.getString(R.string.set_time);
            
      if (eventObj.IsRepetitiveEvent())
         changeEvents[0] = mContext.getString(R.string.set_repeat_time);
      
      if (eventObj.IsIncomingOutgoingCallEventWithNumber())
         changeEvents[0] = mContext.getString(R.string.enter_phone_no);
      
      if (eventObj.IsIncomingSMSEvent())
         changeEvents[0] = mContext.getString(R.string.enter_phone_no);
      
      Util.showOkCancelDialogWithSingleChoice(this, title, 
          getString(R.string.ok), getString(R.string.cancel),
          okListener, cancelListener, changeEvents);   	   
   }      
   
   /**
    * Edits the time and weekdays of a time-schedule event. The picker and seven day checkboxes
    * start from the event's stored values; OK writes them back, forces the type to
    * EVENT_TIMED_SCHEDULE, saves, reloads and resets all alarms. Cancel only reloads, which drops
    * in-memory changes made before the dialog opened.
    */
   private void showTimeScheduleDialog(final Context context, 
         final Event eventObj)
   {
      if (context == null)
         return;
     
      // Get layout inflater from context
      LayoutInflater layoutInflator = LayoutInflater.from(context);   		
          
      // Inflate the layout with timepicker
      final View view = layoutInflator.inflate(R.layout.event_input_dialog_time_weekday, null);
      final TimePicker tpValue = (TimePicker)view.findViewById(R.id.tpValue);
     
      // Matches the picker's 12/24-hour display to the device setting.
      boolean is24HrFormat = DateFormat.is24HourFormat(context);
      tpValue.setIs24HourView(is24HrFormat);
      	    
      final int hour = eventObj.timeSchedule_hour;
      final int minute = eventObj.timeSchedule_minute;
      // setHour and setMinute exist from API 23; older devices use the deprecated setCurrentHour
      // and setCurrentMinute.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
         tpValue.setHour(hour);
     	  tpValue.setMinute(minute);
      }
      else {
         tpValue.setCurrentHour(hour);
         tpValue.setCurrentMinute(minute);
      }
      final CheckBox cbSunday = (CheckBox)view.findViewById(R.id.cbSunday);
      final CheckBox cbMonday = (CheckBox)view.findViewById(R.id.cbMonday);
      final CheckBox cbTuesday = (CheckBox)view.findViewById(R.id.cbTuesday);
      final CheckBox cbWednesday = (CheckBox)view.findViewById(R.id.cbWednesday);
      final CheckBox cbThursday = (CheckBox)view.findViewById(R.id.cbThursday);
      final CheckBox cbFriday = (CheckBox)view.findViewById(R.id.cbFriday);
      final CheckBox cbSaturday = (CheckBox)view.findViewById(R.id.cbSaturday);
     
      cbSunday.setChecked(eventObj.bTimeSchedule_Sunday);
      cbMonday.setChecked(eventObj.bTimeSchedule_Monday);
      cbTuesday.setChecked(eventObj.bTimeSchedule_Tuesday);
      cbWednesday.setChecked(eventObj.bTimeSchedule_Wednesday);
      cbThursday.setChecked(eventObj.bTimeSchedule_Thursday);
      cbFriday.setChecked(eventObj.bTimeSchedule_Friday);
      cbSaturday.setChecked(eventObj.bTimeSchedule_Saturday);
          
     
      Util.showOkCancelEventTimeDialogWithView 
      (context,
      		context.getString(R.string.time),
      		"",
      		context.getString(R.string.ok),
      		context.getString(R.string.cancel),
      		
      		new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int whichButton) {
                 // user clicked OK button

                 TimePicker tpValue = (TimePicker)view.findViewById(R.id.tpValue);
                 if (tpValue != null)
                 {
                    // Clearing focus commits a value still being typed into the picker's text
                    // field before it is read.
                    tpValue.clearFocus();
                    
                    int newHour = 0;
                    int newMinute = 0;
                     
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
                    	newHour = tpValue.getHour();
                    	newMinute = tpValue.getMinute();
                    }
                    else {
                    	newHour = tpValue.getCurrentHour();
                    	newMinute = tpValue.getCurrentMinute();
                    }
                      
                    CheckBox cbSunday = (CheckBox)view.findViewById(R.id.cbSunday);
                    CheckBox cbMonday = (CheckBox)view.findViewById(R.id.cbMonday);
                    CheckBox cbTuesday = (CheckBox)view.findViewById(R.id.cbTuesday);
                    CheckBox cbWednesday = (CheckBox)view.findViewById(R.id.cbWednesday);
                    CheckBox cbThursday = (CheckBox)view.findViewById(R.id.cbThursday);
                    CheckBox cbFriday = (CheckBox)view.findViewById(R.id.cbFriday);
                    CheckBox cbSaturday = (CheckBox)view.findViewById(R.id.cbSaturday);

                    eventObj.bTimeSchedule_Sunday = cbSunday.isChecked();
                    eventObj.bTimeSchedule_Monday = cbMonday.isChecked();
                    eventObj.bTimeSchedule_Tuesday = cbTuesday.isChecked();
                    eventObj.bTimeSchedule_Wednesday = cbWednesday.isChecked();
                    eventObj.bTimeSchedule_Thursday = cbThursday.isChecked();
                    eventObj.bTimeSchedule_Friday = cbFriday.isChecked();
                    eventObj.bTimeSchedule_Saturday = cbSaturday.isChecked();
                    eventObj.timeSchedule_hour = newHour;
                    eventObj.timeSchedule_minute = newMinute;
                      
                    // The type is set here so that an event reaching this dialog from another type
                    // becomes a time schedule on save.
                    eventObj.eventName = "EVENT_TIMED_SCHEDULE";
                    
                    // finishAfter is false, so the activity stays open after saving.
                    saveProfile(false);
                    reloadData();
                    
                    // reset all alarms
                    BGService.resetAllAlarms(context);
                 }
             }
         },
         
         new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int whichButton) {
                 // user clicked cancel button
            	 reloadData();
             }
         },
         
         view);        		
   }
   
   /**
    * Edits the interval of a repeating task through a spinner. periodicValueArray holds minute
    * counts as text and periodicTextArray the labels at the same indexes; OK stores the selected
    * count, saves, reloads and resets periodic alarms, while cancel only reloads.
    */
   private void showRepeatDialog(final Context context, final Event eventObj) {
      if (context == null)
         return;
     
     	// Get layout inflater from context
     	LayoutInflater layoutInflator = LayoutInflater.from(context);   		
         
     	// Inflate the layout with the repeat interval spinner
     	final View view = layoutInflator.inflate(R.layout.event_input_dialog_time_periodic, null);
     	final Spinner sValue = (Spinner)view.findViewById(R.id.spinnerValue);
        String[] periodicValues = this.getResources().getStringArray(R.array.periodicValueArray);
        String[] periodicTexts = this.getResources().getStringArray(R.array.periodicTextArray);
        
     	final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, 
     			android.R.layout.simple_list_item_1, periodicTexts);
        
        sValue.setAdapter(adapter);
        
        // A count of 0 or -1 means no interval yet, so the spinner keeps its default first entry.
        if (eventObj.periodicMinuteNum == 0 || eventObj.periodicMinuteNum == -1) {
           // do nothing
        }
        else {
           // Example: periodicMinuteNum 15 becomes "15" and selects the index whose trimmed value
           // is "15"; with no match the first entry is selected, and with several matches the last
           // wins.
           int selectionIndex = 0;
           
           try {
              String value = eventObj.periodicMinuteNum + "";
              for (int i=0; i != periodicValues.length; i++) {
                 String periodValue = periodicValues[i].trim();
                 
                 if (periodValue.equals(value.trim())) {
                    selectionIndex = i;
                 }
              }
           }
           catch (Exception ex) {
              // do nothing
           }
           
           sValue.setSelection(selectionIndex);
        }              
         
     	Util.showOkCancelEventTimeDialogWithView 
     		(context,
     				context.getString(R.string.set_repeat_time),
     				"",
     				context.getString(R.string.ok),
     				context.getString(R.string.cancel),
     				
     				new DialogInterface.OnClickListener() {
     					public void onClick(DialogInterface dialog, int whichButton) {
     						// user clicked OK button						
     					   try {
     					      eventObj.eventName = "EVENT_REPETITIVE_TASK";
     					        
     					      int selectedIndex = sValue.getSelectedItemPosition();
     					      // The spinner's position indexes periodicValues because both arrays
     					      // are index-aligned with the adapter's labels.
     					      String valueText = periodicValues[selectedIndex];	    					   	
     					   	
     					      eventObj.periodicMinuteNum = Integer.parseInt(valueText);	        	
     					   }
     					   catch (Exception ex) {
     						  ex.printStackTrace();
          					  // A value that does not parse is stored as -1, which the spinner
          					  // later treats as no interval.
          					  eventObj.periodicMinuteNum = -1;
     					   }	                            
     						
     					   saveProfile(false);
     					   reloadData();
     						    
     					   // reset all alarms
     					   BGService.resetAllPeriodicAlarms(context);
     					}
     				},
     				
     				new DialogInterface.OnClickListener() {
     					public void onClick(DialogInterface dialog, int whichButton) {
     						// user clicked cancel button
     						reloadData();
     					}
         },
         
         view);        		
   }
      
   /**
    * Edits the phone number filter of a call or SMS event. OK stores the trimmed text; the second
    * button, labelled "any number", stores an empty string, which the list shows as "any number".
    * Both buttons save, reload and request the event's permission.
    */
   private void showPhoneNumberDialog(final Context context, final Event eventObj) {
      if (context == null)
         return;
     
      // Get layout inflater from context
      LayoutInflater layoutInflator = LayoutInflater.from(context);   		
          
      // Inflate the layout with the phone number field
      final View view = layoutInflator.inflate(R.layout.event_input_dialog_phone_number, null);
      final EditText txt = (EditText)view.findViewById(R.id.txtValue);
      // The key listener limits typing to digits, spaces and the characters - + ( ) , so several
      // formatted numbers can be entered.
      txt.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
      txt.setKeyListener(
   		DigitsKeyListener.getInstance("0123456789-+(), "));
      txt.setText(eventObj.phoneNumber);
          
      Util.showOkCancelEventTimeDialogWithView 
      (context,
      		context.getString(R.string.phone_no),
      		"",
      		context.getString(R.string.ok),
      		context.getString(R.string.any_number),
      		
      		new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int whichButton) {
                 // user clicked OK button

                 String value = txt.getText().toString();
                 eventObj.phoneNumber = value.trim();
                    
                 saveProfile(false);
                 reloadData();
                 
                 // request event permission
                 requestEventPermission(context, eventObj);                 
             }
         },
         
         new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int whichButton) {
                 // user clicked "any number" button
                 eventObj.phoneNumber = "".trim();
                 
                 saveProfile(false);
                 reloadData();
                 
                 // request event permission
                 requestEventPermission(context, eventObj);                          
             }
         },
         
         view);        		
   }
   
   /**
    * Lets the user attach a saved place to a location event. With saved places it shows a
    * single-choice list preselecting the event's place, plus "manage" and "add place" buttons;
    * with none it goes straight to LocationPickerActivity. New places come back through
    * onActivityResult with LOCATION_SELECT.
    */
   private void showPlacePicker(final Context context, final Event eventObj) 
   {
      if (context == null)
         return;
     
      if (eventObj == null)
         return;

      DBHelperPlace dbPlace = new DBHelperPlace(context);
      final List<DataPlace> places = dbPlace.getAllPlace();
      // The helper is closed as soon as the places are read; the list stays usable afterwards.
      dbPlace.close();

      // If places exist, then user can select place from the list, otherwise 
      // allow user to add a place first
      if (places != null && places.size() > 0){	     
          String title = getString(R.string.show_place);
	      String yes = getString(R.string.ok);
	      String neutral = getString(R.string.manage);
	      String no = getString(R.string.add_place); 
          
	      // list the places and preselect the place of the event
	      int selectionIndex = 0;
	      List<String> itemList = new ArrayList<String>();
	      for (int i=0; i != places.size(); i++)
	      {
	          DataPlace dataPlace = places.get(i);
	    	  String placeName = dataPlace.name;
	          itemList.add(placeName);
	          
	          // An event's place is the DataPlace whose tag equals placeUUID; an empty placeUUID
	          // means none is set, and selection stays at 0.
	          if (!eventObj.placeUUID.equals("") && 
	        	eventObj.placeUUID.equals(dataPlace.tag))
	          {
	        	 selectionIndex = i;  
	          }
	      } 
          
	      final String[] items = itemList.toArray(new String[itemList.size()]);
	      	      
	      DialogInterface.OnClickListener yesListener = 
		          new DialogInterface.OnClickListener() {
		      @Override
		      public void onClick(DialogInterface arg0, int arg1) {
		          // yes btn click
	              AlertDialog dlg = (AlertDialog)arg0;                     
	              ListView lv = dlg.getListView();
	              // The checked position indexes places, because items was built from it in the
	              // same order.
	              int position = lv.getCheckedItemPosition();                              
	              DataPlace dataPlace = places.get(position);
	              if (dataPlace == null)
	              {
	            	  // do nothing
	            	  return;
	              }
                  
	              String uuid = dataPlace.getTag();
	              
	              // check for duplicate
	              // only if this is not the current place being set to an event
	              // of this type
	              boolean bDuplicate = false;
	              // A place counts as a duplicate when another event (different id) of the same
	              // location type already uses it. The same place under a different location type,
	              // or on this event itself, is allowed.
	              if (profile != null)
	            	  {
	            	  int id = eventObj.id;
		              
	            	  for (int i=0; i != profile.eventList.size(); i++)
		              {
	            		  Event eventObj2 = profile.eventList.get(i);
		            	  if (eventObj2.id != id && 
		            		  eventObj2.IsLocationProximityAlert() &&
		            		  (!TextUtils.isEmpty(eventObj2.eventName) && 
		            		   eventObj2.eventName.equals(eventObj.eventName)) &&
			            	  (!TextUtils.isEmpty(eventObj2.placeUUID) && 
			            		   eventObj2.placeUUID.equals(uuid)))
		            	  {
		            		  bDuplicate = true;
		            	  }
		              }
	            	  }
	              
	              if (!bDuplicate) {
	            	  eventObj.placeUUID = uuid;	    	            	  
	            	  // eventObj may be an object from a profile that has since been reloaded, so
	            	  // the uuid is also written to the current list entry with the same id before
	            	  // saving the current profile.
	            	  for (int i=0; i != profile.eventList.size(); i++)
			          {	
		            	  if (profile.eventList.get(i).id == eventObj.id)
		            	  {
		            		  profile.eventList.get(i).placeUUID = uuid;		            		  
		            	  }
			          }
	            	  
	            	  saveProfile(false);
				      reloadData();
	              }
	              else {
	            	  // Even on a duplicate the profile is saved and reloaded before the error
	            	  // dialog, which offers to pick again.
	            	  saveProfile(false);
	            	  reloadData();
	            	  
	            	  showPlaceErrorDialog(context, eventObj);
	              }
		      }
	      };  
	      
	      DialogInterface.OnClickListener neutralListener = new DialogInterface.OnClickListener() {
	          @Override
	          public void onClick(DialogInterface arg0, int arg1) {
                 Intent i = new Intent();     
                 i.setClass(context, LocationShowActivity.class);
                 // The result is handled in onActivityResult, which reloads the profile because
                 // places may have changed.
                 startActivityForResult(i, LOCATION_MANAGE);                         
	          }
	      };
	      
	      DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface arg0, int arg1) {
                  // add place btn click
            	  boolean allow = (PrefsUtil.bBuyFullApp);
                  
                  if (!allow)
                  {
                     DBHelperPlace db = new DBHelperPlace(context);
                     List<DataPlace> places = db.getAllPlace();
                     db.close();
                     
                     allow = (places.size() < 2);
                  }
                  
                  if (allow) {
			         	Toast.makeText(context, 
	                    context.getString(R.string.loading), Toast.LENGTH_SHORT).show(); 
	                    
				      Util.waitAndRunUI(context, 
	              		new Runnable() {
		                 
	              		   @Override
				           public void run() {
	              			  Intent i = new Intent();
	              			  // The event id travels with the request so onActivityResult can find
	              			  // the event to attach the new place to.
	              			  i.putExtra("eventId", eventObj.id);
	                          i.setClass(context, LocationPickerActivity.class);
	                          startActivityForResult(i, LOCATION_SELECT);
	                      }
		              });
                  }
                  else {
	                  showBuyPlaceDialog(context);	            	  
                  }
              }
	      };
	      
	      Util.showOkCancelNeturalDialogWithSingleChoiceWithSelected(
	    		  mContext, title, yes, neutral, no,
	              yesListener, neutralListener, cancelListener, items, selectionIndex); 	      
      }
      else {
         	Toast.makeText(context, 
            context.getString(R.string.loading), Toast.LENGTH_SHORT).show();
            
           // Reached when no places exist, so the picker opens directly with no free-version count
           // check.
           Util.waitAndRunUI(context, 
      		new Runnable() {
	             
      		   @Override
		       public void run() {
      			   Intent i = new Intent();
      			   i.putExtra("eventId", eventObj.id);
                   i.setClass(context, LocationPickerActivity.class);
                   startActivityForResult(i, LOCATION_SELECT);
               }
	       });     	  
      }                    
   }
   
   /**
    * Explains that a place cannot be reused by another event of the same type in this profile; OK
    * reopens the place picker for the same event, cancel just closes.
    */
   private void showPlaceErrorDialog(final Context context, final Event eventObj) {
      String title = getString(R.string.place_error);
      String neutral = getString(R.string.cancel);
      String message = getString(R.string.cannot_use_place_for_same_type_event_in_same_rule);      
      String yes = getString(R.string.ok);
      DialogInterface.OnClickListener yesListener = 
          new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface arg0, int arg1) {
          // yes btn click
          showPlacePicker(context, eventObj);
      }
      };  
      
      DialogInterface.OnClickListener neutralListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface arg0, int arg1) {
              // no btn click
              
          }
      };
       
   	 Util.showOkCancelDialog(mContext, title, message, yes, neutral, yesListener, neutralListener);             
   }
   
   /**
    * Offers the upgrade once the free event cap is reached; the message is formatted with 2, the
    * same cap the add button checks.
    */
   private void showBuyFullAppDialog(final Context context){
      String buyTitle = context.getString(R.string.buy);
      String message = mContext.getString(R.string.max_multi_event_upgrade, new Integer(2));

      String yes = context.getString(R.string.buy);
      String neutral = context.getString(R.string.cancel);

      DialogInterface.OnClickListener yesListener = 
          new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface arg0, int arg1) {
    	  // Buy opens UpgradeActivity; cancel only closes the dialog.
    	  if (context != null) {
    		Intent i = new Intent();     
            i.setClass(context, UpgradeActivity.class);
            startActivity(i);    		  
    	  }
      }
      };  
      
      DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface arg0, int arg1) {
              // no btn click
          }
      };
       
      Util.showOkCancelDialog(mContext, buyTitle, message, 
          yes, neutral, 
          yesListener, noListener);       
   }
   
   /**
    * Offers the upgrade once the free place cap is reached; the message uses 2, matching the
    * places.size() < 2 check in showPlacePicker.
    */
   private void showBuyPlaceDialog(final Context context){
      String buyTitle = context.getString(R.string.buy);
      String message = mContext.getString(R.string.max_place_upgrade, new Integer(2));

      String yes = context.getString(R.string.buy);
      String neutral = context.getString(R.string.cancel);

      DialogInterface.OnClickListener yesListener = 
          new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface arg0, int arg1) {
    	  if (context != null) {
    		Intent i = new Intent();     
            i.setClass(context, UpgradeActivity.class);
            startActivity(i);    		  
    	  }
      }
      };  
      
      DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface arg0, int arg1) {
              // no btn click
          }
      };
       
      Util.showOkCancelDialog(mContext, buyTitle, message, 
          yes, neutral, 
          yesListener, noListener);       
   }
   
   /**
    * Edits the device name filter of a Bluetooth connect or disconnect event. Names of paired
    * devices feed the auto-complete list, but any text is accepted; OK stores it trimmed, saves
    * and reloads, cancel only reloads.
    */
   private void showBluetoothDeviceDialog(final Context context, final Event eventObj) {
      if (context == null)
         return;
     
      // Get layout inflater from context
      LayoutInflater layoutInflator = LayoutInflater.from(context);   		
          
      // Inflate the layout with the device name field
      final View view = layoutInflator.inflate(R.layout.event_input_dialog_bt_device_name, null);
      final AutoCompleteTextView txt = (AutoCompleteTextView)view.findViewById(R.id.txtValue);
      
      // find all paired bluetooth devices in the phone
      BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
      // getDefaultAdapter returns null on hardware without Bluetooth, so the user is told and no
      // editor opens.
      if (btAdapter == null) {
         // bluetooth not available
         showBluetoothUnavailableDialog(context);
         return;
      }
          
      // Only devices already bonded with the phone are suggested; with none, the field has no
      // suggestions but still takes typed names.
      Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();
      List<String> deviceNames = new ArrayList<String>();
      // If there are paired devices
      if (pairedDevices.size() > 0) {
          // Loop through paired devices
          for (BluetoothDevice device : pairedDevices) {
             // collect the device names for the auto-complete list
             String deviceName = device.getName();
             deviceNames.add(deviceName);
          }
      }
      
      ArrayAdapter<String> deviceNameAdapter = new ArrayAdapter<String>(this, 
    	      android.R.layout.simple_dropdown_item_1line, deviceNames);
      txt.setAdapter(deviceNameAdapter);
              	      
      txt.setText(eventObj.btDeviceName);
          
      Util.showOkCancelEventTimeDialogWithView 
      (context,
      		context.getString(R.string.bluetooth_device),
      		"",
      		context.getString(R.string.ok),
      		context.getString(R.string.cancel),
      		
      		new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int whichButton) {
                 // user clicked OK button

                 String value = txt.getText().toString();
                 eventObj.btDeviceName = value.trim();
                    
                 saveProfile(false);
                 reloadData();
             }
         },
         
         new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int whichButton) {
                 // user clicked cancel button
                 reloadData();
             }
         },
         
         view);        		
   }
   
   /**
    * Tells the user the device has no Bluetooth; OK only closes the dialog.
    */
   private void showBluetoothUnavailableDialog(final Context context) {
      if (context == null)
         return;
     
      String title = context.getString(R.string.bluetooth_device);
      String message = context.getString(R.string.bluetooth_not_available);
      String yes = context.getString(R.string.ok);
      DialogInterface.OnClickListener yesListener = 
          new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
      }
      };     	   
      
      Util.showOkDialog(context, title, message, yes, yesListener);      	
   }
   
   /**
    * onPause saves through here, always without finishing.
    */
   private void saveData(boolean finishAfter) {
      saveProfile(finishAfter);
   }

   /**
    * Serializes the loaded profile into dataProfile and writes it, inserting a new row when idpk
    * is 0 or -1 and updating it otherwise. typenum becomes 1 for "event" and 2 for "time" profiles
    * and is left as is for any other type. finishAfter closes the activity whether or not anything
    * was written.
    */
   private void saveProfile(boolean finishAfter) {                     
      if (dataProfile != null && profile != null) {
         Log.d("autotask", "Saving record...");
         
         String xmlString = profile.toXmlString();
         
         if (profile.type.equals("event")) {
            dataProfile.typenum = 1;
         }
         
         if (profile.type.equals("time")) {
            dataProfile.typenum = 2;
         }
         
         dataProfile.xml = xmlString;
         
         // An insert also gives the row a random UUID, empty creator and description fields, and
         // the next display order number from the helper.
         if (dataProfile.idpk == 0 || dataProfile.idpk == -1) {
            // creating new profile
            if (dataProfile.name == null)
               dataProfile.name = "";
            
            if (dataProfile.usercomment == null)
               dataProfile.usercomment = "";
            
            if (dataProfile.usercomment == null)
               dataProfile.usercomment = "";
            
            dataProfile.uuid = UUID.randomUUID().toString();
            dataProfile.creatoremail = "";
            dataProfile.desc = "";
            
            DBHelperProfile db1 = new DBHelperProfile(mContext);	    
            dataProfile.ordernum = db1.getNextOrderNum();
            
            long lastId = db1.addProfileRecord(dataProfile);
            // The row id returned by the insert is kept so the next save updates this row instead
            // of inserting again.
            dataProfile.idpk = (int)lastId;	    		  
            profileAdded = 1;
                                 
            db1.close();
         }
         else {
            // update profile
            DBHelperProfile db1 = new DBHelperProfile(mContext);    	  
            db1.updateProfileRecord(dataProfile);
            db1.close();
         }                          
         
         // notify change
         profileChanged = true; 
      }
      
      if (finishAfter) {
         this.finish();
      }
   }
   
   /**
    * Appends an empty-named event with a fresh id and opens the type picker for it at once. The
    * empty name is what removeEmptyEvent looks for when the user cancels or picks nothing.
    */
   private void addEvent()
   {
      if (profile != null)
      {
         Event eventObj = new Event();
         eventObj.eventName = "";
         eventObj.id = Event.generateId();
         profile.addEvent(eventObj);
         
         // let the user pick the event type immediately
         showEventTypePicker(eventObj, true);
      }
   }   
   
   /**
    * Re-reads the profile row by profileId and rebuilds profile and events from its XML, then
    * refreshes the list. Event objects held from before the call belong to the previous Profile
    * afterwards. Exceptions are printed, leaving whatever fields were already replaced.
    */
   public void reloadData()
   {
      try {
         DBHelperProfile db = new DBHelperProfile(mContext);
         dataProfile = db.getProfile(profileId);
         profile = new Profile(mContext);
         profile.fromXmlString(dataProfile.xml);
          
         db.close();

         // events is repointed rather than copied, so the adapter, which reads this field, sees
         // the new list.
         events = profile.eventList;
          
         if (adapter != null)
           adapter.notifyDataSetChanged();		    
      }
      catch (Exception ex) {
         ex.printStackTrace();	        
      }	    	     
   }  
   
   /**
    * Lets rows be reordered by dragging the ivSort handle. A drop to a different position calls
    * moveEvent; swipe removal is switched off and its listener does nothing.
    */
   private void setupDragSort()
   {
      if(listView != null)
      {
         listView.setDropListener(new DragSortListView.DropListener() {
            @Override
            public void drop(int from, int to) {
               if (from != to) {
                   try {
                	   moveEvent(from, to);
                   }
                   catch (Exception ex) {
                      Log.d("autotask", "Dragsort error:" + ex.getMessage());
                      ex.printStackTrace();
                  }
               }
            }
         });
      
         listView.setRemoveListener(new DragSortListView.RemoveListener() {
            @Override
            public void remove(int which) {                        
            }
         });
      
         DragSortController controller = new DragSortController(listView);
         controller.setDragHandleId(R.id.ivSort);
         controller.setRemoveEnabled(false);
         controller.setSortEnabled(true);
         // ON_DRAG starts a drag when the handle is touched and moved, rather than on a long
         // press.
         controller.setDragInitMode(DragSortController.ON_DRAG);
         controller.setBackgroundColor(BGService.dragSortColor);
         listView.setFloatViewManager(controller);
         listView.setOnTouchListener(controller);
         listView.setDragEnabled(true);
      }
   }     
   
   /**
    * Moves one event within eventList and writes the profile without reloading, since the
    * in-memory list already has the new order. Example: [A, B, C] with from 0 and to 2 becomes [B,
    * C] after the remove and [B, C, A] after the insert.
    */
   private void moveEvent(int from, int to) {
      if (mContext != null) {
         try {
            if (profile.eventList == null || profile.eventList.size() == 0)
               return;
            
            Event eventObj = profile.eventList.get(from);
            profile.eventList.remove(from);
            profile.eventList.add(to, eventObj);
             
            // saveProfileRow only updates an existing row; it never inserts.
            saveProfileRow(mContext, dataProfile);
             
            events = profile.eventList;
             
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
         catch (Exception ex) {
            ex.printStackTrace();
         }
      }
   }
   
   /**
    * Caches a row's subviews in the row's tag so recycled rows skip repeated findViewById lookups.
    */
   static class EventRowHolder
   {
      public String eventName = "";
      public LinearLayout rowHolder;
      public TextView nameView;
      public TextView descView;
      public SwitchCompat enableSwitch;	    
      
      public EventRowHolder(View view)
      {
         rowHolder = (LinearLayout)view.findViewById(R.id.mainRowHolder);
         nameView = (TextView)view.findViewById(R.id.tvName);
         descView = (TextView)view.findViewById(R.id.tvDesc);
         enableSwitch = (SwitchCompat)view.findViewById(R.id.switchEnable);
      }
   }
   
   /**
    * Draws one row per event. getView and getCount read EventActivity.this.events each time rather
    * than the list given to the superclass, because reloadData and moveEvent reassign that field.
    */
   class EventAdapter extends ArrayAdapter<Event> {

      Context context;
      int rowLayout;
      /**
       * True while getView binds a row, so switch changes made by binding are not treated as user
       * toggles.
       */
      private boolean ignoreCheckChanges = false;
             
      public EventAdapter(Context context, int rowLayout) 
      {
         super(context, rowLayout, EventActivity.this.events);
         this.context = context;
         this.rowLayout = rowLayout;
      }
          
      @Override
      public View getView(int position, View row, 
           final ViewGroup parent) 
      {    	  
         // A recycled row's switch still carries the previous binding's listener and tag when
         // setChecked runs below; this flag keeps that listener from saving the wrong event's
         // state.
         ignoreCheckChanges = true;
         EventRowHolder holder = null;
    		
            
         if(row == null) 
         {
            row = View.inflate(getContext(), rowLayout, null);

            holder = new EventRowHolder(row);
            row.setTag(holder);
            
            Util.dragSortListViewFullRowWidthFix(row);
         }
         else 
         {
            holder = (EventRowHolder)row.getTag();
         }
    		
         Event eventObj = EventActivity.this.events.get(position);

         holder.eventName = eventObj.eventName;

         String eventName = eventObj.eventName;
         
         String name = "";
         String desc = "";
        
         // Default icon for descriptions; kinds that show a description and set no icon of their
         // own keep it.
         Drawable d = BGService.placeDrawable;
         
         if (eventObj.IsTimeScheduleEvent())
         {
            name = Util.getEventText(context, eventName) + "\n";
            desc = eventObj.getFormatDateTime(context);
            d = BGService.timeDrawable;
         }
         else if (eventObj.IsRepetitiveEvent())
         {
            name = Util.getEventText(context, eventName) + "\n";
            desc = eventObj.getPeriodicTimeString(context);
            d = BGService.timeDrawable;
         }
         else if (eventObj.IsIncomingOutgoingCallEventWithNumber())
         {
            name = Util.getEventText(context, eventName) + "\n";
            // An empty or null number means the event matches any number, so that text is shown
            // instead.
            desc = (eventObj.phoneNumber == null || 
        		      eventObj.phoneNumber.equals("")) ?
            		      getString(R.string.any_number) : eventObj.phoneNumber;
            d = BGService.timeDrawable;
         }
         else if (eventObj.IsIncomingSMSEvent())
         {
            name = Util.getEventText(context, eventName) + "\n";
            desc = (eventObj.phoneNumber == null || 
        		      eventObj.phoneNumber.equals("")) ?
            		      getString(R.string.any_number) : eventObj.phoneNumber;
            d = BGService.timeDrawable;
            
            // When Action.ENABLE_SMS is off, the SMS event name is shown in bold red HTML markup.
            if (!Action.ENABLE_SMS)
            	name = "<b><font color=#F44336>" + name + "</font></b>";
         }            
         else if (eventObj.IsBluetoothACLEvent()) 
         {
        	 name = Util.getEventText(context, eventName) + "\n";
        	 
             // An empty device name is replaced by a "not entered" notice; the trimmed value saved
             // by the Bluetooth dialog can be empty.
             if (eventObj.btDeviceName.equals("")) {
                desc = getString(R.string.bt_device_not_entered);
             }
             else {
            	 desc = eventObj.btDeviceName;
                
                if (desc.equals("")) {
                   desc = getString(R.string.bt_device_not_entered);
                }
             }
        	 
         }
         else if (eventObj.IsLocationProximityAlert()) 
         {
            name = Util.getEventText(context, eventName) + "\n";

            // Show place name, or a notice if no place is set
            if (eventObj.placeUUID.equals("")) 
            {
               desc = getString(R.string.place_not_defined);
            }
            else {
               desc = LocationShowActivity.getPlaceNameByUUID(context, eventObj.placeUUID);			
               
               if (desc.equals("")) {
                  desc = getString(R.string.place_not_defined);
               }
            }

            boolean needCellularNetwork = PrefsUtil.bLocationNetworkConnectionMessage;
            if (needCellularNetwork)
            {
               String message = getString(R.string.geofence_require_network_connection_gps);
            }

            d = BGService.placeDrawable;		     
         }
         else
         {
            name = Util.getEventText(context, eventName) + "\n";
         }
         
         // Trimming removes the trailing newline added to every name; fromHtml renders markup such
         // as the SMS highlight.
         holder.nameView.setText(Util.fromHtml(name.trim()));
         
         holder.descView.setText(Util.fromHtml(desc));
         
         // Events with no description, such as plain events, hide the description line and its
         // icon.
         if (!TextUtils.isEmpty(desc)) {
        	 holder.descView.setCompoundDrawables(d, null, null, null);
             holder.descView.setVisibility(View.VISIBLE);
         }
         else {
        	 holder.descView.setCompoundDrawables(null, null, null, null);
             holder.descView.setVisibility(View.GONE);        	 
         }
         holder.nameView.setTextColor(Color.BLACK);
    		
         // enableSwitch
         holder.enableSwitch.setChecked(eventObj.bEnable);
         holder.enableSwitch.setTag(eventObj);
         // A user toggle writes bEnable straight into the tagged Event, saves the profile row at
         // once and recolours the row without reloading the list.
         holder.enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
         {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
            {
               if (!ignoreCheckChanges)
               {
                  Object tag = buttonView.getTag();
                  if (tag != null)
                  {
                     Event  dataObj = (Event)tag;
                     
                     dataObj.bEnable = isChecked;
                     
                     EventActivity.this.saveProfileRow(context, dataProfile);
                     
                     // The switch's parent is expected to be a LinearLayout, which gets the same
                     // enabled or disabled colour that getView applies.
                     LinearLayout parentLayout = (LinearLayout)buttonView.getParent();
                     if (parentLayout != null) {
                    	 if (dataObj.bEnable)
                    	 {
                    		 parentLayout.setBackgroundColor(Color.TRANSPARENT);
                    	 }
                    	 else {
                    		 parentLayout.setBackgroundColor(BGService.disableRowColor);
                    	 }
                     }
                  }
               }
            }
         });	        
         
         if (eventObj.bEnable)
         {
        	 holder.rowHolder.setBackgroundColor(Color.TRANSPARENT);
         }
         else
         {
        	 holder.rowHolder.setBackgroundColor(BGService.disableRowColor);
         } 
        
         // Binding is done, so later switch changes come from the user.
         ignoreCheckChanges = false;
         return row;
      }
    	
      @Override
      public int getCount()
      {
         // A null list gives zero rows, which shows the empty view.
         return (EventActivity.this.events == null) ?
        	0: EventActivity.this.events.size();
      }
   }

   /**
    * Writes the loaded profile to its existing row; with no context or no loaded row it does
    * nothing.
    */
   public void saveXmlRowToDB(Context context)
   {
      if (context != null)
      {
         if (dataProfile == null)
            return;
        
         saveProfileRow(context, dataProfile);
      }
   }
   
   /**
    * Serializes the loaded profile into the given row's xml and updates that row. Unlike
    * saveProfile it never inserts, leaves typenum alone and does not raise profileChanged.
    */
   private void saveProfileRow(Context context, DataProfile dataProfile)
   {
      if (profile == null)
         return;
     
      if (dataProfile == null)
         return;
     
      if (context != null)
      {
         DBHelperProfile db = new DBHelperProfile(context);
         
         String data = profile.toXmlString();  
                                    
         dataProfile.xml = data;
         
         db.updateProfileRecord(dataProfile);
            
         db.close();		    		
      }
   }   
   
   /**
    * Reads the profile id from the "idpk" extra; a missing extra, or -1, finishes the activity
    * because no profile can be shown.
    */
   private void readIntentExtras()
   {
      Intent i = this.getIntent();
      if(i != null)
      {
         profileId = i.getIntExtra("idpk", -1);
      }
      if(profileId == -1)
      {
    	 // cannot know profile id
    	 // cannot continue
         this.finish();
      }
   }
   
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {	
      int id = item.getItemId();	      
       
      // The action bar's up arrow simply closes the activity.
      if (id == android.R.id.home){
         finish();
         return true;
      }	      		       
      return super.onOptionsItemSelected(item);	        
   }	   
   
   /**
    * Requests the single permission that the event reports through getEventPermission, only when
    * it is not already granted, with request code 0 and no result handling.
    */
   private void requestEventPermission(Context context, Event event)
   {
      if (context == null)
         return;	      
      
      if (event == null)	
         return;
      
      ArrayList<String> permissions = new ArrayList<String>();
      String permission = event.getEventPermission();
       
      boolean isGranted = PermissionUtil.IsPermissionGranted(context, permission);
      if (!isGranted)
      {
         permissions.add(permission);
         
         PermissionUtil.requestGroupWithoutCallback(this, permissions, 0);         
      }	      	
   }
   
   @Override
   protected void onPause(){
      super.onPause();
      
      // Only after a row has been tapped is the profile saved again here.
      if (pendingSave)
      {
         Toast.makeText(mContext, getString(R.string.saving), Toast.LENGTH_SHORT).show();
         
         saveData(false);      
      }
      
      // Runs on every pause, saved or not.
      BGService.updateQuickCheckFlags(mContext);
   }          
   
   /**
    * Reloads the row by dataProfile.idpk, so dataProfile must already be loaded; callers check it.
    * Clears both change flags.
    */
   private void reloadProfileFromDb(){
       DBHelperProfile db = new DBHelperProfile(mContext);
       
       dataProfile = db.getProfile(dataProfile.idpk);
       
       profile = new Profile(mContext);
       profile.fromXmlString(dataProfile.xml);
       db.close();
       
       profileChanged = false;
       pendingSave = false;
    }    
   
   /**
    * Request codes that onActivityResult uses to tell the place-manager result from the
    * place-picker result.
    */
   private static final int LOCATION_MANAGE = 1;
   private static final int LOCATION_SELECT = 2;

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data){
      switch (requestCode) {
         case LOCATION_MANAGE:
         {
            // Places may have been renamed or deleted in the manager, so the profile is re-read
            // and the list redrawn.
            if (dataProfile != null) {
                reloadProfileFromDb();
                reloadData();
            }
            break;
         }
         
         case LOCATION_SELECT:
         {
            if (resultCode == Activity.RESULT_OK) {
                // The returned intent is turned into a stored place whose tag becomes the event's
                // place UUID.
                DataPlace dataPlace = LocationShowActivity.addPlaceRecord(mContext, data);		                
                
                String newPlaceUUID = dataPlace.getTag();
                // The id sent by showPlacePicker comes back in the result; if no event has it,
                // nothing is assigned but the profile is still saved.
                int evtId = data.getIntExtra("eventId", -1);
                
                if (profile != null && profile.eventList != null && 
                	profile.eventList.size() > 0)
                {
                	for (int i=0; i != profile.eventList.size(); i++)
                	{
                		Event eventObj = profile.eventList.get(i);
                  
                		if (eventObj.id == evtId)
                		{
                			eventObj.placeUUID = newPlaceUUID;
                		}
                	}
                }

                saveProfile(false);                
                reloadData();
                
                // monitor location immediately if selected
                BGService.tickOffGeofenceMonitoringAndLocationUpdate(
                      mContext, false);
            }
            else {
                // A cancelled or failed pick only redraws the list from the database.
                reloadData();
            }
            break;
         }
      }		
      
      super.onActivityResult(requestCode, resultCode, data);
   }   
}

/*
 * Shows the event types whose typenum is 1, taken from BGService's shared list, as a list of
 * names, with an empty-state text when there are none. onCreateView stores the activity as
 * context, inflates the layout and calls bindList. bindList must fill eventTypes before it builds
 * the adapter, because the adapter is handed that list when it is constructed. Rows reuse a cached
 * holder per recycled view, and the colour of the incoming-SMS row follows the Action.ENABLE_SMS
 * flag.
 */
package info.selmevia.autotask;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class EventFragment extends Fragment {
    /**
     * Set from getActivity() in onCreateView and passed to BGService and the adapter; it is null
     * until the view is first created.
     */
    private Context context;
    private View rootView;

    private ListView listView;
    private EventAdapter adapter;
    private TextView emptyView;

    /**
     * Starts empty, so the list shows the empty view if BGService offers no events;
     * loadAvailableEvents replaces the whole list rather than adding to it.
     */
    private List<DataEventType> eventTypes = new ArrayList<>();

    /**
     * The arguments bundle is empty; no values are passed in.
     */
    public static EventFragment newInstance() {
        EventFragment fragment = new EventFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onPrepareCreate();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        context = getActivity();

        onPrepareView();

        rootView = inflater.inflate(R.layout.fragment_event, container, false);

        setupView();

        return rootView;
    }

    private void setupView() {
        bindList();
    }

    private void bindList() {
        // This must come before the adapter is constructed: ArrayAdapter keeps the list object it
        // is given, so loading afterwards would leave the base class holding the old empty list
        // while getCount and getView read the new one.
        loadAvailableEvents();

        emptyView = (TextView) rootView.findViewById(R.id.emptyView);
        listView = (ListView) rootView.findViewById(R.id.lvEvent);
        // setEmptyView makes the ListView show emptyView in its place whenever the adapter reports
        // zero rows.
        listView.setEmptyView(emptyView);

        adapter = new EventAdapter(context, R.layout.event_list_row);
        listView.setAdapter(adapter);
    }

    /*
     * load available event type
     */
    private void loadAvailableEvents() {
        BGService.prepareAvailableEvent(context);
        if (BGService.availableEventList != null) {
            List<DataEventType> eventTypeList = new ArrayList<>();
            // Keeps only entries whose typenum is 1, in their original order; for entries with
            // typenum 1, 2, 1 the first and third are kept.
            for (int i = 0; i != BGService.availableEventList.size(); i++) {
                DataEventType eventType = BGService.availableEventList.get(i);
                if (eventType.typenum == 1) {
                    eventTypeList.add(eventType);
                }
            }

            this.eventTypes = eventTypeList;
            // The adapter is still null on the call from bindList, so this refresh applies only to
            // later calls.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void onPrepareView() {

    }

    private void onPrepareCreate() {

    }

    class EventAdapter extends ArrayAdapter<DataEventType> {
        Context context;
        int layoutResId;

        public EventAdapter(Context context, int layoutResourceId) {
            // Hands the fragment's current eventTypes list to the base adapter; getView and
            // getCount below read the outer field directly.
            super(context, layoutResourceId, eventTypes);
            this.context = context;
            this.layoutResId = layoutResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            EventRowHolder holder;

            // A fresh row is inflated and its child views looked up once, then the holder rides on
            // the view's tag so recycled rows skip findViewById.
            if (convertView == null) {
                convertView = View.inflate(getContext(), layoutResId, null);
                holder = new EventRowHolder(convertView);
                convertView.setTag(holder);
            }
            else {
                holder = (EventRowHolder) convertView.getTag();
            }

            DataEventType eventType = eventTypes.get(position);

            if (!Action.ENABLE_SMS && eventType.eventname.equals(FakeIntent.EVENT_INCOMING_SMS)) {
                // SMS event is shown in red while SMS support is disabled
                holder.nameView.setTextColor(Color.RED);
            }
            else {
                // Resetting to black is needed because a recycled row may last have shown the SMS
                // event in red.
                holder.nameView.setTextColor(Color.BLACK);
            }

            holder.nameView.setText(eventType.eventname);
            
            return convertView;
        }

        @Override
        public int getCount() {
            // A null list counts as zero rows, which makes the empty view show.
            if (eventTypes == null) {
                return 0;
            }
            
            return eventTypes.size();
        }
    }

    /**
     * Caches one inflated row's child views; one holder is created per inflated row and stored as
     * its tag.
     */
    static class EventRowHolder {
        public TextView nameView;
        public ImageView iconView;

        public EventRowHolder(View view) {
            this.nameView = (TextView) view.findViewById(R.id.tvName);
            this.iconView = (ImageView) view.findViewById(R.id.image);
        }
    }

}

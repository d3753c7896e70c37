/*
 * Feeds a ListView with rows of CustomSelectData, each showing a name, an optional description and
 * a radio button. The ListView's own checked state is what counts: each bind copies it into the
 * radio button, and a click flips it there while bUpdating is false.
 */
package info.selmevia.autotask;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;

public class CustomSingleSelectAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<CustomSelectData> items;
    private ListView listView;

    /**
     * While true, radio clicks leave the list's checked state untouched.
     */
    public boolean bUpdating = false;

    public CustomSingleSelectAdapter(Context context, ArrayList<CustomSelectData> items, ListView listView) {

            this.context = context;
            this.listView = listView;
            this.items = items;
    }

    public int getCount() {
            return items.size();
    }

    public Object getItem(int position) {
            return items.get(position);
    }

    /**
     * Ids are positions, so they change when items move.
     */
    public long getItemId(int position) {
            return position;
    }
    
    @Override
    public boolean isEnabled(int position){
        return true;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {

        View view = convertView;

        // Reuses a recycled row when one is given; only a fresh row is inflated.
        if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.custom_single_select_row, null);
        }

        TextView textViewName = (TextView) view.findViewById(R.id.tvName);
        TextView textViewDesc= (TextView) view.findViewById(R.id.tvDesc);
        final RadioButton radioButton = (RadioButton) view.findViewById(R.id.radio);

        radioButton.setTag(new Integer(position));

        // A new listener is set on every bind, so a recycled button toggles its current position
        // and not the one it was first built for.
        radioButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    if(bUpdating == false) {
                        if (listView != null) {

                            // Toggles from the list's state, not the button's: a checked row
                            // becomes unchecked, and the reverse.
                            boolean isChecked = !listView
                                    .isItemChecked(position);
                            listView.setItemChecked(position, isChecked);
                            radioButton.setChecked(isChecked);
                        }
                    }

                }
        });

        radioButton.setChecked(listView.isItemChecked(position));

        CustomSelectData item = items.get(position);

        textViewName.setText(item.name);
        
        // A null or empty description hides the second line, so the row shows only the name.
        if(item.description != null && !item.description.equals("")) {
                textViewDesc.setText(item.description);
                textViewDesc.setVisibility(View.VISIBLE);
        } else {
                textViewDesc.setText("");
                textViewDesc.setVisibility(View.GONE);
        }

        return view;
    }
}

package info.selmevia.autotask;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

/**
 * Grid adapter showing one IconItem image per cell. context must be an Activity, because getView
 * casts it to get the layout inflater.
 */
public class IconGridviewAdapter extends ArrayAdapter {
    private Context context;
    private int layoutResId;
    private ArrayList<IconItem> items = new ArrayList<>();

    public IconGridviewAdapter(Context context, int layoutResId, ArrayList items) {
        super(context, layoutResId, items);

        this.layoutResId = layoutResId;
        this.context = context;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        View row = convertView;
        ViewHolder holder = null;

        // Inflates only when no recycled row is given, and caches the ImageView in a ViewHolder
        // stored as the row tag.
        if (row == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResId, viewGroup, false);

            holder = new ViewHolder();
            holder.imageView = (ImageView) row.findViewById(R.id.image);

            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        final IconItem item = items.get(position);

        // Loads through BGService.ctx, not the adapter's context. A spinner placeholder shows
        // until the drawable resource is loaded.
        Glide.with(BGService.ctx).load(item.imageResId).centerCrop().placeholder(R.drawable.ic_loading_spinner).crossFade().into(holder.imageView);

        return row;
    }

    static class ViewHolder {
        ImageView imageView;
    }
}

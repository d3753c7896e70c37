/*
 * A LinearLayout row that shows a title, a value, an optional second value with a leading
 * drawable, an optional extra description and an icon. init must run before any setter: it
 * inflates the flex_row layout into this row, creates the child views, sets the icon and attaches
 * the click and long-click listeners to the inflated view. The setters then update those views.
 * The second value and the extra description hide themselves when given empty text.
 */
package info.selmevia.autotask;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FlexRow extends LinearLayout {
    private Context context;
    private TextView titleView;
    private TextView valueView;
    private TextView value2View;
    private TextView extraDescView;
    private ImageView imageView;

    /**
     * These keep the values given to init; the setters update the views but not these fields.
     */
    private String title = "";
    private String value = "";
    private int iconResId = -1;

    private OnClickListener clickListener = null;

    public FlexRow(Context context) {
        super(context);
        this.context = context;
    }

    public void init(String title, String value, int resIcon, OnClickListener clickListener, OnLongClickListener longClickListener) {
        this.title = title;
        this.value = value;
        this.clickListener = clickListener;
        this.iconResId = resIcon;

        LayoutInflater li = LayoutInflater.from(context);
        // Inflated without a parent, then added below with MATCH_PARENT in both directions so it
        // fills this row.
        View v = li.inflate(R.layout.flex_row, null);

        titleView = (TextView) v.findViewById(R.id.tvEventTitle);
        valueView = (TextView) v.findViewById(R.id.tvEventValue);
        value2View = (TextView) v.findViewById(R.id.tvEventValue2);
        extraDescView = (TextView) v.findViewById(R.id.tvExtraDesc);
        imageView = (ImageView) v.findViewById(R.id.ivImage);

        titleView.setText(title);
        valueView.setText(value);
        imageView.setImageResource(this.iconResId);
        v.setOnClickListener(clickListener);
        v.setOnLongClickListener(longClickListener);

        this.addView(v, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setTitle(String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    public void setValue(String value) {
        // Html.fromHtml treats a newline as plain whitespace, so each one becomes <br> to keep the
        // line break; "a\nb" renders on two lines.
        if (value.contains("\n")) {
            value = value.replace("\n", "<br>");
        }

        Spanned spanned = Html.fromHtml(value);
        if (valueView != null) {
            valueView.setText(spanned);
        }
    }

    public void setValue(Spanned spanned) {
        if (valueView != null) {
            valueView.setText(spanned);
        }
    }

    /**
     * Uses value2View without a null check, so init must already have run.
     */
    public void setValue2TextColor(int color) {
        value2View.setTextColor(color);
    }

    public void setValue2(String value2, Drawable drawable) {
        if (value2View != null) {
            value2View.setText(value2);
        }

        // Null, empty or whitespace-only text such as "  " hides the view with GONE, so it takes
        // no space, and removes any drawable.
        if (value2 == null || value2.trim().equals("")) {
            value2View.setCompoundDrawables(null, null, null, null);
            value2View.setVisibility(View.GONE);
        }
        else {
            // setCompoundDrawables uses the drawable's existing bounds, so the caller must set
            // them first; a null drawable with non-empty text leaves any earlier drawable in
            // place.
            if (drawable != null) {
                value2View.setCompoundDrawables(drawable, null, null, null);
            }
            value2View.setVisibility(View.VISIBLE);
        }
    }

    public void setExtraDesc(String extraDesc) {
        if (extraDescView != null) {
            extraDescView.setText(extraDesc);
        }

        // Unlike setValue2, whitespace-only text such as " " counts as non-empty here and keeps
        // the view visible.
        if (extraDesc == null || extraDesc.equals("")) {
            extraDescView.setVisibility(View.GONE);
        }
        else {
            extraDescView.setVisibility(View.VISIBLE);
        }
    }

}

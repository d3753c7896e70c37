/*
 * A horizontal LinearLayout row whose only content is the splitter_row layout, inflated once at
 * construction and stretched to full width.
 */
package info.selmevia.autotask;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

public class SplitterRow extends LinearLayout {
	private Context context;

	public SplitterRow(Context context) {
		super(context);
		
		this.context=context;
		init();
		
	}
	
	public void init(){
		LayoutInflater inflater = LayoutInflater.from(context);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		// With a null parent the inflated root's own layout params are dropped, so the params
		// built above decide its size.
		this.addView(inflater.inflate(R.layout.splitter_row, null), params); 
	}
}

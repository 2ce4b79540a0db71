/*
 * Text view for a count badge that shifts its right margin according to the text length.
 */
package turbo.mail.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import turbo.mail.util.Utils;

public class NumView extends TextView
{
	private volatile Context context = null;
	/** The margin the last call added, taken off again so that the layout's own margin stays the base. */
	private int marginRightAdded = 0;
	
	public NumView(Context context)
	{
		super(context);
		this.context = context;
	}
	
	public NumView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
	}
	
	public NumView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.context = context;
		
	}
	
	/**
	 * Text under three characters adds the value from Utils.dipToPixels for 8 to the layout's
	 * margin, and longer text adds nothing; e.g. base 20 plus 16 gives 36, and a later
	 * three-character text returns it to 20. The view needs FrameLayout parameters.
	 */
	public void setTextByCustom(CharSequence text)
	{
		int marginRight = Utils.dipToPixels(context, 8);
		
		if(text.length() >= 3)
		{
			marginRight = 0;
		}
		
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) this.getLayoutParams();
		int marginRightOri = lp.rightMargin - marginRightAdded;
		marginRightAdded = marginRight;
		lp.setMargins(0, 0, marginRightOri + marginRight, 0);
		this.setLayoutParams(lp);
		super.setText(text);
	}
}

/*
 * Contract for an activity with a sliding menu: setting the view behind the content, reaching the
 * menu, and showing or toggling the content, menu or secondary menu.
 */
package turbo.mail.ui.slidingmenu;

import android.view.View;
import android.view.ViewGroup;

public interface SlidingActivityBase {
	public void setBehindContentView(int layoutResID);
	
	public void setBehindContentView(View v);
	
	public void setBehindContentView(View v, ViewGroup.LayoutParams params);
	
	public SlidingMenu getSlidingMenu();

    public void toggle();

    public void showContent();

    public void showMenu();

    public void showSecondaryMenu();
    
    public void setSlidingActionBarEnabled(boolean b);

}

/*
 * Sets up a screen whose main pane shows a mail list fragment and whose menu pane, slid out from
 * behind it, shows the folder fragment. onCreate wires the custom title, the sliding container and
 * both panes. onSaveInstanceState and onCreate pass the content fragment through the saved Bundle
 * under one shared key. switchContent swaps that fragment later, and the SlidingActivityBase
 * methods forward to the one SlidingMenu view found in the layout.
 */
package turbo.mail;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import turbo.mail.ui.slidingmenu.SlidingActivityBase;
import turbo.mail.ui.slidingmenu.SlidingMenu;

/**
 * Mail screen: the list of one folder (EmailListFragment) as content, with the folder list
 * (EmailFolderFragment) as a sliding menu behind it. Opened from MainActivity with the extras
 * mbtype and title.
 */
public class SlidingMenuActivity extends FragmentActivity implements SlidingActivityBase
{
	/**
	 * Set in onCreate and cleared in onDestroy only while it still points at this activity, so a
	 * newer instance created before the old one is destroyed keeps its reference.
	 */
	public static SlidingMenuActivity instance = null;
	
	/**
	 * Kept up to date by switchContent, so onSaveInstanceState stores whichever fragment is
	 * showing.
	 */
	public Fragment mContent = null; // fragment shown in the content pane
	
	private SlidingMenu slidingMenu = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		instance = this;
		// Must come before setContentView, because Android rejects window features requested after
		// content is set; setFeatureInt then applies the title layout once the content exists.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.slidingmenumain);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_test_title);
		
		// Either extra may be absent; a missing mbtype becomes "new" when the list fragment is
		// built below.
		String mbtype = getIntent().getStringExtra("mbtype");
		String title = getIntent().getStringExtra("title");
		
		TextView tvtitle = (TextView) findViewById(R.id.left_text);
		if (tvtitle != null)
		{
			tvtitle.setText(title);
		}
		TextView tvBack = (TextView) findViewById(R.id.returnback);
		if (tvBack != null)
		{
			tvBack.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					finish();
				}
			});
		}
		
		// Must be assigned before setBehindContentView runs, since that overload chain ends in
		// slidingMenu.setMenu and would fail on a null field.
		slidingMenu = (SlidingMenu) findViewById(R.id.slidingmenumain);
		slidingMenu.setContent(getLayoutInflater().inflate(R.layout.responsive_content_frame, null));
		setBehindContentView(R.layout.menu_frame);
		slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		
		// The key "mContent" must match the one used in onSaveInstanceState; on a fresh start
		// there is no Bundle and a new list fragment is made.
		if (savedInstanceState != null)
		{
			mContent = getSupportFragmentManager().getFragment(savedInstanceState, "mContent");
		}
		if (mContent == null)
		{
			mContent = new EmailListFragment(mbtype == null ? "new" : mbtype, title, true);
		}
		// Both panes are replaced on every create, so after recreation the content keeps the
		// restored fragment while the menu always gets a fresh EmailFolderFragment.
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, mContent).commit();
		getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, new EmailFolderFragment()).commit();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// putFragment only accepts a fragment currently held by the FragmentManager, so one not
		// yet or no longer added is skipped and the next create builds a new list.
		if (mContent != null && mContent.isAdded())
		{
			getSupportFragmentManager().putFragment(outState, "mContent", mContent);
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (instance == this)
		{
			instance = null;
		}
	}
	
	/**
	 * Shows the given fragment (a folder's mail list) in the content pane and closes the menu.
	 */
	public void switchContent(Fragment fragment)
	{
		// Stored before the transaction so a save that happens right after the switch keeps the
		// new fragment.
		mContent = fragment;
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
		showContent();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// back closes an open menu first
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && slidingMenu != null && slidingMenu.isMenuShowing())
		{
			showContent();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Inflates the layout with no parent and passes it to the View overload, which gives it
	 * full-size layout params before handing it to the sliding menu.
	 */
	@Override
	public void setBehindContentView(int layoutResID)
	{
		setBehindContentView(getLayoutInflater().inflate(layoutResID, null));
	}

	@Override
	public void setBehindContentView(View v)
	{
		setBehindContentView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void setBehindContentView(View v, ViewGroup.LayoutParams params)
	{
		v.setLayoutParams(params);
		slidingMenu.setMenu(v);
	}

	@Override
	public SlidingMenu getSlidingMenu()
	{
		return slidingMenu;
	}

	@Override
	public void toggle()
	{
		slidingMenu.toggle();
	}

	@Override
	public void showContent()
	{
		slidingMenu.showContent();
	}

	@Override
	public void showMenu()
	{
		slidingMenu.showMenu();
	}

	@Override
	public void showSecondaryMenu()
	{
		// there is no second (right-hand) menu on this screen
	}

	@Override
	public void setSlidingActionBarEnabled(boolean b)
	{
		// the screen uses a custom window title, not an action bar
	}
}

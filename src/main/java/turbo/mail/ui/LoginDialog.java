/*
 * Shows a given view in a dialog with a custom title bar whose left text is the app name; pressing
 * back closes the owning activity as well.
 */
package turbo.mail.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import turbo.mail.R;

public class LoginDialog extends Dialog{
	
	private View loginView = null;
	private Context context = null;
	public LoginDialog(Activity context, int theme,View loginview) {
		super(context, theme);
		this.loginView = loginview;
		this.context = context;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title feature must be requested before setContentView, and the title layout set
		// after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(loginView);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.login_title);
		
		TextView tvtitle = (TextView)(findViewById(R.id.left_text));
		if(tvtitle != null)
		{
			tvtitle.setText(R.string.app_name);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Repeats are ignored, so a held key finishes the activity once.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) 
		{
			((Activity)context).finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	 
}

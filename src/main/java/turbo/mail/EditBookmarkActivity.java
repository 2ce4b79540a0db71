/*
 * Edits a bookmark's name and URL and saves them to the mail server. onCreate fills the two fields
 * and keeps the type, ids and folder ids taken from the intent extras. The save button calls save,
 * which builds the request parameters, sends them with RequestTask and handles the JSON reply in
 * its callback. On a ret_code of 0 the activity finishes and asks BookMarkListActivity.instance to
 * refresh with mCurFolderid and mPid.
 */
package turbo.mail;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import turbo.mail.network.RequestTask;
import turbo.mail.ui.UIcallback;

public class EditBookmarkActivity extends CommonActivity {
    /**
     * onCreate reassigns these from intent extras, so mId, mPid and mSubtype can be null despite
     * the empty-string initial values. save checks each one before adding it to the request.
     */
    private String mId = "";
    private String mPid = "";
    private String mCurFolderid = "";
    private EditText mBookMarkName = null;
    private EditText mBookMarkUrl = null;
    private String mEditType = null;
    private String mSubtype = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.edit_bookmark);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                R.layout.edit_bookmark_title);
        TextView title = (TextView) findViewById(R.id.left_text);
        title.setText(R.string.bookmark_edit);
        mBookMarkName = (EditText) findViewById(R.id.bookmark_name_editText);
        mBookMarkUrl = (EditText) findViewById(R.id.bookmark_url_editText);
        Intent intent = getIntent();
        mEditType = intent.getStringExtra("type");
        String bookmark_name = intent.getStringExtra("name");
        String url=intent.getStringExtra("url");
        mBookMarkName.setText(bookmark_name);
        mBookMarkUrl.setText(url);
        mSubtype = intent.getStringExtra("subtype");
        mId = intent.getStringExtra("id");
        mCurFolderid = intent.getStringExtra("curfolderid");
        // A missing or empty folder id falls back to "1", so bookmarktreeid is always sent with a
        // non-empty value.
        if (mCurFolderid == null || mCurFolderid.equals("")) {
            mCurFolderid = "1";
        }
        mPid = intent.getStringExtra("folderid");
        TextView cancle = (TextView) findViewById(R.id.cancel);
        if (cancle != null) {
            cancle.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditBookmarkActivity.this.finish();
                }
            });
        }
        TextView tvSave = (TextView) findViewById(R.id.save);
        if (tvSave != null) {
            tvSave.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    save();
                }
            });
        }
    }

    /**
     * Only non-null values become parameters, so an absent type, subtype or id is left out of the
     * request rather than sent empty. ajax and sessionid are always added. The name check can
     * return before any request is made.
     */
    private void save() {
        String url = myApplication.getRequestServerUrl()
                + "/mailmain?intertype=ajax&gzipjson=true&safelogin=true";
        HashMap<String, String> params = new HashMap<String, String>();
        if (mEditType != null) {
            params.put("type", mEditType);
        }
        if (mSubtype != null) {
            params.put("mSubtype", mSubtype);
        }
        if (mId != null) {
            params.put("id", mId);
        }
        if (mCurFolderid != null) {
            params.put("bookmarktreeid", mCurFolderid);
        }
        if (mBookMarkName != null) {
            // An empty name stops the save with a hint toast and sends no request, but only when
            // mtoast exists; with a null mtoast the empty name is sent.
            if (mBookMarkName.getText().toString().equals("") && mtoast != null) {
                mtoast.setText(getResources().getString(
                        R.string.bookmark_name_hint));
                mtoast.show();
                return;
            } else {
                params.put("mBookMarkName", mBookMarkName.getText().toString());
            }
        }
        if (mBookMarkUrl != null) {
            params.put("bookmarkcontent", mBookMarkUrl.getText().toString());
        }
        params.put("ajax", "true");
        params.put("sessionid", myApplication.SESSIONID);
        // The callback receives the server reply as a string. A reply starting with "Error" is
        // shown as a connection error; any other reply is parsed as JSON.
        new RequestTask(myApplication, url, null, params, new UIcallback() {
                    @Override
                    public void callback(String result) {
                        try {
                            if (result != null) {
                                if (result.startsWith("Error") && mtoast != null) {
                                    mtoast.setText(R.string.connect_error);
                                    mtoast.show();
                                } else {
                                    JSONObject jsonObject = new JSONObject(
                                                    result);
                                    if (jsonObject != null
                                            && !jsonObject.isNull("ret_code")) {
                                        int ret_code = jsonObject
                                                .getInt("ret_code");
                                        // Only ret_code 0 closes this screen and refreshes the
                                        // list. For any ret_code the server's ret_desc text is
                                        // toasted, so on failure the user sees that message and
                                        // the screen stays open. A reply without ret_code shows
                                        // nothing.
                                        if (ret_code == 0) {
                                            EditBookmarkActivity.this.finish();
                                            BookMarkListActivity.instance
                                                    .refresh(mCurFolderid,
                                                            mPid);
                                        }
                                        Toast.makeText(
                                                EditBookmarkActivity.this,
                                                jsonObject.getString("ret_desc"),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            // Reached when the reply is not valid JSON, or when ret_code is
                            // present but ret_desc is missing; in either case the user gets no
                            // toast.
                            e.printStackTrace();
                        }
                    }
                }).execute();
    }
}

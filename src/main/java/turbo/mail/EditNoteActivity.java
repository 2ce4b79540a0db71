/*
 * Shows a screen for adding a new note or editing an existing one, and saves it through a request
 * to the mail server. onCreate first loads note types cached in a private file into items, then
 * asks the server for a fresh list; getNoteTypeList rewrites that file and reloads items through
 * setNoteTypeViewData. A non-empty id extra selects edit mode, where the stored content is shown
 * in a WebView and the plain EditText is hidden. Saving posts a savenote2 request, and on success
 * either returns a page number to the caller or refreshes the note list, then finishes.
 */
package turbo.mail;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import turbo.mail.entity.Note;
import turbo.mail.network.RequestTask;
import turbo.mail.service.DBService;
import turbo.mail.ui.UIcallback;
import turbo.mail.util.Utils;

public class EditNoteActivity extends CommonActivity {
	/**
	 * Taken from the "id" intent extra and may be null; a null or empty value means a new note.
	 */
	private String id = "";
	private DBService dbService = null;
	/**
	 * Sent as the cmd parameter; only the value "add" makes the save handler rebuild content from
	 * the typed text.
	 */
	private String editType = "";
	/**
	 * HTML of the note: read from the database in edit mode, or wrapped from the EditText text
	 * when adding.
	 */
	private String content = "";
	/**
	 * The note's position from the caller, turned into a page number when an edit succeeds.
	 */
	private int position = 0;
	/**
	 * Note type names, one per line of the cached file, offered in the picker dialog.
	 */
	private ArrayList<String> items = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.edit_note);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.edit_bookmark_title);
		((TextView)findViewById(R.id.left_text)).setText(R.string.addnote);
		dbService = new DBService(this);
		items = new ArrayList<String>();
		
		// The cached list is read first so the picker has entries at once; the server request
		// below answers later and replaces them.
		setNoteTypeViewData();
		getNoteTypeList();
		
		final EditText etNoteType = (EditText) findViewById(R.id.note_type);
		final EditText etContent = (EditText) findViewById(R.id.etcontent);
		WebView wvcontent = (WebView) findViewById(R.id.wvcontent);
		wvcontent.setBackgroundColor(Color.WHITE);
		Intent intent = getIntent();
		id = intent.getStringExtra("id");
		editType = intent.getStringExtra("edittype");
		position = intent.getIntExtra("position",0);
		if(id != null && !id.equals("")){
			etContent.setVisibility(View.GONE);
			Note note = dbService.getNoteById(id);
			if(note != null){
				String type = note.getNotetype();
				content = note.getNotecontent();
				etNoteType.setText(type);
			}
			// If the note is not found, content stays empty and the WebView shows a blank page.
			wvcontent.loadDataWithBaseURL("",content,"text/html", "utf-8","");
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}else{
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			etContent.setVisibility(View.VISIBLE);
			wvcontent.setVisibility(View.GONE);
		}
		
		Utils.init(myApplication,this).hideCustomDialog();
		TextView cancel = (TextView)findViewById(R.id.cancel);
		if(cancel != null){
			cancel.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
		
		TextView tvSelect = (TextView)findViewById(R.id.select_notetype);
		if(tvSelect != null){
			tvSelect.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// With no cached or fetched types, tapping the selector does nothing.
					if(items != null && items.size() > 0){
						CharSequence[] arr = items.toArray(new CharSequence[items.size()]);
						AlertDialog.Builder builder = new AlertDialog.Builder(EditNoteActivity.this)
						.setTitle(R.string.operation)
						.setItems(arr, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The chosen name replaces whatever is in the note type field.
								etNoteType.setText(items.get(which));
							}
						}).setNegativeButton(R.string.tm_cancel, new DialogInterface.OnClickListener(){
		                    public void onClick(DialogInterface dialog, int which) {
		                    	dialog.dismiss();
		                    }
		                });
						builder.create().show();
						
					}
					
				}
			});
		}
		
		TextView save = (TextView)findViewById(R.id.save);
		if(save != null){
			save.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Without a network the toast is shown; without a toast the request still goes ahead
					if(!checkNetwork() && mtoast != null){
						mtoast.show();
						return;
					}
					final String url = myApplication.getRequestServerUrl() + "/mailmain?intertype=ajax&gzipjson=true&safelogin=true";
					//get properties value for doPost
					HashMap<String,String> params = new HashMap<String,String>();
			        params.put("type", "savenote2");
			        // With a null editType, neither cmd nor content is sent.
			        if(editType != null){
			        	params.put("cmd", editType);
			        	if(editType.equals("add")){
			        		content = etContent.getText().toString();
				    		StringBuilder sb = new StringBuilder();
				    		sb.append("<html>");
				    		sb.append("<head><meta http-equiv='Content-Type' content='text/html; charset=UTF-8'></head>");
				    		sb.append("<body>");
				    		// Utils.filter is applied only when the text holds a line break or a
				    		// space; other text is wrapped unchanged.
				    		if(content.contains("\n") ||  content.contains(" ")){
				    			content = Utils.filter(content);
				    		}
				    		sb.append(content);
				    		sb.append("</body></html>");
				    		content = sb.toString();
				    		
			        	}
			        	
			        	// For edit types other than "add", this sends the HTML loaded from the
			        	// database, not the hidden EditText.
			        	if(content != null){
			        		params.put("content", content);
			        	}
			        }
			        
			        if(id != null)params.put("id", id);
			        if(etNoteType != null){
			        	params.put("noteType", etNoteType.getText().toString());
			        }
			        params.put("sessionid", myApplication.SESSIONID);
					//get the task
					 RequestTask saveNoteTask = new RequestTask(myApplication, url, null,params, new UIcallback() {
				            public void callback(String result) {
				            	if(result != null){
				            		try {
										// If mtoast is null, such text goes on to JSON parsing and
										// the resulting JSONException is logged in the catch
										// below.
										if(result.startsWith("Error") && mtoast != null){
											Utils.init().writeLogToDevice(myApplication.SESSIONID, Utils.LOG_LEV_ERROR, 19169, "Fail to save the note --" + result);
											mtoast.setText(R.string.connect_error);
											mtoast.show();
										}else{
											JSONObject jsonObject = new JSONObject(result);
											if(jsonObject != null){
												// getString throws when ret_code is absent, which
												// also ends in the JSONException handler.
												String retcode = jsonObject.getString("ret_code");
												if(retcode.equals("0")){
													
													getNoteTypeList();
													
													if(id != null && !id.equals("")){
														Intent data = new Intent();
														// Worked example: position 0 becomes 1, giving page
														// 1; position 9 gives 9/10+1 = 1; position 25 gives
														// 25/10+1 = 3.
														int currpage = (position != 0 ? position : 1);
														currpage = (currpage / 10) + 1;
														data.putExtra("currpage", currpage);
														setResult(RESULT_OK,data);
														
													}else{
														// A new note has no result to return, so the list is
														// refreshed through NoteActivity's static instance.
														NoteActivity.instance.refreshNoteList();
													}
													finish();
													// The server's ret_desc text is shown after finish,
													// using this activity as the toast context.
													Toast.makeText(EditNoteActivity.this, jsonObject.getString("ret_desc"), Toast.LENGTH_SHORT).show();
												}else{
													Toast.makeText(EditNoteActivity.this, R.string.bookmark_save_failed, Toast.LENGTH_SHORT).show();
												}
												
											}
										}
				            		}catch (JSONException e) {
				            			Utils.init().writeLogToDevice(myApplication.SESSIONID, Utils.LOG_LEV_ERROR, 19196, e);
										e.printStackTrace();
									} 
			            		} 
				            }
					 });
					 saveNoteTask.execute();
					
				}
				
			});
		}
	}
	
	private void getNoteTypeList(){
		// Without a network the cached file and items stay as they are.
		if(!checkNetwork()){
			return;
		}
		final String url = myApplication.getRequestServerUrl() + "/mailmain?intertype=ajax&gzipjson=true&safelogin=true";
		HashMap<String,String> params = new HashMap<String,String>();
        params.put("type", "listNoteType");
        // The session id is added only when set, unlike the save request, which always puts it.
        if(myApplication.SESSIONID != null)params.put("sessionid", myApplication.SESSIONID);
		
		RequestTask getNoteTypeTask = new RequestTask(myApplication, url, null, params,new UIcallback() {
            public void callback(String result) {
            	try {
            		if(result != null){
	            		if(result.startsWith("Error") && mtoast != null){
	            			mtoast.setText(R.string.connect_error);
	            			mtoast.show();
						}else{
							JSONObject jsonObject = new JSONObject(result);
							if(jsonObject != null){
								try {
									// getJSONArray throws when "items" is missing, skipping the
									// file write and the reload below.
									JSONArray ja = jsonObject.getJSONArray("items");
									if(ja != null){
										// Cache the note types, one per line
										try (FileOutputStream fos = openFileOutput("notetypelist.txt",Context.MODE_PRIVATE)) {
											for(int i=0; i<ja.length(); i++){
												JSONObject jo = ja.getJSONObject(i);
												// Entries without a "type" field are skipped, so the
												// file may hold fewer lines than the array has
												// elements.
												String notetype = jo.optString("type", null);
												if(notetype != null){
													fos.write(notetype.getBytes());
													fos.write("\n".getBytes());
												}
											}
										}
									}
								} catch (FileNotFoundException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
								// Reloads items from the file just written; it also runs after a
								// file error, then reading whatever file exists.
								setNoteTypeViewData();
							}
						}
            		}
            	} catch (JSONException e) {
            		Utils.init().writeLogToDevice(myApplication.SESSIONID,Utils.LOG_LEV_ERROR, 19253, e);
					e.printStackTrace();
            	}

            }
         });
		getNoteTypeTask.execute();
	}
	
	/**
	 * Fills items from the cached file, one entry per line; if the file does not exist yet, items
	 * is left empty.
	 */
	private void setNoteTypeViewData(){
		try {
			if(items != null){
				// Cleared first so each reload replaces the list instead of appending to it.
				items.clear();
				InputStream inuptStream = EditNoteActivity.this.openFileInput("notetypelist.txt");
				if(inuptStream != null){
					InputStreamReader inputReader = new InputStreamReader(inuptStream);
					BufferedReader buffReader = new BufferedReader(inputReader);
					String line = "";
					while((line = buffReader.readLine()) != null){
						items.add(line);
					}
					buffReader.close();
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}

/*
 * Shows the user's notes in a paged list that is always drawn from the local note cache
 * (DBService), while the mail server is the source that fills that cache. When online, getNoteList
 * requests one server page, inserts or updates each returned note in the cache, and then
 * setNoteListViewData reloads rows from the cache. When offline, it reads the cache directly.
 * Typing in the search field switches to a fuzzy cache query and pauses paging. Scrolling to the
 * last row either appends the next cached chunk or asks the server for the next page. The fields
 * noteList, page, totalmsg, isLoadFirstPage and isSearch are shared by all these paths, and the
 * footer row acts as the "load more" marker until everything is shown.
 */
package turbo.mail;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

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

public class NoteActivity extends CommonActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    /**
     * Request code used when the editor is opened from a list row; onActivityResult reacts only to
     * this code combined with RESULT_OK.
     */
    private static final int REQEST_SUCCESS = 2;
    private static String TAG = "NoteActivity";
    private ListView noteListView = null;
    /**
     * The list object handed to NoteListAdapter; every method changes it in place and then calls
     * notifyDataSetChanged, so replacing the reference would leave the adapter drawing a stale
     * list.
     */
    private ArrayList<Note> noteList = null;
    private NoteListAdapter noteAdapter = null;
    /**
     * Server page number sent as the "page" parameter; it starts at 1, grows by one on each scroll
     * that runs past the cached rows, and is reset by refreshNoteList and onActivityResult.
     */
    private int page = 1;
    private DBService dbService = null;
    private View footview = null;
    /**
     * Total note count from the server's "total" field, compared with noteList.size() to decide
     * whether more rows exist; it stays 0 until a response arrives.
     */
    private int totalmsg = 0;
    /**
     * When false, setNoteListViewData clears the list and reloads from offset 0; when true, it
     * appends after the current rows; scrolling sets it true, refresh and editor results set it
     * false.
     */
    private boolean isLoadFirstPage = false;
    /**
     * True while the search field has text; scroll loading is skipped then, so fuzzy results are
     * not mixed with paged rows.
     */
    private boolean isSearch = false;
    private TextView tvtitle = null;
    /**
     * Static handle to the activity, set in onCreate, through which outside code can reach the
     * public refreshNoteList.
     */
    public static NoteActivity instance = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom title must be requested before setContentView, and its layout can only be
        // installed with setFeatureInt after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.note_list);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.bookmark_title);
        instance = this;

        dbService = new DBService(NoteActivity.this);

        // Inflated once and reused as the "loading more" row; it is attached to the list only when
        // the network is available at start.
        footview = getLayoutInflater().inflate(R.layout.email_list_footerview, null);

        tvtitle = (TextView) findViewById(R.id.left_text);
        if (tvtitle != null) {
            tvtitle.setText(R.string.note);
        }
        final TextView returnBack = (TextView) findViewById(R.id.returnback);
        if (returnBack != null) {
            returnBack.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    finish();
                }

            });
        }

        Button btnAdd = (Button) findViewById(R.id.add);
        if (btnAdd != null) {
            btnAdd.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent it = new Intent(NoteActivity.this, EditNoteActivity.class);
                    // New notes get an empty id and edittype "add", while the row-click path
                    // passes the real id, "edit" and the row position.
                    it.putExtra("id", "");
                    it.putExtra("edittype", "add");
                    startActivity(it);
                }
            });
        }

        final EditText etCondition = (EditText) findViewById(R.id.condition);

        final Button btnClear = (Button) findViewById(R.id.cancel);
        if (btnClear != null) {
            // Stays hidden until the field holds text; the watcher below toggles it on each
            // change.
            btnClear.setVisibility(View.INVISIBLE);
            btnClear.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (etCondition != null) {
                        etCondition.setText("");
                    }
                }
            });
        }

        if (etCondition != null) {
            etCondition.addTextChangedListener(new TextWatcher() {

                // Every keystroke reruns the fuzzy query, and emptying the field (also via the
                // clear button) ends search mode through the same call.
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (s != null) {
                        if (!s.toString().equals("")) {
                            btnClear.setVisibility(View.VISIBLE);
                        } else {
                            btnClear.setVisibility(View.INVISIBLE);
                        }
                        setNoteViewDataInFuzzy(s.toString());
                    }
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                public void afterTextChanged(Editable s) {

                }
            });
        }

        noteListView = (ListView) findViewById(R.id.note_list);
        if (noteListView != null) {
            noteList = new ArrayList<Note>();
            // Offline at start, no footer is attached, so the scroll handler's footer checks find
            // none to remove.
            if (checkNetwork()) {
                if (footview != null) {
                    noteListView.addFooterView(footview);
                }
            }
            // Runs before the adapter exists, so the null-adapter guard skips notifying; rows put
            // into noteList here still show once the adapter below wraps the same list.
            setNoteListViewData();
            // Online, this starts the page-1 request whose callback refills from the cache;
            // offline it only reloads the cache again.
            getNoteList();

            noteAdapter = new NoteListAdapter(noteList);
            if (noteAdapter != null) {
                noteListView.setAdapter(noteAdapter);
            }
            noteListView.setOnItemClickListener(this);
            noteListView.setOnItemLongClickListener(this);
            noteListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                }

                // Loads more notes once the list comes to rest at its last row
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // getCount includes the footer, so with 20 notes plus footer the count is 21
                    // and the trigger fires when position 20 is visible and scrolling has stopped.
                    if (view.getLastVisiblePosition() == (view.getCount() - 1) && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        if (!isSearch) {
                            footview.setVisibility(View.VISIBLE);
                            noteListView.setFooterDividersEnabled(true);
                            isLoadFirstPage = true;
                            // Offline the limit is the cache row count, online it is the server
                            // total; for example a total of 25 with 25 rows shown removes the
                            // footer and stops. The early return happens only if a footer was
                            // still attached.
                            if (!checkNetwork() && dbService != null) {
                                int cachecount = dbService.getNoteCount();
                                if (cachecount <= noteList.size()) {
                                    if (noteListView.getFooterViewsCount() > 0) {
                                        noteListView.removeFooterView(footview);
                                        return;
                                    }
                                }
                            } else {
                                Log.v("totalmsg", totalmsg + "");
                                Log.v("noteList.size()", noteList.size() + "");
                                if (totalmsg <= noteList.size()) {
                                    if (noteListView.getFooterViewsCount() > 0) {
                                        noteListView.removeFooterView(footview);
                                        return;
                                    }
                                }
                            }

                            // Probes the cache for rows past the current size; if any exist,
                            // setNoteListViewData queries again and appends them (isLoadFirstPage
                            // is true), otherwise the next server page is fetched while rows are
                            // still missing.
                            ArrayList<Note> notes = dbService.getNoteListByCreatedateandLimit(String.valueOf(noteList.size()), myApplication.LoadMoreSize);
                            if (notes != null && notes.size() > 0) {
                                setNoteListViewData();
                            } else if (noteList.size() < totalmsg) {
                                page = page + 1;

                                getNoteList();
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Replaces the whole list with cache notes whose type or content matches the text, which is
     * wrapped in % wildcards for a LIKE-style pattern; the footer is dropped when the results fit
     * in one chunk of LoadMoreSize.
     */
    private void setNoteViewDataInFuzzy(String s) {
        if (s != null) {
            if (noteList != null && dbService != null) {
                if (s.equals("")) {
                    isSearch = false;
                } else {
                    isSearch = true;
                }

                noteList.clear();
                ArrayList<Note> notes = dbService.getNoteListByTypeOrContentInFuzzy("%" + s + "%");
                if (notes != null) {
                    // LoadMoreSize is a string, so it is parsed here; with a chunk size of 10,
                    // seven matches remove the footer and twelve keep it.
                    if (notes.size() <= Integer.parseInt(myApplication.LoadMoreSize)) {
                        if (noteListView != null && footview != null && noteListView.getFooterViewsCount() > 0) {
                            noteListView.removeFooterView(footview);
                        }
                    }
                    noteList.addAll(notes);
                }
                if (noteAdapter != null) {
                    noteAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Offline, reloads from the cache and drops the footer when the cache holds less than one
     * chunk; online, posts an asynchronous getNote request whose callback updates the cache and
     * then the list.
     */
    private void getNoteList() {
        if (!checkNetwork() && dbService != null) {
            int cachecount = dbService.getNoteCount();
            if (cachecount < Integer.parseInt(myApplication.LoadMoreSize)) {
                if (noteListView != null && footview != null && noteListView.getFooterViewsCount() > 0 && noteListView.getAdapter() != null) {
                    noteListView.removeFooterView(footview);
                }
            }
            setNoteListViewData();
        } else {
            // The same endpoint serves delete requests; the "type" parameter selects the
            // operation, and the session id is added only when one is known.
            String url = myApplication.getRequestServerUrl() + "/mailmain?intertype=ajax&gzipjson=true&safelogin=true";
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("type", "getNote");
            params.put("page", String.valueOf(page));
            if (myApplication.SESSIONID != null) {
                params.put("sessionid", myApplication.SESSIONID);
            }
            RequestTask reqTask = null;

            reqTask = new RequestTask(myApplication, url, null, params, new UIcallback() {

                public void callback(String result) {

                    try {
                        if (result != null) {
                            // A result starting with "Error" is treated as a failed request: only
                            // a toast is shown, and the list, cache and totalmsg stay unchanged.
                            if (result.startsWith("Error") && mtoast != null) {
                                mtoast.setText(R.string.connect_error);
                                mtoast.show();
                            } else {
                                JSONObject jsonObject = new JSONObject(result);
                                if (jsonObject != null) {
                                    Log.v(TAG, "getNote jsonObject:" + jsonObject.toString());
                                    int ret_code = -1;
                                    if (!jsonObject.isNull("ret_code")) {
                                        ret_code = jsonObject.getInt("ret_code");

                                        // When ret_code is 2, nothing is updated; any other code
                                        // refreshes totalmsg and the footer, but only code 0 has
                                        // its items parsed.
                                        if (ret_code != 2) {
                                            if (!jsonObject.isNull("total")) {
                                                totalmsg = jsonObject.getInt("total");
                                            }
                                            // If the server total fits in one chunk, there is
                                            // nothing to load later; for example a total of 7 with
                                            // a chunk size of 10 removes the footer.
                                            if (totalmsg < Integer.parseInt(myApplication.LoadMoreSize)) {
                                                if (noteListView != null && footview != null && noteListView.getFooterViewsCount() > 0) {
                                                    noteListView.removeFooterView(footview);
                                                }
                                            }

                                            if (ret_code == 0) {
                                                // getJSONArray throws when "items" is missing; the
                                                // outer catch then swallows it and the list keeps
                                                // its previous rows.
                                                JSONArray jsonArray = jsonObject.getJSONArray("items");

                                                if (jsonArray != null && dbService != null) {
                                                    for (int i = 0; i < jsonArray.length(); i++) {
                                                        JSONObject noteJso = jsonArray.getJSONObject(i);

                                                        Note note = new Note();
                                                        note.setId(noteJso.getString("id"));
                                                        note.setNotetype(noteJso.getString("type"));

                                                        String dateStr = noteJso.getString("createdate");
                                                        if (dateStr != null) {
                                                            note.setNote_createtime(dateStr);
                                                        }
                                                        note.setNotecontent(noteJso.getString("content"));

                                                        // Upserts by server id, so fetching the same page
                                                        // again updates cached rows instead of duplicating
                                                        // them.
                                                        if (dbService.getNoteById(noteJso.getString("id")) == null) {
                                                            dbService.insertNote(note);
                                                        } else {
                                                            dbService.updateNote(note);
                                                        }
                                                    }
                                                    // Rows are redrawn from the cache rather than from
                                                    // the JSON, so order and offset follow the cache
                                                    // query, not the server page.
                                                    setNoteListViewData();
                                                }

                                            }
                                        }
                                    }
                                }
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });

            reqTask.execute();
        }
    }

    /**
     * The cache offset is the list size after the optional clear. In first-chunk mode the list is
     * cleared and read from "0"; in append mode with 20 rows it is read from "20". An empty result
     * leaves the list unchanged but still notifies the adapter.
     */
    private void setNoteListViewData() {
        if (dbService != null) {
            if (noteList != null) {
                if (!isLoadFirstPage) {
                    noteList.clear();
                }
                ArrayList<Note> notes = dbService.getNoteListByCreatedateandLimit(String.valueOf(noteList.size()), myApplication.LoadMoreSize);
                if (notes != null && notes.size() > 0) {
                    noteList.addAll(notes);
                }
                if (noteAdapter != null) {
                    noteAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Resets to server page 1 and first-chunk mode, then fetches again; the cache reload in the
     * callback clears the list first.
     */
    public void refreshNoteList() {
        page = 1;
        isLoadFirstPage = false;
        getNoteList();
    }

    /**
     * Sends a noteDel request for one note id and, on success, removes the note from the cache,
     * the list and the screen.
     */
    private void delNote(final Note note) {
        // Offline, only the no-network toast is shown; the note stays in the cache and the list.
        if (!checkNetwork() && mtoast != null) {
            mtoast.setText(R.string.tm_no_network);
            mtoast.show();
        } else {
            if (note != null) {
                String url = myApplication.getRequestServerUrl() + "/mailmain?intertype=ajax&gzipjson=true&safelogin=true";
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("type", "noteDel");
                if (note != null) {
                    params.put("ids", note.getId());
                }
                if (myApplication.SESSIONID != null) {
                    params.put("sessionid", myApplication.SESSIONID);
                }
                RequestTask reqTask = null;

                reqTask = new RequestTask(myApplication, url, null, params, new UIcallback() {
                    public void callback(final String result) {
                        if (result != null) {
                            try {
                                if (result.startsWith("Error") && mtoast != null) {
                                    // The failure is written to the device log with the note type
                                    // as its subject before the connection-error toast.
                                    Utils.init().writeLogToDevice(myApplication.SESSIONID, Utils.LOG_LEV_MESSAGE,
                                            15342, "Fail to delete the note. the subject is " + note.getNotetype());

                                    mtoast.setText(R.string.connect_error);
                                    mtoast.show();
                                } else {
                                    JSONObject jsonObject = new JSONObject(result);
                                    if (jsonObject != null) {
                                        if (!jsonObject.isNull("ret_code")) {
                                            int ret_code = jsonObject.getInt("ret_code");
                                            // The cache row and the list entry are removed only on
                                            // server success; if the server call fails, both stay.
                                            if (ret_code == 0) {
                                                if (dbService != null) {
                                                    dbService.deleteNote(note.getId());
                                                }
                                                Utils.init().writeLogToDevice(myApplication.SESSIONID, Utils.LOG_LEV_MESSAGE,
                                                        15355, "Success to delete the note. the subject is " + note.getNotetype());

                                                if (mtoast != null) {
                                                    // The success toast shows the server's own ret_desc
                                                    // text.
                                                    mtoast.setText(jsonObject.getString("ret_desc"));
                                                    mtoast.show();
                                                }
                                                if (noteList != null) {
                                                    // Removes the same object that onItemLongClick took
                                                    // from noteList, so it matches the displayed entry.
                                                    noteList.remove(note);
                                                }
                                                if (noteAdapter != null) {
                                                    noteAdapter.notifyDataSetChanged();
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                // Only JSONException is caught here; it is logged to the device
                                // and the note stays in the list.
                                Utils.init().writeLogToDevice(myApplication.SESSIONID, Utils.LOG_LEV_MESSAGE,
                                        15371, e);
                                e.printStackTrace();
                            }
                        }
                    }
                });
                reqTask.execute();
            }
        }
    }

    /**
     * Draws each note as a row from the shared noteList; the superclass holds that list directly,
     * so in-place changes appear after notifyDataSetChanged.
     */
    class NoteListAdapter extends ArrayAdapter<Note> {
        private LayoutInflater mInflater = null;

        public NoteListAdapter(ArrayList<Note> list) {
            super(NoteActivity.this, R.layout.note_list_item, R.id.note_type, list);
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Recycled rows keep their ViewHolder in the tag, so the row layout is inflated and
            // searched for its TextViews only once.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.note_list_item, null);
                holder = new ViewHolder();
                holder.notetype = (TextView) convertView.findViewById(R.id.note_type);
                holder.note_createtime = (TextView) convertView.findViewById(R.id.note_createtime);
                holder.notecontent = (TextView) convertView.findViewById(R.id.note_content);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Note note = getItem(position);
            if (note != null) {
                convertView.setBackgroundResource(R.drawable.item_selector);
                holder.notetype.setText(note.getNotetype());
                holder.note_createtime.setText(note.getNote_createtime());
                // Note content is stored as HTML; Html.fromHtml renders it and toString drops the
                // styling, leaving plain preview text.
                String spantext = Html.fromHtml(note.getNotecontent()).toString();
                holder.notecontent.setText(spantext);
            }
            return convertView;
        }
    }

    /**
     * Caches one row's three TextViews so getView can refill a recycled row without calling
     * findViewById again.
     */
    static class ViewHolder {
        private TextView notetype = null;
        private TextView note_createtime = null;
        private TextView notecontent = null;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The bounds check skips the footer row, whose position equals noteList.size().
        if (noteList != null && position < noteList.size()) {
            final Note note = noteList.get(position);
            if (note != null) {
                new AlertDialog.Builder(this).setTitle(note.getNotetype())
                        .setItems(R.array.del, new DialogInterface.OnClickListener() {

                            // The chosen item index is ignored, so picking any entry of
                            // R.array.del deletes the note.
                            public void onClick(DialogInterface dialog, int which) {

                                delNote(note);
                            }
                        }).create().show();
            }
        }
        // Returning true consumes the long press, so the release does not also open the editor.
        return true;
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Footer taps are filtered out by view id, and fast double taps are dropped so the editor
        // does not open twice.
        if (view != null && view.getId() != R.id.footview) {
            if (noteList != null) {
                if (Utils.isFastDoubleClick()) {
                    return;
                }
                final Note note = noteList.get(position);
                if (note != null) {
                    // A loading dialog is shown before the editor starts.
                    Utils.init(myApplication, NoteActivity.this).showCustomDialog(R.string.loading);
                    Intent it = new Intent(this, EditNoteActivity.class);
                    it.putExtra("id", note.getId());
                    it.putExtra("edittype", "edit");
                    // The position goes to the editor, whose result may carry a "currpage" value
                    // that onActivityResult applies.
                    it.putExtra("position", position);
                    startActivityForResult(it, REQEST_SUCCESS);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After a successful edit, the page comes from the "currpage" extra (0 if it is absent),
        // and the list is reloaded in first-chunk mode.
        if (requestCode == REQEST_SUCCESS && resultCode == RESULT_OK) {
            page = data.getIntExtra("currpage", 0);
            isLoadFirstPage = false;
            getNoteList();
        }
    }

}

/*
 * Shows the folders and files of a network disk, always drawing each level from a local database
 * cache and refreshing that cache from the server. onCreate draws the cached root and then calls
 * getnetdiskindex to fetch the root folder tree. Tapping a folder draws its cached contents at
 * once. When its hasChildNodes is "true", getNetDiskChildNode caches its subfolders and then calls
 * getNetDiskList; when it is "false", getNetDiskList is called directly; either way getNetDiskList
 * caches the files and redraws. The fields curPath, curParentFullid and curNetDiskType hold the
 * level on screen, and parentidList is a stack that folder taps push and the back button pops.
 * With a "title" extra the screen works as a picker: tapping a file returns its id through
 * setResult instead of downloading it.
 */
package turbo.mail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import turbo.mail.entity.NetDisk;
import turbo.mail.entity.NetDiskBase;
import turbo.mail.entity.NetDiskFolder;
import turbo.mail.network.RequestTask;
import turbo.mail.service.DBService;
import turbo.mail.ui.UIcallback;
import turbo.mail.util.Utils;

/**
 * Registers itself as the list's item-click listener, so every row tap goes to onItemClick.
 */
public class NetDiskListActivity extends CommonActivity implements AdapterView.OnItemClickListener {
    /**
     * Static reference to the most recently created instance, assigned in onCreate.
     */
    public static NetDiskListActivity instance = null;
    private ListView netDiskListView = null;
    /**
     * Backing list shared with netDisksAdapter. setNetDiskListViewDate clears and refills it in
     * place, folders first and then files, so the adapter shows the change after
     * notifyDataSetChanged.
     */
    private ArrayList<NetDiskBase> netDiskListViewData = null;
    private NetDiskBaseAdapter netDisksAdapter = null;
    /**
     * An empty string or rootParentid means the root level, where the back button finishes the
     * activity.
     */
    private String curPath = ""; // 当前路径全id
    /**
     * Parent id of the level on screen; the back button uses it as the level to return to.
     */
    private String curParentFullid = "";
    /**
     * Empty string while the root level is shown.
     */
    private String curNetDiskType = ""; // 当前的网盘类型
    private TextView tvtitle = null;
    /**
     * A folder tap in onItemClick pushes onto it, the back button pops from it, and
     * getnetdiskindex clears it.
     */
    private ArrayList<String> parentidList = new ArrayList<String>(); // 存放父节点的路径全id
    private DBService dbService = null;
    /**
     * Taken from the "title" intent extra. When it is non-null, tapping a file returns a result
     * instead of downloading it.
     */
    private String netdiskTitle = null; // 网盘标题
    /**
     * Used as the parent id of every top-level folder that getnetdiskindex caches, and as curPath
     * and parent of the root view.
     */
    private String rootParentid = "/root";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView. setFeatureInt
        // can only install the custom title layout after the content is set.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.common_list);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.bookmark_title);
        instance = this;
        dbService = new DBService(NetDiskListActivity.this);
        tvtitle = (TextView) findViewById(R.id.left_text);
        // Shown as the title when present. Its presence also switches onItemClick into picker
        // mode.
        netdiskTitle = getIntent().getStringExtra("title");
        if (tvtitle != null) {
            if (netdiskTitle != null) {
                tvtitle.setText(netdiskTitle);
            } else {
                tvtitle.setText(R.string.netdisk);
            }
        }

        // The add button in the shared list layout has no use on this screen, so it is hidden.
        if (findViewById(R.id.add) != null) {
            findViewById(R.id.add).setVisibility(View.GONE);
        }

        netDiskListView = (ListView) findViewById(R.id.listviewinnosearch);
        netDiskListViewData = new ArrayList<NetDiskBase>();

        // Draws whatever the cache holds for the root before any reply arrives. The adapter is not
        // attached yet, so the notify step is skipped, but the list it will wrap is already
        // filled.
        setNetDiskListViewDate(rootParentid, "", rootParentid);
        // Replaces the cached root with the server's tree when the network is up.
        getnetdiskindex(); // 获取网盘根节点数据

        // 返回
        TextView returnback = (TextView) findViewById(R.id.returnback);

        if (returnback != null) {
            returnback.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // At the root there is no level to climb to, so back leaves the screen.
                    if (curPath.equals("") || curPath.equals(rootParentid)) {
                        finish();
                    } else {
                        // animation is an inherited field; when it is set, it plays on the list
                        // before the list is redrawn.
                        if (animation != null) {
                            netDiskListView.startAnimation(animation);
                        }
                        // A curPath of "/" goes straight back to the cached root view.
                        if (curPath.equals("/")) {
                            curPath = "";
                            setNetDiskListViewDate(rootParentid, "", rootParentid);
                        } else {
                            // Worked case: root, then tap folder A, then tap folder B leaves the
                            // stack as ["/root", A] and curParentFullid as A. Back pops to
                            // ["/root"] and redraws A, whose parent is the new top entry "/root".
                            // When the pop empties the stack, nothing is redrawn.
                            if (parentidList != null && parentidList.size() > 0 && dbService != null) { // 如果父节点有数据，则获取上一层目录
                                parentidList.remove(parentidList.size() - 1);
                                if (parentidList.size() - 1 >= 0) {
                                    Log.v("curParentFullid", curParentFullid);
                                    List<NetDiskFolder> netdiskfolders = dbService.getNetDiskFolderListByParentfullid(
                                            curParentFullid, curNetDiskType);
                                    // Only the cached subfolders of the target level are checked.
                                    // A level that has cached files but no subfolders goes through
                                    // the network path.
                                    if (netdiskfolders != null && netdiskfolders.size() > 0) {
                                        setNetDiskListViewDate(curParentFullid, curNetDiskType,
                                                parentidList.get(parentidList.size() - 1));
                                    } else {
                                        // Fetches the target's subfolders and then its files, and
                                        // redraws it when the replies arrive.
                                        getNetDiskChildNode(curParentFullid, curNetDiskType,
                                                parentidList.get(parentidList.size() - 1));
                                    }
                                }
                            }
                        }
                    }
                }
            });
        }

        // 首页
        Button btnHome = (Button) findViewById(R.id.gohome);
        if (btnHome != null) {
            btnHome.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Home always finishes, however deep the navigation is.
                    finish();
                }
            });
        }

        // Wraps the same list object that setNetDiskListViewDate refills, so later redraws only
        // need notifyDataSetChanged.
        netDisksAdapter = new NetDiskBaseAdapter(this, netDiskListViewData);
        if (netDisksAdapter != null) {
            netDiskListView.setAdapter(netDisksAdapter);
        }

        netDiskListView.setOnItemClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (netDiskListView != null) {
            netDiskListView = null;
        }

        if (netDiskListViewData != null) {
            netDiskListViewData = null;
        }

        if (netDisksAdapter != null) {
            netDisksAdapter = null;
        }

        if (parentidList != null) {
            parentidList = null;
        }

        if (dbService != null) {
            dbService = null;
        }

        Log.v("NetDiskListActivity", "onDestroy");
    }

    /**
     * 获取网盘根节点数据
     */
    public void getnetdiskindex() {
        // Loading the root starts navigation over, so the parent stack is emptied.
        if (parentidList != null) {
            parentidList.clear();
        }

        // Offline, the cached root is drawn and no request is made.
        if (!checkNetwork()) {
            setNetDiskListViewDate(rootParentid, "", rootParentid);
        } else {
            final String url = myApplication.getRequestServerUrl()
                    + "/mailmain?intertype=ajax&gzipjson=true&safelogin=true";
            // The loading dialog is hidden on an "Error" reply, after a successful parse or in the
            // catch of a JSONException. A null result leaves it showing.
            Utils.init(myApplication, NetDiskListActivity.this).showCustomDialog(R.string.loading);
            // The root request always asks with pathtype "personal". Each returned folder still
            // carries its own pathtype, and that value is what gets cached.
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("type", "getNetdiskFolderTree");
            params.put("pathtype", "personal");
            params.put("sessionid", myApplication.SESSIONID);

            RequestTask requestTask = new RequestTask(myApplication, url, null, params, new UIcallback() {
                @Override
                public void callback(String result) {
                    try {
                        if (result != null) {
                            // When mtoast is null, an "Error..." reply falls through to the JSON
                            // parse. That parse throws, so the catch redraws the cached root and
                            // hides the dialog.
                            if (result.startsWith("Error") && mtoast != null) {
                                mtoast.setText(R.string.connect_error);
                                mtoast.show();
                                Utils.init(myApplication, NetDiskListActivity.this).hideCustomDialog();
                            } else {
                                JSONObject jsonObject = new JSONObject(result);
                                if (jsonObject != null) {
                                    // getJSONArray throws when "folderList" is missing, so such a
                                    // reply goes straight to the catch, which redraws from the
                                    // cache and hides the dialog.
                                    JSONArray jsonArray = jsonObject.getJSONArray("folderList");
                                    // An empty folderList leaves the list untouched, but the
                                    // cached root is still redrawn at the end.
                                    if (jsonArray != null && jsonArray.length() > 0) {
                                        if (netDiskListViewData != null) {
                                            netDiskListViewData.clear();
                                            for (int i = 0; i < jsonArray.length(); i++) {
                                                JSONObject netdiskfolderJSON = jsonArray.getJSONObject(i);
                                                NetDiskFolder netdiskfolder = new NetDiskFolder();

                                                if (netdiskfolderJSON != null && netdiskfolder != null) {
                                                    // getString throws JSONException when a key is
                                                    // missing. One malformed entry ends the loop in the
                                                    // catch, and the entries before it stay cached.
                                                    String fullid = netdiskfolderJSON.getString("fullid");
                                                    String foldername = netdiskfolderJSON.getString("foldername");
                                                    String fullname = netdiskfolderJSON.getString("fullname");
                                                    String hasChildNodes = netdiskfolderJSON.getString("hasChildNodes");
                                                    String pathtype = netdiskfolderJSON.getString("pathtype");

                                                    if (fullid != null) {
                                                        netdiskfolder.setFullid(fullid);
                                                        // Storing rootParentid as the parent is what lets
                                                        // setNetDiskListViewDate(rootParentid, ...) find
                                                        // these folders again.
                                                        netdiskfolder.setParentfullid(rootParentid);
                                                    }

                                                    if (foldername != null) {
                                                        netdiskfolder.setFoldername(foldername);
                                                    }

                                                    if (fullname != null) {
                                                        netdiskfolder.setFullname(fullname);
                                                    }

                                                    if (hasChildNodes != null) {
                                                        netdiskfolder.setHasChildNodes(hasChildNodes);
                                                    }

                                                    // 此类目录没有
                                                    netdiskfolder.setIsShared("");
                                                    netdiskfolder.setOpen("");

                                                    if (pathtype != null) {
                                                        netdiskfolder.setPathtype(pathtype);
                                                    }

                                                    // 保存值缓存中
                                                    if (pathtype != null && dbService != null) {
                                                        NetDiskFolder cacheNetDiskFolder = dbService
                                                                .getNetDiskFolderByParentfullid(rootParentid, pathtype);
                                                        if (cacheNetDiskFolder == null) {
                                                            dbService.insertNetDiskFolder(netdiskfolder);
                                                        } else if (!cacheNetDiskFolder.equals(netdiskfolder)) {
                                                            dbService.updateNetDiskFolder(netdiskfolder);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    // The list is rebuilt from the cache, not from the reply, so
                                    // freshly written rows and older cached ones are shown alike.
                                    setNetDiskListViewDate(rootParentid, "", rootParentid);
                                    Utils.init(myApplication, NetDiskListActivity.this).hideCustomDialog();
                                }
                            }
                        }
                    } catch (JSONException e) {
                        Log.v("TMAndroid", "EmailComposeActivity", e);
                        // A reply that does not parse still shows the cached root and closes the
                        // dialog.
                        setNetDiskListViewDate(rootParentid, "", rootParentid);
                        Utils.init(myApplication, NetDiskListActivity.this).hideCustomDialog();
                    }
                }
            });
            requestTask.execute();
        }
    }

    /**
     * 获取网盘节点文件夹
     * 
     * @param curpath
     *            路径id,pathtype 网盘类型
     */
    private void getNetDiskChildNode(final String curpath, final String pathtype, final String parentpath) {
        if (curPath != null && pathtype != null) {
            // curPath and curNetDiskType are set before the request so that the parameters below
            // use them. curParentFullid is left for getNetDiskList to set.
            curPath = curpath;
            curNetDiskType = pathtype;
            final String url = myApplication.getRequestServerUrl()
                    + "/mailmain?intertype=ajax&gzipjson=true&safelogin=true";
            // The dialog is hidden on an "Error" reply or ret_code 2. Otherwise it is hidden by
            // the getNetDiskList call that follows, which also runs from the catch.
            Utils.init(myApplication, NetDiskListActivity.this).showCustomDialog(R.string.loading);
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("type", "getNetdiskFolderTree");

            if (curPath != null) {
                params.put("curpath", curPath);
            }

            if (pathtype != null) {
                params.put("pathtype", pathtype);
            }

            params.put("sessionid", myApplication.SESSIONID);
            RequestTask requestTask = new RequestTask(myApplication, url, null, params, new UIcallback() {
                @Override
                public void callback(String result) {
                    try {
                        if (result != null) {
                            if (result.startsWith("Error") && mtoast != null) {
                                mtoast.setText(R.string.connect_error);
                                mtoast.show();
                                Utils.init(myApplication, NetDiskListActivity.this).hideCustomDialog();
                            } else {
                                JSONObject jsonObject = new JSONObject(result);

                                if (jsonObject != null) {
                                    // 判断服务器返回码
                                    if (!jsonObject.isNull("ret_code")) {
                                        int ret_code = jsonObject.getInt("ret_code");
                                        if (ret_code == 2) {
                                            Utils.init(myApplication, NetDiskListActivity.this).hideCustomDialog();
                                            return;
                                        }
                                    }

                                    // getJSONArray throws when "folderList" is missing. The catch
                                    // still goes on to fetch the files.
                                    JSONArray jsonArray = jsonObject.getJSONArray("folderList");
                                    if (jsonArray != null) {
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            JSONObject netdiskfolderJSON = jsonArray.getJSONObject(i);
                                            NetDiskFolder netdiskfolder = new NetDiskFolder();

                                            String fullid = netdiskfolderJSON.getString("fullid");
                                            String foldername = netdiskfolderJSON.getString("foldername");
                                            String fullname = netdiskfolderJSON.getString("fullname");
                                            String hasChildNodes = netdiskfolderJSON.getString("hasChildNodes");
                                            String isShared = netdiskfolderJSON.getString("isShared");
                                            String open = netdiskfolderJSON.getString("open");
                                            // This local shadows the method's pathtype parameter
                                            // inside the loop only. Each folder is cached with its
                                            // own type, while the call after the loop passes the
                                            // parameter.
                                            String pathtype = netdiskfolderJSON.getString("pathtype");

                                            if (fullid != null) {
                                                netdiskfolder.setFullid(fullid);
                                                // The folder that was asked for, even if the user
                                                // has moved on since.
                                                netdiskfolder.setParentfullid(curpath);
                                            }

                                            if (foldername != null) {
                                                netdiskfolder.setFoldername(foldername);
                                            }

                                            if (fullname != null) {
                                                netdiskfolder.setFullname(fullname);
                                            }

                                            if (hasChildNodes != null) {
                                                netdiskfolder.setHasChildNodes(hasChildNodes);
                                            }

                                            if (isShared != null) {
                                                netdiskfolder.setIsShared(isShared);
                                            }

                                            if (open != null) {
                                                netdiskfolder.setOpen(open);
                                            }

                                            if (pathtype != null) {
                                                netdiskfolder.setPathtype(pathtype);
                                            }

                                            // The cache is keyed by fullid: a new folder is
                                            // inserted and an existing one is always overwritten,
                                            // with no equality check like the root's.
                                            if (fullid != null && dbService != null) {
                                                // 保存值缓存中
                                                if (dbService.getNetDiskFolderByFullid(fullid) == null) {
                                                    dbService.insertNetDiskFolder(netdiskfolder);
                                                } else {
                                                    dbService.updateNetDiskFolder(netdiskfolder);
                                                }
                                            }
                                        }

                                        // Runs only after every subfolder has been written, so the
                                        // redraw inside getNetDiskList sees subfolders and files
                                        // together.
                                        getNetDiskList(curpath, pathtype, parentpath);
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        Log.v("TMAndroid", "EmailComposeActivity", e);
                        // A subfolder reply that does not parse still leads to the file request,
                        // which hides the dialog and redraws.
                        getNetDiskList(curpath, pathtype, parentpath);
                    }
                }
            });
            requestTask.execute();
        }
    }

    /**
     * 获取列表数据
     * 
     * @param curpath
     *            路径id.netdisktype网盘类型,parentpathname父文件夹的路径全id
     */
    private void getNetDiskList(final String curpath, final String netdisktype, final String parentpathname) {
        // Setting the three fields here means a back press made before the reply arrives already
        // treats parentpathname as the level above.
        if (curpath != null && netdisktype != null) {
            curPath = curpath;
            curParentFullid = parentpathname;
            curNetDiskType = netdisktype;

            final String url = myApplication.getRequestServerUrl()
                    + "/mailmain?intertype=ajax&gzipjson=true&safelogin=true";

            // No loading dialog is shown here: getNetDiskChildNode has already shown one, and
            // onItemClick shows one before its direct call.
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("type", "getfilelist");

            if (curPath != null) {
                params.put("curpath", curPath);
            }

            if (netdisktype != null) {
                // The file request names the type "netdisktype", while the folder request names it
                // "pathtype".
                params.put("netdisktype", netdisktype);
            }

            params.put("sessionid", myApplication.SESSIONID);
            RequestTask requestTask = new RequestTask(myApplication, url, null, params, new UIcallback() {
                @Override
                public void callback(String result) {
                    try {
                        if (result != null) {
                            if (result.startsWith("Error") && mtoast != null) {
                                mtoast.setText(R.string.connect_error);
                                mtoast.show();
                                Utils.init(myApplication, NetDiskListActivity.this).hideCustomDialog();
                            } else {
                                JSONObject jsonObject = new JSONObject(result);

                                if (jsonObject != null) {
                                    // 判断服务器返回码
                                    if (!jsonObject.isNull("ret_code")) {
                                        int ret_code = jsonObject.getInt("ret_code");
                                        if (ret_code == 2) {
                                            Utils.init(myApplication, NetDiskListActivity.this).hideCustomDialog();
                                            return;
                                        }
                                    }

                                    // A missing "files" key throws, and the catch below then only
                                    // logs.
                                    JSONArray jsonArray = jsonObject.getJSONArray("files");
                                    if (jsonArray != null) {
                                        // The dialog is hidden as soon as the file array is read,
                                        // before the cache writes.
                                        Utils.init(myApplication, NetDiskListActivity.this).hideCustomDialog();
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            JSONObject netdiskJSON = jsonArray.getJSONObject(i);
                                            NetDisk netdisk = new NetDisk();

                                            // The server's "id" is stored as the file id and used
                                            // as the cache key.
                                            String fullid = netdiskJSON.getString("id");
                                            String name = netdiskJSON.getString("name");
                                            String curpathname = netdiskJSON.getString("curpathname");
                                            // This local and the netdisktype below shadow the
                                            // method parameters only inside the loop. After the
                                            // loop, the parameters are in scope again.
                                            String curpath = netdiskJSON.getString("curpath");
                                            String desc = netdiskJSON.getString("desc");
                                            String length = netdiskJSON.getString("length");
                                            String modifytime = netdiskJSON.getString("modifytime");
                                            String netdisktype = netdiskJSON.getString("netdisktype");
                                            String openUrl = netdiskJSON.getString("openUrl");
                                            String share = netdiskJSON.getString("share");

                                            if (fullid != null) {
                                                netdisk.setId(fullid);
                                            }

                                            // Name and length are stored only as a pair.
                                            if (name != null && length != null) {
                                                netdisk.setName(name);
                                                netdisk.setLength(length);
                                            }

                                            if (curpathname != null) {
                                                netdisk.setCurpathname(curpathname);
                                            }

                                            if (curpath != null) {
                                                netdisk.setCurpath(curpath);
                                            }

                                            if (desc != null) {
                                                netdisk.setDesc(desc);
                                            }

                                            if (modifytime != null) {
                                                netdisk.setModifytime(modifytime);
                                            }

                                            if (netdisktype != null) {
                                                netdisk.setNetdisktype(netdisktype);
                                            }

                                            if (openUrl != null) {
                                                netdisk.setOpenUrl(openUrl);
                                            }

                                            if (share != null) {
                                                netdisk.setShare(share);
                                            }

                                            // 保存值缓存中
                                            if (fullid != null && dbService != null) {
                                                // Inserts a new file and overwrites an existing one,
                                                // matching the folder cache.
                                                if (dbService.getNetDiskByFullid(fullid) == null) {
                                                    dbService.insertNetDisk(netdisk);
                                                } else {
                                                    dbService.updateNetDisk(netdisk);
                                                }
                                            }
                                        }
                                    }

                                    Utils.init(myApplication, NetDiskListActivity.this).hideCustomDialog();
                                    // Uses the field curPath, which still holds the value set at
                                    // the start of this method unless a later navigation has
                                    // replaced it. The type and parent come from this call's
                                    // parameters.
                                    setNetDiskListViewDate(curPath, netdisktype, parentpathname);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // On a parse error the list is not redrawn from this reply.
                        Log.v("TMAndroid", "EmailComposeActivity", e);
                    }
                }
            });
            requestTask.execute();
        }
    }

    /**
     * 更新数据
     * 
     * @param fullid
     *            路径全id,pathtype 网盘类型
     * 
     */
    private void setNetDiskListViewDate(String fullid, String pathtype, String parentpath) {
        // With any null argument the call does nothing, and the navigation fields keep their old
        // values.
        if (fullid != null && pathtype != null && parentpath != null) {
            // The navigation fields are updated even when the list or database field is null, so
            // the back button stays consistent with the level last requested.
            curPath = fullid;
            curParentFullid = parentpath;
            curNetDiskType = pathtype;

            if (netDiskListViewData != null && dbService != null) {
                netDiskListViewData.clear();

                // Cached subfolders whose parent is fullid are added first and the files stored
                // under fullid after them, so folders appear above files.
                List<NetDiskFolder> netdiskfolders = dbService.getNetDiskFolderListByParentfullid(fullid, pathtype);
                if (netdiskfolders != null) {
                    netDiskListViewData.addAll(netdiskfolders);
                }
                List<NetDisk> netdisks = dbService.getNetDiskListByFullid(fullid, pathtype);
                if (netdisks != null) {
                    netDiskListViewData.addAll(netdisks);
                }
                // getAdapter is null during the first call from onCreate; every later call
                // notifies the shared adapter.
                if (netDiskListView.getAdapter() != null) {
                    ((NetDiskBaseAdapter) netDiskListView.getAdapter()).notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (netDiskListViewData != null) {
            // position indexes the shared list directly, which matches the adapter's order.
            NetDiskBase netDiskBase = netDiskListViewData.get(position);
            if (netDiskBase != null) {
                if (netDiskBase instanceof NetDisk) {
                    NetDisk netDisk = (NetDisk) netDiskBase;
                    // Plain concatenation never yields null: curpath "/docs" and id "f1" give
                    // "/docs/f1". Only pathtype and filename can fail the check below.
                    String filePath = netDisk.getCurpath() + "/" + netDisk.getId();
                    String pathtype = netDisk.getNetdisktype();
                    String openurl = netDisk.getOpenUrl();
                    String curpath = netDisk.getCurpath();

                    String filename = netDisk.getName();
                    if (filePath != null && pathtype != null && filename != null) {
                        // Picker mode hands the file id back to the caller.
                        if (netdiskTitle != null) {
                            String useraccount = "";
                            Intent data = new Intent();
                            data.putExtra("filename", filename);

                            // The prefix depends on the type: the login account for "personal",
                            // and the literal word for "domain" and "public". For "share" it is
                            // the second segment of curpath: "/u1/docs" splits to ["", "u1",
                            // "docs"], giving "u1". Any other type leaves it empty.
                            if (pathtype.equals("personal")) {
                                useraccount = myApplication.currentLoginAccount;
                            } else if (pathtype.equals("domain")) {
                                useraccount = "domain";
                            } else if (pathtype.equals("public")) {
                                useraccount = "public";
                            } else if (pathtype.equals("share")) {
                                if (curpath != null) {
                                    String[] temp = curpath.split("/");
                                    if (temp.length > 1) {
                                        useraccount = temp[1];
                                    }

                                }
                            }

                            // For example, type "domain" with curpath "/docs" and id "f1" yields
                            // "domain//docs/f1".
                            data.putExtra("netdisk_id", useraccount + "/" + filePath);
                            setResult(Activity.RESULT_OK, data);
                            finish();
                        } else {
                            if (openurl != null) {
                                String url = myApplication.getRequestServerUrl() + "/" + openurl;
                                // Browse mode downloads the file through the inherited
                                // fileDownload, using the server address joined to openUrl.
                                fileDownload(url, filename, null);
                            }
                        }
                    }
                } else {
                    // setNetDiskListViewDate fills the list only with NetDisk and NetDiskFolder
                    // items, so any non-file is a folder.
                    NetDiskFolder netDiskFolder = (NetDiskFolder) netDiskBase;
                    String fullid = netDiskFolder.getFullid();
                    String pathtype = netDiskFolder.getPathtype();
                    String parentfullid = netDiskFolder.getParentfullid();

                    if (parentfullid != null) {
                        if (parentidList != null) {
                            // The tapped folder's parent is the level on screen; pushing it lets
                            // the back button return here.
                            parentidList.add(parentfullid);
                            Log.v("parentidList", parentidList.toString());
                        }

                        // Offline, only the cached contents of the folder are shown.
                        if (!checkNetwork()) {
                            curPath = fullid;
                            curParentFullid = parentfullid;
                            setNetDiskListViewDate(fullid, pathtype, parentfullid);
                        } else {
                            // The cached contents appear at once, and the requests below refresh
                            // them.
                            setNetDiskListViewDate(fullid, pathtype, parentfullid);
                            String hasChildNodes = netDiskFolder.getHasChildNodes();
                            if (hasChildNodes != null) {
                                if (hasChildNodes.equals("true")) {
                                    // The folder reports subfolders, so they are fetched first and
                                    // the files after them.
                                    getNetDiskChildNode(fullid, pathtype, parentfullid);
                                } else if (hasChildNodes.equals("false")) {
                                    // getNetDiskList shows no dialog itself, so it is shown here.
                                    // A hasChildNodes value other than "true" or "false" makes no
                                    // request.
                                    Utils.init(myApplication, NetDiskListActivity.this)
                                            .showCustomDialog(R.string.loading);
                                    getNetDiskList(fullid, pathtype, parentfullid);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 列表的Adapter
     * 
     */
    class NetDiskBaseAdapter extends ArrayAdapter<NetDiskBase> {
        private LayoutInflater mInflater = null;

        public NetDiskBaseAdapter(Context context, ArrayList<NetDiskBase> list) {
            // The layout and text id are passed to ArrayAdapter, but getView below builds every
            // row itself.
            super(context, R.layout.netdisk_list_item, R.id.netdisk_name, list);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // New rows are inflated and their child views cached in a ViewHolder tag. Recycled
            // rows reuse that tag, so findViewById runs once per row view.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.netdisk_list_item, null);
                holder = new ViewHolder();
                holder.tvnetdiskname = (TextView) convertView.findViewById(R.id.netdisk_name);
                holder.ivnetdisk = (ImageView) convertView.findViewById(R.id.netdisk_image);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            NetDiskBase netDiskBase = getItem(position);
            if (netDiskBase != null) {
                convertView.setBackgroundResource(R.drawable.item_selector);
                String netDiskName = null;
                int drawableresource = 0;
                if (netDiskBase instanceof NetDisk) {
                    NetDisk netDisk = (NetDisk) netDiskBase;
                    netDiskName = netDisk.getName();
                    if (netDiskName != null) {
                        // The file icon is chosen from the file name. With a null name the
                        // resource stays 0, and setBackgroundResource(0) clears the icon.
                        drawableresource = Utils.showofficefile(netDiskName);
                    }
                } else {
                    NetDiskFolder netDiskFolder = (NetDiskFolder) netDiskBase;
                    netDiskName = netDiskFolder.getFoldername();
                    // Every folder uses the same folder icon.
                    drawableresource = R.drawable.netdiskfolder;
                }

                holder.ivnetdisk.setBackgroundResource(drawableresource);
                holder.tvnetdiskname.setText(netDiskName);
            }

            return convertView;
        }

    }

    /**
     * Holds a row's icon and name views so that recycled rows can skip the lookups.
     */
    static class ViewHolder {
        ImageView ivnetdisk = null;
        TextView tvnetdiskname = null;
    }
}

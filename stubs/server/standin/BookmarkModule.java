/*
 * Stand-in for the mail server, which can't be had here (a part of StandInServer): its
 * bookmarks, as the app calls them.
 */
package standin;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.StandInServer.Req;

/**
 * The bookmark part of the stand-in. data.json "bookmarks" holds per account folders[] {folderid,
 * foldername, pid} under the root folder "1" (not stored) and items[] {id, folderid, name, content
 * (the URL), createdate}.
 */
class BookmarkModule {

	static final String ROOT = "1";
	private final StandInServer server;
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	BookmarkModule(StandInServer server) {
		this.server = server;
		server.on("getBookmarkChildNode", this::getBookmarkChildNode);
		server.on("getBookmarkList", this::getBookmarkList);
		server.on("addBookmarkNode", this::addBookmarkNode);
		server.on("addBookmark", this::addBookmark);
		server.on("deleteBookmark", this::deleteBookmark);
		server.on("deleteBookmarkNode", this::deleteBookmarkNode);
	}

	/** The account's folders[] or items[], created empty when missing. */
	private JSONArray list(Req r, String key) throws JSONException {
		JSONObject all = server.data.optJSONObject("bookmarks");
		if (all == null) {
			server.data.put("bookmarks", all = new JSONObject());
		}
		JSONObject mine = all.optJSONObject(r.session.account);
		if (mine == null) {
			all.put(r.session.account, mine = new JSONObject());
		}
		if (mine.optJSONArray(key) == null) {
			mine.put(key, new JSONArray());
		}
		return mine.getJSONArray(key);
	}

	private static int indexOf(JSONArray a, String key, String value) throws JSONException {
		for (int i = 0; i < a.length(); i++) {
			if (a.getJSONObject(i).getString(key).equals(value)) {
				return i;
			}
		}
		return -1;
	}

	private static boolean hasChild(JSONArray folders, String folderid) throws JSONException {
		return indexOf(folders, "pid", folderid) >= 0;
	}

	/** The next free number over the ids (without prefix) of a list. */
	private static int next(JSONArray a, String key, String prefix, int min) throws JSONException {
		int n = min;
		for (int i = 0; i < a.length(); i++) {
			String id = a.getJSONObject(i).getString(key);
			if (id.startsWith(prefix) && id.substring(prefix.length()).matches("\\d+")) {
				n = Math.max(n, Integer.parseInt(id.substring(prefix.length())) + 1);
			}
		}
		return n;
	}

	/** type=getBookmarkChildNode, folderid: treeNodes[] {folderid, foldername, hasChildNodes, moveflag, pid}. */
	private JSONObject getBookmarkChildNode(Req r) throws JSONException {
		String pid = r.opt("folderid", ROOT);
		JSONArray folders = list(r, "folders");
		JSONArray nodes = new JSONArray();
		for (int i = 0; i < folders.length(); i++) {
			JSONObject f = folders.getJSONObject(i);
			if (f.getString("pid").equals(pid)) {
				nodes.put(new JSONObject().put("folderid", f.getString("folderid")).put("foldername", f.getString("foldername"))
						.put("hasChildNodes", String.valueOf(hasChild(folders, f.getString("folderid")))).put("moveflag", "true")
						.put("pid", pid));
			}
		}
		return StandInServer.ret(0, null).put("treeNodes", nodes);
	}

	/** type=getBookmarkList, id (a folder): files[] {id, name, createdate, content}. */
	private JSONObject getBookmarkList(Req r) throws JSONException {
		String folderid = r.opt("id", ROOT);
		JSONArray items = list(r, "items");
		JSONArray files = new JSONArray();
		for (int i = 0; i < items.length(); i++) {
			JSONObject b = items.getJSONObject(i);
			if (b.getString("folderid").equals(folderid)) {
				files.put(new JSONObject().put("id", b.getString("id")).put("name", b.getString("name"))
						.put("createdate", b.optString("createdate")).put("content", b.optString("content")));
			}
		}
		return StandInServer.ret(0, null).put("files", files);
	}

	private boolean folderExists(Req r, String folderid) throws JSONException {
		return folderid.equals(ROOT) || indexOf(list(r, "folders"), "folderid", folderid) >= 0;
	}

	/** type=addBookmarkNode, name, id (the parent folder). */
	private JSONObject addBookmarkNode(Req r) throws JSONException {
		String name = r.opt("name", "").trim(), pid = r.opt("id", ROOT);
		if (name.length() == 0) {
			return StandInServer.ret(1, "The folder name is empty");
		}
		if (!folderExists(r, pid)) {
			return StandInServer.ret(1, "The parent folder does not exist");
		}
		JSONArray folders = list(r, "folders");
		folders.put(new JSONObject().put("folderid", String.valueOf(next(folders, "folderid", "", 2))).put("foldername", name)
				.put("pid", pid));
		return StandInServer.ret(0, "Folder added");
	}

	/**
	 * type=addBookmark, mSubtype, id, bookmarktreeid (the folder), mBookMarkName, bookmarkcontent:
	 * a new bookmark, or a change of the bookmark id names.
	 */
	private JSONObject addBookmark(Req r) throws JSONException {
		String name = r.opt("mBookMarkName", "").trim(), folderid = r.opt("bookmarktreeid", ROOT);
		if (name.length() == 0) {
			return StandInServer.ret(1, "The bookmark name is empty");
		}
		if (!folderExists(r, folderid)) {
			return StandInServer.ret(1, "The folder does not exist");
		}
		JSONArray items = list(r, "items");
		int at = indexOf(items, "id", r.opt("id", ""));
		if (at >= 0) {
			items.getJSONObject(at).put("name", name).put("content", r.opt("bookmarkcontent", "")).put("folderid", folderid);
			return StandInServer.ret(0, "Bookmark saved");
		}
		items.put(new JSONObject().put("id", "b" + next(items, "id", "b", 1)).put("folderid", folderid).put("name", name)
				.put("content", r.opt("bookmarkcontent", "")).put("createdate", dateFormat.format(new Date())));
		return StandInServer.ret(0, "Bookmark added");
	}

	/** type=deleteBookmark, ids (comma separated). */
	private JSONObject deleteBookmark(Req r) throws JSONException {
		JSONArray items = list(r, "items");
		for (String id : r.opt("ids", "").split(",")) {
			if (indexOf(items, "id", id.trim()) < 0) {
				return StandInServer.ret(1, "The bookmark does not exist");
			}
		}
		for (String id : r.opt("ids", "").split(",")) {
			items.remove(indexOf(items, "id", id.trim()));
		}
		return StandInServer.ret(0, "Bookmark deleted");
	}

	/** type=deleteBookmarkNode, id: the folder with its subfolders and their bookmarks. */
	private JSONObject deleteBookmarkNode(Req r) throws JSONException {
		String id = r.opt("id", "");
		if (id.equals(ROOT)) {
			return StandInServer.ret(1, "This folder cannot be deleted");
		}
		JSONArray folders = list(r, "folders");
		if (indexOf(folders, "folderid", id) < 0) {
			return StandInServer.ret(1, "The folder does not exist");
		}
		remove(folders, list(r, "items"), id);
		return StandInServer.ret(0, "Folder deleted");
	}

	/** Removes a folder, its subfolders and the bookmarks in them. */
	private static void remove(JSONArray folders, JSONArray items, String id) throws JSONException {
		folders.remove(indexOf(folders, "folderid", id));
		int at;
		while ((at = indexOf(folders, "pid", id)) >= 0) {
			remove(folders, items, folders.getJSONObject(at).getString("folderid"));
		}
		while ((at = indexOf(items, "folderid", id)) >= 0) {
			items.remove(at);
		}
	}
}

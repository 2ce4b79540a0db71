/*
 * Stand-in for the mail server, which can't be had here (a part of StandInServer): its
 * net disk, as the app calls it.
 */
package standin;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.StandInServer.Reply;
import standin.StandInServer.Req;

/**
 * The net-disk part of the stand-in. data.json "netdisk" holds one disk per path type (e.g.
 * "personal"): {name, folders[] {fullid, foldername, parent (a fullid, "/" is the disk's top)},
 * files[] {id, name, curpath (a folder fullid), desc, modifytime, text}}. Folder fullids and file
 * ids are unique over all disks.
 */
class NetDiskModule {

	private final StandInServer server;

	NetDiskModule(StandInServer server) {
		this.server = server;
		server.on("getNetdiskFolderTree", this::getNetdiskFolderTree);
		server.on("getfilelist", this::getFileList);
	}

	private JSONObject disk(String pathtype) throws JSONException {
		return server.data.getJSONObject("netdisk").optJSONObject(pathtype);
	}

	private static JSONArray array(JSONObject disk, String key) {
		JSONArray a = disk.optJSONArray(key);
		return a == null ? new JSONArray() : a;
	}

	private static JSONObject folder(JSONObject disk, String fullid) throws JSONException {
		JSONArray folders = array(disk, "folders");
		for (int i = 0; i < folders.length(); i++) {
			if (folders.getJSONObject(i).getString("fullid").equals(fullid)) {
				return folders.getJSONObject(i);
			}
		}
		return null;
	}

	/** The folder's path of names, e.g. "/Documents/Reports"; the top is the disk's name. */
	private static String fullname(JSONObject disk, String fullid) throws JSONException {
		JSONObject f = folder(disk, fullid);
		if (f == null) {
			return disk.getString("name");
		}
		String parent = f.getString("parent");
		return (parent.equals("/") ? "" : fullname(disk, parent)) + "/" + f.getString("foldername");
	}

	private static boolean hasChildren(JSONObject disk, String fullid) throws JSONException {
		JSONArray folders = array(disk, "folders");
		for (int i = 0; i < folders.length(); i++) {
			if (folders.getJSONObject(i).getString("parent").equals(fullid)) {
				return true;
			}
		}
		return false;
	}

	private static JSONObject node(JSONObject disk, String pathtype, String fullid, String name) throws JSONException {
		return new JSONObject().put("fullid", fullid).put("foldername", name).put("fullname", fullname(disk, fullid))
				.put("hasChildNodes", String.valueOf(hasChildren(disk, fullid))).put("isShared", "false").put("open", "true")
				.put("pathtype", pathtype);
	}

	/**
	 * type=getNetdiskFolderTree, pathtype[, curpath]: without curpath the disk's top folder "/",
	 * with it the folders in curpath; folderList[] {fullid, foldername, fullname, hasChildNodes,
	 * isShared, open, pathtype}.
	 */
	private JSONObject getNetdiskFolderTree(Req r) throws JSONException {
		String pathtype = r.opt("pathtype", "personal");
		JSONObject disk = disk(pathtype);
		JSONArray list = new JSONArray();
		if (disk == null) {
			return StandInServer.ret(1, "No such net disk: " + pathtype).put("folderList", list);
		}
		String curpath = r.get("curpath");
		if (curpath == null) {
			list.put(node(disk, pathtype, "/", disk.getString("name")));
		} else {
			JSONArray folders = array(disk, "folders");
			for (int i = 0; i < folders.length(); i++) {
				JSONObject f = folders.getJSONObject(i);
				if (f.getString("parent").equals(curpath)) {
					list.put(node(disk, pathtype, f.getString("fullid"), f.getString("foldername")));
				}
			}
		}
		return StandInServer.ret(0, null).put("folderList", list);
	}

	/**
	 * type=getfilelist, curpath, netdisktype: files[] {id, name, curpathname, curpath, desc,
	 * length, modifytime, netdisktype, openUrl, share}; openUrl is relative to the server URL.
	 */
	private JSONObject getFileList(Req r) throws Exception {
		String pathtype = r.opt("netdisktype", "personal");
		String curpath = r.opt("curpath", "/");
		JSONObject disk = disk(pathtype);
		JSONArray list = new JSONArray();
		if (disk == null) {
			return StandInServer.ret(1, "No such net disk: " + pathtype).put("files", list);
		}
		JSONArray files = array(disk, "files");
		for (int i = 0; i < files.length(); i++) {
			JSONObject f = files.getJSONObject(i);
			if (f.getString("curpath").equals(curpath)) {
				String openUrl = "viewfile/" + URLEncoder.encode(f.getString("name"), "UTF-8") + "?type=netdisk&netdisktype="
						+ pathtype + "&id=" + URLEncoder.encode(f.getString("id"), "UTF-8") + "&sessionid=" + r.session.id;
				list.put(new JSONObject().put("id", f.getString("id")).put("name", f.getString("name"))
						.put("curpathname", fullname(disk, curpath)).put("curpath", curpath).put("desc", f.optString("desc"))
						.put("length", String.valueOf(f.optString("text").getBytes(StandardCharsets.UTF_8).length))
						.put("modifytime", f.optString("modifytime")).put("netdisktype", pathtype).put("openUrl", openUrl)
						.put("share", "false"));
			}
		}
		return StandInServer.ret(0, null).put("files", list);
	}

	/** GET viewfile/<name>?type=netdisk&netdisktype&id: the file's bytes. */
	Reply viewFile(Req r, String name) throws JSONException {
		JSONObject disk = disk(r.opt("netdisktype", "personal"));
		JSONArray files = disk == null ? new JSONArray() : array(disk, "files");
		for (int i = 0; i < files.length(); i++) {
			JSONObject f = files.getJSONObject(i);
			if (f.getString("id").equals(r.get("id")) && f.getString("name").equals(name)) {
				Reply reply = new Reply(200, "application/octet-stream", f.optString("text").getBytes(StandardCharsets.UTF_8));
				reply.disposition = "attachment; filename=\"" + name + "\"";
				return reply;
			}
		}
		return StandInServer.text(404, "text/plain", "no such file");
	}
}

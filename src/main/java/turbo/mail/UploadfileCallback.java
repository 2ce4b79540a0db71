package turbo.mail;

/**
 * Called once every chosen file has been uploaded.
 */
public interface UploadfileCallback
{
	/**
	 * UploadTask calls this from onPostExecute on the main thread, only after every file
	 * succeeded.
	 */
	public void callback();
}

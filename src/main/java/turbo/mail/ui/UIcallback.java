/*
 * Callback that receives a single message string.
 */
package turbo.mail.ui;

public interface UIcallback
{
	public void callback(String msg);
}

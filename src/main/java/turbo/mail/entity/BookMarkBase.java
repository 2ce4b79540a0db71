/*
 * Empty base type shared by bookmark entries; it holds no state.
 */
package turbo.mail.entity;

public class BookMarkBase
{
    public BookMarkBase()
    {
    }
}

/*
 * Base type for address entries, carrying a type tag that starts empty.
 */
package turbo.mail.entity;

public class AddressBase
{
    public String type = "";
        
    public AddressBase()
    {
    }
    
}

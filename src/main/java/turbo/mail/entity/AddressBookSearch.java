/*
 * Holds a name and an email as strings that default to "" and are stored by the setters without
 * checks.
 */
package turbo.mail.entity;

/**
 * Name and email pair offered when completing addresses (addressbooksearch_table).
 */
public class AddressBookSearch
{
    private String name = "";
    private String email = "";
    
    public String getName()
    {
        return name;
    }
    
    public void setName(String name)
    {
        this.name = name;
    }
    
    public String getEmail()
    {
        return email;
    }
    
    public void setEmail(String email)
    {
        this.email = email;
    }
    
}

/*
 * Holds a contact as four string fields that default to "" and are stored by the setters without
 * checks.
 */
package turbo.mail.entity;

/**
 * Frequently used contact returned by the server (commoncontact_table).
 */
public class CommonContact
{
    private String email = "";
    private String name = "";
    /**
     * Kept as text; nothing here parses it as a time.
     */
    private String contact_time = "";
    /**
     * Kept as a string, so callers parse it before any numeric use.
     */
    private String number = "";
    
    public String getEmail()
    {
        return email;
    }
    
    public void setEmail(String email)
    {
        this.email = email;
    }
    
    public String getName()
    {
        return name;
    }
    
    public void setName(String name)
    {
        this.name = name;
    }
    
    public String getContact_time()
    {
        return contact_time;
    }
    
    public void setContact_time(String contact_time)
    {
        this.contact_time = contact_time;
    }
    
    public String getNumber()
    {
        return number;
    }
    
    public void setNumber(String number)
    {
        this.number = number;
    }
    
}

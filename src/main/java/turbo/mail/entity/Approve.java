/*
 * Adds a mail flag and an approval date to TMessage, matching the mailFlag and approvedate columns
 * of approve_table.
 */
package turbo.mail.entity;

public class Approve extends TMessage
{
    private String mailFlag = "";
    private String approveDate = "";
        
    public String getMailFlag()
    {
        return mailFlag;
    }
    
    public void setMailFlag(String mailFlag)
    {
        this.mailFlag = mailFlag;
    }
    
    public String getApproveDate()
    {
        return approveDate;
    }
    
    public void setApproveDate(String approveDate)
    {
        this.approveDate = approveDate;
    }
    
}

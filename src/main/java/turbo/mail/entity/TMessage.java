/*
 * Holds one mail message: header fields, the body with its type and encoding, size, date, flags,
 * and attachment data both as stored text and as an in-memory list of Attachment objects.
 */
package turbo.mail.entity;

import java.util.ArrayList;

/**
 * Mail message, fields in the column order of message_table; also the base of Approve.
 */
public class TMessage
{
    private String id = "";
    private String mbtype = "";
    /**
     * Sender and recipient fields are plain strings; nothing here splits or validates the
     * addresses they hold.
     */
    private String tfrom = "";
    private String tto = "";
    private String cc = "";
    private String bcc = "";
    private String subject = "";
    private String content = "";
    /**
     * The content type and encoding are stored beside the body but never applied to it, so the
     * body is kept exactly as set.
     */
    private String contenttype = "";
    private String contentencode = "";
    /**
     * Size and date are text, so sorting by them compares strings unless the caller parses them
     * first.
     */
    private String size = "";
    private String messagedate = "";
    /**
     * "0" unread, "1" read.
     */
    private String readFlag = "";
    /**
     * hasattach is set separately from attachString, so the two can disagree unless both are
     * updated.
     */
    private String hasattach = "";
    /**
     * JSON array text describing the attachments.
     */
    private String attachString = "";
    /**
     * msgtid is a second identifier next to id, and both default to empty.
     */
    private String msgtid = "";
    /**
     * Not stored; only handed on to the compose screen with the message.
     */
    private ArrayList<Attachment> attachments;
    
    /**
     * Returns null until setAttachments is called, because this field alone has no default value.
     */
    public ArrayList<Attachment> getAttachments()
    {
        return attachments;
    }
    
    /**
     * Stores the list reference it is given without copying it, so later changes to that list show
     * through getAttachments.
     */
    public void setAttachments(ArrayList<Attachment> attachments)
    {
        this.attachments = attachments;
    }
    
    public String getId()
    {
        return id;
    }
    
    public void setId(String id)
    {
        this.id = id;
    }
    
    public String getMbtype()
    {
        return mbtype;
    }
    
    public void setMbtype(String mbtype)
    {
        this.mbtype = mbtype;
    }
    
    public String getTfrom()
    {
        return tfrom;
    }
    
    public void setTfrom(String tfrom)
    {
        this.tfrom = tfrom;
    }
    
    public String getTto()
    {
        return tto;
    }
    
    public void setTto(String tto)
    {
        this.tto = tto;
    }
    
    public String getCc()
    {
        return cc;
    }
    
    public void setCc(String cc)
    {
        this.cc = cc;
    }
    
    public String getBcc()
    {
        return bcc;
    }
    
    public void setBcc(String bcc)
    {
        this.bcc = bcc;
    }
    
    public String getSubject()
    {
        return subject;
    }
    
    public void setSubject(String subject)
    {
        this.subject = subject;
    }
    
    public String getContent()
    {
        return content;
    }
    
    public void setContent(String content)
    {
        this.content = content;
    }
    
    public String getContenttype()
    {
        return contenttype;
    }
    
    public void setContenttype(String contenttype)
    {
        this.contenttype = contenttype;
    }
    
    public String getContentencode()
    {
        return contentencode;
    }
    
    public void setContentencode(String contentencode)
    {
        this.contentencode = contentencode;
    }
    
    public String getSize()
    {
        return size;
    }
    
    public void setSize(String size)
    {
        this.size = size;
    }
    
    public String getMessagedate()
    {
        return messagedate;
    }
    
    public void setMessagedate(String messagedate)
    {
        this.messagedate = messagedate;
    }
    
    public String getReadFlag()
    {
        return readFlag;
    }
    
    public void setReadFlag(String readFlag)
    {
        this.readFlag = readFlag;
    }
    
    public String getHasattach()
    {
        return hasattach;
    }
    
    public void setHasattach(String hasattach)
    {
        this.hasattach = hasattach;
    }
    
    public String getAttachString()
    {
        return attachString;
    }
    
    public void setAttachString(String attachString)
    {
        this.attachString = attachString;
    }
    
    public String getMsgtid()
    {
        return msgtid;
    }
    
    public void setMsgtid(String msgtid)
    {
        this.msgtid = msgtid;
    }
    
}

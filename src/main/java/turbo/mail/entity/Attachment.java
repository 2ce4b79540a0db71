/*
 * Describes one attachment entry, which is a regular file, a folder or a back entry, told apart by
 * attachMentType. It is filled from a map of named values, from a File, or field by field, and it
 * travels between Android components as a Parcelable. The parcel carries names, paths, size,
 * thumbnail path and type, but neither contentType nor the input stream. equals and hashCode use
 * the same three fields (file name, local path and type), so entries match consistently in
 * hash-based collections. It also picks a default icon, recognises pictures by name and formats
 * sizes for display.
 */
package turbo.mail.entity;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Map;

import turbo.mail.R;
import turbo.mail.util.Utils;

public class Attachment implements Parcelable
{
    public static final Parcelable.Creator<Attachment> CREATOR = new Parcelable.Creator<Attachment>()
    {
        
        @Override
        public Attachment[] newArray(int length)
        {
            return new Attachment[length];
        }
        
        @Override
        public Attachment createFromParcel(Parcel source)
        {
            // Reads values in exactly the order writeToParcel writes them, so adding or moving a
            // field means changing both methods together. contentType and the stream are not read,
            // so the copy has the default content type and a null stream.
            Attachment at = new Attachment();
            at.setFieldname(source.readString());
            at.setFileExtention(source.readString());
            at.setFileInLocalUrl(source.readString());
            at.setFileName(source.readString());
            at.setRealFileName(source.readString());
            at.setRealFileNameEncoded(source.readString());
            at.setFileSize(source.readLong());
            at.setThumbnailImagePath(source.readString());
            at.setAttachMentType((Type)source.readSerializable());
            return at;
        }
    };
    /**
     * Optional stream for the content; it is neither compared nor parcelled.
     */
    private InputStream in;
    private String fileExtention = "";
    private String fieldname = "";
    private String fileName = "";
    private String thumbnailImagePath = "";
    private String realFileName = "";
    private String realFileNameEncoded = "";
    private Long fileSize = 0L;
    private String fileInLocalUrl = "";
    /**
     * Defaults to FOLDER; only a File that is a regular file switches it to FILE, either in the
     * map constructor or in setFile.
     */
    private Type attachMentType = Type.FOLDER;
    private String contentType = "application/octet-stream";
    
    public Attachment()
    {
        super();
    }
    
    /**
     * Reads the keys fileName, fileExtention, fieldname, realFileName, realFileNameEncoded, file,
     * fileInLocalUrl, fileSize and thumbnailImage. Missing string keys become empty strings, and a
     * null map leaves every default in place.
     */
    public Attachment(Map map)
    {
        super();
        if (map != null)
        {
            this.fileName = map.get("fileName") == null ? "" : (String)map.get("fileName");
            this.fileExtention = map.get("fileExtention") == null ? "" : (String)map.get("fileExtention");
            this.fieldname = map.get("fieldname") == null ? "" : (String)(map.get("fieldname"));
            this.realFileName = map.get("realFileName") == null ? "" : (String)(map.get("realFileName"));
            this.realFileNameEncoded = map.get("realFileNameEncoded") == null ? "" : (String)(map.get("realFileNameEncoded"));
            
            // A File under the file key wins over fileInLocalUrl and fileSize: path and size come
            // from the file itself, while the name still comes from the fileName key.
            File file = (File)map.get("file");
            if (file != null)
            {
                this.fileInLocalUrl = file.getAbsolutePath();
                this.fileSize = file.length();
                // A directory or a missing path keeps the type at FOLDER.
                if (file.isFile())
                {
                    attachMentType = Type.FILE;
                }
            }
            else
            {
                this.fileInLocalUrl = map.get("fileInLocalUrl") == null ? ""
                    : (String)map.get("fileInLocalUrl");
                // The stored value must be a Long; an Integer fails the cast with a
                // ClassCastException.
                this.fileSize = map.get("fileSize") == null ? 0
                    : (Long)map.get("fileSize");
                
            }
            // Unlike the other strings this has no empty default, so a missing thumbnailImage key
            // leaves the path null.
            this.setThumbnailImagePath((String)map.get("thumbnailImage"));
            
        }
    }
    
    /**
     * Returns a drawable resource id. For files it is the icon Utils.showofficefile picks from the
     * file name; folder and back entries get fixed drawables.
     */
    public int getDefaultImageResId()
    {
        int resId = 0;
        switch (this.attachMentType)
        {
            case FILE:
                resId = Utils.showofficefile(this.fileName);
                break;
            case FOLDER:
                resId = R.drawable.folder;
                break;
            case BACK:
                resId = R.drawable.back;
                break;
        }
        return resId;
    }
    
    public boolean isImage()
    {
        // Only FILE entries with a non-empty name are checked with Utils.isPicture; folders, back
        // entries and unnamed files never count as images.
        boolean isImage = this.attachMentType == Type.FILE
            && this.fileName != null && this.fileName.length() > 0 ? Utils.isPicture(this.fileName)
            : false;
        return isImage;
    }
    
    @Override
    public boolean equals(Object o)
    {
        boolean result = false;
        if (o instanceof Attachment)
        {
            Attachment thatObject = (Attachment)o;
            // Dereferences the other object's fileName and fileInLocalUrl, so both must be
            // non-null. It compares the same fields hashCode uses, so equal objects always get
            // equal hash codes.
            if (thatObject.fileName.equals(this.fileName)
                && thatObject.attachMentType == this.attachMentType
                && thatObject.fileInLocalUrl.equals(this.fileInLocalUrl))
            {
                result = true;
            }
        }
        return result;
    }
    
    @Override
    public int hashCode()
    {
        // Combines the three fields that equals compares, starting at 17 and multiplying by 37
        // before adding each one.
        int code = 17;
        code = code * 37 + this.fileName.hashCode();
        code = code * 37 + this.fileInLocalUrl.hashCode();
        code = code * 37 + this.attachMentType.hashCode();
        return code;
        
    }
    
    public String getContentType()
    {
        return contentType;
    }
    
    public void setContentType(String contentType)
    {
        this.contentType = contentType;
    }
    
    public InputStream getIn()
    {
        return in;
    }
    
    public void setIn(InputStream in)
    {
        this.in = in;
    }
    
    public String getFileExtention()
    {
        return fileExtention;
    }
    
    public void setFileExtention(String fileExtention)
    {
        this.fileExtention = fileExtention;
    }
    
    public String getFileName()
    {
        return fileName;
    }
    
    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }
    
    public String getFieldname()
    {
        return fieldname;
    }
    
    public void setFieldname(String fieldname)
    {
        this.fieldname = fieldname;
    }
    
    public String getRealFileName()
    {
        return realFileName;
    }
    
    public void setRealFileName(String realFileName)
    {
        this.realFileName = realFileName;
    }
    
    public String getRealFileNameEncoded()
    {
        return realFileNameEncoded;
    }
    
    public void setRealFileNameEncoded(String realFileNameEncoded)
    {
        this.realFileNameEncoded = realFileNameEncoded;
    }
    
    public Long getFileSize()
    {
        return fileSize;
    }
    
    public String getFileSizeStr()
    {
        // Sizes up to 100 KB are shown in Kb and larger ones in Mb, each rounded half-up to two
        // decimals, and floatValue drops trailing zeros. For example, 1536 bytes gives 1.5 and
        // "1.5Kb". 204800 bytes is 200 KB, which is over the limit, so 200 / 1024 = 0.1953125
        // rounds to 0.20 and prints as "0.2Mb".
        float kcount = fileSize / 1024.0f;
        String retStr = "";
        if (kcount > 100.0f)
        {
            kcount = kcount / 1024.0f;
            BigDecimal bd = new BigDecimal(kcount);
            retStr = String.valueOf(bd.setScale(2, BigDecimal.ROUND_HALF_UP).floatValue()) + "Mb";
            return retStr;
        }
        else
        {// 对kcount保留2位
            BigDecimal bd = new BigDecimal(kcount);
            retStr = String.valueOf(bd.setScale(2, BigDecimal.ROUND_HALF_UP).floatValue()) + "Kb";
            return retStr;
        }
    }
    
    public void setFileSize(Long fileSize)
    {
        this.fileSize = fileSize;
    }
    
    public String getFileInLocalUrl()
    {
        return fileInLocalUrl;
    }
    
    public void setFileInLocalUrl(String fileInLocalUrl)
    {
        this.fileInLocalUrl = fileInLocalUrl;
    }
    
    /**
     * Takes size, absolute path and name from the file. A null file changes nothing, and a file
     * that is not a regular file keeps the current type.
     */
    public void setFile(File file)
    {
        if (file != null)
        {
            this.fileSize = file.length();
            this.fileInLocalUrl = file.getAbsolutePath();
            this.fileName = file.getName();
            if (file.isFile())
            {
                this.attachMentType = Type.FILE;
            }
        }
        
    }
    
    /**
     * Compresses the given bitmap at quality 50, as WEBP on API 14 and later and as JPEG before
     * that, and returns the bytes; a null bitmap gives null. It reads no field of the attachment.
     */
    public byte[] getBytes(Bitmap bitmap)
    {
        byte[] bytes = null;
        if (bitmap != null)
        {
            ByteArrayOutputStream baos = null;
            try
            {
                baos = new ByteArrayOutputStream();
                if (Build.VERSION.SDK_INT >= 14)
                {
                    bitmap.compress(Bitmap.CompressFormat.WEBP, 50, baos);
                }
                else
                {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
                }
                bytes = baos.toByteArray();
            }
            finally
            {
                if (baos != null)
                {
                    
                    try
                    {
                        baos.flush();
                        baos.close();
                    }
                    catch (Exception e)
                    {
                    }
                }
                
            }
        }
        
        return bytes;
    }
    
    /**
     * The three kinds of entry; the kind picks the icon in getDefaultImageResId, and only FILE can
     * count as an image.
     */
    public static enum Type
    {
        FOLDER, BACK, FILE;
    }
    
    public Type getAttachMentType()
    {
        return attachMentType;
    }
    
    public void setAttachMentType(Type attachMentType)
    {
        this.attachMentType = attachMentType;
    }
    
    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
    }
    
    @Override
    public int describeContents()
    {
        // No file descriptors are written to the parcel, so no content flags are reported.
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The write order must be the read order in CREATOR. writeLong unboxes fileSize, so a null
        // set through setFileSize throws a NullPointerException here. The type is written as a
        // Serializable enum.
        dest.writeString(this.fieldname);
        dest.writeString(this.fileExtention);
        dest.writeString(this.fileInLocalUrl);
        dest.writeString(this.fileName);
        dest.writeString(this.realFileName);
        dest.writeString(this.realFileNameEncoded);
        dest.writeLong(this.fileSize);
        dest.writeString(this.getThumbnailImagePath());
        dest.writeSerializable(this.attachMentType);
    }
    
    public String getThumbnailImagePath()
    {
        return thumbnailImagePath;
    }
    
    public void setThumbnailImagePath(String thumbnailImagePath)
    {
        this.thumbnailImagePath = thumbnailImagePath;
    }
    
}

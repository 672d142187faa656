/*
 * Holds one approval step read from a semicolon-separated record whose fields are, in order, the
 * step description, the signer's title, the signer's name, the signing time, the signature image
 * file name and a Y/N agent flag. parse fills a new node, setSignedImagePath then prefixes the
 * image name with a directory, and isValidSignedImage checks that the resulting path names an
 * existing regular file. toString lists each declared field through reflection.
 */
package com.welrivel.tiptop;

import java.io.File;
import java.lang.reflect.Field;

public class ApprovalNode {

	// Constructor
	public ApprovalNode()
	{
	}

    /**
     * 簽核節點描述（第1個字段）
     */
    private String nodeName=null;
    public String getNodeName() {
		return nodeName;
	}

	/**
     * 簽核人員職務(例：工務一課/課長) "所屬單位+"/"+職稱" 第2個字段
     */
    private String userTitle=null;
    public String getUserTitle() {
		return userTitle;
	}

	/**
     * 簽核人員姓名（第3個字段）
     */
    private String userName=null;
    public String getUserName() {
		return userName;
	}


    /**
     * 簽核時間（第4個字段）
     */
    private String signedTime=null;
    public String getSignedTime() {
		return signedTime;
	}

	/**
     * 簽核圖片（第5個字段）
     */
    private String signedImage=null;
    public String getSignedImage() {
		return signedImage;
	}

    /**
     * 代理人職務旗標（第6個字段）
     */
    private boolean agentFlag=false;
    public boolean getAgentFlag() {
		return agentFlag;
	}

    /**
     * Blank input gives null, and absent fields stay null with the flag left false. String.split
     * drops trailing empty strings, so "Step;Chief;Lee;;;" yields three fields and leaves the time
     * and image null. Only Y or y in the sixth field sets the flag.
     */
    public static ApprovalNode parse(String src)
    {
    	if (src == null || src.trim().equals(""))
    		return null;

    	ApprovalNode node=new ApprovalNode();
        String[] fields = src.split("\\;");
        if (fields != null) {
        	if (fields.length>0 && fields[0]!=null)
        		node.nodeName=fields[0];
            if (fields.length>1 && fields[1]!=null)
            	node.userTitle=fields[1];
            if (fields.length>2 && fields[2]!=null)
            	node.userName=fields[2];
           	if (fields.length>3 && fields[3]!=null)
           		node.signedTime=fields[3];
           	if (fields.length>4 && fields[4]!=null)
           		node.signedImage=fields[4];
           	if (fields.length>5 && fields[5]!=null)
        		node.agentFlag=fields[5].equalsIgnoreCase("Y");
       }
       return node;

    }

    /**
     * Each call prefixes again, so call it once: "s.png" with "/img" becomes "/img/s.png". A null
     * image or directory leaves the value unchanged.
     */
    public void setSignedImagePath(String imageDir)
    {
    	if (signedImage != null && imageDir != null)
    		signedImage=imageDir + File.separatorChar + signedImage;
    }

    /**
     * A null image path makes new File throw NullPointerException, which is caught here, so the
     * result is false.
     */
    public boolean isValidSignedImage()
    {
		boolean flag=false;
    	try
    	{
			File f = new File(signedImage);
			flag = f.exists() && f.isFile();
    	}
    	catch (Exception e)
    	{

    	}

		return flag;
    }

    /**
     * Prints each field as "name:= value" followed by CRLF, and a null value prints only the
     * label.
     */
    @Override
    public String toString()
    {
		Class c = this.getClass();
    	Field[] fields=c.getDeclaredFields();
    	String res="";
    	if (fields != null)
    	{
	    	for (Field field:fields)
			{
				String name=field.getName();
				if (name != null)
				{
					res += name;
					res += ":= ";
				try
				{
						Object o = field.get(this);
						if (o != null)
							res += o.toString();
				}
				catch (IllegalArgumentException ex)
				{
					ex.printStackTrace(System.err);
				}
				catch (IllegalAccessException ex)
				{
					ex.printStackTrace(System.err);
				}
			}
			res += "\r\n";
    	}
    	}
    	return res;
    }


}

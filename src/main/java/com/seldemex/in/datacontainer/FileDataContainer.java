/*
 * Serializable file record whose nine String fields map one-to-one onto the DataBaseHandler
 * columns. Only status starts non-null, as an empty string.
 */
package com.seldemex.in.datacontainer;

import java.io.Serializable;

public class FileDataContainer implements Serializable
{
    private static final long serialVersionUID = 1L;

    public String id;
    public String url;
    public String status = "";
    public String file_name;
    public String extension;
    public String preview;
    public String category_name;
    public String download;
    public String size;

}

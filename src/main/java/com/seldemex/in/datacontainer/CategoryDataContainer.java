/*
 * Serializable category record whose string fields start as empty strings rather than null, and
 * whose child_list nests subcategories of the same type into a tree.
 */
package com.seldemex.in.datacontainer;

import java.io.Serializable;
import java.util.ArrayList;

public class CategoryDataContainer implements Serializable
{
    private static final long serialVersionUID = 1L;

    public String id = "";
    public String category_name = "";
    public String files = "";
    public String parents = "";
    public String preview = "";
    public int ord = 0;
    public ArrayList<CategoryDataContainer> child_list = new ArrayList<CategoryDataContainer>();

}

/*
 * Holds one name value for a group search; the no-argument constructor leaves the name null until
 * setName is called.
 */
package com.ixvato.vsns.hairbotox.couchdb.model;

public class GroupSearch {
    private String mName;
    public GroupSearch(String name) {
            mName = name;
    }
    public GroupSearch() {  
    }
    public String getName() {
        return mName;
    }
    public void setName(String name) {
        mName = name;
    }



}

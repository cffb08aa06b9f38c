/*
 * Builds a named tree of key-value groups, where each node owns a Properties map and an ordered
 * list of child groups added through addGroup. toString walks the tree depth-first through
 * groupToString. It prints each node's sorted properties before its children and indents two
 * spaces per level. clear empties the whole subtree recursively.
 */
package com.milerio.android.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Recursive class for data structures, defined by key-value pairs grouped by
 * several levels
 * 
 */
public class PropertyGroup {

    private String             m_sName   = null;
    private Properties         m_props   = new Properties();
    private List<PropertyGroup> m_lstGroups = new ArrayList<>();

    public void clear() {
        m_props.clear();
        // Children are emptied before the list is dropped, so any other reference held to a child
        // group also sees it empty.
        for ( PropertyGroup grp : m_lstGroups )
            grp.clear();
        m_lstGroups.clear();
    }

    public void addGroup( PropertyGroup grp ) {
        // There is no null or duplicate check: a group added twice is printed twice.
        m_lstGroups.add( grp );
    }

    private String groupToString( PropertyGroup grp, int nLevel ) {
        StringBuilder sb = new StringBuilder();
        StringBuilder sbFiller = new StringBuilder();
        for ( int i = 0; i < nLevel; i++ )
            sbFiller.append("  ");
        String sName = grp.getName();
        // A null or empty name prints as MAIN.
        if ((sName == null) || (sName.length() == 0)) sName = "MAIN";
        sb.append(sbFiller).append("----------------------------------------------\n");
        sb.append(sbFiller).append("GROUP ").append(sName).append("\n");
        sb.append(sbFiller).append("----------------------------------------------\n");
        Properties props = grp.getProperties();
        // Assumes every key is a String; sorting makes the output order stable whatever the hash
        // order of the map.
        String[] asKeys = props.keySet().toArray( new String[0] );
        Arrays.sort( asKeys );
        for ( String sKey : asKeys ) {
            StringBuilder sbValuePair = new StringBuilder("  ");
            // Values are appended through their toString, e.g. key a with value 1 gives the line "
            // a = '1';".
            sbValuePair.append(sKey).append(" = '").append(props.get(sKey)).append("';");
            sbValuePair.append("\n");
            sb.append(sbFiller).append(sbValuePair);
        }
        // Each level adds two spaces, so properties of a grandchild (level 2) start with six
        // spaces: four of filler plus two from the pair.
        for ( int i = 0; i < grp.getCountGroups(); i++ )
            sb.append(groupToString(grp.getGroup(i), nLevel + 1));
        sb.append(sbFiller).append("----------------------------------------------\n");
        return sb.toString();
    }

    @Override
    public String toString() {
        return groupToString(this, 0);
    }

    public Properties getProperties() { return m_props; }

    public final int getCountGroups() {
        return m_lstGroups.size();
    }

    public PropertyGroup getGroup( int i ) {
        PropertyGroup grpResult = null;

        // An index outside 0..count-1 yields null instead of throwing.
        if ((i >= 0) && (i < getCountGroups())) grpResult = m_lstGroups.get(i);

        return grpResult;
    }

    public String getName() { return m_sName; }

    public void setName( String sName ) { m_sName = sName; }

    /**
     * The name is not considered; a named group with no properties and no children counts as
     * empty.
     */
    public boolean isEmpty() { return (getCountGroups() == 0) && m_props.isEmpty(); }
}

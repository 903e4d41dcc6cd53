/*
 * Gives indexed access to a node tree of nested lists: the last child of root, a type 8 node,
 * holds type 9 items. Each item's first child is either a type 1 text node or a type 7 node
 * wrapping one, and may be followed by a nested type 8 list. Indexed calls walk the items of root
 * only, while findRange and findValue scan every node reached from head through getNextInTree. A
 * subtree keeps its parent's head, so searches from a subtree still cover the whole tree it came
 * from.
 */
package com.fenlerel.msdict.index;

import com.fenlerel.LongRef;
import com.fenlerel.debug.DebugLog;
import com.fenlerel.format.HtmlNode;
import com.fenlerel.msdict.viewer.download.DictionaryBase;

public class RecordTree
{
    /**
     * Node where the label searches start; subtree passes it on unchanged.
     */
    HtmlNode head = null;
    /**
     * Node whose item list the indexed methods read; null means an empty tree.
     */
    HtmlNode root = null;
    
    public RecordTree()
    {
    }
    
    public RecordTree(HtmlNode newroot)
    {
        setRoot(newroot);
    }
    
    /**
     * Used by subtree so that the new tree narrows root but keeps the search start.
     */
    private RecordTree(HtmlNode h, HtmlNode r)
    {
        head = h;
        root = r;
    }
    
    public void setRoot(HtmlNode newroot)
    {
        // Cleared first so that a null argument leaves an empty tree that reports size 0.
        head = null;
        root = null;
        
        if (newroot != null)
        {
            // A non-null root must be type 0 with exactly one child, and that child must be a type
            // 8 list.
            DebugLog.check(newroot.getType() == 0 && newroot.getLastChild() != null);
            DebugLog.check(newroot.getLastChild() == newroot.getFirstChild());
            DebugLog.check(newroot.getLastChild().getType() == 8);
            root = newroot;
            head = newroot;
        }
    }
    
    public int size()
    {
        if (root == null)
            return 0;
        DebugLog.check(root.getType() == 0 || root.getType() == 9);
        HtmlNode e = root.getLastChild();
        DebugLog.check(e != null);
        
        int res = 0;
        // An item with no nested list has its label as last child, so it counts as 0 entries.
        if (e.getType() == 8)
        {
            for (e = e.getFirstChild(); e != null; e = e.getNextSibling())
            {
                DebugLog.check(e.getType() == 9);
                res += 1;
            }
        }
        return res;
    }

    public String getValue(int which)
    {
        return readValue(nodeAt(which));
    }

    public String getLabel(int which)
    {
        return readLabel(nodeAt(which));
    }
    
    public RecordTree subtree(int which)
    {
        DebugLog.check(hasChildren(which));
        HtmlNode e = nodeAt(which);
        return new RecordTree(head, e);
    }
    
    public boolean hasChildren(int nr)
    {
        // True only when a nested type 8 list follows the item's label.
        return nodeAt(nr).getLastChild().getType() == 8;        
    }
    
    public boolean findRange(String value, LongRef start, LongRef limit)
    {
        if (value == null)
            return false;
        HtmlNode n;
        // Returns the range of the first item in tree order whose label matches exactly; later
        // duplicates are never reached.
        for (n = head; n != null; n = n.getNextInTree())
        {
            if (n.getType() == 9)
            {
                String val = readLabel(n);
                if (val != null && val.compareTo(value) == 0)
                {
                    return readRange(n, start, limit);
                }
            }
        }
        return false;
    }
    
    public String findValue(String label)
    {
        if (label == null)
                return null;
        HtmlNode n;
        for (n = head; n != null; n = n.getNextInTree())
        {
            if (n.getType() == 9)
            {
                String val = readLabel(n);
                if (val != null && val.compareTo(label) == 0)
                    return readValue(n);
            }
        }
        return null;
    }

    protected static String readValue(HtmlNode e)
    {
        DebugLog.check(e != null);
        DebugLog.check(e.getType() == 9);
        HtmlNode val = e.getFirstChild();
        DebugLog.check(val != null);
        DebugLog.check(val.getNextSibling() == null || val.getNextSibling().getType() == 8);
        
        // A type 7 wrapper is unwrapped to its single text child.
        if (val.getType() == 7)
        {
            val = val.getFirstChild();
            DebugLog.check(val != null && val.getNextSibling() == null);
        }
        DebugLog.check(val.getType() == 1);

        return DictionaryBase.getText(val);
    }

    protected static boolean readRange(HtmlNode e, LongRef s, LongRef l)
    {
        DebugLog.check(e != null);
        DebugLog.check(e.getType() == 9);
        HtmlNode val = e.getFirstChild();
        DebugLog.check(val != null);
        DebugLog.check(val.getType() == 1 || val.getType() == 7);
        DebugLog.check(val.getNextSibling() == null || val.getNextSibling().getType() == 8);
        
        // Plain text items carry no location, so there is no range to read.
        if (val.getType() != 7)
            return false;
        String loc = val.getAttribute(1);
        if (loc == null)
            return false;
        DebugLog.check(loc.startsWith("rec://"));
        
        // Parse "rec://<start>?<limit>" into the two numbers
        int i = 6;
        s.value = 0;
        while (i < loc.length() && loc.charAt(i) >= '0' && loc.charAt(i) <= '9')
        {
            s.value *= 10;
            s.value += loc.charAt(i) - '0';
            i++;
        }
        
        // Skips exactly one separator character, whatever it is.
        i++;
        l.value = 0;
        while (i < loc.length() && loc.charAt(i) >= '0' && loc.charAt(i) <= '9')
        {
            l.value *= 10;
            l.value += loc.charAt(i) - '0';
            i++;
        }        
        return true;
    }

    protected static String readLabel(HtmlNode e)
    {
        DebugLog.check(e != null);
        DebugLog.check(e.getType() == 9);
        HtmlNode lab = e.getFirstChild();
        DebugLog.check(lab != null);
        DebugLog.check(lab.getNextSibling() == null || lab.getNextSibling().getType() == 8);
        
        if (lab.getType() == 7)
        {
            // Attribute 2 on the wrapper, when present, replaces the text as the label.
            if (lab.getAttribute(2) != null)
                return lab.getAttribute(2);
            lab = lab.getFirstChild();
        }
        DebugLog.check(lab != null);
        DebugLog.check(lab.getType() == 1);
        
        return DictionaryBase.getText(lab);
    }
    
    protected HtmlNode nodeAt(int which)
    {
        // which must be below size(); the loop steps that many siblings from the first item.
        DebugLog.check(which < size());        
        DebugLog.check(root.getType() == 0 || root.getType() == 9);
        HtmlNode e = root.getLastChild().getFirstChild();
        while (which > 0)
        {
            e = e.getNextSibling();
            which--;
        }
        return e;
    }
}

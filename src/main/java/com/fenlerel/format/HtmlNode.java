/*
 * Builds and walks a tree of document nodes linked through parent, first and last child, and
 * previous and next sibling pointers. Text nodes, type 1, hold a char array and no style, while
 * other nodes hold a Format and an attribute array. applyStyles copies the nearest styled node's
 * Format and then calls propagateState on that node's parent to pull in ancestor styles.
 * getNextInTree and getPreviousInTree step through the tree in pre-order, and detach removes a
 * node together with its whole subtree.
 */
package com.fenlerel.format;

import com.fenlerel.debug.DebugLog;

public class HtmlNode
{
    protected HtmlNode (int type)
    {
        this.type = type;
    }
    
    protected HtmlNode parent;
    protected HtmlNode previousSibling;
    protected HtmlNode nextSibling;

    protected HtmlNode firstChild;
    protected HtmlNode lastChild;
    
    protected char [] text;
    protected Format style;

    protected int type;
    
    // modifies the state passed as parameter:
    // merges style fields from this node and its ancestors until all requested flags are present

    protected void propagateState (Format state, int flags)
    {
        // The walk starts at this node itself. On each pass, a font size of 6 or 7 turns into one
        // step down or up, and its present bit is cleared so that an ancestor's size is merged on
        // a later pass. The walk returns as soon as all requested flags are present; the pending
        // steps are applied only when it runs out of ancestors.
        HtmlNode current = this;
        int sizeStep = 0;
        
        if (0 == (flags & 0x39ad5))
            return;
        
        do
        {
            if (0 != (state.presentFlags & flags & 0x10)) // font size flag
            {
                if (state.fontSize == 6)
                {
                    sizeStep--;
                    state.presentFlags &= ~0x10;
                }
                else if (state.fontSize == 7)
                {
                    sizeStep++;
                    state.presentFlags &= ~0x10;
                }
            }
            
            if ((state.presentFlags & flags) == flags)
                return; // got them all
            
            if (null != current.getStyle())
                state.mergeFields (current.getStyle(), flags);
            
            current = current.getParent();

        } while (null != current);
        
        // if there's a pending size step, do it
        if (0 != sizeStep)
        {
            // The accumulated steps are applied to the inherited font size and clamped to 0..5;
            // example: font size 4 with two up-steps gives 5, not 6.
            if (state.fontSize + sizeStep < 0)
            {
                state.fontSize = 0;
            }
            else if (state.fontSize + sizeStep > 5)
            {
                state.fontSize = 5;
            }
            else
            {
                state.fontSize += sizeStep;
            }
            
            DebugLog.check (0 != (state.presentFlags & 0x10));
        }
    }

    public static HtmlNode create (int type)
    {
        return new HtmlNode (type);
    }
    
    public HtmlNode addNewChild (int type)
    {
        return appendChild (HtmlNode.create (type));
    }
    
    /**
     * The child's previousSibling and parent are set, but its nextSibling is left as is, so it is
     * expected to arrive unlinked.
     */
    public HtmlNode appendChild (HtmlNode child)
    {
        child.previousSibling = lastChild;
        child.parent = this;
        
        if (null == firstChild)
        {
            lastChild = firstChild = child;
        }
        else
        {
            lastChild.nextSibling = child;
            lastChild = child;
        }

        return child;
    }

    public int getType ()
    {
        return type;
    }
    
    /**
     * Splices the node out of its sibling chain and repairs the parent's first or last child when
     * the node sat at an end. The parent link is kept until the end, but the climb stops at this
     * node, so it never leaves the subtree.
     */
    public void detach ()
    {
        text = null;
        style = null;
        
        // unlink from the siblings and the parent
        if (null != getPreviousSibling())
            getPreviousSibling().nextSibling = getNextSibling();
        else if (null != getParent())
            getParent().firstChild = getNextSibling();

        if (null != getNextSibling())
            getNextSibling().previousSibling = getPreviousSibling();
        else if (null != getParent())
            getParent().lastChild = getPreviousSibling();

        // detach the children, depth-first
        
        HtmlNode current = this;
        
        // Detaches descendants deepest first, each leaf's detach unlinking it from its own parent.
        // Example with this, child A and grandchild B: B is detached first, then A once it has no
        // children. Finally this, now childless, nulls its own links and returns.
        while (true)
        {
            while (null == current.getFirstChild())
            {
                if (current == this)
                {
                    // done! we're out of this given sub-tree
                    firstChild = lastChild = previousSibling = nextSibling = parent = null;
                    
                    return;
                }
                
                current = current.getParent();
            }
            
            while (null != current.getFirstChild().getFirstChild())
            {
                current = current.getFirstChild();
            }
            
            current.getFirstChild().detach();
        }
    }
    
    public void setStyle (Format style)
    {
        // text nodes carry no style
        DebugLog.check (type != 1);
        
        this.style = style;
    }
    
    public Format getStyle ()
    {
        DebugLog.check (type != 1 || null == style);
        
        return style;
    }
    
    // fills the format with this node's style (or its parent's, for text nodes)
    // and inherits the remaining fields from the ancestors

    public void applyStyles (Format format, int searchMask)
    {
        // Ancestor merging begins at the parent of the node whose style was copied, because that
        // style is already in format. A text node with no parent leaves format untouched.
        HtmlNode n = this;
        
        if (n.getType() == 1) // text node
        {
            DebugLog.check (null == style);
            
            n = getParent();
            
            if (null == n)
                return;
        }
        
        if (null != n.getStyle())
            format.copyFrom(n.getStyle());
        
        if (null != n.getParent())
            n.getParent().propagateState (format, searchMask & 0x39ad5);
    }
    
    public HtmlNode getParent ()
    {
        return parent;
    }
    
    public HtmlNode getPreviousSibling ()
    {
        return previousSibling;
    }

    public HtmlNode getNextSibling ()
    {
        return nextSibling;
    }

    public HtmlNode getFirstChild ()
    {
        return firstChild;
    }

    public HtmlNode getLastChild ()
    {
        return lastChild;
    }
    
    /**
     * Returns the first child, else the next sibling of this node or of the nearest ancestor that
     * has one, else null. The walk is not confined to a subtree.
     */
    public HtmlNode getNextInTree ()
    {
        HtmlNode next = this;
        
        if (null != getFirstChild())
            return getFirstChild();

        while (null != next)
        {
            if (null != next.getNextSibling())
            {
                next = next.getNextSibling();
                break;
            }
            
            next = next.getParent();
        }
        
        return next;
    }
    
    /**
     * Returns the deepest last descendant of the previous sibling, else the parent; the root
     * yields null.
     */
    public HtmlNode getPreviousInTree ()
    {
        HtmlNode prev = this;
        
        if (null != getPreviousSibling())
        {
            prev = getPreviousSibling();
            
            while (null != prev.getLastChild())
                prev = prev.getLastChild();
            
            return prev;
        }
        
        return getParent();
    }

    /**
     * Copies the first length chars into a new array; a length beyond the string makes
     * String.getChars throw.
     */
    public void setText (String text, int length)
    {
        DebugLog.check (type == 1);
        
        this.text = new char [length];
        text.getChars (0, length, this.text, 0);
    }
    
    public void setText (String value)
    {
        DebugLog.check (type == 1);
        
        setText (value, value.length());
    }
    
    /**
     * Each append allocates an array of exactly the combined size and copies the old chars into
     * it.
     */
    public void appendText (String text, int length)
    {
        if (null == this.text)
        {
            setText (text, length);
        }
        else
        {
            int existing = this.text.length;
            char [] newBuf = new char [existing + length];
            
            System.arraycopy (this.text, 0, newBuf, 0, existing);
            
            text.getChars(0, length, newBuf, existing);
            
            this.text = newBuf;
        }
    }
    
    public void appendText (String text)
    {
        appendText (text, text.length());
    }
    
    public int getContentLength()
    {
        if (getType() == 1)
        {
            if (null == text)
                return 0;
            
            return text.length;
        }
        else if (getType() == 10 || getType() == 11)
        {
            return 1;
        }
        else if (getType() == 13)
            return 1;
        else
            return 0;
    }
    
    /**
     * An offset past the end yields an empty string, and length is clamped to what remains: with
     * 10 chars, offset 7 and length 5 yield 3 chars.
     */
    public String substring (int offset, int length)
    {
        DebugLog.check (type == 1);
        
        int availSpace = text.length;
        
        if (offset > availSpace)
            return "";
        
        availSpace -= offset;
        if (length > availSpace)
            length = availSpace;
        
        return new String (text, offset, length);
    }
    
    public char [] getText ()
    {
        return text;
    }
    
    /**
     * Text, span and anchor nodes and type 26, which tagName has no name for, are inline; every
     * other type is block-like.
     */
    public boolean isBlockLike ()
    {
        switch (getType())
        {
        case 1:
        case 3:
        case 7:
        case 26:
            return false;
            
        default:
            return true;
        }
    }
    
    /**
     * Checks this node and each ancestor for an anchor node with attribute 1 set.
     */
    public boolean hasHref ()
    {
        HtmlNode current = this;
        
        while (null != current)
        {
            if (7 == current.getType()) // anchor
            {
                if (null != current.getAttribute(1))
                    return true;
            }
            
            current = current.getParent();
        }
        
        return false;
    }
    
    // raw attribute values, indexed by attribute number
    
    String [] attributes;

    /**
     * The array gets 7 slots on the first non-null value, so num must be below 7; clearing an
     * attribute on a node without an array allocates nothing.
     */
    public void setAttribute (int num, String attribute)
    {
        if (null == attribute && null == attributes)
            return;
        
        if (null == attributes)
            attributes = new String[7];
        
        if (null != attribute)
            attributes[num] = attribute;
        else
            attributes[num] = null;
    }
    
    public String getAttribute (int num)
    {
        if (null != attributes)
        {
            return attributes[num];
        }
        
        return null;
    }
    
    /**
     * Returns the nearest non-null value, looking at this node and then each ancestor, and
     * skipping text nodes.
     */
    public String findAttribute (int attr)
    {
        HtmlNode current = this;
        String val;
        
        while (null != current)
        {
            if (current.getType() != 1)
            {
                val = current.getAttribute (attr);
                if (null != val)
                    return val;
            }
            
            current = current.getParent();
        }
        
        return null;
    }
    
    /**
     * The index is the node type; the text type, type 11 and types 26 and above get null. The
     * array is rebuilt on every call.
     */
    public static String tagName (int code)
    {
        String [] names = new String []
        {
            "body",
            null, // text
            "p",
            "span",
            "table",
            "tr",
            "td",
            "a",
            "ul",
            "li",
            "br",
            null,
            "div",
            "img",
            "h1",
            "h2",
            "h3",
            "h4",
            "h5",
            "h6",
            "strong",
            "em",
            "b",
            "italic",
            "sup",
            "sub"
        };
        
        if (code < names.length)
            return names[code];

        return null;
    }
    
    public String getTagName ()
    {
        return HtmlNode.tagName (getType());
    }
    
    /**
     * Writes the open tag, each child's string in order, this node's own text, then the close tag.
     * Nodes without a tag name emit only their content, and attributes are not written. A p node
     * with one text child "hi" gives <p>hi</p>.
     */
    public String toString ()
    {
        String start;
        StringBuffer buffer = new StringBuffer();
        
        // begin tag
        if (null != (start = getTagName()))
        {
            buffer.append ('<');
            buffer.append (getTagName());
            buffer.append ('>');
        }
        
        // the kids
        HtmlNode current = getFirstChild ();
        
        while (null != current)
        {
            buffer.append (current.toString());
            
            current = current.getNextSibling();
        }
        
        // the content
        if (null != text && text.length > 0)
            buffer.append (text);
        
        // close the body
        if (null != start)
        {
            buffer.append ("</");
            buffer.append (getTagName ());
            buffer.append ('>');
        }
        
        return buffer.toString();
    }
}

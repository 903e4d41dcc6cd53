/*
 * Dialog that lets the user pick a folder for a bookmark, which the arguments identify by its
 * child-index path, and applies the choice through appendChild. onCreateDialog resolves the path
 * against the live bookmark root. The spinner lists folders in depth-first order from a copied
 * tree that has that bookmark removed. OK stays disabled until the spinner position differs from
 * selectedPosition. On OK, findEquivalentNode maps the chosen folder back to the live tree before
 * the bookmarks are persisted. The position helpers come from MoveBookmarkDialog.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.fenlerel.msdict.index.TreeNode;

public class CopyBookmarkDialog extends DialogFragment {
    private Spinner folderSpinner;
    private FolderAdapter folderAdapter;
    private TreeNode currentNode = null;
    private int selectedPosition = -1; // currentNode parent (can't be selected)

    /**
     * The node is kept as a path of child indexes rather than a reference, so the dialog can
     * rebuild it from its arguments after being recreated.
     */
    public static CopyBookmarkDialog newInstance(TreeNode node) {
        CopyBookmarkDialog dialog = new CopyBookmarkDialog();
        Bundle bundle = new Bundle();
        bundle.putIntArray("bookmark-path", MoveBookmarkDialog.getBookmarkPath(node));
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int[] path = getArguments().getIntArray("bookmark-path");
        currentNode = BookmarkManager.getBookmarkRoot(getActivity());
        // Each index picks one child per level, and the path was built from this tree, so each
        // step is expected to exist.
        for (int i = 0; i < path.length; ++i) {
            currentNode = currentNode.getChild(path[i]);
        }

        // Now build the proper dialog
        Context dialogContext = MSDictApp.getDialogContext(getActivity());
        AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, new OkClickListener());
        View layout = View.inflate(dialogContext, R.layout.move_bookmark, null);
        folderAdapter = new FolderAdapter();
        builder.setTitle(R.string.menu_move_bookmark);
        folderSpinner = (Spinner) layout.findViewById(R.id.folder);
        folderSpinner.setAdapter(folderAdapter);
        
        // Position of the bookmark's parent folder in the depth-first listing, computed on the
        // live tree. That row is drawn disabled, and OK stays off while it is selected.
        selectedPosition = MoveBookmarkDialog.countItemsBefore(this.currentNode.getParent());
        
        folderSpinner.setOnItemSelectedListener(new SpinnerSelectionListener());

        builder.setView(layout);
        return builder.create();
    }

    @Override
    public void onDestroyView() {
        this.folderSpinner = null;
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        ((AlertDialog) this.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(
                hasChanged());
    }

    private boolean hasChanged() {
        return this.folderSpinner == null ? false
                : this.folderSpinner.getSelectedItemPosition() != selectedPosition;
    }

    private class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            AlertDialog dialog = (AlertDialog) CopyBookmarkDialog.this.getDialog();
            if (dialog != null) {
                Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                okButton.setEnabled(hasChanged());
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // Do nothing
        };
    }

    private class OkClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // Transfer old to new root node.
                boolean changed = false;
                
                // Recomputed on the live tree at click time. Choosing the current parent again
                // attaches nothing and saves nothing.
                int oldPos = MoveBookmarkDialog.countItemsBefore(currentNode.getParent());
                int newPos = folderSpinner.getSelectedItemPosition();
                 
                if (oldPos != newPos) {
                    TreeNode destNode = folderAdapter.getNode(newPos);

                    TreeNode rootNode = BookmarkManager.getBookmarkRoot(getActivity());
                    // Maps the copied folder back to the live tree by its place in the copy.
                    TreeNode equivalentNode = findEquivalentNode(rootNode, destNode);

                    if (null != equivalentNode) {

                        // only if found a mapping, on the current bookmark tree
                        currentNode.appendChild(equivalentNode);
                        changed = true;
                    }
                }
                if (changed) {
                    BookmarkManager.persistBookmarks(getActivity());
                }
            }
        }

    }

    private class FolderAdapter extends ArrayAdapter<Object> {
        /**
         * Field initializers run after super() and before the constructor body, so this tree is
         * set when removeAtPath runs. Every edit in the adapter goes to the tree returned by
         * copy().
         */
        private TreeNode rootNode = BookmarkManager.getBookmarkRoot(getActivity()).copy();

        public FolderAdapter() {
            super(getActivity(), 0);

            // remove the bookmark at the given path from the copied tree
            removeAtPath(rootNode, getArguments().getIntArray("bookmark-path"));
        }

        @Override
        public int getCount() {
            // One row per folder node. Nodes with a value count as zero, so bookmarks themselves
            // are never listed.
            return MoveBookmarkDialog.countItems(rootNode);
        }

        @Override
        public Object getItem(int position) {
            return this.getNodeAt(position);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            TextView textView = (TextView) convertView;
            if (textView == null) {
                textView = (TextView) View.inflate(parent.getContext(),
                        android.R.layout.simple_list_item_activated_1, null);
                textView.setLayoutParams(new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
                // The view's own colours, put back when a recycled view shows an enabled row.
                textView.setTag(textView.getTextColors());
            }
            // The drop-down shows the full path from getFullPath, while the closed spinner in
            // getView shows only the title.
            String text = getFullPath(getNode(position));
            if (!isEnabled(position)) {
                // Disabled color
                textView.setTextColor(Color.LTGRAY);
            } else {
                textView.setTextColor((ColorStateList) textView.getTag());
            }
            textView.setText(text);
            textView.setWidth(parent.getWidth());
            return textView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView = (TextView) convertView;
            if (textView == null) {
                textView = (TextView) View.inflate(parent.getContext(),
                        android.R.layout.simple_spinner_item, null);
                textView.setEllipsize(null);
            }
            textView.setText(getNode(position).getTitle());
            return textView;
        }

        @Override
        public boolean isEnabled(int position) {
            return position != selectedPosition;
        }

        // Maps a spinner position to the folder at that place in a
        // depth-first listing of the folder tree.
        public TreeNode getNode(int position) {
            TreeNode node = rootNode;
            if (position == 0)
                return node;
            // Position 0 is the root. Each child subtree takes countItems rows, and the walk skips
            // whole subtrees until the position falls inside one, then descends. With a root
            // holding F1 (which holds G) and then F2, the rows are root 0, F1 1, G 2, F2 3. For
            // position 3: after the root step 2 remains, F1 spans 2 rows so 0 remains, and F2 is
            // returned. A position past the end returns null.
            position -= 1;
            NodeLoop: while (true) {
                for (int i = 0; i < node.getChildCount(); ++i) {
                    int numItems = MoveBookmarkDialog.countItems(node.getChild(i));
                    if (position < numItems) {
                        node = node.getChild(i);
                        if (position == 0)
                            return node;
                        --position;
                        continue NodeLoop;
                    }
                    position -= numItems;
                }
                return null;
            }
        }

        public TreeNode getNodeAt(int position) {
            return getNode(position);
        }
    }

    /**
     * Joins titles with " / " while walking up, stopping when the parent is titled Favorites (any
     * case) or the root is reached. For C inside B inside Favorites: "C", then "B / C", and since
     * B's parent is Favorites a leading slash gives " / B / C". Without a Favorites ancestor, the
     * root's own title starts the string and no slash is added in front.
     */
    public static String getFullPath(TreeNode node) {
        String res;

        res = node.getTitle();
        while (null != node.getParent() && !node.getParent().getTitle().equalsIgnoreCase("Favorites")) {
            node = node.getParent();
            res = node.getTitle() + " / " + res;
        }
        if (null != node.getParent() && node.getParent().getTitle().equalsIgnoreCase("Favorites")) {
            res = " / " + res;
        }

        return res;
    }

    /**
     * Walks down from node along model's child-index path in the copied tree; under currentNode's
     * parent, the copy lacks currentNode, so indexes from its place on are one higher here.
     */
    private TreeNode findEquivalentNode(TreeNode node, TreeNode model) {
        int[] path = MoveBookmarkDialog.getBookmarkPath(model);
        for (int i = 0; i < path.length; ++i) {
            int index = path[i];
            // Example: with currentNode at index 1 under its parent, copied index 0 stays 0 and
            // copied index 1 becomes live index 2.
            if (node == currentNode.getParent() && index >= currentNode.indexInParent()) {
                ++index;
            }
            node = node.getChild(index);
        }
        return node;
    }

    // walks down the given path, then clears the node found there and
    // detaches it from its parent
    private static void removeAtPath(TreeNode root, int[] path) {
        TreeNode node = root;
        for (int i = 0; i < path.length; ++i) {
            node = node.getChild(path[i]);
        }
        node.clearChildren();
        node.removeFromParent();
    }

}

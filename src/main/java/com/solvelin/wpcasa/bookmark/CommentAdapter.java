/*
 * Feeds the comment list of a CommentFragment into a ListView. The adapter keeps no copy: it reads
 * the fragment's comments list on every count, item and row request, so the fragment must notify
 * the adapter after that list changes. Each row shows the username, date and text, plus an avatar
 * loaded through the fragment's shared image loader.
 */
package com.solvelin.wpcasa.bookmark;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvelin.wpcasa.R;
import com.solvelin.wpcasa.bookmarkutils.Comment;

class CommentAdapter extends BaseAdapter
{
    final CommentFragment fragment;

    CommentAdapter(CommentFragment fragment)
    {
        this.fragment = fragment;
    }

    public Comment getComment(int position)
    {
        return fragment.comments.get(position);
    }

    @Override
    public int getCount()
    {
        return fragment.comments.size();
    }

    @Override
    public Object getItem(int position)
    {
        return getComment(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Ids are just positions, so they do not stay with a comment when entries are inserted or
        // removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View rowView = convertView;

        // A recycled row is reused as it is, and only a fresh row is inflated, with no parent. All
        // four fields are rebound below, so old contents never linger.
        if (rowView == null) {
            LayoutInflater inflater = LayoutInflater.from(fragment.context);
            rowView = inflater.inflate(R.layout.comment_item_layout, null);
        }

        Comment data = fragment.comments.get(position);
        TextView itemNameTv = (TextView) rowView.findViewById(R.id.ItemUsernameTextView);
        TextView itemTimeTv = (TextView) rowView.findViewById(R.id.ItemCommentTimeTextView);
        TextView itemContentTv = (TextView) rowView.findViewById(R.id.ItemCommentTextView);
        ImageView avatarIv = (ImageView) rowView.findViewById(R.id.ItemUserImageView);

        itemNameTv.setText(data.getUsername());
        itemTimeTv.setText(data.getDateAdded());
        itemContentTv.setText(data.getText());
        fragment.imageLoader.loadImage(data.getAvatar(), avatarIv);

        return rowView;
    }
}

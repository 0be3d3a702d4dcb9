/*
 * Adapter that shows an array of Comment objects as list rows, one row per array slot, each with
 * the row's index, the commenter's name, the formatted time and the comment text. Rows are
 * inflated from comment_list_row and reused through convertView. getItem and getItemId both return
 * the position, so the adapter hands out positions rather than Comment objects.
 */
package edu.mit.media.ie.shair.emergency_app.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import edu.mit.media.ie.shair.emergency_app.R;
import edu.mit.media.ie.shair.emergency_app.object.Comment;
import edu.mit.media.ie.shair.emergency_app.utility.TimeUtil;

public class CommentListAdapter extends BaseAdapter
{
    private static final String TAG = "CommentListAdapter";
    private Comment[] comments;
    /**
     * Static, so every instance shares one inflater, and each new adapter replaces it with one
     * from its own activity.
     */
    private static LayoutInflater inflater = null;

    public CommentListAdapter(Activity activity, Comment[] comments)
    {
        this.comments = comments;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount()
    {
        return this.comments.length;
    }

    @Override
    public Object getItem(int position)
    {
        return position;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        Log.i(TAG, "getView()");
        View vi = convertView;
        if (convertView == null)
            vi = inflater.inflate(R.layout.comment_list_row, null);

        if (this.comments != null) {
            Comment c = this.comments[position];
            if (c != null) {
                TextView textViewOrder = (TextView)vi.findViewById(R.id.textViewCommentListOrder);
                TextView textViewName = (TextView)vi.findViewById(R.id.textViewCommentListName);
                TextView textViewTime = (TextView)vi.findViewById(R.id.textViewCommentListTime);
                TextView textViewComment = (TextView)vi.findViewById(R.id.textViewCommentListComment);

                // The order shown is the zero-based position, so the first comment is labelled 0.
                textViewOrder.setText(position + "");
                textViewName.setText(c.name);
                textViewTime.setText(TimeUtil.format(c.time));
                // Visibility is set in both branches because a recycled row may arrive with the
                // comment view hidden by an earlier empty comment.
                if (c.comment.isEmpty()) {
                    textViewComment.setVisibility(View.GONE);
                } else {
                    textViewComment.setVisibility(View.VISIBLE);
                    textViewComment.setText(c.comment);
                }
            }
        }

        return vi;
    }
}

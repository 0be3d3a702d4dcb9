/*
 * Grid adapter for content items, keyed by ContentId. Each cell shows the creator name, a
 * thumbnail for photos and videos, a video icon, a download progress bar and a read or unread
 * style. Display data is read from a ContentHeader through ContentUtil and cached as a ContentRow
 * in map. getView and isContentComplete load a missing row on demand, update replaces a row from a
 * newer header, and remove drops it so the next lookup reloads it. The child views of each
 * recycled cell are kept in a ViewHolder stored as the view's tag.
 */
package edu.mit.media.ie.shair.emergency_app.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import edu.mit.media.ie.shair.emergency_app.R;
import edu.mit.media.ie.shair.emergency_app.object.Thumbnail;
import edu.mit.media.ie.shair.emergency_app.utility.ContentUtil;
import edu.mit.media.ie.shair.middleware.common.ContentHeader;
import edu.mit.media.ie.shair.middleware.common.ContentId;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class ContentGridAdapter extends BaseAdapter
{
    private static final String TAG = "ContentListAdapter";
    /**
     * Held by reference, not copied; each grid position indexes into this list.
     */
    private ArrayList<ContentId> cids;
    /**
     * Cache of display data per id, filled on demand; getView never refreshes an existing entry,
     * only update or remove change it.
     */
    private HashMap<ContentId, ContentRow> map;
    /**
     * The inflater of the activity that created this adapter.
     */
    private LayoutInflater inflater = null;

    /**
     * Cell padding in pixels, derived once from the dp constants below and the screen density.
     */
    private final int paddingForePx;
    private final int paddingBackPx;

    private static final float PADDING_FORE_DP = 3.5f;
    private static final float PADDING_BACK_DP = 3.0f;

    public ContentGridAdapter(Activity activity, ArrayList<ContentId> cids)
    {
        this.cids = cids;
        this.map = new HashMap<ContentId, ContentRow>();
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // convert dp to pixel
        final float scale = activity.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel: at density 2.0, 3.5 dp gives
        // 7.5, cast to 7 px, and 3.0 dp gives 6.5, cast to 6 px; at 1.5 both give 5 px.
        this.paddingForePx = (int)(PADDING_FORE_DP * scale + 0.5f);
        this.paddingBackPx = (int)(PADDING_BACK_DP * scale + 0.5f);
    }

    @Override
    public int getCount()
    {
        return this.cids.size();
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

        ViewHolder holder;
        View vi = convertView;
        // A new cell has its child views looked up once and stored in a ViewHolder tag; a recycled
        // cell reuses that holder, so every branch below sets each view's state explicitly.
        if (convertView == null) {
            vi = inflater.inflate(R.layout.content_grid_item, parent, false);
            holder = new ViewHolder();
            holder.textViewTitle = (TextView)vi.findViewById(R.id.textViewContentGridTitle);
            holder.relativeLayoutThumbnail = (RelativeLayout)vi.findViewById(R.id.relativeLayoutContentGridThumbnail);
            holder.imageViewThumbnail = (ImageView)vi.findViewById(R.id.imageViewContentGridThumbnail);
            holder.imageViewVideoIcon = (ImageView)vi.findViewById(R.id.imageViewContentGridVideoIcon);
            holder.progressBarDownload = (ProgressBar)vi.findViewById(R.id.progressBarContentGridDownload);
            vi.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        if (this.cids != null) {
            ContentId cid = this.cids.get(position);

            // On a cache miss the header is read and a row built through update; if reading fails,
            // the cell is returned without any of its views updated.
            if (!this.map.containsKey(cid)) {
                try {
                    ContentHeader header = ContentUtil.getContentHeader(cid);
                    this.update(header);
                } catch (IOException e) {
                    Log.e(TAG, "failed to get content header");
                    return vi;
                }
            }

            ContentRow row = this.map.get(cid);

            // Unread items get a bold title.
            if (row.isContentRead) {
                holder.textViewTitle.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            } else {
                holder.textViewTitle.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            }

            // percentage download
            if (row.isContentComplete) {
                holder.progressBarDownload.setVisibility(View.GONE);
            } else {
                holder.progressBarDownload.setVisibility(View.VISIBLE);
                this.updateProgressBar(holder.progressBarDownload, row);
            }

            // background
            if (row.isContentComplete && !row.isContentRead) {
                // Only complete, unread items get the fore frame and its wider padding; everything
                // else, unfinished downloads included, gets the back frame.
                holder.relativeLayoutThumbnail.setBackgroundResource(R.drawable.thumb_fore);
                holder.relativeLayoutThumbnail.setPadding(this.paddingForePx, this.paddingForePx, this.paddingForePx, this.paddingForePx);
            } else {
                holder.relativeLayoutThumbnail.setBackgroundResource(R.drawable.thumb_back);
                holder.relativeLayoutThumbnail.setPadding(this.paddingBackPx, this.paddingBackPx, this.paddingBackPx, this.paddingBackPx);
            }

            // original sender's name
            holder.textViewTitle.setText(row.creatorName);

            // The thumbnail bytes are decoded on every getView call and the Bitmap itself is not
            // cached. A photo or video without a thumbnail keeps its space with INVISIBLE, while
            // the video icon uses GONE and takes no space.
            String contentType = row.contentType;

            // thumbnail
            if (contentType.equals("photo") || contentType.equals("video")) {
                Thumbnail thumb = row.thumbnail;
                if (thumb != null) {
                    byte[] thumbnailBytes = thumb.getBytes();
                    Bitmap thumbnail = BitmapFactory.decodeByteArray(thumbnailBytes, 0, thumbnailBytes.length);
                    holder.imageViewThumbnail.setVisibility(View.VISIBLE);
                    holder.imageViewThumbnail.setImageBitmap(thumbnail);
                } else {
                    holder.imageViewThumbnail.setVisibility(View.INVISIBLE);
                }
            } else {
                holder.imageViewThumbnail.setVisibility(View.INVISIBLE);
            }

            // video icon
            if (contentType.equals("video"))
                holder.imageViewVideoIcon.setVisibility(View.VISIBLE);
            else
                holder.imageViewVideoIcon.setVisibility(View.GONE);
        }
        
        return vi;
    }

    /**
     * Completed items fill both bars to 100. Otherwise the primary progress stays at 0 and the
     * secondary shows the downloaded percentage, so a half-downloaded item shows 0 and 50.
     */
    public void updateProgressBar(ProgressBar progressBar, ContentRow row)
    {
        if (row.isContentComplete) {
            progressBar.setProgress(100);
            progressBar.setSecondaryProgress(100);
        } else {
            progressBar.setProgress(0);
            progressBar.setSecondaryProgress(row.percentageDownloaded);
        }
    }

    /**
     * Replaces any cached row for the header's id with one built from this header; getView and
     * isContentComplete also use it on a cache miss.
     */
    public void update(ContentHeader header)
    {
        this.map.put(header.getContentId(), new ContentRow(header));
    }

    /**
     * Dropping the row means the next getView or isContentComplete for this id reads the header
     * again.
     */
    public void remove(ContentId cid)
    {
        this.map.remove(cid);
    }

    /**
     * Loads a missing row the same way getView does; if the header cannot be read, the item counts
     * as incomplete.
     */
    public boolean isContentComplete(ContentId cid)
    {
        if (!this.map.containsKey(cid)) {
            try {
                ContentHeader header = ContentUtil.getContentHeader(cid);
                this.update(header);
            } catch (IOException e) {
                Log.e(TAG, "failed to get content header");
                return false;
            }
        }
        return this.map.get(cid).isContentComplete;
    }

    /**
     * Snapshot of a header's display fields taken at construction; it does not follow later header
     * changes until update replaces it.
     */
    private static class ContentRow
    {
        private boolean isContentRead;
        private boolean isContentComplete;
        private int percentageDownloaded;
        private String creatorName;
        private String contentType;
        private Thumbnail thumbnail;

        public ContentRow(ContentHeader header)
        {
            this.isContentRead = ContentUtil.isContentRead(header);
            this.isContentComplete = ContentUtil.isContentComplete(header);
            this.percentageDownloaded = ContentUtil.getPercentageDownloaded(header);
            this.creatorName = ContentUtil.getCreatorName(header);
            this.contentType = ContentUtil.getContentType(header);
            this.thumbnail = ContentUtil.getThumbnail(header);
        }
    }

    private static class ViewHolder
    {
        private TextView textViewTitle;
        private RelativeLayout relativeLayoutThumbnail;
        private ImageView imageViewThumbnail;
        private ImageView imageViewVideoIcon;
        private ProgressBar progressBarDownload;
    }
}

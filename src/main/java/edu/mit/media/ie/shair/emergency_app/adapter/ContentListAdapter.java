/*
 * Backs a list view with ContentIds: each row is drawn from a ContentRow cached per id, which is
 * built from the id's content header the first time getView or isContentComplete needs it. getView
 * reuses row views through a ViewHolder kept in the view's tag, then sets bold or normal styling,
 * icons, tints and texts from the cached row. update replaces a cached row and remove drops it, so
 * the next access fetches the header again.
 */
package edu.mit.media.ie.shair.emergency_app.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import edu.mit.media.ie.shair.emergency_app.R;
import edu.mit.media.ie.shair.emergency_app.activity.RequestMapFragment;
import edu.mit.media.ie.shair.emergency_app.object.Thumbnail;
import edu.mit.media.ie.shair.emergency_app.utility.ContentUtil;
import edu.mit.media.ie.shair.emergency_app.utility.TimeUtil;
import edu.mit.media.ie.shair.middleware.common.ContentHeader;
import edu.mit.media.ie.shair.middleware.common.ContentId;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class ContentListAdapter extends BaseAdapter {
	private static final String TAG = "ContentListAdapter";
	
	private LayoutInflater inflater;
	/**
	 * Held by reference, not copied, so items the caller adds or removes change getCount and the
	 * positions getView reads.
	 */
	private ArrayList<ContentId> cids;
	/**
	 * Cache of parsed headers keyed by id; entries are added lazily or by update and are only
	 * evicted by remove.
	 */
	private HashMap<ContentId, ContentRow> map;

	
	public ContentListAdapter(LayoutInflater inflater, ArrayList<ContentId> cids) {
		this.cids = cids;
		this.map = new HashMap<ContentId, ContentRow>();
		this.inflater = inflater;
	}
	
	@Override
	public int getCount() {
		return this.cids.size();
	}
	
	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the ContentId; a caller needing the id must index the
		// list it passed in.
		return position;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.i(TAG, "getView()");
		ViewHolder holder;
		if (convertView == null) {  						// if it's not recycled, initialize some attributes
			convertView = inflater.inflate(R.layout.content_list_row, parent, false);
			holder = new ViewHolder();
			holder.textViewType               = (TextView)   convertView.findViewById(R.id.textViewContentListType);
			holder.textViewTitle              = (TextView)   convertView.findViewById(R.id.textViewContentListTitle);
			holder.textViewTime               = (TextView)   convertView.findViewById(R.id.textViewContentListTime);
			holder.textViewItem               = (TextView)   convertView.findViewById(R.id.textViewContentListItem);
			holder.textViewComment            = (TextView)   convertView.findViewById(R.id.textViewContentListComment);
			holder.imageViewThumbnail         = (ImageView)  convertView.findViewById(R.id.imageViewContentListThumbnail);
			holder.imageViewVideoIcon         = (ImageView)  convertView.findViewById(R.id.imageViewContentListVideoIcon);
			holder.relativeLayoutThumbnail    = (RelativeLayout) convertView.findViewById(R.id.relativeLayoutContentListThumbnail);
			
			// Storing the holder as the tag lets recycled views skip the findViewById lookups on
			// later calls.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
			
		if (cids != null) {
			ContentId cid = cids.get(position);
			
			// On an IOException nothing is cached, so the row is returned hidden, not showing a
			// recycled row's item, and the next getView tries the fetch again.
			if (!map.containsKey(cid)) {
				try {
					ContentHeader ch = ContentUtil.getContentHeader(cid);
					update(ch);
				} catch (IOException e) {
					Log.e(TAG, "failed to get content header");
					convertView.setVisibility(View.INVISIBLE);
					return convertView;
				}
			}
			convertView.setVisibility(View.VISIBLE);
			ContentRow cr = map.get(cid);
			
			// supply and pickup are requests; a request counts as seen once approved, any other
			// type once read, and seen rows get the dark selector and normal text while the rest
			// are bold.
			boolean isRequest = cr.contentType.equals("supply") || cr.contentType.equals("pickup");
			if ((isRequest && cr.isRequestApproved) || 
					(!isRequest && cr.isContentRead)) {
				convertView.setBackgroundResource(R.drawable.list_selector_dark);
				
				holder.textViewTitle.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
				holder.textViewTime.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
				holder.textViewItem.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
				holder.textViewComment.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
			} else {
				convertView.setBackgroundResource(R.drawable.list_selector);
				
				holder.textViewTitle.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
				holder.textViewTime.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
				holder.textViewItem.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
				holder.textViewComment.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			}
			
			// set texts
			holder.textViewTitle.setText(cr.creatorName);
			// A missing creation time shows an empty field rather than a formatted time.
			Long time = cr.creationTime;
			if (time == null) {
				holder.textViewTime.setText("");
			} else {
				holder.textViewTime.setText(TimeUtil.format(time));
			}

			String comment = cr.creatorComment;
			if (!comment.isEmpty()) {
				// A non-empty comment is shown with a "- " prefix; an empty one clears the
				// recycled text.
				holder.textViewComment.setText("- " + comment);
			} else {
				holder.textViewComment.setText("");
			}
			
			String contentType = cr.contentType;
			// Every branch below sets visibility, image, tint and background, because a recycled
			// view keeps whatever the previous row left there.
			if (contentType.equals("photo") || contentType.equals("video")) {				
				Thumbnail thumb = cr.thumbnail;
				if (thumb != null) {
					byte[] thumbnailBytes = thumb.getBytes();
					Bitmap thumbnail = BitmapFactory.decodeByteArray(thumbnailBytes, 0, thumbnailBytes.length);
					
					holder.imageViewThumbnail.setVisibility(View.VISIBLE);
					holder.imageViewThumbnail.setImageBitmap(thumbnail);
					// Clears a tint left by a supply or pickup row drawn earlier in this view.
					holder.imageViewThumbnail.setColorFilter(null);
				} else {
					// Without a thumbnail the view is hidden, which also hides the stale bitmap
					// from a recycled row.
					holder.imageViewThumbnail.setVisibility(View.INVISIBLE);
				}
				holder.relativeLayoutThumbnail.setBackgroundResource(R.drawable.thumb_back);
				
			} else if (contentType.equals("message")) {
				holder.imageViewThumbnail.setVisibility(View.VISIBLE);
				holder.imageViewThumbnail.setImageResource(R.drawable.message);
				holder.imageViewThumbnail.setColorFilter(null);
				// Background 0 removes the thumb_back frame that only photo and video rows use.
				holder.relativeLayoutThumbnail.setBackgroundResource(0);
				
			} else if (contentType.equals("supply")) {
				holder.imageViewThumbnail.setVisibility(View.VISIBLE);
				holder.imageViewThumbnail.setImageResource(R.drawable.supply);
				
				// Hue comes from the priority; an unapproved request gets saturation 0.6 and value
				// 1.0, an approved one 0.3 and 0.7, so approved icons are multiplied by a paler,
				// darker color.
				float[] hsv = {RequestMapFragment.supplyHue(cr.priority), 0.6f - (cr.isRequestApproved ? 0.3f : 0), 1.0f - (cr.isRequestApproved ? 0.3f : 0)};
				PorterDuffColorFilter canvasFilter = new PorterDuffColorFilter(Color.HSVToColor(hsv), PorterDuff.Mode.MULTIPLY);
				holder.imageViewThumbnail.setColorFilter(canvasFilter);
				holder.relativeLayoutThumbnail.setBackgroundResource(0);
				
			} else {
				// Any type that is not photo, video, message or supply falls here and gets the
				// pickup icon and hue.
				holder.imageViewThumbnail.setVisibility(View.VISIBLE);
				holder.imageViewThumbnail.setImageResource(R.drawable.pickup);
				
				float[] hsv = {RequestMapFragment.pickupHue(cr.priority), 0.6f - (cr.isRequestApproved ? 0.3f : 0), 1.0f - (cr.isRequestApproved ? 0.3f : 0)};
				PorterDuffColorFilter canvasFilter = new PorterDuffColorFilter(Color.HSVToColor(hsv), PorterDuff.Mode.MULTIPLY);
				holder.imageViewThumbnail.setColorFilter(canvasFilter);
				holder.relativeLayoutThumbnail.setBackgroundResource(0);
				
			}
			
			if (contentType.equals("supply")) {
				// For priority 3, item "water" and quantity 5 the row shows "lv. 3" and "water x
				// 5", with the comment cut to one line to leave room.
				holder.textViewType.setText("lv. " + cr.priority);
				holder.textViewItem.setText(cr.itemName + " x " + cr.quantity);
				holder.textViewComment.setMaxLines(1);
			} else if (contentType.equals("pickup")) {
				holder.textViewType.setText("lv. " + cr.priority);
				holder.textViewItem.setText(cr.itemName + " x " + cr.quantity);
				holder.textViewComment.setMaxLines(1);
			} else {
				// Non-request rows clear these fields and give the comment two lines instead.
				holder.textViewItem.setText("");
				holder.textViewType.setText("");
				holder.textViewComment.setMaxLines(2);
			}
			
			if (contentType.equals("video")) {
				holder.imageViewVideoIcon.setVisibility(View.VISIBLE);
			} else {
				// GONE rather than INVISIBLE, so the overlay takes no space on non-video rows.
				holder.imageViewVideoIcon.setVisibility(View.GONE);
			}
		}
		
		return convertView;
	}
	
	// updates a content row
	public void update(ContentHeader ch) {
		// Replaces any row already cached for this id; the adapter does not notify the list
		// itself, so the new data shows on the next getView.
		map.put(ch.getContentId(), new ContentRow(ch));
	}
	
	public void remove(ContentId cid) {
		// After removal the next getView or isContentComplete for this id fetches the header
		// again.
		map.remove(cid);		
	}
	
	/**
	 * Uses the same lazy fetch as getView; on an IOException it reports false and caches nothing,
	 * so a later call retries.
	 */
	public boolean isContentComplete(ContentId cid) {
		if (!map.containsKey(cid)) {
			try {
				ContentHeader ch = ContentUtil.getContentHeader(cid);
				update(ch);
			} catch (IOException e) {
				Log.e(TAG, "failed to get content header");
				return false;
			}
		}
		return map.get(cid).isContentComplete;
	}
	
	/**
	 * Snapshot of the header fields read once per id, so getView reads plain fields instead of
	 * querying the header on every redraw.
	 */
	private static class ContentRow {
		private boolean isContentRead, isRequestApproved, isContentComplete;
		private int priority;
		private int quantity;
		private String contentType;
		private String itemName;
		private String creatorName;
		private Long creationTime;
		private String creatorComment;
		private Thumbnail thumbnail;
		
		public ContentRow(ContentHeader ch) {
			isContentRead		= ContentUtil.isContentRead(ch);
			isRequestApproved	= ContentUtil.isRequestApproved(ch);
			isContentComplete	= ContentUtil.isContentComplete(ch);
			priority			= ContentUtil.getPriority(ch);
			quantity			= ContentUtil.getQuantity(ch);
			itemName			= ContentUtil.getItem(ch);
			creatorName		= ContentUtil.getCreatorName(ch);
			creationTime		= ContentUtil.getCreationTime(ch);
			creatorComment	= ContentUtil.getCreatorComment(ch);
			contentType		= ContentUtil.getContentType(ch);
			thumbnail			= ContentUtil.getThumbnail(ch);
		}
	}
	
	/**
	 * Row child views, looked up once per inflated view and reused while it is recycled.
	 */
	private static class ViewHolder {
		private TextView textViewType;
		private TextView textViewTitle;
		private TextView textViewTime;
		private TextView textViewItem;
		private TextView textViewComment;
		private ImageView imageViewThumbnail;
		private ImageView imageViewVideoIcon;
		private RelativeLayout relativeLayoutThumbnail;
	}
}

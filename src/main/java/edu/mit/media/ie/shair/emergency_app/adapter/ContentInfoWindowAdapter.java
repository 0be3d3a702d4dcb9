/*
 * Builds the contents of map marker info windows from data packed into the marker's title and
 * snippet. setTitle encodes the type, item, priority, quantity, approval flag and a name/time text
 * as one comma-separated title, and parseTitle decodes it. getInfoContents uses that to build a
 * heading, a snippet line, a comment taken from the marker snippet and, for supply or pickup
 * requests, a pending notice.
 */
package edu.mit.media.ie.shair.emergency_app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.model.Marker;

import edu.mit.media.ie.shair.emergency_app.R;

public class ContentInfoWindowAdapter implements InfoWindowAdapter
{
    private LayoutInflater inflater;

    public ContentInfoWindowAdapter(Context context)
    {
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getInfoContents(Marker marker)
    {

        // A fresh view is inflated on every call, so no state carries over between markers.
        View v = this.inflater.inflate(R.layout.content_info_window, null);

        String title = marker.getTitle();
        ContentInfo ci = parseTitle(title);

        // types: message, supply, pickup, photo, video
        // item, priority, quantity are for supply/pickup

        String prefix = "";
        // An unrecognised type leaves the heading empty.
        if (ci.contentType.equals("message"))
            prefix = "Message";
        else if (ci.contentType.equals("supply"))
            prefix = "Delivery";
        else if (ci.contentType.equals("pickup"))
            prefix = "Return";
        else if (ci.contentType.equals("photo"))
            prefix = "Photo";
        else if (ci.contentType.equals("video"))
            prefix = "Video";

        boolean isRequest = ci.contentType.equals("supply") || ci.contentType.equals("pickup");
        // Requests add priority, item and quantity: supply with priority 2, item water and
        // quantity 5 gives "Delivery (lv. 2): water x 5".
        if (isRequest)
            prefix = prefix + " (lv. " + ci.priority + "): " + ci.item + " x " + ci.quantity;

        TextView textViewTitle = (TextView)v.findViewById(R.id.textViewInfoWindowTitle);
        textViewTitle.setText(prefix);

        TextView textViewSnippet = (TextView)v.findViewById(R.id.textViewInfoWindowSnippet);
        textViewSnippet.setText(ci.nameTime);

        TextView textViewComment = (TextView)v.findViewById(R.id.textViewInfoWindowComment);

        String comment = marker.getSnippet();
        // A blank or all-whitespace snippet shows a gray placeholder instead.
        if (comment.trim().isEmpty()) {
            textViewComment.setTextColor(Color.parseColor("#808080")); // gray
            textViewComment.setText("(No message)");
        } else {
            textViewComment.setText(comment);
        }

        TextView textViewApproval = (TextView)v.findViewById(R.id.textViewInfoWindowApproval);
        // The notice appears only for unapproved supply or pickup requests; in every other case
        // the view is hidden.
        if (isRequest) {
            if (ci.isApproved)
                textViewApproval.setVisibility(View.GONE);
            else
                textViewApproval.setText("Pending request");
        } else {
            textViewApproval.setVisibility(View.GONE);
        }

        return v;
    }

    @Override
    public View getInfoWindow(Marker marker)
    {
        // Returning null makes the map draw its default window frame and call getInfoContents for
        // the inside.
        return null;  // use default
    }

    private static class ContentInfo
    {
        private String contentType;
        private String item;
        private int priority;
        private int quantity;
        private boolean isApproved;
        private String nameTime;
    }

    /**
     * Fields 0 to 4 are fixed, and everything from index 5 on is joined back with commas because
     * the name/time text may itself contain commas: "photo,,0,0,false,a,b" gives type photo, an
     * empty item and nameTime "a,b". split drops trailing empty strings, so an empty nameTime
     * yields five parts and nameTime stays empty.
     */
    private static ContentInfo parseTitle(String title)
    {
        // title format: type,item,lv,quantity,isApproved,nameTime
        String[] list = title.split(",");

        ContentInfo ci = new ContentInfo();
        ci.contentType = list[0];
        ci.item = list[1];
        ci.priority = Integer.parseInt(list[2]);
        ci.quantity = Integer.parseInt(list[3]);
        ci.isApproved = Boolean.parseBoolean(list[4]);
        ci.nameTime = "";
        for (int i = 5; i < list.length; i++) {
            ci.nameTime += list[i];
            if (i < list.length - 1)
                ci.nameTime += ",";
        }

        return ci;
    }

    /**
     * Short form for types with no request fields; it stores an empty item, zeros and false so
     * parseTitle still finds all five fixed fields.
     */
    public static String setTitle(String contentType, String nameTime)
    {
        return setTitle(contentType, "", 0, 0, false, nameTime);
    }

    /**
     * The field order must match parseTitle: ("supply", "water", 2, 5, false, t) gives
     * "supply,water,2,5,false," followed by t.
     */
    public static String setTitle(String contentType, String item, int priority, int quantity, boolean isApproved, String nameTime)
    {
        return contentType + "," + item + "," + priority + "," + quantity + "," + isApproved + "," + nameTime;
    }
}

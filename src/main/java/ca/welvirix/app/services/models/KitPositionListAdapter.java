package ca.welvirix.app.services.models;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ca.welvirix.app.R;
import ca.welvirix.app.WelvirixApplication;

import java.util.List;

/**
 * Custom ArrayAdapter listing kit positions with a relative date and the name of the
 * person who reported each position.
 */
public class KitPositionListAdapter extends ArrayAdapter<KitPosition> {

    /**
     * The rows alternate white and gray, and getFirstName must not be null.
     */
    private int resourceId;
    private LayoutInflater inflater;
    private Context ctx;

    public KitPositionListAdapter(Context context, int resource, List<KitPosition> objects) {
        super(context, resource, objects);
        ctx = context;
        resourceId = resource;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Get a View that displays the data at the specified position in the data set. You can either create a View manually or
     * inflate it from an XML layout file.
     * When the View is inflated, the parent View (GridView, ListView...) will apply layout parameters on this View using
     * this method's convertView parameters.
     *
     * @param position    The position of the item within the adapter's data set of the item whose view we want.
     * @param convertView The old view to reuse, if possible. Note: You should check that this view is non-null
     *                    and of an appropriate type before using. If it is not possible to convert this view
     *                    to display the correct data, this method can create a new view: it is not guaranteed
     *                    to return the same view we pass in.
     * @param parent      The parent that this view will eventually be attached to.
     * @return A View corresponding to the data at the specified position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View inflatedView = convertView != null ? convertView : inflater.inflate(resourceId, parent, false);

        // Odd rows are white and even rows are gray, so the first row is gray.
        if (position % 2 == 1) {
            inflatedView.setBackgroundColor(Color.WHITE);
        } else {
            inflatedView.setBackgroundColor(parent.getResources().getColor(R.color.grayRow));
        }

        KitPosition kitPosition = getItem(position);
        TextView labelDate = (TextView) inflatedView.findViewById(R.id.date_text);
        TextView labelFullName = (TextView) inflatedView.findViewById(R.id.full_name_text);

        if(kitPosition.getDate() != null) {
            // Positions reported less than 60 s ago, or dated in the future, show the "now" text.
            long diffInSeconds = (System.currentTimeMillis() - kitPosition.getDate().getTime()) / 1000;
            if (diffInSeconds < 60) {
                labelDate.setText(R.string.nsdate_timeago_now);
            } else {
                // The minimum resolution is one minute, and past one week (604800000 ms) the full
                // date is shown. Flags 0 means default formatting.
                StringBuilder builder = new StringBuilder(DateUtils.getRelativeDateTimeString(getContext(), kitPosition.getDate().getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));
                // Capitalizes the first character of the relative text, for example "yesterday"
                // becomes "Yesterday".
                builder.setCharAt(0, Character.toUpperCase(builder.charAt(0)));
                labelDate.setText(builder.toString());
            }
        } else {
            labelDate.setText("");
        }

        // A null first name would throw here.
        if(kitPosition.getFirstName().equals(WelvirixApplication.CROWDSOURCING_IDENTIFIER)) {
            labelFullName.setText(this.ctx.getText(R.string.KitDetailViewController_last_position_crowdsourcing));
        } else {
            labelFullName.setText(String.format("%s %s", kitPosition.getFirstName(), kitPosition.getLastName()));
        }

        return inflatedView;
    }

}

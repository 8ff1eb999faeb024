package ca.welvirix.app.services.models;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ca.welvirix.app.R;
import ca.welvirix.app.WelvirixApplication;

import java.util.List;

/**
 * Custom ArrayAdapter listing kit positions with their date, hour and the name of the
 * person who reported each position.
 */
public class KitPositionListDetailAdapter extends ArrayAdapter<KitPosition> {

    private int resourceId;
    private LayoutInflater inflater;
    private Context ctx;
    private List<KitPosition> items;

    public KitPositionListDetailAdapter(Context context, int resource, List<KitPosition> objects) {
        super(context, resource, objects);
        this.ctx = context;
        resourceId = resource;
        inflater = LayoutInflater.from(context);
        this.items = objects;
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

        KitPosition kitPosition = getItem(position);

        if (position % 2 == 1) {
            inflatedView.setBackgroundColor(Color.WHITE);
        } else {
            inflatedView.setBackgroundColor(parent.getResources().getColor(R.color.grayRow));
        }

        TextView labelDate = (TextView) inflatedView.findViewById(android.R.id.text1);
        TextView labelHour = (TextView) inflatedView.findViewById(android.R.id.text2);
        TextView labelFullName = (TextView) inflatedView.findViewById(R.id.full_name_text);

        // The date and hour fill the two standard text ids, so the row layout must define text1
        // and text2.
        // A position without a date shows empty date and hour texts.
        if (kitPosition.getDate() != null) {
            labelDate.setText(DateFormat.format("yyyy-MM-dd", kitPosition.getDate()));
            labelHour.setText(DateFormat.format("HH:mm:ss", kitPosition.getDate()));
        } else {
            labelDate.setText("");
            labelHour.setText("");
        }

        if(kitPosition.getFirstName().equals(WelvirixApplication.CROWDSOURCING_IDENTIFIER)) {
            labelFullName.setText(this.ctx.getText(R.string.KitDetailViewController_last_position_crowdsourcing));
        } else {
            labelFullName.setText(String.format("%s %s", kitPosition.getFirstName(), kitPosition.getLastName()));
        }

        return inflatedView;
    }

    @Override
    public int getViewTypeCount() {
        // Reports two view types, but getItemViewType is not overridden, so every row uses type 0.
        return 2;
    }
}

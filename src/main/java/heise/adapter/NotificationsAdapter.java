/*
 * Shows notifications in a RecyclerView, one inflated item row per entry. setNotifications
 * replaces the backing list and triggers a full refresh. onBindViewHolder then fills each row's
 * date, title, text, optional image and optional link button from the notification at that
 * position. Dates arrive as text in the input pattern and getReadableDate turns them into the long
 * date style.
 */
package heise.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import de.heise.ct.magazin.R;

import heise.model.xml.Notification;
import heise.utils.Utils;
import heise.view.MixedTextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class NotificationsAdapter extends RecyclerView.Adapter<NotificationsAdapter.ViewHolder> {
    /**
     * Timestamp with a time zone after the seconds. Locale.US keeps parsing independent of the
     * device language.
     */
    private static final String INPUT_DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ssZ";
    private DateFormat inputDateFormat;
    private DateFormat outputDateFormat;
    private List<Notification> notifications;

    public NotificationsAdapter() {
        this.inputDateFormat = new SimpleDateFormat(INPUT_DATE_PATTERN, Locale.US);
        // The long style and the default locale are fixed when the adapter is built, so this
        // instance does not pick up a later locale change.
        this.outputDateFormat = DateFormat.getDateInstance(DateFormat.LONG);

        this.notifications = new ArrayList<>();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_notification, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Notification notification = notifications.get(position);
        boolean noImage = TextUtils.isEmpty(notification.getImage());
        // The button needs both a link and a label, and either one being empty hides it.
        boolean noUrlDescription = TextUtils.isEmpty(notification.getUrl()) ||
                TextUtils.isEmpty(notification.getUrlDescription());
        holder.date.setText(getReadableDate(notification.getUpdated()));
        holder.title.setText(notification.getTitle());
        holder.imageFrame.setVisibility(noImage ? View.GONE : View.VISIBLE);
        holder.content.setText(notification.getContent());

        holder.button.setVisibility(noUrlDescription ? View.GONE : View.VISIBLE);
        // The click listener is attached only when the button is shown. A hidden recycled button
        // cannot be clicked, so its old listener is never reached.
        if (!noUrlDescription) {
            holder.button.setText(notification.getUrlDescription());
            holder.button.setOnClickListener(v -> Utils.openExternalLink(v.getContext(), notification.getUrl()));
        }

        // With no image the frame is already hidden and nothing is loaded. Otherwise Glide shows
        // the cover background until the image arrives, and keeps the decoded resource in its disk
        // cache.
        if (!noImage) {
            Glide.with(holder.image.getContext())
                    .load(notification.getSanitizedImage())
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .placeholder(R.drawable.cover_background)
                    .into(holder.image);
        }
    }

    /**
     * Any text the input pattern cannot parse gives an empty date label instead of an error.
     */
    private String getReadableDate(String dateInput) {
        try {
            Date date = inputDateFormat.parse(dateInput);
            return outputDateFormat.format(date);
        } catch (ParseException e) {
            return "";
        }
    }

    @Override
    public int getItemCount() {
        return notifications.size();
    }

    /**
     * A null list is ignored and keeps the current entries. Otherwise the list is copied, so later
     * changes by the caller stay invisible until the next call.
     */
    public void setNotifications(List<Notification> notifications) {
        if (notifications != null) {
            this.notifications = new ArrayList<>(notifications);
            notifyDataSetChanged();
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.notification_date)
        TextView date;
        @BindView(R.id.notification_title)
        TextView title;
        @BindView(R.id.notification_content)
        MixedTextView content;
        @BindView(R.id.notification_image_frame)
        FrameLayout imageFrame;
        @BindView(R.id.notification_image)
        ImageView image;
        @BindView(R.id.feed_button)
        Button button;

        /**
         * Fills the annotated fields from itemView through the matching binding class, which is
         * why those fields cannot be private.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}

/*
 * Binds one day's booked courses to rows and hands a tapped row to the subclass through
 * onItemClick. onBindViewHolder fills each row from a CourseItem, hiding the tag, the header row,
 * the line row, the subtitle and the calendar button when their data is empty. Visibility and
 * listeners are set on both branches, so recycled rows carry nothing over. A course with a
 * Calendar gets a button that runs addToCalendar, which copies the date, sets the hour and minute
 * read from startTime and asks the system calendar to insert an event.
 */
package adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bookfastpos.actionfitness.R;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.Calendar;

import config.AppConfig;
import util.Logger;

/**
 * Booked courses of one day. A row shows the start time, tag, title, the header and detail lines,
 * course type and subtitle, and the course photo; a course with a calendar date offers
 * "add to calendar".
 */
public abstract class CourseListAdapter extends RecyclerView.Adapter<CourseListAdapter.CourseHolder> {

    /**
     * Log tag for the warnings written by addToCalendar.
     */
    private static final String TAG = "CourseListAdapter";

    private ArrayList<CourseItem> items;

    public CourseListAdapter(FragmentManager fragmentManager, ArrayList<CourseItem> items) {
        // A null list becomes an empty one so getItemCount and binds never see null.
        this.items = items != null ? items : new ArrayList<>();
    }

    /**
     * Called with the bound item when the row is tapped; a tap on the calendar button goes to that
     * button's own listener.
     */
    public abstract void onItemClick(CourseItem item);

    public void setItems(ArrayList<CourseItem> items) {
        this.items = items != null ? items : new ArrayList<>();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public CourseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CourseHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_course_list, parent, false));
    }

    @Override
    public void onBindViewHolder(CourseHolder holder, int position) {
        final CourseItem item = items.get(position);
        // Parsed on every bind and used for both the start time and the calendar button text.
        int themeColor = Color.parseColor(AppConfig.themeColor);

        holder.startTime.setText(item.startTime);
        holder.startTime.setTextColor(themeColor);
        holder.title.setText(item.title);
        // A missing photo passes null, which clears any image left from an earlier bind of this
        // holder.
        holder.photo.setImageURI(item.photo != null ? item.photo.url : null);

        // The tag shows only when it has text; its outline and its text share the tag's colour.
        if (item.tag != null && !TextUtils.isEmpty(item.tag.text)) {
            GradientDrawable background = new GradientDrawable();
            // 10 dp corner radius, for example 20 px at density 2.0; the stroke width of 2 is in
            // pixels.
            background.setCornerRadius(holder.itemView.getResources().getDisplayMetrics().density * 10);
            background.setStroke(2, item.tag.color);
            holder.tag.setBackground(background);
            holder.tag.setTextColor(item.tag.color);
            holder.tag.setText(item.tag.text);
            holder.tag.setVisibility(View.VISIBLE);
        } else {
            holder.tag.setVisibility(View.GONE);
        }

        holder.header.setText(item.header);
        holder.headerRight.setText(item.headerRight);
        // The header row hides only when both of its parts are empty; one filled part keeps the
        // whole row visible.
        holder.headerRow.setVisibility(TextUtils.isEmpty(item.header) && TextUtils.isEmpty(item.headerRight)
                ? View.GONE : View.VISIBLE);
        holder.leftLine.setText(item.leftLine);
        holder.rightLine.setText(item.rightLine);
        holder.lineRow.setVisibility(TextUtils.isEmpty(item.leftLine) && TextUtils.isEmpty(item.rightLine)
                ? View.GONE : View.VISIBLE);

        // Example: courseType "Yoga" and subtitle "Beginner" give "Yoga · Beginner"; only one of
        // them gives that one alone; both empty give an empty text that hides the view.
        String subtitle = TextUtils.isEmpty(item.courseType) ? item.subtitle
                : TextUtils.isEmpty(item.subtitle) ? item.courseType : item.courseType + " · " + item.subtitle;
        holder.subtitle.setText(subtitle);
        holder.subtitle.setVisibility(TextUtils.isEmpty(subtitle) ? View.GONE : View.VISIBLE);

        // Only a course with a calendar date offers the button; the else branch clears the
        // listener so a recycled row cannot add a different course.
        if (item.calendar != null) {
            holder.addCalendar.setTextColor(themeColor);
            holder.addCalendar.setVisibility(View.VISIBLE);
            holder.addCalendar.setOnClickListener(v -> addToCalendar(v.getContext(), item));
        } else {
            holder.addCalendar.setOnClickListener(null);
            holder.addCalendar.setVisibility(View.GONE);
        }

        // The lambda captures the item rather than the position, so the tap reports the course
        // bound to this row.
        holder.itemView.setOnClickListener(v -> onItemClick(item));
    }

    /** Opens the calendar app with the course as a new event, starting at its date and start time. */
    private void addToCalendar(Context context, CourseItem item) {
        // Cloned so that setting the hour and minute leaves the item's own calendar, reused by
        // later binds, unchanged; seconds and milliseconds stay as in that calendar.
        Calendar begin = (Calendar) item.calendar.clone();
        // Without a colon the event starts at whatever time of day the item's calendar already
        // holds.
        if (item.startTime != null && item.startTime.contains(":")) {
            // The last space-separated word holds the clock time: "Mon 07:30" gives "07:30", so
            // hour 7 and minute 30, set as a 24-hour value.
            String[] words = item.startTime.trim().split(" ");
            String[] hourMinute = words[words.length - 1].split(":");
            try {
                begin.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hourMinute[0]));
                begin.set(Calendar.MINUTE, Integer.parseInt(hourMinute[1]));
            } catch (NumberFormatException e) {
                // A non-numeric part leaves the time as cloned, except that an hour already set
                // stays when only the minute fails.
                Logger.warn(TAG, "start time not HH:mm: " + item.startTime);
            }
        }
        // ACTION_INSERT on the Events content URI opens an event editor prefilled with the begin
        // time and the title; no end time is passed.
        Intent intent = new Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, begin.getTimeInMillis())
                .putExtra(CalendarContract.Events.TITLE, item.title);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Without an app that handles the insert intent, the tap only writes a warning.
            Logger.warn(TAG, "no calendar app: " + e.getMessage());
        }
    }

    static class CourseHolder extends RecyclerView.ViewHolder {
        final SimpleDraweeView photo;
        final TextView startTime, tag, title, header, headerRight, leftLine, rightLine, subtitle, addCalendar;
        final View headerRow, lineRow;

        CourseHolder(View view) {
            super(view);
            photo = view.findViewById(R.id.course_photo);
            startTime = view.findViewById(R.id.course_start_time);
            tag = view.findViewById(R.id.course_tag);
            title = view.findViewById(R.id.course_title);
            headerRow = view.findViewById(R.id.course_header_row);
            header = view.findViewById(R.id.course_header);
            headerRight = view.findViewById(R.id.course_header_right);
            lineRow = view.findViewById(R.id.course_line_row);
            leftLine = view.findViewById(R.id.course_left_line);
            rightLine = view.findViewById(R.id.course_right_line);
            subtitle = view.findViewById(R.id.course_subtitle);
            addCalendar = view.findViewById(R.id.course_add_calendar);
        }
    }

    public static class CourseItem {
        /**
         * The booking order id, fixed at construction.
         */
        private final String id;
        private String scheduleId;
        private Calendar calendar;
        private CourseTag tag;
        private CoursePhoto photo;
        private String startTime;
        private String title;
        private String header;
        private String headerRight;
        private String leftLine;
        private String rightLine;
        private String courseType;
        private String subtitle;
        private String bookingConflict;
        private String rRule;
        private boolean enableAccess;
        private int beforeBufferTime;
        private int afterBufferTime;
        private String storeId;

        public CourseItem(String bookingOrderId) {
            this.id = bookingOrderId;
        }

        /** The booking order id. */
        public String getId() { return id; }

        public void setScheduleId(String scheduleId) { this.scheduleId = scheduleId; }
        public void setCalendar(Calendar calendar) { this.calendar = calendar; }
        public void setTag(CourseTag tag) { this.tag = tag; }
        public void setPhoto(CoursePhoto photo) { this.photo = photo; }
        public void setStartTime(String startTime) { this.startTime = startTime; }
        public void setTitle(String title) { this.title = title; }
        public void setHeader(String header) { this.header = header; }
        public void setHeaderRight(String headerRight) { this.headerRight = headerRight; }
        public void setLeftLine(String leftLine) { this.leftLine = leftLine; }
        public void setRightLine(String rightLine) { this.rightLine = rightLine; }
        public void setCourseType(String courseType) { this.courseType = courseType; }
        public void setSubtitle(String subtitle) { this.subtitle = subtitle; }
        public void setBookingConflict(String bookingConflict) { this.bookingConflict = bookingConflict; }
        public void setRRule(String rRule) { this.rRule = rRule; }
        public void setEnableAccess(boolean enableAccess) { this.enableAccess = enableAccess; }
        public void setBeforeBufferTime(int beforeBufferTime) { this.beforeBufferTime = beforeBufferTime; }
        public void setAfterBufferTime(int afterBufferTime) { this.afterBufferTime = afterBufferTime; }
        public void setStoreId(String storeId) { this.storeId = storeId; }

        /**
         * Text and colour of the outlined badge; an empty text hides the badge.
         */
        public static class CourseTag {
            private String text;
            private int color;

            public void setText(String text) { this.text = text; }
            public void setColor(int color) { this.color = color; }
        }

        /**
         * Holds the image url, which may be null; the row then shows no image.
         */
        public static class CoursePhoto {
            private final String url;

            public CoursePhoto(String url) {
                this.url = url;
            }
        }
    }
}

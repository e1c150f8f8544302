/*
 * Adapts a list of booking courses to a RecyclerView in which one row at a time is marked
 * selected, showing its time, course name and teacher. Rows are bound from items. The shared
 * selectedPosition decides which row gets the theme color and the visible check icon, and tapping
 * a row moves the selection and rebinds all rows. When items is empty, the item count, view type
 * and binding fall through to BaseRecyclerAdapter. updateItems swaps the list and refreshes the
 * rows, while setItems alone does not notify.
 */
package app.booking;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.bookfastpos.actionfitness.R;

import java.util.ArrayList;
import java.util.List;

import config.AppConfig;
import app.adapter.BaseRecyclerAdapter;
import util.AppHelper;
import util.ColorHelper;
import util.ViewStyler;

public class BookingCourseAdapter extends BaseRecyclerAdapter {

    /**
     * Index into items of the highlighted row. It is 0 until a row is tapped, and replacing items
     * does not reset it.
     */
    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * A null list becomes an empty one, so items is never null and the isEmpty checks below can
     * always run. No notify call is made here; updateItems adds that.
     */
    public void setItems(List<CourseItem> items) {
        this.items = (items != null) ? items : new ArrayList<>();
    }

    /**
     * Plain data holder for one course row. bindItem expects time to hold at least one space,
     * because it shows only the part after the first space.
     */
    public static class CourseItem {
        private String courseId;
        private String courseName;
        private String time;
        private String teacherName;


        public String getCourseId() { return courseId; }
        public String getCourseName() { return courseName; }
        public String getTime() { return time; }
        public String getTeacherName() { return teacherName; }

        public void setCourseId(String id) { this.courseId = id; }
        public void setCourseName(String name) { this.courseName = name; }
        public void setTime(String time) { this.time = time; }
        public void setTeacherName(String name) { this.teacherName = name; }
    }
    boolean isLoaded=false;
    /**
     * Shared by all rows: the row whose index equals it is drawn selected. Starting at 0 means the
     * first row is highlighted before any tap.
     */
    int selectedPosition=0;

    /**
     * Holder built for course rows. All view lookups and color setup happen in ItemViewHolder.
     */
    public class CourseViewHolder extends ItemViewHolder {

        public CourseViewHolder(View view) {
            super(view);
        }

    }

    private AppHelper helper;
    private DisplayMetrics displayMetrics;
    private Context context;
    private FragmentManager fragmentManager;
    private LayoutInflater inflater;
    private List<CourseItem> items = new ArrayList<>();

    /**
     * The context must be an Activity, because it is cast to one to read the default display's
     * metrics into displayMetrics. Any other Context throws ClassCastException.
     */
    BookingCourseAdapter(Context context) {
        WindowManager wm = ((Activity) context).getWindowManager();
        displayMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(displayMetrics);
    }

    /**
     * Runs the metrics constructor first, then keeps the context for the color lookups in
     * bindItem, and passes the list through setItems so that null becomes empty.
     */
    public BookingCourseAdapter(Context context, FragmentManager fragmentManager, List<CourseItem> list) {
        this(context);
        this.context = context;
        this.fragmentManager = fragmentManager;
        this.inflater = LayoutInflater.from(context);
        this.helper = new AppHelper(context);
        setItems(list);
    }

    public boolean isHorizontal() {
        throw null;
    }

    @Override
    protected boolean isFullSpan() {
        return true;
    }


    /**
     * Fills one course row and applies either the selected or the unselected colors. Holders are
     * recycled, so the branches below set the text colors and icon visibility on every bind
     * instead of relying on what the holder showed before.
     */
    private void bindItem(ItemViewHolder holder, int index) {
        CourseItem item = items.get(index);

        holder.courseNameView.setText(item.getCourseName());
        holder.teacherNameView.setText(item.getTeacherName());
        Log.d("log" , " -> [ " + index + " ] Order Time :" + item.getTime());
        // Splits on single spaces and shows element 1, so "Mon 18:30" shows "18:30". A value with
        // no space throws ArrayIndexOutOfBoundsException.
        String[] times = item.getTime().split(" ");
        holder.timeView.setText(times[1]);


        // The listener captures this row's index at bind time. On a tap it stores that index as
        // the selection, and notifyDataSetChanged rebinds every row so the old row loses its
        // highlight. For example, with selection 0, tapping row 3 sets selectedPosition to 3; row
        // 0 then takes the else branch and row 3 the selected one.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedPosition=index;
                notifyDataSetChanged();//通知 adapter 設定  當前clicked 位子的 view
            }
        });

        int now = selectedPosition;

        if (now == index) {
            selectedPosition=index;
            holder.timeView.setTextColor(Color.parseColor(AppConfig.themeColor));
            holder.courseNameView.setTextColor(Color.parseColor(AppConfig.themeColor));
            // The teacher name gets a state color list whose last color is the theme color here
            // and the content color in the unselected branch. The faded entry is the view's
            // current default color at alpha 80 of 255.
            holder.teacherNameView.setTextColor(ColorHelper.createStateColors(
                    this.context.getResources().getColor(R.color.color_textView_disable),
                    ColorUtils.setAlphaComponent(holder.teacherNameView.getTextColors().getDefaultColor(), 80),
                    Color.parseColor(AppConfig.themeColor),
                    0,
                    Color.parseColor(AppConfig.themeColor)));
            holder.selectedIcon.setVisibility(View.VISIBLE);
        } else if(now != index){
            // Unselected rows go back to a transparent background, content-colored text and a
            // hidden icon. INVISIBLE keeps the icon's space, so the row layout does not shift
            // between states.
            holder.layoutParent.setBackgroundColor(context.getResources().getColor(R.color.color_transparent));
            holder.timeView.setTextColor(context.getResources().getColor(R.color.color_textView_content));
            holder.courseNameView.setTextColor(context.getResources().getColor(R.color.color_textView_content));
            holder.teacherNameView.setTextColor(ColorHelper.createStateColors(
                    this.context.getResources().getColor(R.color.color_textView_disable),
                    ColorUtils.setAlphaComponent(holder.teacherNameView.getTextColors().getDefaultColor(), 80),
                    Color.parseColor(AppConfig.themeColor),
                    0,
                    context.getResources().getColor(R.color.color_textView_content)));
            holder.selectedIcon.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        // An empty list hands the count, view type and binding to BaseRecyclerAdapter. Otherwise
        // there is exactly one row per item.
        if (this.items.isEmpty()) {
            return super.getItemCount();
        }
        return this.items.size();
    }

    @Override
    public int getItemViewType(int index) {
        if (this.items.isEmpty()) {
            return super.getItemViewType(index);
        }

        // The view type is the layout resource id itself, which onCreateViewHolder inflates
        // directly and onBindViewHolder compares against.
        return R.layout.item_booking_course;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        if (isHorizontal()) {
            recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext(), LinearLayoutManager.HORIZONTAL, false));
            if (recyclerView.getOnFlingListener() != null) {
                recyclerView.setOnFlingListener(null);
            }
            // Setting a fling listener while one already exists throws, so the old one is cleared
            // first. PagerSnapHelper then snaps to one item per fling.
            new PagerSnapHelper().attachToRecyclerView(recyclerView);
            return;
        }
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int index) {
        // Rows whose type is not the course layout, such as the base class's rows when the list is
        // empty, go to the base binder. Only course rows reach bindItem.
        if (getItemViewType(index) != R.layout.item_booking_course) {
            super.onBindViewHolder(viewHolder, index);
        } else {
            bindItem((ItemViewHolder) viewHolder, index);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        // type is used as a layout id, so every type value must name a layout resource. Only the
        // course layout builds a CourseViewHolder.
        View inflate = LayoutInflater.from(parent.getContext()).inflate(type, parent, false);
        if (type != R.layout.item_booking_course) {
            return super.onCreateViewHolder(parent, type);
        }
        return new CourseViewHolder(inflate);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
    }

    /**
     * Looks up the row's views once. Each text view gets a state color list built from the disable
     * color, its layout default at alpha 80 of 255, and the theme color. AppConfig.themeColor must
     * be a string that Color.parseColor accepts, or construction throws IllegalArgumentException.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {
        private ConstraintLayout layoutParent;
        private TextView timeView;
        private TextView courseNameView;
        private TextView teacherNameView;
        private ImageView selectedIcon;

        public ItemViewHolder(View view) {
            super(view);
            layoutParent = (ConstraintLayout) view.findViewById(R.id.layout_parent);
            timeView = (TextView) view.findViewById(R.id.item_record_time);
            timeView.setTextColor(ColorHelper.createStateColors(
                    view.getContext().getResources().getColor(R.color.color_textView_disable),
                    ColorUtils.setAlphaComponent(timeView.getTextColors().getDefaultColor(), 80),
                    Color.parseColor(AppConfig.themeColor),
                    0,
                    view.getContext().getResources().getColor(R.color.color_textView_content)));
            courseNameView = (TextView) view.findViewById(R.id.item_record_course_name);
            courseNameView.setTextColor(ColorHelper.createStateColors(
                    view.getContext().getResources().getColor(R.color.color_textView_disable),
                    ColorUtils.setAlphaComponent(courseNameView.getTextColors().getDefaultColor(), 80),
                    Color.parseColor(AppConfig.themeColor),
                    0,
                    view.getContext().getResources().getColor(R.color.color_textView_content)));
            teacherNameView = (TextView) view.findViewById(R.id.item_record_teacher_name);
            teacherNameView.setTextColor(ColorHelper.createStateColors(
                    view.getContext().getResources().getColor(R.color.color_textView_disable),
                    ColorUtils.setAlphaComponent(teacherNameView.getTextColors().getDefaultColor(), 80),
                    Color.parseColor(AppConfig.themeColor),
                    0,
                    view.getContext().getResources().getColor(R.color.color_textView_content)));
            selectedIcon = (ImageView)view.findViewById(R.id.img_selected);
            // The check icon's tint list is built from the icon disable color and the theme color.
            ViewStyler.tint(selectedIcon, ColorHelper.createStateColors(
                    view.getContext().getResources().getColor(R.color.color_icon_disable_tint),
                    Color.parseColor(AppConfig.themeColor),
                    Color.parseColor(AppConfig.themeColor),
                    Color.parseColor(AppConfig.themeColor),
                    Color.parseColor(AppConfig.themeColor)));
            // The icon's background, or its current state drawable, must be a GradientDrawable, or
            // the cast throws. It is filled with the theme color at alpha 50 of 255.
            GradientDrawable drawable = (GradientDrawable) selectedIcon.getBackground().getCurrent();
            drawable.setColor(ColorUtils.setAlphaComponent(Color.parseColor(AppConfig.themeColor), 50));
        }

    }

    /**
     * Replaces the list and rebinds every row. selectedPosition is kept, so the same index stays
     * highlighted in the new list.
     */
    public void updateItems(List<CourseItem> newItems) {
        setItems(newItems);
        notifyDataSetChanged();
    }

}

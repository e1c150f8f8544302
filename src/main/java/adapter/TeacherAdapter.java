package adapter;

import java.util.List;

import app.imagegrid.ImageGridAdapter;

/**
 * The About teacher grid, two teachers per row. Callers implement onItemClick(TeacherItem).
 */
public abstract class TeacherAdapter extends ImageGridAdapter<TeacherItem> {

    public TeacherAdapter(List<TeacherItem> items) {
        super(items);
    }

    @Override
    public int getSpanCount() {
        return 2;
    }
}

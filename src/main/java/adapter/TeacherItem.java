/*
 * Presents an InfoTeacherResponse.TeacherBean as an image grid item: the teacher's photo url is
 * the cell picture and the name its title, and the bean is kept for click handling.
 */
package adapter;

import com.huafu.doraemon.data.response.about.InfoTeacherResponse;

import app.imagegrid.ImageItem;

/**
 * A teacher cell: the teacher's name over the photo.
 */
public class TeacherItem extends ImageItem {

    private final InfoTeacherResponse.TeacherBean teacher;

    public TeacherItem(InfoTeacherResponse.TeacherBean teacher) {
        this.teacher = teacher;
    }

    public InfoTeacherResponse.TeacherBean getTeacher() {
        return teacher;
    }

    @Override
    public String getImageUrl() {
        return teacher.getPhotoUrl();
    }

    @Override
    public String getTitle() {
        return teacher.getName();
    }
}

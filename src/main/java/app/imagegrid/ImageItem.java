package app.imagegrid;

/**
 * One cell of an ImageGridAdapter: an image and its title.
 */
public abstract class ImageItem {

    public abstract String getImageUrl();

    public abstract String getTitle();
}

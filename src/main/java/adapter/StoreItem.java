/*
 * Presents an InfoStoreResponse as an image grid item: the store image is the cell picture and the
 * store name its title, and the response is kept for click handling.
 */
package adapter;

import com.huafu.doraemon.data.response.about.InfoStoreResponse;

import app.imagegrid.ImageItem;

/**
 * A store cell: the store's name over its image.
 */
public class StoreItem extends ImageItem {

    private final InfoStoreResponse storeResponse;

    public StoreItem(InfoStoreResponse storeResponse) {
        this.storeResponse = storeResponse;
    }

    public InfoStoreResponse getStoreResponse() {
        return storeResponse;
    }

    @Override
    public String getImageUrl() {
        return storeResponse.getStoreImage();
    }

    @Override
    public String getTitle() {
        return storeResponse.getName();
    }
}

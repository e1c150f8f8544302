/*
 * Receives the item a click was on, typed as D.
 */
package app.adapter;

public interface ItemCallback<D> {

    void onItemClick(D item);
}

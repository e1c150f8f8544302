/*
 * Shows a detail screen as a dialog that fills the full width and height ratio and can be
 * cancelled, with a title, a list and a loading overlay. onViewCreated runs the setup in order: it
 * wires and tints the cancel button, sets the title, installs the adapter from createAdapter,
 * finds the loading views and then calls initViews. Subclasses supply the adapter and any extra
 * view setup. setTitle must be called before the view is created, because the title is only
 * applied in onViewCreated. showLoading and hideLoading toggle the overlay and need the views that
 * onViewCreated finds.
 */
package app.detail;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bookfastpos.actionfitness.R;

import dialog.BaseDialogFragment;

import config.AppConfig;
import util.ViewStyler;

public abstract class DetailDialogFragment extends BaseDialogFragment {
    private ImageView loadingImage;
    private ViewGroup loadingLayout;
    private String title;

    /**
     * Hook that runs last in onViewCreated, after the adapter is set and the loading views are
     * found, so a subclass can call showLoading here.
     */
    protected abstract void initViews();

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        ImageView cancelButton = view.findViewById(R.id.img_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // The icon colour string is parsed each time the view is built; Color.parseColor throws
        // IllegalArgumentException for a value it cannot parse.
        ViewStyler.tint(cancelButton, Color.parseColor(AppConfig.iconColor));
        TextView titleView = view.findViewById(R.id.title);
        titleView.setText(title);
        RecyclerView recyclerView = view.findViewById(R.id.ticket_record_detail_data_list);
        // createAdapter runs once for each view creation, so a recreated view gets a new adapter
        // instance.
        recyclerView.setAdapter(createAdapter());
        loadingLayout = view.findViewById(R.id.layoutLoading);
        loadingImage = view.findViewById(R.id.loading_image);
        initViews();
    }

    public void closeDialog() {
        dismiss();
    }

    public void hideLoading() {
        // The early return makes repeated calls harmless; loadingLayout is null until
        // onViewCreated has run.
        if (loadingLayout.getVisibility() == View.GONE) {
            return;
        }
        loadingLayout.setVisibility(View.GONE);
        loadingImage.clearAnimation();
    }

    protected abstract RecyclerView.Adapter createAdapter();

    @Override
    public double getWidthRatio() {
        return 1;
    }

    @Override
    public double getHeightRatio() {
        return 1;
    }

    @Override
    public boolean isCancelable() {
        return true;
    }

    /**
     * Only stored; onViewCreated reads it, so setting it after the view exists leaves the shown
     * title unchanged.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public void showLoading() {
        // The guard stops a second call from reloading and restarting the animation while the
        // overlay is already showing.
        if (loadingLayout.getVisibility() == View.VISIBLE) {
            return;
        }
        loadingLayout.setVisibility(View.VISIBLE);
        Animation loadingAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.progress_loading_animation);
        loadingImage.startAnimation(loadingAnimation);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_fragment_program_detail, container, false);
    }
}

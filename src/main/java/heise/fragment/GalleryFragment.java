/*
 * Shows one gallery image in a zoomable PhotoView and reports taps to the hosting activity by the
 * image's position. newInstance puts the URI and index in the arguments. onAttach requires the
 * host to implement the tap interface. onCreateView binds the view field and onViewCreated reads
 * the arguments and loads the image. onDestroyView releases the binding. Each tap forwards the
 * stored index to the host.
 */
package heise.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.github.chrisbanes.photoview.OnViewTapListener;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.common.base.Preconditions;

import de.heise.ct.magazin.R;

public class GalleryFragment extends Fragment implements OnViewTapListener {
    private static final String BUNDLE_URI = "uri";
    private static final String BUNDLE_INDEX = "index";

    @BindView(R.id.gallery_image)
    PhotoView imageView;
    private Unbinder unbinder;
    private OnGalleryImageTapListener listener;
    private int index;

    /**
     * Values go in the arguments bundle so they survive the framework recreating the fragment.
     */
    public static GalleryFragment newInstance(String imageUri, int index) {
        Bundle galleryFragmentBundle = new Bundle();
        galleryFragmentBundle.putString(BUNDLE_URI, imageUri);
        galleryFragmentBundle.putInt(BUNDLE_INDEX, index);
        GalleryFragment galleryFragment = new GalleryFragment();
        galleryFragment.setArguments(galleryFragmentBundle);
        return galleryFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Rejecting a host without the interface at attach time means onViewTap can rely on the
        // cast listener.
        if (!(context instanceof OnGalleryImageTapListener)) {
            throw new ClassCastException("Context must implement " + OnGalleryImageTapListener.class.getSimpleName());
        }
        listener = (OnGalleryImageTapListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gallery, container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the binding made in onCreateView, which sets imageView back to null.
        unbinder.unbind();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Fails here with a NullPointerException if the fragment was created without arguments, as
        // newInstance always sets them.
        Bundle args = Preconditions.checkNotNull(getArguments());
        // A missing index reads as 0.
        index = args.getInt(BUNDLE_INDEX);
        String uri = args.getString(BUNDLE_URI);
        Glide.with(requireContext())
                .load(uri)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(imageView);

        imageView.setOnViewTapListener(this);
    }

    @Override
    public void onViewTap(View view, float x, float y) {
        if (listener != null) {
            listener.onGalleryImageTap(index);
        }
    }

    public interface OnGalleryImageTapListener {
        void onGalleryImageTap(int index);
    }
}

package com.ixlevia.photostudio.main;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ProgressBar;

import com.beauty.photoeditorpro.R;
import com.etsy.android.grid.StaggeredGridView;
import com.ixlevia.photostudio.algorithm.MiniatureLoader;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.utils.ExifUtils;
import com.ixlevia.photostudio.visual.components.NotificableImageView;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base gallery Fragment that presents photos in universal photos list.
 */
public abstract class BaseGalleryFragment extends Fragment {

	private static final String TAG = BaseGalleryFragment.class.getSimpleName();
	
	/**
	 * Shared by all gallery fragments and keyed by image path. Entries are never removed here.
	 */
	public static final Map SIZE_CACHE = new HashMap();

    PhotoPickerHost listener;
	StaggeredGridView gridView;
	List photoPaths;
	LineDataHolder lineData;
	private boolean needsLoad = true;

	public BaseGalleryFragment() {
	}

    public BaseGalleryFragment(List photoPaths) {
		this();
		this.photoPaths = photoPaths;
	}

	/**
	 * Create background drawable painted by a shader factory
	 * 
	 * @return background Drawable
	 */
	private Drawable createBackground() {
		BackgroundShaderFactory factory = new BackgroundShaderFactory(this);
		PaintDrawable drawable = new PaintDrawable();
		drawable.setShape(new RectShape());
		drawable.setShaderFactory(factory);
		return drawable;
	}

	/**
	 * Resulting scaling data is stored in cache
	 * 
	 * @param imagePath
	 *            path of the image of interest
	 * @param width
	 *            width to fill the scale ("height" in case of rotated image)
	 * @return new "height" (width in case of rotated image) of image in view,
	 *         or -1 if the image bounds could not be decoded
	 */
	protected static int getScaledDimension(String imagePath, int width) {
		// Example: a 4000x3000 image in a 360 column gives 4000 / 360 = 11.11, and 3000 / 11.11 =
		// 270. With rotation 90 or 270 the sides swap: 3000 / 360 = 8.33, and 4000 / 8.33 = 480.
		int scaledImageSize;
		
		if (SIZE_CACHE.containsKey(imagePath)) {
			scaledImageSize = (Integer) SIZE_CACHE.get(imagePath);
		} else {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;
			try {
				// Decode errors are swallowed; a null outMimeType afterwards marks the failure.
				BitmapFactory.decodeFile(imagePath, opt);
			} catch (OutOfMemoryError e) {
			} catch (NullPointerException e) {
			}
			if (opt.outMimeType == null) {
				// Failures are not cached, so the same path is decoded again on the next call.
				return -1;
			}
	
			Point imageSize = new Point(opt.outWidth, opt.outHeight);
			final int rotation = ExifUtils.getRotation(imagePath);
			final boolean turned = rotation == 90 || rotation == 270;
			final float scaleDenom =
				(float) (turned ? imageSize.y : imageSize.x) / width;
			
			scaledImageSize = Math.round(turned ? imageSize.x / scaleDenom
					: imageSize.y / scaleDenom);
			SIZE_CACHE.put(imagePath, scaledImageSize);
		}

		return scaledImageSize;
	}

	/**
	 * Layout for single photo item in universal list
	 * 
	 * @return layout resource id
	 */
	protected int getItemLayoutId() {
		return R.layout.photo_image_view;
	}

	protected final View getItemView(int position, View convertView,
			ViewGroup parent) {
		// Items are computed lazily. Each new item takes the background after the last one, so
		// neighbouring items get different colors.
		if (lineData.getItemCount() <= position) {
			// item is not calculated yet
			String path = (String) photoPaths.get(position);
			final int imageHeight = getScaledDimension(path, lineData.getColumnWidth());
			LineItem item = new LineItem(path, imageHeight, 
					LoadingImageBackground.next(lineData.getLastBackground()));
			 
			lineData.setItem(position, item);
		}

		LineItem item = lineData.getItem(position);
		if (convertView == null) {
			convertView = LayoutInflater.from(getActivity()).inflate(
							getItemLayoutId(), parent, false);
			
			NotificableImageView image = (NotificableImageView) convertView.findViewById(R.id.image);
			ProgressBar progress_bar = (ProgressBar) convertView.findViewById(R.id.progress_bar);
			
			// Each new item view gets its own id, which is used below to cancel its pending
			// miniature load.
			image.setId(IdProvider.getInstance().nextId());
			ImageLoadListener imageLoadListener = new ImageLoadListener(this, progress_bar, convertView);
			image.setListener(imageLoadListener);
			
			convertView.setTag(new ViewHolder(image, progress_bar));
		}
		ViewHolder viewHolder = (ViewHolder) convertView.getTag();
		// The view may be recycled from another position, so the old image is cleared and the
		// spinner shown again before rebinding.
		viewHolder.image.setImageBitmap(null);
		viewHolder.progressBar.setVisibility(View.VISIBLE);
		viewHolder.image.setTag(item.path);

		onViewBound(convertView);

		convertView.setLayoutParams(new AbsListView.LayoutParams(lineData.getColumnWidth(), item.height));

		// A height of -1 or 0 means the size could not be computed. No miniature is loaded, the
		// background is not set, and a recycled view's click listener is dropped.
		if (item.height <= 0) {
			convertView.findViewById(R.id.progress_bar).setVisibility(View.GONE);
			convertView.setOnClickListener(null);
			return convertView;
		}

		convertView.setBackgroundColor(getResources().getColor(item.background.getColorResId()));
		final int viewId = viewHolder.image.getId();
        final NotificableImageView image = viewHolder.image;
		convertView.setOnClickListener(new ItemClickListener(this, item));
        // Pending work for this view id is cancelled before the new load starts, since the view
        // may have shown another item.
        MiniatureLoader.getInstance().cancelTask(viewId);
		MiniatureLoader.getInstance().loadMiniature(lineData.getColumnWidth(), item.height, image, item.path);

		return convertView;
	}

	@TargetApi(16)
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.photos_fragment, container, false);
		gridView = (StaggeredGridView) v.findViewById(R.id.staggeredGridView);
		// setBackground exists only from API 16; older versions use setBackgroundDrawable.
		if (PSApplication.isJellyBeanOrHigher()) {
			v.setBackground(createBackground());
		} else {
			v.setBackgroundDrawable(createBackground());
		}
		return v;
	}

	@Override
	public final void onAttach(Activity activity) {
		super.onAttach(activity);
		// listener stays null when the activity is not a PhotoPickerHost.
		if (activity instanceof PhotoPickerHost) {
			listener = (PhotoPickerHost) activity;
		}
	}

	/**
	 * Called when an item view is bound to data. Place for sub classes to
	 * augment the view.
	 */
	protected void onViewBound(View view) {
	}

	/**
	 * Hook for sub classes, called with the item view and the path of its
	 * photo.
	 */
    protected void onPhotoBound(final View view, final String path, final boolean isFirst) {
	}

	protected abstract void showEmptyState(ViewGroup layout);

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// restoring state from Bundle
		if (savedInstanceState != null) {
			// Keys must match the ones written in onSaveInstanceState(Bundle).
			if (savedInstanceState.containsKey("photos_path_tag")) {
				photoPaths = (List) savedInstanceState.getSerializable("photos_path_tag");
			}
			
			if (savedInstanceState.containsKey("line_data_holder")) {
				lineData = (LineDataHolder) savedInstanceState.getSerializable("line_data_holder");
			}
		}
	}

	protected abstract void hideEmptyState(ViewGroup layout);

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// photoPaths must be a Serializable list, or this cast throws.
		outState.putSerializable("photos_path_tag", (Serializable) photoPaths);
		outState.putSerializable("line_data_holder", lineData);
	}

	@Override
	public final void onResume() {
		super.onResume();
        // Runs the loading below only once per fragment instance, even if onResume() is called again.
        if (!needsLoad) {
            return;
        }
        needsLoad = false;

		ViewGroup layout;
		if (photoPaths.iterator().hasNext() == false) {
            layout = (ViewGroup) getView();
			showEmptyState(layout);
		} else {
			layout = (ViewGroup) getView();
			hideEmptyState(layout);
			// The posted tasks run on the grid's queue in this order: layout first, then scroll
			// restore, then preloading.
			gridView.post(new InitialLayoutTask(this));
            gridView.post(new ScrollRestoreTask(this));
			gridView.post(new PreloadImagesTask(this));
		}
	}

	@Override
	public final void onDetach() {
		super.onDetach();
		// Drops the host reference taken in onAttach(Activity).
		listener = null;
	}

}

/*
 * Holds a saved sequence of action entries with a label and a square miniature thumbnail, keeping
 * only entries whose type passes isSupportedType. The constructor filters the given entries,
 * stamps the current time and renders the thumbnail from the store's bitmap through
 * updateThumbnail. Custom serialization writes cacheKey, label, the thumbnail as PNG bytes, then
 * an entry count followed by type and data pairs, and readObject reads them back in that same
 * order. The id and timestamp are not in the stream, so a deserialized set has both at zero until
 * setId or updateTimestamp is called.
 */
package com.ixlevia.photostudio.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.beauty.photoeditorpro.R;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.utils.actions.ActionSetStore;
import com.ixlevia.picframes.utils.BitmapScaler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Vector;

public class ActionSetV3 implements ThumbnailProvider, Serializable {
		
	/**
	 * Miniature size minus the padding on both sides, read once when the class loads, so the
	 * application instance must exist by then; for example a size of 80 px and padding of 4 px
	 * give 72.
	 */
	private static final int MINIATURE_WIDTH = PSApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.miniature_size) -
		PSApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.miniature_padding) * 2;
	/**
	 * Thumbnails are square, so the height reuses the width.
	 */
	private static final int MINIATURE_HEIGHT = MINIATURE_WIDTH;
		
	private String cacheKey;
	private String label;
    private Bitmap thumbnail;
	private Vector entries;
	private int id;
	private long timestamp; 
	
	/**
	 * The given vector must be non-null and hold only ActionEntry objects, or the cast below
	 * throws; unsupported types are dropped, so getEntryCount can be smaller than the input size.
	 */
	public ActionSetV3(Vector entries, AppDataStore store, String cacheKey) {
		this.cacheKey = cacheKey;
		this.timestamp = System.currentTimeMillis();
		this.entries = new Vector();
		
		for (int i = 0; i < entries.size(); i++) {
			ActionEntry entry = (ActionEntry) entries.elementAt(i);
			if (isSupportedType(entry.getType())) {
				this.entries.add(entry);
			}
		}
		
		// A null store leaves the thumbnail null, which writeObject then stores as an empty byte
		// array.
		updateThumbnail(store, cacheKey);
	}
	
	/**
	 * Uses the same type test as the constructor, so true here means the constructor would keep no
	 * entries; an empty vector also returns true.
	 */
	public static boolean hasNoSupportedEntries(Vector entries) {
		for (int i = 0; i < entries.size(); i++) {
			ActionEntry entry = (ActionEntry) entries.elementAt(i);
			if (isSupportedType(entry.getType())) {
				return false;
			}
		}
		
		return true;
	}
	
	private static boolean isSupportedType(int type) {
		return (type == 0
				|| type == 1 
				|| type == 100 
				|| type == 103
				|| type == 3
				|| type == 2
				|| type == 4
				|| type == 5
				|| type == 13
				|| type == 6
				|| type == 101);
	}
	
	/**
	 * Must read fields in exactly the order writeObject writes them.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		cacheKey = (String) in.readObject();
		label = (String) in.readObject();
		
		byte[] bytes = (byte[]) in.readObject();
        thumbnail = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		// A stored thumbnail of another size is rescaled to the current miniature size, and the
		// decoded copy is recycled. An empty array (a set without thumbnail) decodes to null.
		if (thumbnail != null && (thumbnail.getWidth() != MINIATURE_WIDTH || thumbnail.getHeight() != MINIATURE_HEIGHT)) {
            Bitmap temp = thumbnail;
            thumbnail = BitmapScaler.scale(thumbnail, MINIATURE_WIDTH, MINIATURE_HEIGHT, cacheKey);
            if (temp != null) {
            	temp.recycle();
            }
		}
        
        // Entries read back are not passed through isSupportedType again.
        entries = new Vector();
        int size = in.readInt();
        for (int i = 0; i < size; ++i) {
        	int type = in.readInt();
        	Object data = in.readObject();
        	entries.add(new ActionEntry(type, data));
        }
	}
	
	/**
	 * Writes the thumbnail as a byte array, which is always present even when empty, so readObject
	 * can read it unconditionally.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeObject(cacheKey);
		out.writeObject(label);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value has no effect. A null thumbnail writes no bytes.
		if (thumbnail != null) {
			thumbnail.compress(Bitmap.CompressFormat.PNG, 0x64, bos);
		}
		out.writeObject(bos.toByteArray());
		int size = entries.size();
		out.writeInt(size);
		for (int i = 0; i < size; i++) {
			ActionEntry ae = (ActionEntry) entries.get(i);
			out.writeInt(ae.getType());
			// Each entry's data is written with writeObject, so it must be serializable or the
			// write throws NotSerializableException.
			out.writeObject(ae.getData());
		}
	}

	@Override
	public final int getId() {
		return id;
	}
	
	public final void setId(int id) {
		this.id = id;
	}

	/**
	 * The thumbnail lives in a field rather than a shared cache, so this is a no-op,
	 * hasCachedThumbnail is false and loadThumbnail is null; callers read getThumbnail instead.
	 */
	@Override
	public final void cacheThumbnail(Bitmap thumbnail) {}

	@Override
	public final int getPriority() {
		return 0;
	}

	@Override
	public final boolean isPremium() {
		return false;
	}

	@Override
	public final void release() {}

	@Override
	public final String getDescription() {
		return null;
	}

	@Override
	public final boolean hasCachedThumbnail() {
		return false;
	}

	@Override
	public final Bitmap loadThumbnail() {
		return null;
	}
	
	public final void saveEntries(AppDataStore store) {
		ActionSetStore.getInstance().save(entries, store.getBitmap());
	}
	
	/**
	 * Recycles the previous bitmap before replacing it, so a bitmap obtained earlier from
	 * getThumbnail must not be drawn afterwards.
	 */
	public final void updateThumbnail(AppDataStore store, String cacheKey) {
		if (thumbnail != null) {
			thumbnail.recycle();
		}
		
		thumbnail = store != null ? BitmapScaler.scale(store.getBitmap(), MINIATURE_WIDTH, MINIATURE_HEIGHT, cacheKey) : null;
	}
	
	public final void setLabel(String label) {
		this.label = label;
	}
	
	public final ActionEntry getEntry(int ind) {
		return (ActionEntry) entries.get(ind);
	}
	
	public final String getLabel() {
		return label;
	}
	
	/**
	 * Returns the internal vector itself; changes made through it change this set.
	 */
	public final Vector getEntries() {
		return entries;
	}
	
	public final int getEntryCount() {
		return entries.size();
	}
	
	public final Bitmap getThumbnail() {
		return thumbnail;
	}
	
	public final long getTimestamp() {
		return timestamp;
	}
	
	public final void updateTimestamp() {
		timestamp = System.currentTimeMillis();
	}
}

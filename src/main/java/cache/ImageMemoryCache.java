package cache;

import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;

/**
 * The image loader's memory cache: least recently used bitmaps go first once an eighth of the
 * heap is used.
 */
public class ImageMemoryCache extends LruMemoryCache {

    public ImageMemoryCache() {
        super((int) (Runtime.getRuntime().maxMemory() / 8));
    }
}

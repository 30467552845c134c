/*
 * The caller picks both the image's source type and how it is loaded; the interface itself loads
 * nothing.
 */
package app.loader

import android.widget.ImageView

/**
 * Loads one image of type T into a view (e.g. a file path through Picasso or Glide): the gallery pager
 * (app.gallery.ImagePagerAdapter) leaves the loading to its caller through it.
 */
interface ImageLoader<T> {
    fun load(view: ImageView, image: T)
}

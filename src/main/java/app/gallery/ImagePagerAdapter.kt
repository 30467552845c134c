/*
 * Shows a list of images as pages, one PhotoView per item, with the injected ImageLoader drawing
 * each image into its view. Taps on a photo go to the OnItemClickListener along with the page's
 * position. The page at selectedPosition gets the selected_background drawable and every other
 * page gets no background. setSelectedPosition rebinds all pages, so the highlight moves in a
 * single pass.
 */
package app.gallery

import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.quavavia.missinginformation.nysoh.R
import app.loader.ImageLoader
import com.github.chrisbanes.photoview.OnPhotoTapListener
import com.github.chrisbanes.photoview.PhotoView

class ImagePagerAdapter<T>(private val context: Context, images: List<T>, private val imageLoader: ImageLoader<T>, listener: OnItemClickListener) : RecyclerView.Adapter<ImagePagerAdapter.PhotoViewHolder>() {

    private var images: List<T> = images

    var listener: OnItemClickListener = listener
        private set

    /**
     * Starts at 0, so the first page is highlighted until setSelectedPosition is called.
     */
    private var selectedPosition = 0

    interface OnItemClickListener {
        fun onItemClick(position: Int)
    }

    class PhotoViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val photoView = view.findViewById(R.id.photo_view) as PhotoView
    }

    /**
     * notifyDataSetChanged rebinds every item, so the old selection loses its background and the
     * new one gains it.
     */
    fun setSelectedPosition(position: Int) {
        selectedPosition = position
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return images.size
    }

    override fun onBindViewHolder(holder: PhotoViewHolder, position: Int) {
        imageLoader.load(holder.photoView, images[position])
        holder.photoView.scaleType = ImageView.ScaleType.FIT_CENTER
        holder.photoView.adjustViewBounds = true
        // The listener is replaced on each bind, so a recycled holder reports the position it was
        // last bound to.
        holder.photoView.setOnPhotoTapListener(object : OnPhotoTapListener {
            override fun onPhotoTap(view: ImageView?, x: Float, y: Float) {
                listener.onItemClick(position)
            }
        })

        // Highlight the selected image with a background drawable
        if (position == selectedPosition) {
            // Below API 16 (Jelly Bean), the background is set through setBackgroundDrawable
            // instead of the background property.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                holder.photoView.setBackgroundDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.selected_background
                    )
                )
            else {
                holder.photoView.background =
                    ContextCompat.getDrawable(context, R.drawable.selected_background)
            }
        } else {
            // Holders are recycled, so the background must be cleared here or a reused view would
            // keep an earlier highlight.
            holder.photoView.background = null
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoViewHolder {
        // attachToRoot is false because RecyclerView adds the item view to the parent itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_photo_view, parent, false)
        return PhotoViewHolder(view)
    }
}

/*
 * A RecyclerView adapter that shows photo previews from file paths, which Glide loads, and gives
 * each row a remove button and a tap action. Removing a photo needs a confirmation dialog. It then
 * takes the same index out of the path list, the file list and DocumentManager's documents, so
 * those three lists stay index-aligned. When the last photo is removed, it calls
 * deletePhotoListener with 0. The row count comes only from the path list.
 */
package com.quavavia.missinginformation.ui.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.quavavia.missinginformation.ResourceIds
import com.bumptech.glide.Glide
import com.quavavia.missinginformation.common.AnalyticsTracker
import com.quavavia.missinginformation.common.UiHelper
import com.quavavia.missinginformation.scanner.models.DocumentManager
import com.quavavia.missinginformation.nysoh.R
import java.io.File

/**
 * @ClassName: PhotoPreviewAdapter
 * @PackageName: com.quavavia.missinginformation.ui.adapters
 */
class PhotoPreviewAdapter (private val context: Context, photos: ArrayList<String>?, photoFiles: ArrayList<File>?,
                           private val deletePhotoListener: (Int) -> Unit): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val photos = photos
    private val photoFiles = photoFiles
    /**
     * The owner sets this listener; while it is null, taps on a photo do nothing.
     */
    var photoClickListener: com.quavavia.missinginformation.ui.adapters.PhotoPreviewAdapter.OnImageClickListener? = null

    inner class PhotoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun getItemCount(): Int {
        /**
         * A null path list shows no rows.
         */
        return photos?.size ?: 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val path = photos?.get(position)
        // This cast holds because onCreateViewHolder only ever creates PhotoViewHolder instances.
        bindPhoto((holder as PhotoViewHolder), path, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context)
                .inflate(R.layout.item_photo_preview, parent, false)
        return PhotoViewHolder(view)
    }

    private fun bindPhoto(holder: PhotoViewHolder, path: String?, position: Int) {
        // A null path skips loading the image, but the remove button and the zoom tap are still
        // set up below.
        if (path != null) {
            val request = Glide.with(context).load(File(path))
            val photoView: ImageView = holder.itemView.findViewById(ResourceIds.missingImage)
            request.into(photoView)
        }

        val delete: ImageView = holder.itemView.findViewById(ResourceIds.btnRemove)
        delete.contentDescription = holder.itemView.context.getString(R.string.delete_image_alert_title)
        delete.visibility = View.VISIBLE
        holder.itemView.findViewById<View>(ResourceIds.btnRemoveBackground).visibility = View.VISIBLE
        // The click handlers capture the position as it was when the row was bound, so a handler
        // removes the item that was at that index then.
        holder.itemView.findViewById<ImageView>(ResourceIds.btnRemove).setOnClickListener {
            confirmDeletePhoto(position)
        }


        val photo: ImageView = holder.itemView.findViewById(ResourceIds.missingImage)
        photo.contentDescription = holder.itemView.context.getString(R.string.photo_zoom)
        holder.itemView.findViewById<ImageView>(ResourceIds.missingImage).setOnClickListener {
            photoClickListener?.onPhotoClick(holder.itemView.findViewById(ResourceIds.missingImage), position)
        }
    }

    /* Confirms delete photo */
    private fun confirmDeletePhoto(position: Int) {
        UiHelper.showMessageDialog(context, R.string.delete_image_alert_message, {
            AnalyticsTracker.DEFAULT.trackButtonClick("Submit Document", "submit.delete_photo")
            // One index is removed from all three lists. If they were not parallel, a different
            // document would be dropped. notifyDataSetChanged then rebinds every row, so the
            // captured positions are updated.
            photos?.removeAt(position)
            photoFiles?.removeAt(position)
            val manager = DocumentManager.getInstance(context)
            manager.documents.removeAt(position)
            notifyDataSetChanged()
            // photos can't be null here, because a null list gives zero rows and so no button
            // could be pressed.
            if (photos!!.isEmpty()) {
                deletePhotoListener(0)
            }
        }, {
            // Do nothing on cancel
        }, R.string.delete_image_alert_title, acceptText = R.string.delete, cancelText = R.string.cancel)
    }

    /**
     * The owner implements this interface; each tap passes the row's image view and the position
     * captured when the row was bound.
     */
    interface OnImageClickListener {
        fun onPhotoClick(image: ImageView, position: Int)
    }
}

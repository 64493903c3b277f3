/*
 * Binds a list of Station entries into a RecyclerView. Each row shows a name, a description, an
 * extra text and a logo that Picasso loads into the holder, which acts as the load target.
 * updateItems swaps the contents in place and lets DiffUtil report only the rows that changed. The
 * constructor needs an Activity context to read the screen width, which sets the logo size.
 */
package it.gp.radiosound.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import it.gp.radiosound.PicassoHolder;
import it.gp.radiosound.R;
import it.gp.radiosound.scrape.model.Station;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SongsAdapter extends RecyclerView.Adapter<SongsAdapter.SongsViewHolder> {
    private static final Map<Integer, Object> targetCache = new HashMap<>();
    /**
     * This is the caller's list object itself; updateItems clears and refills it in place.
     */
    private List<Station> songs;
    private Context context;
    private int selectedPosition;
    private int imageWidth;
    private Drawable placeholder;

    /**
     * context must be an Activity because it is cast to read the display metrics; tag is passed on
     * to PicassoHolder.initPicasso.
     */
    public SongsAdapter(Context context, List<Station> songs, String tag) {
        this.context = context;
        this.songs = songs;
        this.selectedPosition = - 1;
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) this.context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int orientation = this.context.getResources().getConfiguration().orientation;
         // Logos get a quarter of the screen width; for example, 1440 pixels gives 360.
         imageWidth = metrics.widthPixels / 4;
        // Scaled once here so every row's load reuses the same placeholder drawable.
        placeholder = resizeDrawable(context.getResources().getDrawable(R.drawable.splash2placeholder), imageWidth);
        PicassoHolder.initPicasso(context, tag);
    }

    public int getSelectedPosition() {
        return this.selectedPosition;
    }

    public int getItemCount() {
        return songs.size();
    }

    public void onBindViewHolder(final SongsViewHolder holder, final int location) {
        // The extra text goes into the pub_date view.
        holder.pubDate.setText(songs.get(location).getExtra());
        holder.title.setText(songs.get(location).getName());
        holder.description.setText(songs.get(location).getDescription());

        holder.rowLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
            }
        });
        // Fall back to the splash image when no usable logo URL is given
        ((songs.get(location).getLogoUrl() != null && !songs.get(location).getLogoUrl().equals("") && !songs.get(location).getLogoUrl().equals(" ") && !songs.get(location).getLogoUrl().equals("http://www.wavefm.example"))
                ? Picasso.get().load(songs.get(location).getLogoUrl())
                : Picasso.get().load(R.drawable.splash))
                .resize(imageWidth, 0)
                .placeholder(placeholder)
                .into(holder);
    }

    /**
     * attachToRoot is false because RecyclerView attaches the row itself.
     */
    public SongsViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        LayoutInflater layoutInflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView = layoutInflater.inflate(R.layout.recyclerview_songslayoutitem, parent, false);
        return new SongsViewHolder(itemView, this);
    }

    /**
     * Works the same way as in the news adapter. For example, width 360 with a 200x100 bitmap
     * gives height round(360 * 0.5) = 180. Null and drawables that are not bitmaps pass through
     * unchanged, and running out of memory gives null.
     */
    public Drawable resizeDrawable(Drawable image, int width) {
        if(image == null ||
                !(image instanceof BitmapDrawable)) {
            return image;
        }
        else {
            int cWidth = width;
            int cHeight = Math
                    .round(cWidth
                            * ((float) image.getIntrinsicHeight() / image
                            .getIntrinsicWidth()));
            Bitmap bitmap;
            try {
                bitmap = Bitmap.createScaledBitmap(((BitmapDrawable) image).getBitmap(), cWidth, cHeight, true);
                return new BitmapDrawable(context.getResources(), bitmap);
            }
            catch (OutOfMemoryError e) {
                return null;
            }
        }
    }

    public void setSelectedPosition(int position) {this.selectedPosition = position; }

    public void updateItems(List<Station> newItems) {
        // The callback holds this.songs itself, so the diff is computed before clear(). newItems
        // must be a different list object, or clear() would empty it before addAll.
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new SongsDiffCallback(this.songs , newItems));
        this.songs.clear();
        this.songs.addAll(newItems);
        diffResult.dispatchUpdatesTo(this);
    }

    /**
     * Each holder is its own Picasso Target, so loaded bitmaps are set in onBitmapLoaded rather
     * than by Picasso directly.
     */
    public class SongsViewHolder extends RecyclerView.ViewHolder implements Target, View.OnClickListener {
        private SongsAdapter adapter;
        public TextView title ;
        public View rowLayout;
        public RelativeLayout bottomLayout;
        public TextView pubDate;
        public ImageView image;
        public TextView description;

        public SongsViewHolder(View itemView, SongsAdapter adapter) {
            super(itemView);
            this.adapter = adapter;
            // This layout's rowlayout must be a LinearLayout, unlike the FrameLayout the news rows
            // require.
            this.rowLayout = (LinearLayout) itemView.findViewById(R.id.rowlayout);
            this.bottomLayout = (RelativeLayout) itemView.findViewById(R.id.bottom_layout);
            this.image = (ImageView) itemView.findViewById(R.id.foto);
            this.title = (TextView) itemView.findViewById(R.id.title);
            this.pubDate = (TextView) itemView.findViewById(R.id.pub_date);
            this.description = (TextView) itemView.findViewById(R.id.description);
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
            // Shows the placeholder while the logo loads. onBitmapFailed does nothing, so the
            // placeholder stays if the load fails.
            image.setImageDrawable(placeHolderDrawable);
        }

        @Override
        public void onBitmapFailed(Exception e,Drawable errorDrawable) {
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            Object previous = targetCache.get(getAdapterPosition());
            image.setImageBitmap(bitmap);
        }

        public void selectPosition(int position) {
            int selectedPosition = this.adapter.getSelectedPosition();
            this.adapter.setSelectedPosition(position);
            if (selectedPosition >= 0) {
                this.adapter.getItemCount();
            }
        }

        public void onClick(View view) {
            // NO_POSITION means the holder is no longer bound to a row, so the click is ignored.
            final int adapterPosition = this.getAdapterPosition();
            if (adapterPosition == RecyclerView.NO_POSITION) {
                return;
            }
            this.selectPosition(adapterPosition);
        }
    }

    /**
     * getOldListSize and getNewListSize return the old and new list sizes. areContentsTheSame treats
     * entries as the same only when both name and extra match, and areItemsTheSame compares only getPosition().
     */
    public class SongsDiffCallback extends DiffUtil.Callback {

        private final List<Station> oldList;
        private final List<Station> newList;

        public SongsDiffCallback(List<Station> oldList, List<Station> newList) {
            this.oldList = oldList;
            this.newList = newList;
        }

        @Override
        public int getOldListSize() {
            return oldList.size();
        }

        @Override
        public int getNewListSize() {
            return newList.size();
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            final Station mOld  = oldList.get(oldItemPosition);
            final Station mNew  = newList.get(newItemPosition);
            return  (mOld.getName().equals(mNew.getName()) && mOld.getExtra().equals(mNew.getExtra()));
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            final Station mOld  = oldList.get(oldItemPosition);
            final Station mNew  = newList.get(newItemPosition);
            return (mOld.getPosition().equals(mNew.getPosition()));
        }

        @Override
        public Object getChangePayload(int oldItemPosition, int newItemPosition) {
            return super.getChangePayload(oldItemPosition, newItemPosition);
        }

    }

}

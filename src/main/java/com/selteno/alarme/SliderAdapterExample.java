/*
 * Supplies a fixed set of slide images to an auto-scrolling image slider. The caller decides how
 * many pages exist through setCount. Each page position picks one bundled drawable, which Glide
 * loads into the holder's image view.
 */
package com.selteno.alarme;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.smarteist.autoimageslider.SliderViewAdapter;

public class SliderAdapterExample extends SliderViewAdapter<SliderAdapterExample.SliderAdapterVH> {

    private Context context;
    private int mCount;

    public SliderAdapterExample(Context context) {
        this.context = context;
    }

    /**
     * getCount returns this value, so the slider shows no pages until it is set.
     */
    public void setCount(int count) {
        this.mCount = count;
    }

    @Override
    public SliderAdapterVH onCreateViewHolder(ViewGroup parent) {

        // Inflating with a null parent means the layout params of the item's root view are not
        // applied.
        return new SliderAdapterVH(LayoutInflater.from(parent.getContext()).inflate(R.layout.image_slider_layout_item, null));
    }

    @Override
    public void onBindViewHolder(SliderAdapterVH viewHolder, final int position) {

        // Positions 0 to 3 map to slide1 to slide4 in order.
        switch (position) {
            case 0:
                Glide.with(viewHolder.itemView)
                        .load(R.drawable.slide1)
                        .into(viewHolder.imageViewBackground);
                break;
            case 1:
                Glide.with(viewHolder.itemView)
                        .load(R.drawable.slide2)
                        .into(viewHolder.imageViewBackground);
                break;
            case 2:
                Glide.with(viewHolder.itemView)
                        .load(R.drawable.slide3)
                        .into(viewHolder.imageViewBackground);
                break;
            case 3:
                Glide.with(viewHolder.itemView)
                        .load(R.drawable.slide4)
                        .into(viewHolder.imageViewBackground);
                break;
            // Any position past 3 falls back to slide1; with a count of 6, positions 4 and 5 show
            // slide1.
            default:
                Glide.with(viewHolder.itemView)
                        .load(R.drawable.slide1)
                        .into(viewHolder.imageViewBackground);
                break;
        }

    }

    @Override
    public int getCount() {
        //slider view count could be dynamic size
        return mCount;
    }

    class SliderAdapterVH extends SliderViewAdapter.ViewHolder {

        View itemView;
        ImageView imageViewBackground;
        TextView textViewDescription;

        /**
         * Views are looked up once per holder, so each rebind only loads a new image.
         */
        public SliderAdapterVH(View itemView) {
            super(itemView);
            imageViewBackground = itemView.findViewById(R.id.iv_auto_image_slider);
            textViewDescription = itemView.findViewById(R.id.tv_auto_image_slider);
            this.itemView = itemView;
        }
    }
}
